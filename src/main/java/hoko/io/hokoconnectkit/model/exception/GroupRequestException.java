/*
 * Raised when requesting groups fails, and carries code 13 with a retry-later message.
 */
package hoko.io.hokoconnectkit.model.exception;

public class GroupRequestException extends HokoException {
    public GroupRequestException() {
        super(13, "There was an issue requesting Groups. Please try again later.");
    }
}
