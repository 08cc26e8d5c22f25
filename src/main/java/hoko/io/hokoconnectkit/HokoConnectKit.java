/*
 * Offers a process-wide static facade over a single HokoConnectKit instance, which setup creates
 * once from a manifest token and the application context. Setup starts Networking,
 * UserLocationManager and Tracking, then restores a saved user id. The user setters fill in
 * profile fields that getUser later bundles into a User. The request methods check their arguments
 * and pass them to Networking: deprecated overloads turn a boolean into TagMatches, and shorter
 * overloads fill the rest with nulls. A call that needs the instance, made before setup has
 * succeeded, logs a SetupNotCalledYetException and does nothing, or returns null where it has a
 * result.
 */
package hoko.io.hokoconnectkit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import hoko.io.hokoconnectkit.helpers.UserLocationManager;
import hoko.io.hokoconnectkit.helpers.Utils;
import hoko.io.hokoconnectkit.helpers.log.HokoLogger;
import hoko.io.hokoconnectkit.helpers.networking.Networking;
import hoko.io.hokoconnectkit.helpers.networking.async.CampaignsRequestListener;
import hoko.io.hokoconnectkit.model.Content;
import hoko.io.hokoconnectkit.model.Gender;
import hoko.io.hokoconnectkit.model.Location;
import hoko.io.hokoconnectkit.model.TagMatches;
import hoko.io.hokoconnectkit.model.User;
import hoko.io.hokoconnectkit.model.exception.SetupCalledMoreThanOnceException;
import hoko.io.hokoconnectkit.model.exception.SetupContextMustBeValidException;
import hoko.io.hokoconnectkit.model.exception.SetupManifestTokenNotFoundException;
import hoko.io.hokoconnectkit.model.exception.SetupMissingInternetPermissionException;
import hoko.io.hokoconnectkit.model.exception.SetupNotCalledYetException;
import hoko.io.hokoconnectkit.model.listeners.AdvertiserListener;
import hoko.io.hokoconnectkit.model.listeners.AdvertisersListener;
import hoko.io.hokoconnectkit.model.listeners.GroupsListener;
import hoko.io.hokoconnectkit.tracking.Tracking;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This object allows you to retrieve your Hoko campaigns.</br></br>
 * <p/>
 * To be able to achieve this, you must call the {@link #setup(android.content.Context)} method and
 * once this is done, the sdk will use the token declared in your manifest
 * to retrieve your campaigns
 */
public final class HokoConnectKit {

    /**
     * Manifest metadata key that setup reads the token from; if it is missing, setup stops and no
     * instance is created.
     */
    private static final String MANIFEST_TOKEN_KEY = "HokoConnectToken";
    /**
     * Storage key for the user id: setUserId writes it and setup reads it back, so a chosen id
     * outlives the process.
     */
    private static final String UID_KEY = "HK_UID";

    /**
     * The static instance holds the application context of whatever context setup received, for
     * the life of the process, so an activity passed to setup can still be collected.
     */
    @SuppressLint("StaticFieldLeak")
    private static HokoConnectKit sInstance;

    /**
     * Holds the application context, because setup passes context.getApplicationContext() rather
     * than the caller's context.
     */
    private Context mContext;
    private String mToken;
    /**
     * Starts as a generated UUID, and is then replaced by a stored id in setup or by setUserId.
     */
    private String mId;
    private String mLanguage;
    /**
     * These profile fields stay null until their setters are called; getUser passes them on as
     * they are.
     */
    private Integer mAge;
    private Gender mGender;
    private Location mLocationOverride;
    /**
     * A put with an existing key replaces the earlier value, so the latest setUserCustomData call
     * for a key wins.
     */
    private Map<String, String> mCustomValues = new HashMap<>();

    private Tracking mTracking;

    /**
     * Networking and UserLocationManager are set up here, before setup calls
     * alwaysOnLocationDiscovery on UserLocationManager.getInstance().
     */
    private HokoConnectKit(@NonNull String token, @NonNull Context context) {
        mToken = token;
        mContext = context;

        synchronized (this) {
            // This id is provisional: setup overwrites it with a stored non-blank id right after
            // construction.
            mId = Utils.generateUUID(context);
        }

        // Token setup
        Networking.setup(token, context);
        UserLocationManager.setup(context);

        // Setting up tracking
        mTracking = new Tracking(context);
    }

    /**
     * Defaults to no location discovery and to logging every failed precondition.
     */
    public static void setup(@NonNull Context context) {
        setup(context, false, true);
    }

    public static void setup(@Nullable Context context, boolean allowedToAccessUserLocation) {
        setup(context, allowedToAccessUserLocation, true);
    }

    /**
     * The checks run in order: existing instance, null context, INTERNET permission, manifest
     * token. The first failure returns with sInstance unchanged, and pedantic only decides whether
     * the failure is logged. After a failure, a later call can still succeed. After a success,
     * every later call is ignored, even one with a different location flag.
     */
    public static void setup(@Nullable Context context, boolean allowedToAccessUserLocation, boolean pedantic) {
        if (sInstance != null) {
            if (pedantic) {
                HokoLogger.e(new SetupCalledMoreThanOnceException());
            }
            return;
        }

        if (context == null) {
            if (pedantic) {
                HokoLogger.e(new SetupContextMustBeValidException());
            }
            return;
        }

        if (!Utils.hasPermission(Manifest.permission.INTERNET, context)) {
            if (pedantic) {
                HokoLogger.e(new SetupMissingInternetPermissionException());
            }
            return;
        }

        String token = Utils.getManifestValueForKey(MANIFEST_TOKEN_KEY, context);

        if (token == null) {
            if (pedantic) {
                HokoLogger.e(new SetupManifestTokenNotFoundException());
            }
            return;
        }

        // Assigning sInstance here makes the static getters usable for the remaining steps of
        // setup.
        sInstance = new HokoConnectKit(token, context.getApplicationContext());
        // One flag drives both channels: true turns on network and GPS discovery, and false turns
        // both off.
        alwaysOnLocationDiscovery(allowedToAccessUserLocation, allowedToAccessUserLocation);

        // getDeviceContext works here only because sInstance was assigned just above; called
        // earlier, it would log and return null.
        String uid = Utils.getString(UID_KEY, getDeviceContext());
        // A stored value of "  " trims to length 0 and is ignored, so the generated UUID stays. A
        // non-blank value is used untrimmed, but setUserId only ever stores trimmed ids.
        if (uid != null && uid.trim().length() > 0) {
            sInstance.mId = uid;
        }
    }

    /**
     * Before setup this only logs, so the id is not kept and no exception is thrown for a bad id.
     */
    public static void setUserId(@Nullable String id) {
        if (sInstance == null)
            HokoLogger.e(new SetupNotCalledYetException());
        else {
            // Null, "" and "   " all throw, but only once setup has succeeded.
            if (id == null || id.trim().length() == 0)
                throw new IllegalArgumentException("id argument has to be present");

            // " abc " becomes "abc", which is both kept in memory and saved under UID_KEY for the
            // next setup.
            sInstance.mId = id.trim();
            Utils.saveString(sInstance.mId, UID_KEY, getDeviceContext());
        }
    }

    /**
     * Passing null clears a value set before; the other profile setters below follow the same
     * pattern.
     */
    public static void setUserAge(@Nullable Integer age) {
        if (sInstance == null)
            HokoLogger.e(new SetupNotCalledYetException());
        else
            sInstance.mAge = age;
    }

    public static void setUserGender(@Nullable Gender gender) {
        if (sInstance == null)
            HokoLogger.e(new SetupNotCalledYetException());
        else
            sInstance.mGender = gender;
    }

    public static void setUserLocation(@Nullable Location location) {
        if (sInstance == null)
            HokoLogger.e(new SetupNotCalledYetException());
        else
            sInstance.mLocationOverride = location;
    }

    public static void setUserLanguage(@Nullable String language) {
        if (sInstance == null)
            HokoLogger.e(new SetupNotCalledYetException());
        else
            sInstance.mLanguage = language;
    }

    /**
     * Null keys or values are stored as given; getUser hands the whole map to User.
     */
    public static void setUserCustomData(String key, String value) {
        if (sInstance == null)
            HokoLogger.e(new SetupNotCalledYetException());
        else
            sInstance.mCustomValues.put(key, value);
    }

    /**
     * Needs no setup, so verbosity can be turned on before setup to see its logged failures.
     */
    public static void setVerbose(boolean verbose) {
        HokoLogger.setVerbose(verbose);
    }

    /**
     * Before setup, this and the other getters return null, so callers must handle null.
     */
    public static String getToken() {
        if (sInstance == null) {
            HokoLogger.e(new SetupNotCalledYetException());
            return null;
        }

        return sInstance.mToken;
    }

    public static Context getDeviceContext() {
        if (sInstance == null) {
            HokoLogger.e(new SetupNotCalledYetException());
            return null;
        }

        return sInstance.mContext;
    }

    /**
     * Builds a new User on each call from the fields as they are now, so only setter calls made
     * before this call are reflected.
     */
    public static User getUser() {
        if (sInstance == null) {
            HokoLogger.e(new SetupNotCalledYetException());
            return null;
        }

        return new User(sInstance.mId, sInstance.mAge, sInstance.mGender, sInstance.mLocationOverride,
                sInstance.mLanguage, sInstance.mCustomValues);
    }

    /**
     * Same effect as alwaysOnLocationDiscovery with the same two flags.
     */
    @Deprecated
    public static void setIsAllowedToDiscoverUserLocation(boolean allowNetDiscovery, boolean allowGpsDiscovery) {
        alwaysOnLocationDiscovery(allowNetDiscovery, allowGpsDiscovery);
    }

    /**
     * Does not check sInstance; it goes straight to the UserLocationManager singleton that the
     * constructor set up.
     */
    public static void alwaysOnLocationDiscovery(boolean isAllowedToDiscoverViaNet, boolean isAllowedToDiscoverViaGPS) {
        UserLocationManager.getInstance().alwaysOnLocationDiscovery(isAllowedToDiscoverViaNet, isAllowedToDiscoverViaGPS);
    }

    public static void alwaysOnLocationDiscovery(boolean isAllowedToDiscoverViaNet, boolean isAllowedToDiscoverViaGPS, Activity activity) {
        UserLocationManager.getInstance().alwaysOnLocationDiscovery(isAllowedToDiscoverViaNet, isAllowedToDiscoverViaGPS, activity);
    }

    /**
     * Maps to discoverLocationOnDemand, unlike the alwaysOn variants above, and takes an Activity
     * as well.
     */
    public static void discoverLocationBeforeRequests(boolean isAllowedToDiscoverViaNet, boolean isAllowedToDiscoverViaGPS, Activity activity) {
        UserLocationManager.getInstance().discoverLocationOnDemand(isAllowedToDiscoverViaNet, isAllowedToDiscoverViaGPS, activity);
    }

    /**
     * @return the {@link hoko.io.hokoconnectkit.tracking.Tracking} instance
     * to log custom events
     */
    public static Tracking tracking() {
        // Returns null before setup, so chained calls such as tracking().something() need a null
        // check.
        if (sInstance == null) {
            HokoLogger.e(new SetupNotCalledYetException());
            return null;
        }

        return sInstance.mTracking;
    }

    public static void getCampaigns(@Nullable Integer count,
                                    @NonNull CampaignsRequestListener httpRequestListener,
                                    boolean addImpressions) {

        // A null cannot become a boolean, so this call resolves to the TagMatches overload with
        // eight parameters, not the deprecated one.
        getCampaigns(null, null, null, null, null, count, httpRequestListener, addImpressions);
    }

    /**
     * @deprecated use {@link HokoConnectKit#getCampaigns(List, TagMatches, String, String, hoko.io.hokoconnectkit.model.Context, Integer, CampaignsRequestListener, boolean)} instead
     */
    @Deprecated
    public static void getCampaigns(@Nullable List<String> tags, boolean allTagsMustMatch,
                                    @Nullable String groupName,
                                    @Nullable String advertiserCode,
                                    @Nullable hoko.io.hokoconnectkit.model.Context context,
                                    @Nullable Integer count,
                                    @Nullable CampaignsRequestListener httpRequestListener,
                                    boolean addImpressions) {

        // true gives TagMatches.ALL and false gives TagMatches.ANY; the other arguments are passed
        // through unchanged.
        TagMatches tagMatches = allTagsMustMatch ? TagMatches.ALL : TagMatches.ANY;
        getCampaigns(tags, tagMatches, groupName, advertiserCode, context, count, httpRequestListener, addImpressions);
    }


    /**
     * Retrieve the campaigns matching the given parameters
     */
    public static void getCampaigns(@Nullable List<String> tags, TagMatches tagMatches,
                                    @Nullable String groupName,
                                    @Nullable String advertiserCode,
                                    @Nullable hoko.io.hokoconnectkit.model.Context context,
                                    @Nullable Integer count,
                                    @Nullable CampaignsRequestListener httpRequestListener,
                                    boolean addImpressions) {
        // Setup is checked first, so a missing setup only logs even when the listener or count is
        // also invalid.
        if (sInstance == null) {
            HokoLogger.e(new SetupNotCalledYetException());
            return;
        }

        if (httpRequestListener == null)
            throw new IllegalArgumentException("listener argument cannot be null");

        // null passes through to Networking, while 0 or -3 throws, e.g. "count argument cannot be
        // 0".
        if (count != null && count <= 0)
            throw new IllegalArgumentException("count argument cannot be " + count.toString());

        // Networking takes context and advertiserCode first, in a different order from this
        // method's parameters.
        Networking.getCampaigns(context, advertiserCode, tags, tagMatches, groupName, count, httpRequestListener, addImpressions);
    }

    /**
     * Refines the campaigns returned by the same campaigns parameters but adding
     * content.
     */
    public static void getCampaigns(@Nullable Content content,
                                    @Nullable Integer count,
                                    @NonNull CampaignsRequestListener httpRequestListener,
                                    boolean addImpressions) {

        // The second argument is null and the third would have to be a boolean in the deprecated
        // overload, so this resolves to the nine-parameter TagMatches version.
        getCampaigns(content, null, null, null, null, null,
                count, httpRequestListener, addImpressions);
    }

    /**
     * Refines the campaigns returned by the same campaigns parameters but adding
     * content.
     */
    @Deprecated
    public static void getCampaigns(@Nullable Content content,
                                    @Nullable List<String> tags, boolean allTagsMustMatch,
                                    @Nullable String groupName,
                                    @Nullable String advertiserCode,
                                    @Nullable hoko.io.hokoconnectkit.model.Context context,
                                    @Nullable Integer count,
                                    @Nullable CampaignsRequestListener httpRequestListener,
                                    boolean addImpressions) {

        // Same boolean-to-TagMatches mapping as the deprecated overload without content.
        TagMatches tagMatches = allTagsMustMatch ? TagMatches.ALL : TagMatches.ANY;
        getCampaigns(content, tags, tagMatches, groupName, advertiserCode, context, count, httpRequestListener, addImpressions);
    }

    /**
     * Refines the campaigns returned by the same campaigns parameters but adding
     * content.
     */
    public static void getCampaigns(@Nullable Content content,
                                    @Nullable List<String> tags, TagMatches tagMatches,
                                    @Nullable String groupName,
                                    @Nullable String advertiserCode,
                                    @Nullable hoko.io.hokoconnectkit.model.Context context,
                                    @Nullable Integer count,
                                    @Nullable CampaignsRequestListener httpRequestListener,
                                    boolean addImpressions) {
        if (sInstance == null) {
            HokoLogger.e(new SetupNotCalledYetException());
            return;
        }

        if (httpRequestListener == null)
            throw new IllegalArgumentException("listener argument cannot be null");

        if (count != null && count <= 0)
            throw new IllegalArgumentException("count argument cannot be " + count.toString());

        // A null content falls back to the plain campaigns request, so this overload behaves like
        // the one without content. The two Networking calls take their arguments in different
        // orders, with advertiserCode second in one and after groupName in the other, so check
        // each order when changing either call.
        if (content == null)
            Networking.getCampaigns(context, advertiserCode, tags, tagMatches, groupName, count, httpRequestListener, addImpressions);
        else
            Networking.getContentCampaigns(context, content, tags, tagMatches, groupName, advertiserCode, count, httpRequestListener, addImpressions);
    }

    /**
     * Retrieve the groups available
     */
    public static void getGroups(@Nullable GroupsListener httpRequestListener) {
        // Passes hasCampaignsOnly false and no filters; the null third argument resolves to the
        // TagMatches overload.
        getGroups(false, null, null, null, null, httpRequestListener);
    }

    /**
     * Retrieve the groups available
     */
    @Deprecated
    public static void getGroups(boolean hasCampaignsOnly, @Nullable List<String> tags, boolean allTagsMustMatch,
                                 @Nullable String advertiserCode,
                                 @Nullable hoko.io.hokoconnectkit.model.Context context,
                                 @Nullable GroupsListener httpRequestListener) {

        // true gives ALL and false gives ANY before delegating.
        TagMatches tagMatches = allTagsMustMatch ? TagMatches.ALL : TagMatches.ANY;
        getGroups(hasCampaignsOnly, tags, tagMatches, advertiserCode, context, httpRequestListener);
    }

    /**
     * Retrieve the groups available
     */
    public static void getGroups(boolean hasCampaignsOnly, @Nullable List<String> tags, TagMatches tagMatches,
                                 @Nullable String advertiserCode,
                                 @Nullable hoko.io.hokoconnectkit.model.Context context,
                                 @Nullable GroupsListener httpRequestListener) {

        if (sInstance == null) {
            HokoLogger.e(new SetupNotCalledYetException());
            return;
        }

        // The listener is annotated @Nullable, but null is rejected here, once setup has
        // succeeded.
        if (httpRequestListener == null)
            throw new IllegalArgumentException("listener argument cannot be null");

        Networking.getGroups(context, tags, tagMatches, advertiserCode, hasCampaignsOnly, httpRequestListener);
    }

    /**
     * Retrieve the advertisers available
     */
    public static void getAdvertisers(@Nullable AdvertisersListener advertisersListener) {
        // Passes hasCampaignsOnly false and no filters, resolving to the TagMatches overload just
        // as getGroups does.
        getAdvertisers(false, null, null, null, null, advertisersListener);
    }

    /**
     * Retrieve the advertisers available
     */
    @Deprecated
    public static void getAdvertisers(boolean hasCampaignsOnly, @Nullable List<String> tags, boolean allTagsMustMatch,
                                      @Nullable String groupName,
                                      @Nullable hoko.io.hokoconnectkit.model.Context context,
                                      @Nullable AdvertisersListener advertisersListener) {

        // true gives ALL and false gives ANY before delegating.
        TagMatches tagMatches = allTagsMustMatch ? TagMatches.ALL : TagMatches.ANY;
        getAdvertisers(hasCampaignsOnly, tags, tagMatches, groupName, context, advertisersListener);
    }

    /**
     * Retrieve the advertisers available
     */
    public static void getAdvertisers(boolean hasCampaignsOnly, @Nullable List<String> tags, TagMatches tagMatches,
                                      @Nullable String groupName,
                                      @Nullable hoko.io.hokoconnectkit.model.Context context,
                                      @Nullable AdvertisersListener advertisersListener) {

        if (sInstance == null) {
            HokoLogger.e(new SetupNotCalledYetException());
            return;
        }

        // Same rule as getGroups: null throws only once setup has succeeded.
        if (advertisersListener == null)
            throw new IllegalArgumentException("listener argument cannot be null");

        Networking.getAdvertisers(context, tags, tagMatches, groupName, hasCampaignsOnly, advertisersListener);
    }

    /**
     * Retrieve a single advertiser
     *
     * @param advertiserCode advertiser code used to retrieve an advertiser object
     */
    public static void getAdvertiser(@Nullable String advertiserCode,
                                     @Nullable AdvertiserListener advertiserListener) {
        if (sInstance == null) {
            HokoLogger.e(new SetupNotCalledYetException());
            return;
        }

        // Only null is rejected here; an empty code goes on to Networking.getAdvertiser as it is.
        if (advertiserCode == null)
            throw new IllegalArgumentException("code argument cannot be null");

        if (advertiserListener == null)
            throw new IllegalArgumentException("listener argument cannot be null");

        Networking.getAdvertiser(advertiserCode, advertiserListener);
    }

}
