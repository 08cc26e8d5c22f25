/*
 * Error with code 13 carrying a caller-supplied tracking message; getStackTrace returns the
 * inherited trace.
 */
package hoko.io.hokoconnectkit.model.exception;

public class TrackingException extends HokoException {

    public TrackingException(String message) {
        super(13, message);
    }


    @Override
    public StackTraceElement[] getStackTrace() {
        return super.getStackTrace();
    }
}
