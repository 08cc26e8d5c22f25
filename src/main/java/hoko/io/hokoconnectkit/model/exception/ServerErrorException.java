/*
 * Package-private error that carries a server code, with the message prefixed by "Error ".
 */
package hoko.io.hokoconnectkit.model.exception;

class ServerErrorException extends HokoException {
    ServerErrorException(int errorCode, String errorMessage) {
        super(errorCode, "Error " + errorMessage);
    }
}
