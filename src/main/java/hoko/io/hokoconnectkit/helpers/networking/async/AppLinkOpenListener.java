/*
 * Callback for Networking.postAppLinkOpen. onOpen receives a code that may be null, and onError
 * receives the failure.
 */
package hoko.io.hokoconnectkit.helpers.networking.async;

import android.support.annotation.Nullable;

public interface AppLinkOpenListener {

    void onOpen(@Nullable String hkCode);

    void onError(Exception e);
}
