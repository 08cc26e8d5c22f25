package hoko.io.hokoconnectkit.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import hoko.io.hokoconnectkit.helpers.log.HokoLogger;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Small helpers shared by the SDK: ids, permissions, manifest values, stored strings and JSON.
 */
public final class Utils {

    private static final String PREFERENCES_NAME = "HokoConnectKit";

    /**
     * This gives a new random id on every call. Nothing is stored here, so the caller must keep
     * it.
     */
    public static String generateUUID(Context context) {
        return UUID.randomUUID().toString();
    }

    /**
     * INTERNET and the location permissions are granted at install time, so the package manager
     * tells whether the package holds them.
     */
    public static boolean hasPermission(String permission, Context context) {
        return context.getPackageManager().checkPermission(permission, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The application's meta-data value for the key as text, or null when absent.
     */
    public static String getManifestValueForKey(String key, Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the application declares none. A non-text value comes back as
            // its text, so the integer 5 gives "5".
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            HokoLogger.e(e);
            return null;
        }
    }

    public static String getString(String key, Context context) {
        return preferences(context).getString(key, null);
    }

    public static void saveString(String value, String key, Context context) {
        // apply writes to disk in the background, but getString sees the new value at once.
        preferences(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences(Context context) {
        // All keys share one private preferences file under this name.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String encodeStringToBase64String(String value) {
        // NO_WRAP keeps the result on one line. For example, "ab" gives "YWI=".
        return Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * Each value as text; a null object gives an empty map.
     */
    public static HashMap<String, String> jsonToMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Numbers and booleans come back as text, so 3 gives "3".
            map.put(key, json.optString(key));
        }
        return map;
    }

    /**
     * An ISO 3166 two-letter country code, in either case.
     */
    public static boolean countryCodeIsValid(String countryCode) {
        // Locale.US keeps the upper-casing of "i" independent of the device locale. For example,
        // "pt" matches "PT". A null code throws.
        return Arrays.asList(Locale.getISOCountries()).contains(countryCode.toUpperCase(Locale.US));
    }

    /**
     * JSONObject.getString gives the text "null" for a JSON null; that becomes a real null.
     */
    public static String sanitizeNullJSONStringValue(String value) {
        // A real value spelled "null" also becomes null.
        return "null".equals(value) ? null : value;
    }
}
