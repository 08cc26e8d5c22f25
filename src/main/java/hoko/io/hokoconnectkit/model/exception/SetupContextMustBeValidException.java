/*
 * Signals that setup received a null Context, and carries code 15.
 */
package hoko.io.hokoconnectkit.model.exception;

public class SetupContextMustBeValidException extends HokoException {
    public SetupContextMustBeValidException() {
        super(15, "The Context object passed in the setup method must be non-null.");
    }
}
