/*
 * Callback that receives one requested Partner, or the exception on failure.
 */
package hoko.io.hokoconnectkit.helpers.networking.async;

import hoko.io.hokoconnectkit.model.Partner;

public interface PartnerRequestListener {

    void onPartnerRequested(Partner partner);

    void onError(Exception e);
}
