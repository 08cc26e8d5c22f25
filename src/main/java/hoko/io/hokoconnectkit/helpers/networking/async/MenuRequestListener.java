/*
 * Callback that receives the requested ConnectMenu, or the exception if the request fails.
 */
package hoko.io.hokoconnectkit.helpers.networking.async;

import hoko.io.hokoconnectkit.model.ConnectMenu;

public interface MenuRequestListener {
    void onMenuRequested(ConnectMenu menu);

    void onError(Exception e);
}
