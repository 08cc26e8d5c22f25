package hoko.io.hokoconnectkit.model.listeners;

import hoko.io.hokoconnectkit.model.AffiliateService;

import java.util.List;

/**
 * Implement this interface to receive the affiliate services of a campaign
 */
public interface AffiliateOpenListener {

    /**
     * Called with the affiliate services that need to be opened.
     * @param services the list of affiliate services for this campaign
     */
    public void onSuccess(List<AffiliateService> services);

    /**
     * Called if there was an error.
     */
    public void onError(Exception exception);
}
