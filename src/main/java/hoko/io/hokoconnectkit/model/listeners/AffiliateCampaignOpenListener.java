package hoko.io.hokoconnectkit.model.listeners;

/**
 * Implement this interface to follow an affiliate campaign as its link is opened in an app or the
 * store.
 */
public interface AffiliateCampaignOpenListener {

    /**
     * Called when an exception was thrown when retrieving services for that affiliate campaign
     */
    public void onError(Exception exception);

    /**
     * Called after attempting to open the link in an installed app
     */
    public void afterAppOpen();

    /**
     * Called after attempting to open the link in the app store
     */
    public void afterStoreOpen();
}
