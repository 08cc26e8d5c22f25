package hoko.io.hokoconnectkit.model.listeners;

import hoko.io.hokoconnectkit.model.Advertiser;

import java.util.List;

/**
 * Implement this interface to be notified when the list of advertisers has been fetched or failed.
 */
public interface AdvertisersListener {
    /**
     * Callback when the list of advertisers has been fetched.
     * @param advertisers the list of advertisers
     */
    public void onSuccess(List<Advertiser> advertisers);

    /**
     * Called when an exception is thrown while fetching the advertisers.
     */
    public void onError(Exception e);
}
