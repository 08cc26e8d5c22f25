package hoko.io.hokoconnectkit.helpers.networking.async;

import android.support.annotation.NonNull;

import hoko.io.hokoconnectkit.model.Campaign;

import java.util.List;

/**
 * Callback for a campaign list request; exactly one of the two methods is expected per request.
 */
public interface CampaignsRequestListener {
    /**
     * Signals a successful request
     *
     * @param response array containing campaign list
     */
    void onSuccess(@NonNull List<Campaign> response);

    /**
     * Signals an error on the request
     *
     * @param e the exception that caused the error
     */
    void onError(Exception e);
}
