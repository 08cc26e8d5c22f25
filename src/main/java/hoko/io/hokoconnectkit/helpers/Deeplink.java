package hoko.io.hokoconnectkit.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import hoko.io.hokoconnectkit.helpers.log.HokoLogger;

import java.util.List;

/**
 * Deeplink class
 *
 */
public final class Deeplink {

    public static final String HK_CODE = "hk_code";

    /**
     * Saves a HK Code as a query parameter in the Deeplink
     *
     * @param link    String deeplink
     * @param hkCode  String with the HK Code
     * @return String deeplink plus query parameter with the HK Code
     */
    public static String addHokoCustomParameters(final String link, final String hkCode) {
        // Any failure while parsing or building the link gives an empty string instead of an
        // exception, so callers must treat "" as a failed build.
        try {
            Uri.Builder builder = Uri.parse(link).buildUpon();
            // A null code leaves the link unchanged apart from re-serialisation through
            // Uri.Builder.
            if (hkCode != null) {
                builder.appendQueryParameter(HK_CODE, hkCode);
            }
            return builder.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Parses the HK Code in the URI
     *
     * @return String with the HK Code or null if it wasn't found
     */
    public static String parseHkCodeFromUri(final Uri uri) {
        // Returns null when the query has no hk_code parameter. Because HK_CODE is the key written
        // by addHokoCustomParameters, the two stay in step.
        return uri.getQueryParameter(Deeplink.HK_CODE);
    }

    /**
     * Checks whether or not the Android device has an app available to route the Uri
     *
     * @param link    String deeplink
     * @param context The device Context
     *
     * @return Boolean true if the user device has an app available to route the Uri
     */
    public static boolean canOpenDeeplink(final String link, final Context context) {
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
        // what a plain startActivity with ACTION_VIEW will resolve to.
        final List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return activities.size() > 0;
    }

    /**
     * Opens the Uri on the user device
     *
     * @param link    String deeplink
     * @param context The device Context
     */
    public static void openDeeplink(final String link, final Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // NEW_TASK is required when the context is not an Activity, such as an application
        // context, or startActivity throws.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            HokoLogger.e(e);
        }
    }
}
