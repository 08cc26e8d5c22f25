/*
 * Package-private warning that carries a server code, with the message prefixed by "Warning ".
 */
package hoko.io.hokoconnectkit.model.exception;

class ServerWarningException extends HokoException {
    ServerWarningException(int errorCode, String errorMessage) {
        super(errorCode, "Warning " + errorMessage);
    }
}
