package hoko.io.hokoconnectkit.helpers.networking.async;

import android.support.annotation.Nullable;

/**
 * Single callback that fires whether or not the request yielded a code.
 */
public interface RequestWithHkCodeResponseListener {

    /**
     * Signals the request resulted in a callback
     *
     * @param hkCode the code returned by the request (if any)
     */
    void onCallback(@Nullable String hkCode);
}
