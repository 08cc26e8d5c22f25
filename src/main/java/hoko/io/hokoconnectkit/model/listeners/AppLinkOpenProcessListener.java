/*
 * Callback told whether a link opened in the app, on the web or in the store, or failed.
 */
package hoko.io.hokoconnectkit.model.listeners;

public interface AppLinkOpenProcessListener {
    void onAppOpen();
    void onWebOpen();
    void onStoreOpen();
    void onError(Exception e);
}
