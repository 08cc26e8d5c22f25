/*
 * Holds one campaign metric record: type, code, tap and impression counts, an optional venue
 * context and optional custom key/value pairs. asJSON serialises the record into a JSONObject.
 */
package hoko.io.hokoconnectkit.helpers.networking;

import hoko.io.hokoconnectkit.helpers.log.HokoLogger;
import hoko.io.hokoconnectkit.model.Context;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class CampaignMetric {

    private final String mType;
    private final String mCode;
    private final int mTaps;
    private final int mImpressions;
    private final Context mContext;
    private final Map<String, String> mCustomData;

    CampaignMetric(String type, String code, int taps, int impressions, Context context, Map<String, String> customData) {
        mType = type;
        mCode = code;
        mTaps = taps;
        mImpressions = impressions;
        mContext = context;
        // An empty custom-data map is normalised to null, so asJSON omits the custom_data key for
        // both null and empty input. A non-empty map is kept by reference rather than copied.
        mCustomData = (customData != null && customData.size() > 0) ? customData : null;
    }

    /**
     * Code, type, taps and impressions are always written, and venue only when a context exists.
     * On a JSONException the error is logged and null is returned, so callers must handle a null
     * result.
     */
    JSONObject asJSON() {

        try {
            JSONObject root = new JSONObject();
            root.put("code", mCode);
            root.put("type", mType);
            root.put("taps", mTaps);
            root.put("impressions", mImpressions);

            if (mContext != null) {
                root.put("venue", mContext.asJSON());
            }

            if (mCustomData != null && mCustomData.size() > 0) {
                JSONObject custom = new JSONObject();
                Set<String> keys = mCustomData.keySet();
                for (String key : keys) {
                    // putOpt skips null values, so a key mapped to null does not appear in
                    // custom_data.
                    custom.putOpt(key, mCustomData.get(key));
                }
                root.put("custom_data", custom);
            }

            return root;
        } catch (JSONException e) {
            HokoLogger.e(e);
        }
        return null;
    }
}
