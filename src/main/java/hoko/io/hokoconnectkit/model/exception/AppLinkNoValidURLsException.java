/*
 * Error with code 20 for a link, named by its title, that has no valid URLs.
 */
package hoko.io.hokoconnectkit.model.exception;

public class AppLinkNoValidURLsException  extends HokoException {

    public AppLinkNoValidURLsException(String title) {
        super(20, "The '" + title + "' link does not contain valid URLs.");
    }
}
