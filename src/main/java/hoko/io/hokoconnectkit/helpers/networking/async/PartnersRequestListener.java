/*
 * Callback that receives the list of requested Partner objects, or the exception on failure.
 */
package hoko.io.hokoconnectkit.helpers.networking.async;

import hoko.io.hokoconnectkit.model.Partner;

import java.util.List;

public interface PartnersRequestListener {

    void onPartnersRequested(List<Partner> partners);

    void onError(Exception e);
}
