/*
 * Receives a request's outcome: a JSON object on success, or an exception with a status code on
 * failure.
 */
package hoko.io.hokoconnectkit.helpers.networking.async;

import org.json.JSONObject;

public interface HttpRequestCallback {

    void onSuccess(JSONObject response);

    void onFailure(Exception e, int statusCode);
}
