/*
 * Raised when requesting a single advertiser fails, and carries code 14 with a retry-later
 * message.
 */
package hoko.io.hokoconnectkit.model.exception;

public class SpecificAdvertiserRequestException extends HokoException {
    public SpecificAdvertiserRequestException() {
        super(14, "There was an issue requesting advertiser. Please try again later.");
    }
}
