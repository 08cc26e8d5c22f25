/*
 * Signals a request made before a successful HokoConnectKit.setup(...) call, using code 1.
 */
package hoko.io.hokoconnectkit.model.exception;

public class SetupNotCalledYetException extends HokoException {
    public SetupNotCalledYetException() {
        super(1, "Cannot perform requests without successfully calling HokoConnectKit.setup(...) beforehand.");
    }
}
