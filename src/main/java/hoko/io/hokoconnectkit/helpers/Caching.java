/*
 * Builds cache keys for menu requests, either from a menu code or from a tag list, and can append
 * a description of the connect context to either. saveJSON stores a JSONObject's string form under
 * such a key through Utils.
 */
package hoko.io.hokoconnectkit.helpers;

import android.text.TextUtils;

import hoko.io.hokoconnectkit.HokoConnectKit;
import hoko.io.hokoconnectkit.model.ConnectContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Caching {

    public static void saveJSON(String key, JSONObject json) {
        Utils.saveString(json.toString(), key, HokoConnectKit.getDeviceContext());
    }

    public static String getCacheKeyForMenu(String code, ConnectContext context) {
        String cacheKey = "Code-" + code;

        if (context != null) {
            cacheKey += "-context-" + context.getDescription();
        }

        return cacheKey;
    }

    public static String getCacheKeyForMenu(List<String> tags, boolean matchAll,
                                            ConnectContext context) {
        String cacheKey = "";

        if (tags != null) {
            // Sorting a copy leaves the caller's list untouched and makes the key independent of
            // tag order: ["b","a"] and ["a","b"] both join to "ab" before Base64 encoding.
            List<String> tagsCopy = new ArrayList<>(tags);
            Collections.sort(tagsCopy);
            String base64String = Utils.encodeStringToBase64String(TextUtils.join("", tagsCopy));

            cacheKey += "Tags-" + tags.size() + "-" + base64String + "-matchAll-" + matchAll;
        }

        // With null tags the key is only this context suffix, or empty if the context is null too.
        if (context != null) {
            cacheKey += "-context-" + context.getDescription();
        }

        return cacheKey;
    }
}
