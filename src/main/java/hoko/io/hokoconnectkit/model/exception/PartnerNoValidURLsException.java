/*
 * Error with code 21 for a partner, named in the message, that has no valid URLs.
 */
package hoko.io.hokoconnectkit.model.exception;

public class PartnerNoValidURLsException extends HokoException {

    public PartnerNoValidURLsException(String partner) {
        super(21, "The partner '" + partner + "' does not contain valid URLs.");
    }
}
