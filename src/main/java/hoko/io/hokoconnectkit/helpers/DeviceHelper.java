/*
 * Builds a JSON description of the device and app environment: a persisted device ID, carrier,
 * locale, OS version and language, vendor, model, platform string, time in seconds and timezone.
 * json creates a fresh object and hands it to appendJson, which fills it from private getters
 * reading Build, Locale, TimeZone and the telephony service. The device ID is saved under HK_DID
 * through Utils and reused by later calls. getAppVersion stands apart and is not put into the
 * JSON.
 */
package hoko.io.hokoconnectkit.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import hoko.io.hokoconnectkit.HokoConnectKit;
import hoko.io.hokoconnectkit.helpers.log.HokoLogger;
import hoko.io.hokoconnectkit.model.User;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Device helper.
 *
 */
public final class DeviceHelper {

    private static final String ID_PARAMETER_KEY = "uid";
    private static final String CARRIER_PARAMETER_KEY = "carrier";
    private static final String LOCALE_PARAMETER_KEY = "locale";
    private static final String MODEL_PARAMETER_KEY = "model";
    private static final String PLATFORM_PARAMETER_KEY = "platform";
    private static final String SYSTEM_LANGUAGE_PARAMETER_KEY = "system_language";
    private static final String SYSTEM_VERSION_PARAMETER_KEY = "system_version";
    private static final String VENDOR_PARAMETER_KEY = "vendor";
    private static final String TIMEZONE_PARAMETER_KEY = "timezone";
    private static final String DATE_PARAMETER_KEY = "date";

    private static final String PLATFORM = "Android";

    /**
     * Preference key under which getDeviceID stores the generated ID through Utils.
     */
    private static final String DID_KEY = "HK_DID";

    private static String getVendor() {
        return Build.MANUFACTURER;
    }

    private static String getPlatform() {
        return PLATFORM;
    }

    private static String getModel() {
        return Build.MODEL;
    }

    private static String getSystemVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Prefers the language set on the SDK's current User, falling back to the default Locale's
     * full string such as "en_US" when there is no user or it has no language.
     */
    private static String getSystemLocale() {
        User user = HokoConnectKit.getUser();
        if (user != null) {
            String locale = user.getLanguage();
            if (locale != null) {
                return locale;
            }
        }
        return Locale.getDefault().toString();
    }

    private static String getCarrier(Context context) {
        try {
            // Without READ_PHONE_STATE no carrier is read; the null return makes putOpt leave the
            // "carrier" key out.
            if (!Utils.hasPermission(Manifest.permission.READ_PHONE_STATE, context)) {
                return null;
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int type = telephonyManager.getPhoneType();
            String carrier = telephonyManager.getNetworkOperatorName();

            // No carrier is reported for phones without radio or with a CDMA radio
            if (type == TelephonyManager.PHONE_TYPE_NONE || type == TelephonyManager.PHONE_TYPE_CDMA) {
                return null;
            }

            return carrier;
        } catch (Exception e) {
            HokoLogger.e(e);
            return null;
        }
    }

    /**
     * Gets app version.
     *
     * @param context the context
     * @return the app version
     */
    public static String getAppVersion(Context context) {
        // A null context or a lookup failure such as an unknown package gives null rather than an
        // exception.
        if (context == null) {
            return null;
        }
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getSystemReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Gets or generates a device ID
     *
     * @param context Application context
     * @return Device ID.
     */
    public static synchronized String getDeviceID(Context context) {
        // The read, generate and save steps run under the class lock, so concurrent first calls
        // cannot each save a different ID; the first saved ID is returned to every later caller.
        String uniqueID = Utils.getString(DID_KEY, context);
        if (uniqueID == null) {
            uniqueID = Utils.generateUUID(context);
            Utils.saveString(uniqueID, DID_KEY, context);
        }
        return uniqueID;
    }

    /**
     * Json json object.
     *
     * @param context the context
     * @return the json object
     */
    public static JSONObject json(Context context) {
        JSONObject json = new JSONObject();

        DeviceHelper.appendJson(json, context);

        return json;
    }

    /**
     * Append json.
     *
     * @param json    the json
     * @param context the context
     */
    public static void appendJson(JSONObject json, Context context) {
        try {
            // putOpt skips null values, so each getter that returns null just leaves its key out.
            json.putOpt(ID_PARAMETER_KEY, getDeviceID(context));
            json.putOpt(CARRIER_PARAMETER_KEY, getCarrier(context));
            json.putOpt(LOCALE_PARAMETER_KEY, getSystemLocale());
            json.putOpt(SYSTEM_VERSION_PARAMETER_KEY, getSystemVersion());
            json.putOpt(SYSTEM_LANGUAGE_PARAMETER_KEY, getSystemLanguage());
            json.putOpt(VENDOR_PARAMETER_KEY, getVendor());
            json.putOpt(MODEL_PARAMETER_KEY, getModel());

            // Joins the constant with the release version, e.g. "Android" and "7.0" give "Android
            // 7.0"; with no release version it stays "Android".
            String platform = getPlatform();
            if (platform != null) {
                String sysVersion = getSystemReleaseVersion();
                if (sysVersion != null) {
                    platform += " " + sysVersion;
                }
                json.put(PLATFORM_PARAMETER_KEY, platform);
            }

            // Integer division drops the milliseconds: 1500000000123 becomes 1500000000.
            json.put(DATE_PARAMETER_KEY, System.currentTimeMillis() / 1000);

            TimeZone tz = TimeZone.getDefault();
            if (tz != null) {
                json.putOpt(TIMEZONE_PARAMETER_KEY, tz.getID());
            }
        } catch (JSONException ex) {
            HokoLogger.e(ex);
        }
    }

}
