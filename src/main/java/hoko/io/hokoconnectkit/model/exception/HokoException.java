package hoko.io.hokoconnectkit.model.exception;

/**
 * Base of the SDK's exceptions: a message with a numeric error code.
 */
public class HokoException extends Exception {

    /**
     * The code is set once when the exception is built and never changes.
     */
    private final int mCode;

    public HokoException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
