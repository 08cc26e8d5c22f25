/*
 * Error with code 13 reporting that a request for one or more partners failed.
 */
package hoko.io.hokoconnectkit.model.exception;

public class PartnerRequestException extends HokoException {

    public PartnerRequestException() {
        super(13, "There was an issue requesting Partner(s). Please try again later.");
    }
}
