/*
 * Sends the kit's API and tracking requests and turns the JSON answers into model objects for
 * listeners. Callers run setup first: it stores the token, applies any endpoint overrides from the
 * app manifest and creates the shared retry queue. Each public request then starts a parameter
 * object with baseRequestParams and adds filters or a venue. Endpoint turns it into a URL with a
 * query string for GETs, while POSTs send it as a JSON body, and an HttpRequest runs inside a
 * NetworkAsyncTask. Campaign, advertiser and group lookups may first wait for location discovery
 * and then call themselves once more with waiting turned off. Campaign metrics collect in a static
 * list and go out as one batch after a short delay, and failed metric, open and event posts are
 * handed to the shared queue.
 */
package hoko.io.hokoconnectkit.helpers.networking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import hoko.io.hokoconnectkit.HokoConnectKit;
import hoko.io.hokoconnectkit.helpers.Caching;
import hoko.io.hokoconnectkit.helpers.DeviceHelper;
import hoko.io.hokoconnectkit.helpers.UserLocationManager;
import hoko.io.hokoconnectkit.helpers.Utils;
import hoko.io.hokoconnectkit.helpers.log.HokoLogger;
import hoko.io.hokoconnectkit.helpers.networking.async.AppLinkOpenListener;
import hoko.io.hokoconnectkit.helpers.networking.async.AppLinkTapListener;
import hoko.io.hokoconnectkit.helpers.networking.async.CampaignsRequestListener;
import hoko.io.hokoconnectkit.helpers.networking.async.HttpRequest;
import hoko.io.hokoconnectkit.helpers.networking.async.HttpRequestCallback;
import hoko.io.hokoconnectkit.helpers.networking.async.MenuRequestListener;
import hoko.io.hokoconnectkit.helpers.networking.async.NetworkAsyncTask;
import hoko.io.hokoconnectkit.helpers.networking.async.RequestWithHkCodeResponseListener;
import hoko.io.hokoconnectkit.model.Advertiser;
import hoko.io.hokoconnectkit.model.AffiliateService;
import hoko.io.hokoconnectkit.model.Campaign;
import hoko.io.hokoconnectkit.model.ConnectContext;
import hoko.io.hokoconnectkit.model.ConnectMenu;
import hoko.io.hokoconnectkit.model.Content;
import hoko.io.hokoconnectkit.model.Group;
import hoko.io.hokoconnectkit.model.TagMatches;
import hoko.io.hokoconnectkit.model.User;
import hoko.io.hokoconnectkit.model.exception.AdvertiserRequestException;
import hoko.io.hokoconnectkit.model.exception.AppLinksRequestException;
import hoko.io.hokoconnectkit.model.exception.CampaignRequestException;
import hoko.io.hokoconnectkit.model.exception.GroupRequestException;
import hoko.io.hokoconnectkit.model.exception.MenuRequestException;
import hoko.io.hokoconnectkit.model.exception.SpecificAdvertiserRequestException;
import hoko.io.hokoconnectkit.model.listeners.AdvertiserListener;
import hoko.io.hokoconnectkit.model.listeners.AdvertisersListener;
import hoko.io.hokoconnectkit.model.listeners.AffiliateOpenListener;
import hoko.io.hokoconnectkit.model.listeners.GroupsListener;
import hoko.io.hokoconnectkit.model.listeners.LocationDiscoveryListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Networking {

    /**
     * These become JSON keys or query parameter names in what is sent to the server, so renaming a
     * value changes the request format rather than just local code.
     */
    private static final String METADATA_PARAMETER_KEY = "metadata";
    private static final String USER_PARAMETER_KEY = "user";
    private static final String VENUE_PARAMETER_KEY = "venue";
    private static final String CUSTOM_DATA_PARAMETER_KEY = "custom_data";
    private static final String CUSTOM_USER_PARAMETER_KEY = "custom_user";
    private static final String DEVICE_PARAMETER_KEY = "device";
    private static final String AUTHORIZATION_PARAMETER_KEY = "token";
    private static final String TAGS_PARAMETER_KEY = "tags";
    private static final String CAMPAIGN_CODES_PARAMETER_KEY = "campaigns";
    private static final String GROUP_PARAMETER_KEY = "group";
    /**
     * Advertiser filters are sent under the name partner, the same word used by the advertiser
     * endpoint paths below.
     */
    private static final String ADVERTISER_PARAMETER_KEY = "partner";
    private static final String COUNT_PARAMETER_KEY = "count";
    private static final String MATCH_ALL_TAGS_PARAMETER_KEY = "match_all";
    private static final String APP_VERSION_PARAMETER_KEY = "app_version";
    private static final String SDK_VERSION_PARAMETER_KEY = "sdk_version";
    private static final String TAPS_COUNT_PARAMETER_KEY = "taps";
    private static final String IMPRESSIONS_COUNT_PARAMETER_KEY = "impressions";
    private static final String CONTENT_DATA_KEY = "content";
    private static final String CONTENT_TYPE_DATA_KEY = "content_type";
    private static final String ADD_TAP_KEY = "add_tap";
    private static final String ADD_OPEN_KEY = "add_open";
    private static final String ADD_IMPRESSIONS_KEY = "add_impressions";
    /**
     * The withCampaignsOnly and activeOnly arguments both end up under this active_only name.
     */
    private static final String WITH_CAMPAIGNS_ONLY = "active_only";

    /**
     * Manifest metadata keys that checkManifestEndpointOverride reads to replace the API and
     * tracker base URLs.
     */
    private static final String API_ENDPOINT_MANIFEST_OVERRIDE_KEY = "_hoko.api.override_";
    private static final String TRACKER_ENDPOINT_MANIFEST_OVERRIDE_KEY = "_hoko.tracker.override_";

    /**
     * Path templates relative to the API base URL. The %s slots are filled in order by the build
     * overloads through String.format. In this file the overloads taking a JSONObject serve GETs,
     * whose parameters ride in the query string. POST callers build the bare URL and send the
     * parameters as the body instead.
     */
    public enum Endpoint {
        CAMPAIGNS("campaigns"),
        CONTENT_GET("content/%s/campaigns"),
        CONTENT_POST("content/%s"),
        CAMPAIGN_OPEN("campaigns/%s/opens"),
        ADVERTISERS("partners"),
        ADVERTISER("partners/%s"),
        GROUPS("groups"),
        GROUP_AFFILIATE_CAMPAIGNS("campaigns/%s/extra"),
        MENU("menus/%s"),
        MENUS("menus"),
        APP_LINK_OPEN("clients/%s/links/%s/opens"),
        APP_LINK_TAP("clients/%s/links/%s/taps");

        /**
         * Path after the base URL, possibly holding one or two %s slots.
         */
        String mPartialEndpoint;

        Endpoint(String partialEndpoint) {
            this.mPartialEndpoint = partialEndpoint;
        }

        /**
         * Returns the template unformatted, so it only fits constants without %s slots, such as
         * CAMPAIGNS or GROUPS.
         */
        public String build() {
            return this.toString();
        }

        /**
         * Example: ADVERTISERS.build(params) with params holding active_only true gives
         * <base>/partners?active_only=true.
         */
        public String build(JSONObject params) {
            return this.toString() + jsonToQueryString(params);
        }

        /**
         * Example: CONTENT_GET.build("42", params) gives <base>/content/42/campaigns followed by
         * the query string made from params.
         */
        public String build(String arg, JSONObject params) {
            return String.format(this.toString(), arg) + jsonToQueryString(params);
        }

        /**
         * Fills both slots in order, then appends the query string; arg1 goes into the first %s.
         */
        public String build(String arg1, String arg2, JSONObject params) {
            return String.format(this.toString(), arg1, arg2) + jsonToQueryString(params);
        }

        /**
         * Formats one slot without a query string, as used for POST paths such as CAMPAIGN_OPEN.
         */
        public String build(String arg) {
            return String.format(this.toString(), arg);
        }

        /**
         * Example: APP_LINK_TAP.build("c1", "x9") gives <base>/clients/c1/links/x9/taps.
         */
        public String build(String arg1, String arg2) {
            return String.format(this.toString(), arg1, arg2);
        }

        @Override
        public String toString() {
            // The base is read on every call, not when the enum is created, so overrides applied
            // by setup reach every URL built afterward. Because toString is overridden,
            // concatenating or logging a constant yields the full URL; name() still gives the
            // constant's name.
            return Networking.sAPIBaseEndpoint + "/" + mPartialEndpoint;
        }

    }

    /**
     * Default base URLs. checkManifestEndpointOverride replaces them, and it only assigns non-null
     * values.
     */
    private static String sAPIBaseEndpoint = "https://connect-api.hoko.io";
    private static String sTrackingEndpoint = "https://tr.hoko.io";
    /**
     * Access token passed to each HttpRequest built here and also written into event bodies by
     * postEventTracking. It stays null until setup runs.
     */
    private static String sToken;

    /**
     * Shared retry queue, built once from the first Context passed to setup. It is static and
     * keeps that Context, hence the lint suppression. Only setup assigns it, and the failure
     * callbacks of postCampaignOpen, postCampaignMetrics and postEventTracking call into it.
     */
    @SuppressLint("StaticFieldLeak")
    private static NetworkingQueue sNetworkingQueue;

    /**
     * Campaign metrics waiting for the next batched report. The list also serves as the lock for
     * handler, so both are read and written only inside synchronized blocks on it.
     */
    private static final List<CampaignMetric> sCodeQueue = new ArrayList<>();
    /**
     * Non-null while a flush is scheduled. scheduleMetric uses it to tell whether a batch is
     * already pending.
     */
    private static Handler handler;

    /**
     * Can be called more than once: the token and manifest overrides are applied again each time,
     * but the queue keeps the Context from the first call.
     */
    public static void setup(String token, Context ctx) {
        Networking.sToken = token;

        checkManifestEndpointOverride(ctx);

        if (sNetworkingQueue == null) {
            sNetworkingQueue = new NetworkingQueue(ctx, null);
        }
    }

    /**
     * A key missing from the manifest leaves the current value, so a later setup without overrides
     * keeps an override applied earlier.
     */
    private static void checkManifestEndpointOverride(Context ctx) {
        // Check for Hoko API custom endpoint
        String apiOverride = Utils.getManifestValueForKey(API_ENDPOINT_MANIFEST_OVERRIDE_KEY, ctx);
        if (apiOverride != null) {
            sAPIBaseEndpoint = apiOverride;
        }

        // Check for Hoko Tracker custom endpoint
        String trackerOverride = Utils.getManifestValueForKey(TRACKER_ENDPOINT_MANIFEST_OVERRIDE_KEY, ctx);
        if (trackerOverride != null) {
            sTrackingEndpoint = trackerOverride;
        }
    }

    /**
     * Gives an empty string instead of null, so callers never receive null.
     */
    public static String getAPIEndpoint() {
        if (sAPIBaseEndpoint == null) {
            return "";
        }
        return sAPIBaseEndpoint;
    }

    /**
     * Same rule as getAPIEndpoint, applied to the tracker base.
     */
    public static String getTrackerEndpoint() {
        if (sTrackingEndpoint == null) {
            return "";
        }
        return sTrackingEndpoint;
    }

    /**
     * Get campaigns.
     */
    public static void getCampaigns(@Nullable final hoko.io.hokoconnectkit.model.Context context,
                                    @Nullable final String advertiser,
                                    @Nullable final List<String> tags,
                                    @Nullable final TagMatches tagMatches,
                                    @Nullable final String group,
                                    @Nullable final Integer count,
                                    @NonNull final CampaignsRequestListener listener,
                                    final Boolean addImpressions) {
        // The public entry starts with canDelayRequest true, so one wait for location discovery is
        // allowed.
        getCampaigns(context, advertiser, tags, tagMatches, group, count, listener, addImpressions, true);
    }

    private static void getCampaigns(@Nullable final hoko.io.hokoconnectkit.model.Context context,
                                    @Nullable final String advertiser,
                                    @Nullable final List<String> tags,
                                    @Nullable final TagMatches tagMatches,
                                    @Nullable final String group,
                                    @Nullable final Integer count,
                                    @NonNull final CampaignsRequestListener listener,
                                    final Boolean addImpressions,
                                    boolean canDelayRequest) {

        // While location is still pending, the request is parked and discoverLocationNow calls
        // later() when done. The re-entry passes canDelayRequest false, so it skips this check and
        // goes to the network even if location is still unknown, and it can never wait twice.
        if (canDelayRequest && UserLocationManager.getInstance().needsToWaitForLocation()) {
            HokoLogger.d("Location discovery on-demand on GET campaigns");
            UserLocationManager.getInstance().discoverLocationNow(new LocationDiscoveryListener() {
                @Override
                public void later() {
                    getCampaigns(context, advertiser, tags, tagMatches, group, count, listener, addImpressions, false);
                }
            });
            return;
        }

        // A listing request sends no taps, impressions or custom text data: only user, device,
        // metadata and venue from the context, plus the filters below.
        final JSONObject params = baseRequestParams(context, null, null, null);
        // The content slot is null here, so no content keys are added.
        addFilterParams(params, tags, tagMatches, group, advertiser, addImpressions, count, null, null);

        // This is a GET, so every parameter, including the nested metadata, device, user and venue
        // objects, travels in the query string built by jsonToQueryString.
        String url = Endpoint.CAMPAIGNS.build(params);

        new NetworkAsyncTask(new HttpRequest(HttpRequest.HttpMethod.GET, url, sToken, null)
                .toRunnable(new HttpRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            // A missing or non-array hk_array fails the whole call with
                            // CampaignRequestException. A single unreadable entry is only skipped,
                            // so the list can be shorter than the array, or empty.
                            JSONArray jsonArray = jsonObject.getJSONArray("hk_array");

                            List<Campaign> campaigns = new ArrayList<Campaign>();

                            for (int i=0; i<jsonArray.length(); i++) {
                                try {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    // Each campaign keeps the context of this request, which
                                    // getAffiliateCampaigns later reads back.
                                    Campaign campaign = new Campaign(obj, context);

                                    campaigns.add(campaign);
                                } catch (JSONException ignored) {

                                }
                            }

                            listener.onSuccess(campaigns);
                        } catch (JSONException e) {
                            HokoLogger.e(e);

                            listener.onError(new CampaignRequestException());
                        }
                    }

                    @Override
                    public void onFailure(Exception e, int httpCode) {
                        // Every HTTP or transport failure maps to the same exception; the status
                        // code and cause are not passed on.
                        listener.onError(new CampaignRequestException());
                    }
                })).execute();
    }

    /**
     * Get campaigns to show based on a specific content
     */
    public static void getContentCampaigns(@Nullable final hoko.io.hokoconnectkit.model.Context context,
                                           @NonNull final Content content,
                                           @Nullable final List<String> tags,
                                           final TagMatches tagMatches,
                                           @Nullable final String group,
                                           @Nullable final String advertiser,
                                           @Nullable final Integer count,
                                           @NonNull final CampaignsRequestListener listener,
                                           final Boolean addImpressions) {
        // The public entry allows one wait for location, the same as getCampaigns.
        getContentCampaigns(context, content, tags, tagMatches, group, advertiser, count, listener, addImpressions, true);
    }


/**
 * Get campaigns to show based on a specific content
 */
    private static void getContentCampaigns(@Nullable final hoko.io.hokoconnectkit.model.Context context,
                                            @NonNull final Content content,
                                            @Nullable final List<String> tags,
                                            final TagMatches tagMatches,
                                            @Nullable final String group,
                                            @Nullable final String advertiser,
                                            @Nullable final Integer count,
                                            @NonNull final CampaignsRequestListener listener,
                                            final Boolean addImpressions,
                                            boolean canDelayRequest) {

        // Same parking and single re-entry as in getCampaigns, but without a debug log.
        if (canDelayRequest && UserLocationManager.getInstance().needsToWaitForLocation()) {
            UserLocationManager.getInstance().discoverLocationNow(new LocationDiscoveryListener() {
                @Override
                public void later() {
                    getContentCampaigns(context, content, tags, tagMatches, group, advertiser, count, listener, addImpressions, false);
                }
            });
            return;
        }

        final JSONObject params = baseRequestParams(context, null, null, null);
        // Passing the content adds content and content_type to the query when the content is set.
        addFilterParams(params, tags, tagMatches, group, advertiser, addImpressions, count, null, content);

        // The content id fills the %s in content/%s/campaigns.
        String url = Endpoint.CONTENT_GET.build(content.getId(), params);

        new NetworkAsyncTask(new HttpRequest(HttpRequest.HttpMethod.GET, url, sToken, null)
                .toRunnable(new HttpRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            JSONArray jsonArray = jsonObject.getJSONArray("hk_array");

                            List<Campaign> campaigns = new ArrayList<Campaign>();

                            for (int i=0; i<jsonArray.length(); i++) {
                                try {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    Campaign campaign = new Campaign(obj, context);

                                    campaigns.add(campaign);
                                } catch (JSONException ignored) {

                                }
                            }

                            listener.onSuccess(campaigns);
                        } catch (JSONException e) {
                            HokoLogger.e(e);

                            listener.onError(new CampaignRequestException());
                        }
                    }

                    @Override
                    public void onFailure(Exception e, int httpCode) {
                        // When the server answers 400 and the content is set, the call is retried
                        // once as a POST that carries the same filters in a JSON body and reports
                        // to the same listener. Other codes, or unset content, end in onError. The
                        // POST path has no further fallback of its own.
                        if (httpCode == 400 && content.isSet()) {
                            postContentCampaigns(context, content, tags, tagMatches, group, advertiser, count, listener, addImpressions);
                            return;
                        }

                        listener.onError(new CampaignRequestException());
                    }
                })).execute();
    }

    /**
     * Send a POST with a content to get campaigns if it fails with a GET 400.
     */
    private static void postContentCampaigns(@Nullable final hoko.io.hokoconnectkit.model.Context context,
                                             @NonNull final Content content,
                                             @Nullable final List<String> tags,
                                             final TagMatches tagMatches,
                                             @Nullable final String group,
                                             @Nullable final String advertiser,
                                             @Nullable final Integer count,
                                             @NonNull final CampaignsRequestListener listener,
                                             final Boolean addImpressions) {

        // The parameters are rebuilt rather than reused from the GET, so user, device and venue
        // data are read again at retry time.
        final JSONObject params = baseRequestParams(context, null, null, null);
        addFilterParams(params, tags, tagMatches, group, advertiser, addImpressions, count, null, content);

        // No query string: the parameters, content included, travel only in the JSON body.
        String url = Endpoint.CONTENT_POST.build(content.getId());

        new NetworkAsyncTask(new HttpRequest(HttpRequest.HttpMethod.POST, url, sToken, params.toString())
                .toRunnable(new HttpRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            JSONArray jsonArray = jsonObject.getJSONArray("hk_array");

                            List<Campaign> campaigns = new ArrayList<Campaign>();

                            for (int i=0; i<jsonArray.length(); i++) {
                                try {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    Campaign campaign = new Campaign(obj, context);

                                    campaigns.add(campaign);
                                } catch (JSONException ignored) {

                                }
                            }

                            listener.onSuccess(campaigns);
                        } catch (JSONException e) {
                            HokoLogger.e(e);

                            listener.onError(new CampaignRequestException());
                        }
                    }

                    @Override
                    public void onFailure(Exception e, int httpCode) {
                        // A failed POST retry reports the same exception a failed GET would.
                        listener.onError(new CampaignRequestException());
                    }
                })).execute();
    }

    /**
     * POST method to signal opening of the campaign.
     */
    public static void postCampaignOpen(@NonNull final String campaignCode,
                                        @Nullable final hoko.io.hokoconnectkit.model.Context context,
                                        @Nullable Map<String, String> customTextData,
                                        int timesTapped,
                                        int timesImpressed,
                                        boolean incTapped,
                                        boolean incOpened,
                                        @NonNull final RequestWithHkCodeResponseListener listener) {

        // The campaign code fills the single slot of campaigns/%s/opens.
        String url = Endpoint.CAMPAIGN_OPEN.build(campaignCode);

        // Unlike the listing calls, metadata carries the taps and impressions counts, and
        // customTextData goes under custom_data. The add_tap and add_open flags then tell the
        // server which counters this call should raise.
        final JSONObject params = baseRequestParams(context, timesTapped, timesImpressed, customTextData);
        addMetricParams(params, incTapped, incOpened);

        // Kept in a final variable so the failure callback can pass this same request object to
        // the retry queue.
        final HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST, url, sToken, params.toString());
        new NetworkAsyncTask(request
                .toRunnable(new HttpRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // A missing hk_code yields null, the same value the listener gets on
                        // failure.
                        listener.onCallback(jsonObject.optString("hk_code", null));
                    }

                    @Override
                    public void onFailure(Exception e, int httpCode) {
                        // Provide callback even on failure
                        listener.onCallback(null);

                        // The listener is answered before queueing, so it never waits on a retry.
                        // The request and its status code then go to the shared queue, which
                        // exists only once setup has run.
                        sNetworkingQueue.addRequestIfNeeded(request, httpCode);
                    }
                })).execute();
    }

    /**
     * Get advertisers.
     */
    public static void getAdvertisers(@Nullable final hoko.io.hokoconnectkit.model.Context context,
                                      @Nullable final List<String> tags,
                                      final TagMatches tagMatches,
                                      @Nullable final String group,
                                      final boolean withCampaignsOnly,
                                      @NonNull final AdvertisersListener listener) {
        // The public entry starts with canDelayRequest true; whether it waits also depends on
        // withCampaignsOnly.
        getAdvertisers(context, tags, tagMatches, group, withCampaignsOnly, listener, true);
    }

    /**
     * Get advertisers.
     */
    private static void getAdvertisers(@Nullable final hoko.io.hokoconnectkit.model.Context context,
                                       @Nullable final List<String> tags,
                                       final TagMatches tagMatches,
                                       @Nullable final String group,
                                       final boolean withCampaignsOnly,
                                       @NonNull final AdvertisersListener listener,
                                       boolean canDelayRequest) {
        // Only requests limited to advertisers with active campaigns wait for location. A full
        // advertiser list goes out at once.
        if (withCampaignsOnly && canDelayRequest && UserLocationManager.getInstance().needsToWaitForLocation()) {
            UserLocationManager.getInstance().discoverLocationNow(new LocationDiscoveryListener() {
                @Override
                public void later() {
                    // true is passed because only that case reaches this branch.
                    getAdvertisers(context, tags, tagMatches, group, true, listener, false);
                }
            });
            return;
        }

        final JSONObject params = baseRequestParams(context, null, null, null);
        // The advertiser, impressions, count and content slots are null, so only tags, group and
        // active_only narrow the list.
        addFilterParams(params, tags, tagMatches, group, null, null, null, withCampaignsOnly, null);

        String url = Endpoint.ADVERTISERS.build(params);

        new NetworkAsyncTask(new HttpRequest(HttpRequest.HttpMethod.GET, url, sToken, null)
                .toRunnable(new HttpRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            // The same parsing rule as for campaigns: a missing hk_array fails the
                            // call, and bad entries are skipped.
                            JSONArray jsonArray = jsonObject.getJSONArray("hk_array");

                            List<Advertiser> advertisers = new ArrayList<>();

                            for (int i=0; i<jsonArray.length(); i++) {
                                try {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    Advertiser advertiser = new Advertiser(obj);

                                    advertisers.add(advertiser);
                                } catch (JSONException ignored) {

                                }
                            }

                            listener.onSuccess(advertisers);
                        } catch (JSONException e) {
                            HokoLogger.e(e);

                            listener.onError(new AdvertiserRequestException());
                        }
                    }

                    @Override
                    public void onFailure(Exception e, int httpCode) {
                        listener.onError(new AdvertiserRequestException());
                    }
                })).execute();
    }

    /**
     * Get all details by an advertiser.
     */
    public static void getAdvertiser(@NonNull String advertiserCode,
                                     @NonNull final AdvertiserListener listener) {
        // Only the base data is sent: no venue context and no filters.
        JSONObject params = baseRequestParams(null, null, null, null);

        String url = Endpoint.ADVERTISER.build(advertiserCode, params);

        new NetworkAsyncTask(new HttpRequest(HttpRequest.HttpMethod.GET, url, sToken, null)
                .toRunnable(new HttpRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            // The answer must hold an object under advertiser. A missing key or a
                            // parse error in Advertiser becomes
                            // SpecificAdvertiserRequestException.
                            JSONObject obj = jsonObject.getJSONObject("advertiser");
                            Advertiser advertiser = new Advertiser(obj);

                            listener.onSuccess(advertiser);
                        } catch (JSONException e) {
                            HokoLogger.e(e);

                            listener.onError(new SpecificAdvertiserRequestException());
                        }
                    }

                    @Override
                    public void onFailure(Exception e, int httpCode) {
                        listener.onError(new SpecificAdvertiserRequestException());
                    }
                })).execute();
    }

    /**
     * Get groups.
     */
    public static void getGroups(@Nullable final hoko.io.hokoconnectkit.model.Context context,
                                 @Nullable final List<String> tags,
                                 final TagMatches tagMatches,
                                 @Nullable final String advertiser,
                                 final boolean withCampaignsOnly,
                                 @NonNull final GroupsListener listener) {
        // The public entry starts with canDelayRequest true; whether it waits depends on
        // withCampaignsOnly.
        getGroups(context, tags, tagMatches, advertiser, withCampaignsOnly, listener, true);
    }

    /**
     * Get groups.
     */
    private static void getGroups(@Nullable final hoko.io.hokoconnectkit.model.Context context,
                                  @Nullable final List<String> tags,
                                  final TagMatches tagMatches,
                                  @Nullable final String advertiser,
                                  final boolean withCampaignsOnly,
                                  @NonNull final GroupsListener listener,
                                  boolean canDelayRequest) {
        // As with advertisers, only the active-campaigns variant waits for location discovery.
        if (withCampaignsOnly && canDelayRequest && UserLocationManager.getInstance().needsToWaitForLocation()) {
            UserLocationManager.getInstance().discoverLocationNow(new LocationDiscoveryListener() {
                @Override
                public void later() {
                    getGroups(context, tags, tagMatches, advertiser, true, listener, false);
                }
            });
            return;
        }

        final JSONObject params = baseRequestParams(context, null, null, null);
        // Group is the thing being listed, so the group slot stays null and the advertiser code
        // filters instead.
        addFilterParams(params, tags, tagMatches, null, advertiser, null, null, withCampaignsOnly, null);

        String url = Endpoint.GROUPS.build(params);

        new NetworkAsyncTask(new HttpRequest(HttpRequest.HttpMethod.GET, url, sToken, null)
                .toRunnable(new HttpRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            // Bad group entries are skipped, and a missing hk_array reports
                            // GroupRequestException.
                            JSONArray jsonArray = jsonObject.getJSONArray("hk_array");

                            List<Group> groups = new ArrayList<>();

                            for (int i=0; i<jsonArray.length(); i++) {
                                try {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    Group group = new Group(obj);

                                    groups.add(group);
                                } catch (JSONException ignored) {

                                }
                            }

                            listener.onSuccess(groups);
                        } catch (JSONException e) {
                            HokoLogger.e(e);

                            listener.onError(new GroupRequestException());
                        }
                    }

                    @Override
                    public void onFailure(Exception e, int httpCode) {
                        listener.onError(new GroupRequestException());
                    }
                })).execute();
    }

    /**
     * Get all campaigns from a group = campaign affiliates.
     */
    public static void getAffiliateCampaigns(@NonNull final Campaign campaign,
                                             @NonNull final AffiliateOpenListener listener) {
        // Uses the campaign's stored context and code, so the query carries the venue the campaign
        // was fetched with.
        JSONObject params = baseRequestParams(campaign.getContext(), null, null, null);

        String url = Endpoint.GROUP_AFFILIATE_CAMPAIGNS.build(campaign.getCode(), params);

        new NetworkAsyncTask(new HttpRequest(HttpRequest.HttpMethod.GET, url, sToken, null)
                .toRunnable(new HttpRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            JSONArray jsonArray = jsonObject.getJSONArray("hk_array");

                            List<AffiliateService> campaigns = new ArrayList<>();

                            for (int i=0; i<jsonArray.length(); i++) {
                                try {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    // Each affiliate entry keeps a reference to the parent
                                    // campaign it was requested for.
                                    AffiliateService affiliateService = new AffiliateService(campaign, obj);
                                    campaigns.add(affiliateService);
                                } catch (JSONException ignored) {

                                }
                            }

                            listener.onSuccess(campaigns);
                        } catch (JSONException e) {
                            HokoLogger.e(e);

                            // Affiliate failures reuse CampaignRequestException, so listeners
                            // cannot tell them apart from campaign list errors by type.
                            listener.onError(new CampaignRequestException());
                        }
                    }

                    @Override
                    public void onFailure(Exception e, int httpCode) {
                        listener.onError(new CampaignRequestException());
                    }
                })).execute();
    }

    /**
     * Get a menu by its code.
     */
    public static void getMenu(@NonNull String code,
                               @Nullable ConnectContext context,
                               @NonNull MenuRequestListener listener) {
        // The base params get a null model Context because the menu venue comes from
        // addConnectContext. Both write under the venue key, and the later write would replace the
        // earlier one.
        JSONObject params = baseRequestParams(null, null, null, null);
        addConnectContext(params, context);

        String url = Endpoint.MENU.build(code, params);

        // The cache key depends on the code and the context, so the same menu code under a
        // different venue is cached separately.
        getMenu(url, Caching.getCacheKeyForMenu(code, context), new MenuRequestException(code), listener);
    }

    /**
     * Get the first menu matching the tags.
     */
    public static void getMenu(@NonNull List<String> tags,
                               boolean matchAll,
                               @Nullable ConnectContext context,
                               @NonNull MenuRequestListener listener) {
        JSONObject params = baseRequestParams(null, null, null, null);
        addConnectContext(params, context);
        // matchAll picks ALL or ANY. With an empty tag list no tag filter is sent at all, because
        // addFilterParams skips empty lists.
        addFilterParams(params, tags, matchAll ? TagMatches.ALL : TagMatches.ANY, null, null, null, null, null, null);

        String url = Endpoint.MENUS.build(params);

        // The key combines tags, match mode and context, so each distinct tag query has its own
        // cached answer.
        getMenu(url, Caching.getCacheKeyForMenu(tags, matchAll, context), new MenuRequestException(tags), listener);
    }

    /**
     * A menu answer is saved under the cache key; when the request fails, the menu saved earlier
     * under that key is delivered instead, if there is one.
     */
    private static void getMenu(String url, final String cacheKey, final MenuRequestException error,
                                final MenuRequestListener listener) {
        new NetworkAsyncTask(new HttpRequest(HttpRequest.HttpMethod.GET, url, sToken, null)
                .toRunnable(new HttpRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        ConnectMenu menu;
                        try {
                            // Parsing comes before caching, so only answers that build a
                            // ConnectMenu are ever stored.
                            menu = new ConnectMenu(jsonObject);
                        } catch (JSONException e) {
                            // An answer that cannot be parsed is treated as a failure with code 0.
                            // It then falls back to the cached menu just like a network error.
                            onFailure(e, 0);
                            return;
                        }

                        Caching.saveJSON(cacheKey, jsonObject);
                        listener.onMenuRequested(menu);
                    }

                    @Override
                    public void onFailure(Exception e, int httpCode) {
                        HokoLogger.e(e);

                        // Reads the cached text through Utils with the device context. A missing
                        // entry, or one that no longer parses, ends in onError with the error
                        // built by the caller.
                        String saved = Utils.getString(cacheKey, HokoConnectKit.getDeviceContext());
                        if (saved != null) {
                            try {
                                listener.onMenuRequested(new ConnectMenu(new JSONObject(saved)));
                                return;
                            } catch (JSONException ignored) {

                            }
                        }

                        listener.onError(error);
                    }
                })).execute();
    }

    /**
     * POST the open of an app link; the answer's hk_code goes to the listener.
     */
    public static void postAppLinkOpen(@NonNull String hkClientId,
                                       @NonNull String code,
                                       @Nullable ConnectContext context,
                                       @Nullable Map<String, String> metadata,
                                       @NonNull final AppLinkOpenListener listener) {
        postAppLinkMetric(Endpoint.APP_LINK_OPEN, hkClientId, code, context, metadata, new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // hk_code may be absent, in which case the listener receives null on success.
                listener.onOpen(jsonObject.optString("hk_code", null));
            }

            @Override
            public void onFailure(Exception e, int httpCode) {
                // Any failure yields AppLinksRequestException, and the request is not queued for
                // retry.
                listener.onError(new AppLinksRequestException());
            }
        });
    }

    /**
     * POST the tap of an app link whose app cannot be opened; the answer's hk_code goes to the
     * listener.
     */
    public static void postAppLinkTap(@NonNull String hkClientId,
                                      @NonNull String code,
                                      @Nullable ConnectContext context,
                                      @Nullable Map<String, String> metadata,
                                      @NonNull final AppLinkTapListener listener) {
        postAppLinkMetric(Endpoint.APP_LINK_TAP, hkClientId, code, context, metadata, new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // As with opens, a missing hk_code reaches the listener as null.
                listener.onTap(jsonObject.optString("hk_code", null));
            }

            @Override
            public void onFailure(Exception e, int httpCode) {
                listener.onError(new AppLinksRequestException());
            }
        });
    }

    /**
     * Shared POST path for app link opens and taps. The endpoint decides which counter the server
     * records.
     */
    private static void postAppLinkMetric(Endpoint endpoint, String hkClientId, String code,
                                          ConnectContext context, Map<String, String> metadata,
                                          HttpRequestCallback callback) {
        // Metadata is passed as customTextData, so it is sent under custom_data; the venue is
        // added afterward under venue.
        JSONObject params = baseRequestParams(null, null, null, metadata);
        addConnectContext(params, context);

        // Both ids fill the two slots in order, giving clients/<hkClientId>/links/<code>/opens or
        // /taps.
        String url = endpoint.build(hkClientId, code);

        // Only the caller's callback runs on failure; app link posts do not go to the retry queue.
        new NetworkAsyncTask(new HttpRequest(HttpRequest.HttpMethod.POST, url, sToken, params.toString())
                .toRunnable(callback)).execute();
    }

    /**
     * Add a metric to the queue
     */
    public static void scheduleMetric(@NonNull String metricType,
                                      @NonNull Campaign c,
                                      @Nullable Map<String, String> customData,
                                      boolean urgent) {
        // The metric records the campaign's code, tap and impression counts and context as
        // returned at this call, together with the custom data.
        CampaignMetric metric = new CampaignMetric(metricType, c.getCode(), c.taps(), c.impressions(), c.getContext(), customData);

        // Adding to the list and checking handler happen under one lock, so a flush cannot slip in
        // between them.
        synchronized (sCodeQueue) {
            sCodeQueue.add(metric);

            // Only the first metric of a batch schedules a flush; later ones just join the list
            // until it runs. The urgent flag therefore sets the delay only when it comes with that
            // first metric. Example: an urgent metric at 0 ms schedules a flush at 100 ms, and a
            // non-urgent one added at 50 ms goes out in that same flush.
            if (handler == null) {
                // new Handler() binds to the calling thread's Looper, so the first call of each
                // batch must come from a thread that has one, and the flush runs on that thread.
                handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        List<CampaignMetric> campaigns = new ArrayList<>();

                        // Copy and clear under the lock, then reset handler so the next metric
                        // starts a new batch. The network call runs after the lock is released.
                        synchronized (sCodeQueue) {
                            campaigns.addAll(sCodeQueue);
                            sCodeQueue.clear();
                            Networking.handler = null;
                        }

                        postCampaignMetrics(campaigns);
                    }
                }, urgent ? 100 : 3000);
            }
        }
    }

    private static void postCampaignMetrics(List<CampaignMetric> campaigns) {
        // An empty batch sends nothing.
        if (campaigns == null || campaigns.size() == 0) {
            return;
        }

        // Only the base data goes in here; each metric's own counts and context come from its
        // asJSON entry.
        final JSONObject params = baseRequestParams(null, null, null, null);

        try {
            JSONArray array = new JSONArray();

            for (int i=0; i < campaigns.size(); i++) {
                JSONObject entry = campaigns.get(i).asJSON();

                // If any metric yields no JSON, the method returns without sending. The metrics
                // already taken from the queue are not put back.
                if (entry == null) {
                    return;
                }

                array.put(entry);
            }

            // All metrics of the batch go in one array under campaigns, so a single POST reports
            // them all.
            params.putOpt(CAMPAIGN_CODES_PARAMETER_KEY, array);
        } catch (JSONException e) {
            HokoLogger.e(e);
            return;
        }

        // Built with Uri.Builder instead of Endpoint. appendPath encodes each segment, giving
        // <base>/campaigns/report with no query string.
        String url = generateBaseBuilderForEndpoint(sAPIBaseEndpoint)
                .appendPath("campaigns")
                .appendPath("report")
                .build().toString();

        final HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST, url, sToken, params.toString());
        new NetworkAsyncTask(request
                .toRunnable(new HttpRequestCallback() {
                    // The answer body is not used; success only means the batch was accepted.
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                    }

                    @Override
                    public void onFailure(Exception e, int httpCode) {
                        // A failed report goes to the shared queue with its status code, the same
                        // way failed opens do.
                        sNetworkingQueue.addRequestIfNeeded(request, httpCode);
                    }
                })).execute();
    }

    /**
     * Writes only the filters that are present, since null arguments add nothing. Tags need both a
     * non-empty list and a TagMatches. A JSONException stops at that point and is logged, and the
     * keys written before it stay in json.
     */
    private static void addFilterParams(JSONObject json, List<String> tagCodes, TagMatches tagMatches, String groupCode, String advertiserCode, Boolean addImpressions, Integer count, Boolean activeOnly, Content content) {

        try {
            // Example: tags [a, b] with ALL adds tags as an array and match_all as ALL's value;
            // with a null tagMatches neither key is written.
            if (tagCodes != null && tagCodes.size() > 0 && tagMatches != null) {
                JSONArray tags = new JSONArray();

                for (String code : tagCodes) {
                    tags.put(code);
                }

                json.put(TAGS_PARAMETER_KEY, tags);

                json.put(MATCH_ALL_TAGS_PARAMETER_KEY, tagMatches.getValue());
            }

            // putOpt skips a null value, so an absent group or advertiser adds no key.
            json.putOpt(GROUP_PARAMETER_KEY, groupCode);

            json.putOpt(ADVERTISER_PARAMETER_KEY, advertiserCode);

            // These are boxed so that null can mean not sent, rather than false or zero.
            if (addImpressions != null) {
                json.put(ADD_IMPRESSIONS_KEY, addImpressions);
            }

            if (count != null) {
                json.put(COUNT_PARAMETER_KEY, count);
            }

            if (activeOnly != null) {
                json.put(WITH_CAMPAIGNS_ONLY, activeOnly);
            }

            // content_type is url when the content is a URL and text otherwise; unset content adds
            // neither key.
            if (content != null && content.isSet()) {
                json.put(CONTENT_DATA_KEY, content.getContent());
                json.put(CONTENT_TYPE_DATA_KEY, content.isURL() ? "url" : "text");
            }

        } catch (JSONException e) {
            HokoLogger.e(e);
        }
    }

    /**
     * A null context leaves json unchanged. Otherwise the venue key is written, replacing any
     * venue already there.
     */
    private static void addConnectContext(JSONObject json, ConnectContext context) {
        if (context == null) {
            return;
        }

        try {
            json.put(VENUE_PARAMETER_KEY, context.asJSON());
        } catch (JSONException e) {
            HokoLogger.e(e);
        }
    }

    /**
     * At the one call site both flags are boxed from primitives, so both keys are always written.
     */
    private static void addMetricParams(JSONObject json, Boolean addTap, Boolean addOpen) {
        try {

            json.putOpt(ADD_TAP_KEY, addTap);
            json.putOpt(ADD_OPEN_KEY, addOpen);

        } catch (JSONException e) {
            HokoLogger.e(e);
        }
    }

    /**
     * Builds the body every request starts from: custom user data, caller text data, metadata,
     * device, user and venue. putOpt drops null taps, impressions and custom values. A
     * JSONException part way is logged and whatever was built so far is returned, so callers get
     * an object that may be incomplete but is never null.
     */
    private static JSONObject baseRequestParams(final hoko.io.hokoconnectkit.model.Context context, Integer taps, Integer impressions, Map<String, String> customTextData) {
        JSONObject json = new JSONObject();

        try {

            User userData = HokoConnectKit.getUser();

            if (userData != null) {
                // Custom user data goes under custom_user, separate from the user object added
                // further down.
                Map<String, String> extraUserData = userData.getUserCustomData();

                if (extraUserData != null && extraUserData.size() > 0) {
                    JSONObject hash = new JSONObject();

                    Set<String> keys = extraUserData.keySet();
                    for (String key : keys) {
                        hash.putOpt(key, extraUserData.get(key));
                    }

                    json.put(CUSTOM_USER_PARAMETER_KEY, hash);
                }
            }

            // Caller text data, such as a metric's custom data or app link metadata, goes under
            // custom_data; an empty map adds nothing.
            if (customTextData != null && customTextData.size() > 0) {
                JSONObject hash = new JSONObject();

                Set<String> keys = customTextData.keySet();
                for (String key : keys) {
                    hash.putOpt(key, customTextData.get(key));
                }

                json.put(CUSTOM_DATA_PARAMETER_KEY, hash);
            }

            // Metadata
            JSONObject metadata = new JSONObject();
            // The app version comes from the device context held by HokoConnectKit, read again on
            // each request.
            metadata.putOpt(APP_VERSION_PARAMETER_KEY, DeviceHelper.getAppVersion(HokoConnectKit.getDeviceContext()));
            metadata.putOpt(SDK_VERSION_PARAMETER_KEY, "3.1.2");
            metadata.putOpt(TAPS_COUNT_PARAMETER_KEY, taps);
            metadata.putOpt(IMPRESSIONS_COUNT_PARAMETER_KEY, impressions);
            json.put(METADATA_PARAMETER_KEY, metadata);

            // Device
            JSONObject device = new JSONObject();
            // DeviceHelper fills the device object directly, using the same device context.
            DeviceHelper.appendJson(device, HokoConnectKit.getDeviceContext());
            json.put(DEVICE_PARAMETER_KEY, device);

            // Without a user, neither custom_user nor user is sent.
            if (userData != null) {
                JSONObject user = new JSONObject();
                userData.appendJSON(user);
                json.put(USER_PARAMETER_KEY, user);
            }

            //Venue
            if (context != null) {
                JSONObject venue = new JSONObject();
                context.appendJSON(venue);
                json.put(VENUE_PARAMETER_KEY, venue);
            }

        } catch (JSONException e) {
            HokoLogger.e(e);
        }

        return json;
    }

    /**
     * Parses the base URL so that appendPath can add encoded path segments after it.
     */
    private static Uri.Builder generateBaseBuilderForEndpoint(String endpoint) {
        return Uri.parse(endpoint).buildUpon();
    }

    /**
     * Puts the token into the caller's own JSONObject before sending, so the object passed in is
     * changed. The body goes to <tracker>/collect/event.
     */
    public static void postEventTracking(JSONObject eventParameters) {
        String url = generateBaseBuilderForEndpoint(sTrackingEndpoint)
                .appendPath("collect")
                .appendPath("event")
                .build().toString();

        try {
            // If the put fails, the event is still sent without the token in its body; the request
            // itself still carries sToken.
            eventParameters.put(Networking.AUTHORIZATION_PARAMETER_KEY, Networking.sToken);
        } catch (JSONException ignored) { }

        final HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST, url, sToken, eventParameters.toString());
        new NetworkAsyncTask(request
                .toRunnable(new HttpRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // The answer body is only logged.
                        HokoLogger.d("Event tracked.");
                    }

                    @Override
                    public void onFailure(Exception e, int httpCode) {
                        // A failed event goes to the shared retry queue together with its status
                        // code.
                        sNetworkingQueue.addRequestIfNeeded(request, httpCode);
                    }
                })).execute();
    }

    /**
     * Each top-level key becomes one or more &key=value pairs, and the first & is then changed to
     * ?. Example: an object with count 5 and tags [a, b] gives ?count=5&tags[]=a&tags[]=b, with
     * keys in the order JSONObject.keys yields them. An empty object gives an empty string, so no
     * ? is added.
     */
    private static String jsonToQueryString(JSONObject json) {
        String str = "";

        try {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = json.get(key);

                // Arrays repeat the key once per element with a literal [] suffix. Each element's
                // toString is URL-encoded as UTF-8.
                if (value instanceof JSONArray) {
                    JSONArray arrVal = (JSONArray)value;

                    for (int i=0; i<arrVal.length(); i++) {
                        str += "&" + key + "[]=" + URLEncoder.encode(arrVal.get(i).toString(), "UTF-8");
                    }

                } else if (value instanceof JSONObject) {
                    JSONObject objVal = (JSONObject)value;

                    Iterator<String> it2 = objVal.keys();
                    while (it2.hasNext()) {
                        String subKey = it2.next();

                        // Nested objects are flattened one level into "key%5BsubKey%5D=value",
                        // which is the encoded form of key[subKey], with subKey URL-encoded. A
                        // value that is itself an object is sent as its JSON text, URL-encoded.
                        str += "&" + key + "%5B" + URLEncoder.encode(subKey, "UTF-8") + "%5D=" + URLEncoder.encode(objVal.get(subKey).toString(), "UTF-8");
                    }

                } else { // primitive
                    // Numbers and booleans are sent through toString, so true becomes true and 5
                    // becomes 5.
                    str += "&" + key + "=" + URLEncoder.encode(value.toString(), "UTF-8");
                }
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            // A JSONException or an unsupported encoding stops the walk, and the pairs built so
            // far are kept.
            HokoLogger.e(e);
        }

        // Only the leading separator changes, turning &a=1&b=2 into ?a=1&b=2.
        if (str.length() > 0 && str.charAt(0) == '&') {
            str = "?" + str.substring(1);
        }

        return str;
    }

}
