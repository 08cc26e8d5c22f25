/*
 * Callback that delivers a list of AppLink objects on success, or the exception on failure.
 */
package hoko.io.hokoconnectkit.helpers.networking.async;

import hoko.io.hokoconnectkit.model.AppLink;

import java.util.List;

public interface AppLinksRequestListener {
    void onSuccess(List<AppLink> appLinks);

    void onError(Exception e);
}
