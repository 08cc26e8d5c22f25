/*
 * Error with code 6 reporting that the app links request failed.
 */
package hoko.io.hokoconnectkit.model.exception;

public class AppLinksRequestException extends HokoException {

    public AppLinksRequestException() {
        super(6, "Could not request AppLinks. Please try again later.");
    }
}
