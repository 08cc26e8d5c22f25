package hoko.io.hokoconnectkit.model.listeners;

/**
 * This interface must be implemented by classes interested in doing something when location
 * discovery is postponed.
 */
public interface LocationDiscoveryListener {

    /**
     * Called when location discovery is postponed.
     */
    public void later();
}
