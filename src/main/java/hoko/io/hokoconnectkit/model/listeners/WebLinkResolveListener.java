/*
 * Callback receiving a link's resolved web URL or the error that stopped resolving it.
 */
package hoko.io.hokoconnectkit.model.listeners;

public interface WebLinkResolveListener {
    void onResolve(String resolvedURL);
    void onError(Exception e);
}
