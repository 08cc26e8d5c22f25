package hoko.io.hokoconnectkit.helpers.networking.async;

/**
 * Callback to execute when a Hoko Connect to Code is resolved successfully or not.
 */
public interface HkCodeResolveListener {

    /**
     * Receives the resolved code along with its event type and payload.
     */
    void onResolve(String code, String eventType, String payload);

    void onError(Exception e);
}
