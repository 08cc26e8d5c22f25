/*
 * Error with code 11 for a failed menu request, named by menu code or by tags.
 */
package hoko.io.hokoconnectkit.model.exception;

import java.util.List;

public class MenuRequestException extends HokoException {

    public MenuRequestException(String menuCode) {
        super(11, "There was an error requesting the Menu with code '" + menuCode + "'. Try again later.");
    }

    /**
     * The tags appear in the message through the list's toString, such as [a, b].
     */
    public MenuRequestException(List<String> tags) {
        super(11, "There was an error requesting the Menu with tags '" + tags + "'. Try again later.");
    }
}
