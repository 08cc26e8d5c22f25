package hoko.io.hokoconnectkit.helpers;

import android.content.Context;
import android.util.Pair;

import hoko.io.hokoconnectkit.helpers.log.HokoLogger;
import hoko.io.hokoconnectkit.model.Campaign;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * The type PlayStoreController.
 *
 */
public final class PlayStoreController {

    private static final String REFERRER_KEY = "referrer";
    private static final String GOOGLE_PLAY_STORE_SCHEME = "market://details?id=";
    private static final String AMAZON_APP_STORE_SCHEME = "amzn://apps/android?p=";
    private static final String GOOGLE_WEB_PLAY_STORE_SCHEME = "https://play.google.com/store/apps/details?id=";

    /**
     * Keyed by store ID; holds the hk code and campaign of each store page opened, until the
     * matching install is reported.
     */
    private static final HashMap<String, Pair<String, Campaign>> sInstallAttempts = new HashMap<>();

    private static String sInstalledAppStore;

    /**
     * The first resolved store is cached for the process lifetime, so an app store installed later
     * is not picked up until restart.
     */
    private static String getDeviceAppStoreScheme(final Context context) {
        if (context == null) {
            throw new RuntimeException("SDK device context null");
        }

        if (sInstalledAppStore != null) {
            return sInstalledAppStore;
        }

        // Google Play is preferred over Amazon; the web store URL is the fallback that needs no
        // installed store app.
        if (Deeplink.canOpenDeeplink(GOOGLE_PLAY_STORE_SCHEME, context)) {
            sInstalledAppStore = GOOGLE_PLAY_STORE_SCHEME;
        } else if (Deeplink.canOpenDeeplink(AMAZON_APP_STORE_SCHEME, context)) {
            sInstalledAppStore = AMAZON_APP_STORE_SCHEME;
        } else {
            sInstalledAppStore = GOOGLE_WEB_PLAY_STORE_SCHEME;
        }

        return sInstalledAppStore;
    }

    /**
     * Opens the Play Store on the user device on the correct app page.
     *
     * @param storeId the app ID; it is usually the package name, ex: com.example.app
     * @param hkCode The HK code that generated this install
     * @param hkDeeplink The deeplink that generated this install
     * @param context The device Context
     */
    public static void showStorePageForApp(final String storeId, final String hkDeeplink, final String hkCode,
                                           final Context context) {
        if (context == null) {
            throw new RuntimeException("SDK device context null");
        }

        String storeDeeplink = getDeviceAppStoreScheme(context);
        // Must be checked before the store ID is appended, because the comparison is against the
        // bare scheme prefix.
        boolean storeSupportsReferral = storeHasReferralMechanism(storeDeeplink);

        // Every scheme ends in an id= or p= parameter, so the store ID completes that value.
        storeDeeplink += storeId;
        String referrerParam = null;
        if (storeSupportsReferral) {
            referrerParam = generateReferrerParameter(hkDeeplink, hkCode);
            if (referrerParam != null) {
                storeDeeplink += referrerParam;
            }
        }
        Deeplink.openDeeplink(storeDeeplink, context);
    }

    private static String generateReferrerParameter(final String hkDeeplink, final String hkCode) {
        if (hkDeeplink == null || hkCode == null) {
            return null;
        }

        String codeParam = hkDeeplink + "?" + Deeplink.HK_CODE + "=" + hkCode;

        String encodedDeeplink;
        try {
            encodedDeeplink = URLEncoder.encode(codeParam, "UTF-8");
        } catch (final UnsupportedEncodingException uee) {
            HokoLogger.e(uee);
            return null;
        }
        // Starts with "&" because it follows the id= parameter already in the store link.
        return "&" + REFERRER_KEY + "=" + encodedDeeplink;
    }

    private static boolean storeHasReferralMechanism(String storeDeeplink) {
        // Only the Google store links take a referrer; the Amazon link gets none.
        return  storeDeeplink.equals(GOOGLE_PLAY_STORE_SCHEME) ||
                storeDeeplink.equals(GOOGLE_WEB_PLAY_STORE_SCHEME);

    }

    /**
     * Adds a install attempt to the Play Store.
     *
     * @param campaign The campaign.
     * @param hkCode The campaign hkCode.
     */
    public static void addInstallAttempt(Campaign campaign, String hkCode) {
        synchronized (sInstallAttempts) {
            // Crude bound: once more than 10 entries exist, all pending attempts are dropped
            // before the new one is added.
            if (sInstallAttempts.size() > 10) {
                sInstallAttempts.clear();
            }
            // A second attempt for the same store ID replaces the earlier pair.
            sInstallAttempts.put(campaign.getAdvertiser().getStoreId(), new Pair<>(hkCode, campaign));
        }
    }

    /**
     * Get a campaign associated to a store deep-link.
     *
     * @param storeDeeplink the deep-link to the app on a store
     * @return Pair<hkCode, Campaign> the campaign associated to the deep-link or null if there is no campaign.
     */
    public static Pair<String, Campaign> getCampaignForData(String storeDeeplink) {
        // Strips a "package:" prefix, as in package-added intent data, so the value matches the
        // stored store ID.
        storeDeeplink = storeDeeplink.replace("package:", "");
        Pair<String, Campaign> ret;
        synchronized (sInstallAttempts) {
            ret = sInstallAttempts.get(storeDeeplink);
            // Each attempt is consumed at most once; a repeat lookup returns null.
            if (ret != null) {
                sInstallAttempts.remove(storeDeeplink);
            }
        }
        return ret;
    }
}
