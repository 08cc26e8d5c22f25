/*
 * Holds one tracked action (referral code, user id, action code and string metadata) and converts
 * it to and from JSON. The map constructor copies the metadata. The JSON constructor rebuilds the
 * metadata from the "metadata" object, leaving it empty rather than null when that key is absent.
 * asJSON writes the same keys back, leaving out null fields and empty metadata.
 */
package hoko.io.hokoconnectkit.tracking;

import hoko.io.hokoconnectkit.model.JSONConvertible;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Event implements JSONConvertible {

    // Default Order Event Data
    static final String ORDER_ACTION_ID = "order";
    static final String ORDER_METADATA_PRODUCT_ID_KEY = "product_id";
    static final String ORDER_METADATA_VALUE_KEY = "value";
    static final String ORDER_METADATA_QUANTITY_KEY = "quantity";
    static final String ORDER_METADATA_CURRENCY_KEY = "currency";

    private static final String EVENT_HK_CODE_KEY = "hk_code";
    private static final String EVENT_TARGET_USER_KEY = "target_user_id";
    private static final String EVENT_ACTION_CODE_KEY = "action_code";
    private static final String EVENT_METADATA_KEY = "metadata";

    private String mHkCode; // The code that identifies the referral param in the app url
    private String mCurrentUser;
    private String mActionCode;
    private Map<String, String> mMetadata;

    Event(String hkCode, String currentUser, String actionCode, Map<String, String> metadata) {
        this.mHkCode = hkCode;
        this.mCurrentUser = currentUser;
        this.mActionCode = actionCode;
        // Copying keeps later changes to the caller's map, such as the one Tracking.trackOrder
        // fills, out of this event.
        this.mMetadata = metadata == null ? null : new HashMap<>(metadata);
    }

    Event(JSONObject json) throws JSONException {
        if (json == null) throw new IllegalArgumentException("json argument cannot be null");
        this.mHkCode = json.optString(EVENT_HK_CODE_KEY, null);
        this.mCurrentUser = json.optString(EVENT_TARGET_USER_KEY, null);
        this.mActionCode = json.optString(EVENT_ACTION_CODE_KEY, null);

        JSONObject rawMetadata = json.optJSONObject(EVENT_METADATA_KEY);
        // Need to convert from JSONObject to HashMap<String, String>
        this.mMetadata = new HashMap<>();
        // Absent or non-object metadata leaves an empty map, while the other constructor keeps a
        // null argument as null.
        if (rawMetadata == null) return;
        Iterator<String> iter = rawMetadata.keys();

        while (iter.hasNext()) {
            String key = iter.next();
            // Each metadata value must be a JSON string; a number such as 5 makes this cast throw
            // ClassCastException out of the constructor.
            String value = (String) rawMetadata.get(key);
            this.mMetadata.put(key, value);
        }
    }

    /**
     * Shape of JSON Object
     * {
     *   'target_user_id': '$ID',
     *   'action_code': '$TRACKED_EVENT',
     *   'metadata': {
     *      'product_id': '1234',
     *      'value': '123456',
     *      'quantity': '1',
     *      'currency': 'USD'
     *   },
     *  'hk_code': '1234'
     * }
     */
    @Override
    public JSONObject asJSON() {
        try {
            JSONObject json = new JSONObject();
            // putOpt skips null values, so missing fields are left out instead of being written as
            // JSON null.
            json.putOpt(EVENT_HK_CODE_KEY, this.mHkCode);
            json.putOpt(EVENT_TARGET_USER_KEY, this.mCurrentUser);
            json.putOpt(EVENT_ACTION_CODE_KEY, this.mActionCode);

            // Empty metadata is left out, so an event built from JSON without metadata serializes
            // without that key.
            if (mMetadata != null && mMetadata.size() > 0) {
                json.put(EVENT_METADATA_KEY, new JSONObject(mMetadata));
            }

            return json;
        } catch (JSONException e) {
            // fall through and return null
        }
        return null;
    }
}
