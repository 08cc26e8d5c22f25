/*
 * Callback for Networking.postAppLinkTap. AppLink shows the store page from onTap.
 */
package hoko.io.hokoconnectkit.helpers.networking.async;

import android.support.annotation.Nullable;

public interface AppLinkTapListener {
    void onTap(@Nullable String hkCode);

    void onError(Exception e);
}
