package hoko.io.hokoconnectkit.model.listeners;

import hoko.io.hokoconnectkit.model.Advertiser;

/**
 * Interface that must be implemented to be notified when the Advertiser info has been received
 */
public interface AdvertiserListener {
    /**
     * Triggered when the Advertiser has been received
     * @param latestAdvertiser the received Advertiser
     */
    public void onSuccess(Advertiser latestAdvertiser);

    /**
     * Triggered when an exception is thrown while fetching the Advertiser
     */
    public void onError(Exception e);
}
