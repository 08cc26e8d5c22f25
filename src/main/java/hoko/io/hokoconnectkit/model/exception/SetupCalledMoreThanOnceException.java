/*
 * Signals a second call to HokoConnectKit.setup(...) within one application lifecycle, using code
 * 2.
 */
package hoko.io.hokoconnectkit.model.exception;

public class SetupCalledMoreThanOnceException extends HokoException {
    public SetupCalledMoreThanOnceException() {
        super(2, "Cannot call the HokoConnectKit.setup(...) methods more than once on the" +
                "application's lifecycle.");
    }
}
