/*
 * Error with code 7, raised when the setup token is null.
 */
package hoko.io.hokoconnectkit.model.exception;

public class InvalidSetupTokenException extends HokoException {

    public InvalidSetupTokenException() {
        super(7, "Your setup token is null.");
    }
}
