/*
 * Raised when requesting advertisers fails, and passes code 13 with a retry-later message.
 */
package hoko.io.hokoconnectkit.model.exception;

public class AdvertiserRequestException extends HokoException {
    public AdvertiserRequestException() {
        super(13, "There was an issue requesting Advertisers. Please try again later.");
    }
}
