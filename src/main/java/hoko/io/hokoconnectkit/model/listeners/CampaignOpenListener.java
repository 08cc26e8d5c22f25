package hoko.io.hokoconnectkit.model.listeners;

import hoko.io.hokoconnectkit.model.AffiliateService;

import java.util.List;

/**
 * This interface must be implemented by all Listeners interested in receiving a callback
 * when a campaign attempts to be opened
 */
public interface CampaignOpenListener {
    /**
     * Called when an affiliate campaign is detected and there is a list of affiliate services
     * @param services the list of affiliate services for this campaign
     */
    public void onAffiliateOpen(List<AffiliateService> services);

    /**
     * Called after attempting to open the link in an installed app
     */
    public void afterAppOpen();

    /**
     * Called when the link is about to be opened in a browser
     * @return whether this method has handled the url
     * @param url The Url that will be opened
     */
    public boolean onWebOpen(String url);

    /**
     * Called after attempting to open the link in a browser
     * @param url The Url that was opened
     */
    public void afterWebOpen(String url);

    /**
     * Called after attempting to open the link in the app store
     */
    public void afterStoreOpen();

    /**
     * Called when an exception was thrown when retrieving services for that affiliate campaign
     */
    public void onError(Exception exception);

}
