/*
 * Raised when a campaign request fails, with code 13 and either a default retry-later message or
 * one the caller supplies.
 */
package hoko.io.hokoconnectkit.model.exception;

public class CampaignRequestException extends HokoException {
    public CampaignRequestException() {
        super(13, "There was an issue requesting Campaigns. Please try again later.");
    }

    public CampaignRequestException(String msg) {
        super(13, msg);
    }

}
