/*
 * Models one app link parsed from JSON and carries out opening it. The constructor copies the
 * fields and the android_links and web_links arrays, then computes a ranking: when the first deep
 * link can be opened on the device, it adds a fixed bonus and sets mCouldOpenApp. Each open
 * variant picks either the first web link or the first deep link and reports an open or a tap
 * through Networking. Only inside that callback does it open the browser, the app or the store
 * page, and then it notifies the listener. The activity variant also records the open time through
 * AppUsageHelper.
 */
package hoko.io.hokoconnectkit.model;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import hoko.io.hokoconnectkit.HokoConnectKit;
import hoko.io.hokoconnectkit.helpers.AppUsageHelper;
import hoko.io.hokoconnectkit.helpers.Browser;
import hoko.io.hokoconnectkit.helpers.ConnectStyle;
import hoko.io.hokoconnectkit.helpers.Deeplink;
import hoko.io.hokoconnectkit.helpers.PlayStoreController;
import hoko.io.hokoconnectkit.helpers.log.HokoLogger;
import hoko.io.hokoconnectkit.helpers.networking.Networking;
import hoko.io.hokoconnectkit.helpers.networking.async.AppLinkOpenListener;
import hoko.io.hokoconnectkit.helpers.networking.async.AppLinkTapListener;
import hoko.io.hokoconnectkit.model.exception.AppLinkNoValidURLsException;
import hoko.io.hokoconnectkit.model.listeners.AppLinkOpenProcessListener;
import hoko.io.hokoconnectkit.model.listeners.WebLinkResolveListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLink implements Serializable {

    /**
     * Bonus for links whose app can be opened. For example, ranking_points 4.5 gives a computed
     * rating of 9004.5 when the first deep link opens, and stays 4.5 otherwise.
     */
    private static final int HOME_RANKING_DEFAULT = 9000;

    private String mCode;
    private String mAppName;
    private String mTitle;
    private String mContextTitle;
    private String mDescription;
    private String mAppStoreId;
    private String mAppIconURL;
    private float mDefaultRating;
    private float mComputedRating;
    private boolean mIsWebLink;
    private List<String> mDeeplinks;
    private List<String> mWeblinks;
    /**
     * Set to true only inside computeAppStoreRating during construction.
     */
    private boolean mCouldOpenApp = false;
    /**
     * When true, generateFinalDeeplink adds the custom tracking parameters to the URL. It defaults
     * to true if user_tracking is absent.
     */
    private boolean mAllowUserTracking;

    public AppLink(JSONObject json) throws JSONException {
        // Takes the store id from the JSON, so app_store_id is required here and a missing key
        // throws JSONException.
        this(json, json.getString("app_store_id"));
    }

    /**
     * The keys code, title, web, android_links and web_links are required and throw JSONException
     * when missing. Optional strings default to null and ranking_points defaults to 0.
     * forcedStoreId replaces any app_store_id in the JSON.
     */
    public AppLink(JSONObject json, String forcedStoreId) throws JSONException {
        mCode = json.getString("code");
        mAppName = json.optString("app_name", null);
        mTitle = json.getString("title");
        mContextTitle = json.optString("context_title", null);
        mDescription = json.optString("app_description", null);
        mAppStoreId = forcedStoreId;
        mAppIconURL = json.optString("app_icon_url", null);
        mDefaultRating = (float) json.optDouble("ranking_points", 0d);
        mIsWebLink = json.getBoolean("web");
        mAllowUserTracking = json.optBoolean("user_tracking", true);

        JSONArray links = json.getJSONArray("android_links");
        mDeeplinks = new ArrayList<>(links.length());
        for (int i = 0; i < links.length(); i++) {
            mDeeplinks.add(links.getString(i));
        }

        links = json.getJSONArray("web_links");
        mWeblinks = new ArrayList<>(links.length());
        for (int i = 0; i < links.length(); i++) {
            mWeblinks.add(links.getString(i));
        }

        // Must run after mDeeplinks is filled, because the bonus depends on the first deep link.
        mComputedRating = computeAppStoreRating(mDefaultRating);
    }

    /**
     * Computes the rating used for ordering. Apps whose first deep link can be
     * opened on the device are pushed up.
     *
     * @param currentRating default rating
     * @return computed rating
     */
    private float computeAppStoreRating(float currentRating) {
        float rating = currentRating;

        // check if the first deep link can be opened
        if (mDeeplinks.size() > 0 && Deeplink.canOpenDeeplink(mDeeplinks.get(0), HokoConnectKit.getDeviceContext())) {
            mCouldOpenApp = true;
            rating = currentRating + HOME_RANKING_DEFAULT; // always push it up for ordering
        }

        return rating;
    }

    public String getCode() {
        return mCode;
    }

    @Nullable
    public String getAppName() {
        return mAppName;
    }

    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public String getContextTitle() {
        return mContextTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    @Nullable
    public String getAppStoreId() {
        return mAppStoreId;
    }

    @Nullable
    public String getAppIconURL() {
        return mAppIconURL;
    }

    public float getDefaultRating() {
        return mDefaultRating;
    }

    public float getComputedRating() {
        return mComputedRating;
    }

    public boolean isWebLink() {
        return mIsWebLink;
    }

    public boolean couldOpenApp() {
        return mCouldOpenApp;
    }

    @Nullable
    public Date getLastOpenDate() {
        // Reads the stored time on every call. Returns null if no open was ever saved for this
        // code.
        return AppUsageHelper.findLastOpenDate(this);
    }

    /**
     * Resolves the URL without navigating: it posts the open and then passes the final URL to
     * resolveCallback. With no usable link it reports AppLinkNoValidURLsException at once and
     * posts nothing. A null callback is allowed; results are then dropped.
     */
    public void open(boolean shouldOpenForceWebLink, @Nullable Map<String, String> metadataToLogWithTap,
                     final WebLinkResolveListener resolveCallback) {
        final String deeplink = getDeeplinkToOpen(shouldOpenForceWebLink);

        if (deeplink == null) {
            if (resolveCallback != null) {
                resolveCallback.onError(new AppLinkNoValidURLsException(mTitle));
            }

            return;
        }

        // Sent as the literal text "null", not as a null reference.
        String hkClientId = "null";

        // try to post the open
        Networking.postAppLinkOpen(hkClientId, getCode(), null, metadataToLogWithTap, new AppLinkOpenListener() {
            @Override
            public void onOpen(String hkCode) {

                // hkCode may be null. It is only used when tracking is allowed.
                String finalURL = generateFinalDeeplink(deeplink, hkCode);

                if (resolveCallback != null) {
                    resolveCallback.onResolve(finalURL);
                }
            }

            @Override
            public void onError(Exception e) {
                // The error is logged and then forwarded, so callers get it even when logging is
                // on.
                HokoLogger.e(e);
                if (resolveCallback != null) {
                    resolveCallback.onError(e);
                }

            }
        });
    }

    /**
     * Shortcut that passes no connect context and the default style.
     */
    public void open(Activity onActivity, boolean shouldOpenForceWebLink,
                     @Nullable Map<String, String> metadataToLogWithTap,
                     final AppLinkOpenProcessListener openCallback) {

        open(onActivity, null, shouldOpenForceWebLink, ConnectStyle.DEFAULT, metadataToLogWithTap, openCallback);
    }

    /**
     * Opens the link on the given activity with a connect context and a connect style
     *
     * @param onActivity                 activity
     * @param context                    context
     * @param shouldOpenForceWebLink     boolean
     * @param style                      connect style
     * @param metadataToLogWithTap       metadata
     * @param openCallback callback
     */
    public void open(Activity onActivity, ConnectContext context, boolean shouldOpenForceWebLink,
                     ConnectStyle style, @Nullable Map<String, String> metadataToLogWithTap,
                     final AppLinkOpenProcessListener openCallback) {
        // Null when the chosen list is empty. For example, a non-web link with no android_links
        // gives null even if it has web_links.
        final String deeplink = getDeeplinkToOpen(shouldOpenForceWebLink);

        if (deeplink == null) {
            if (openCallback != null) {
                openCallback.onError(new AppLinkNoValidURLsException(mTitle));
            }

            return;
        }

        // The open check, the deep-link launch and the store page all use the kit's device
        // context, not onActivity. Only the browser uses the activity.
        final Context ctx = HokoConnectKit.getDeviceContext();

        // A chosen web link goes through the same check. When the check passes, an open is posted.
        // Otherwise a tap is posted and the store page is shown.
        if (Deeplink.canOpenDeeplink(deeplink, ctx)) {
            // can open, do it
            String hkClientId = "null";

            // try to post the open
            Networking.postAppLinkOpen(hkClientId, mCode, context, metadataToLogWithTap, new AppLinkOpenListener() {
                @Override
                public void onOpen(@Nullable String hkCode) {
                    // Records the open time before navigating, in both the browser branch and the
                    // app branch.
                    AppUsageHelper.saveOpenDate(AppLink.this);

                    String finalURL = generateFinalDeeplink(deeplink, hkCode);
                    // native open
                    if (opensWebLink(shouldOpenForceWebLink)) {
                        Browser.openPage(finalURL, mTitle, style, onActivity);
                        if (openCallback != null) {
                            openCallback.onWebOpen();
                        }
                    } else {
                        Deeplink.openDeeplink(finalURL, ctx);
                        if (openCallback != null) {
                            openCallback.onAppOpen();
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    HokoLogger.e(e);

                    if (openCallback != null) {
                        openCallback.onError(e);
                    }
                }
            });
        } else {

            String hkClientId = "null";

            // try to post the tap
            Networking.postAppLinkTap(hkClientId, mCode, null, metadataToLogWithTap, new AppLinkTapListener() {
                @Override
                public void onTap(@Nullable String hkCode) {
                    // can't open, go to store and return
                    PlayStoreController.showStorePageForApp(mAppStoreId, deeplink, hkCode, ctx);

                    if (openCallback != null) {
                        openCallback.onStoreOpen();
                    }
                }

                @Override
                public void onError(Exception e) {
                    HokoLogger.e(e);

                    if (openCallback != null) {
                        openCallback.onError(e);
                    }
                }
            });
        }
    }

    @Nullable
    private String generateFinalDeeplink(String deeplink, String hkCode) {
        String finalURL = deeplink;

        if (mAllowUserTracking) {
            finalURL = Deeplink.addHokoCustomParameters(finalURL, hkCode);
        }

        return finalURL;
    }

    /**
     * Returns the first web link when opensWebLink holds, otherwise the first deep link, otherwise
     * null. For example, web=true with empty web_links falls back to the first deep link.
     */
    private String getDeeplinkToOpen(boolean shouldOpenForceWebLink) {
        String deeplink;

        if (opensWebLink(shouldOpenForceWebLink)) {
            deeplink = mWeblinks.get(0);
        } else if (mDeeplinks.size() > 0) {
            deeplink = mDeeplinks.get(0);
        } else {
            deeplink = null;
        }
        return deeplink;
    }

    /**
     * Whether the link to open is the first web link rather than a deep link.
     */
    private boolean opensWebLink(boolean shouldOpenForceWebLink) {
        // An empty web_links list turns off the web path, even when the web link is forced.
        return mWeblinks.size() > 0 && (mIsWebLink || shouldOpenForceWebLink);
    }
}
