package hoko.io.hokoconnectkit.model;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import hoko.io.hokoconnectkit.HokoConnectKit;
import hoko.io.hokoconnectkit.helpers.Deeplink;
import hoko.io.hokoconnectkit.helpers.PlayStoreController;
import hoko.io.hokoconnectkit.helpers.log.HokoLogger;
import hoko.io.hokoconnectkit.helpers.networking.Networking;
import hoko.io.hokoconnectkit.helpers.networking.async.RequestWithHkCodeResponseListener;
import hoko.io.hokoconnectkit.model.exception.CampaignRequestException;
import hoko.io.hokoconnectkit.model.listeners.AffiliateOpenListener;
import hoko.io.hokoconnectkit.model.listeners.CampaignOpenListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Campaigns are the base object on the SDK.
 * <p/>
 * A campaign holds a code, a name, an icon URL, a link, custom text and image
 * fields and tags, and may belong to a {@link Group} and an {@link Advertiser}.
 */
public final class Campaign implements Serializable, Parcelable {

    private final String mCode;
    private final String mName;
    private final String mIconUrl;
    private final boolean mIsWeb;
    private final boolean mIsPhoneNumber;

    private final ArrayList<String> mTags;

    private final Advertiser mAdvertiser;
    private final Group mGroup;

    private final String mLink;
    private final boolean mIsAffiliate;

    private Context mContext;

    private int mTimesTapped = 0;
    private int mTimesImpressed = 0;

    private final Map<String, ImageInfo> mCustomImageFields;
    private final Map<String, String> mCustomTextFields;

    /**
     * Build a new campaign from a json returned from Hoko's API.
     */
    public Campaign(@Nullable String json, @Nullable Context context) throws JSONException {
        // A null string is passed on as a null JSONObject, so both constructors reject null input
        // with IllegalArgumentException instead of a JSONException.
        this(json != null ? new JSONObject(json) : null, context);
    }

    public Campaign(@Nullable JSONObject json, @Nullable Context context) throws JSONException {
        if (json == null) {
            throw new IllegalArgumentException("json argument cannot be null");
        }
        // Only "code" is required; a missing or non-string code throws JSONException and aborts
        // construction, while every other field falls back to null, false or empty.
        this.mCode = json.getString("code");
        this.mIconUrl = json.optString("icon_url", null);
        this.mLink = json.optString("link", null);
        this.mName = json.optString("name", null);

        this.mIsPhoneNumber = json.optBoolean("phone_number", false);
        this.mIsWeb = json.optBoolean("web", false);
        this.mIsAffiliate = json.optBoolean("affiliate", false);
        this.mContext = context;

        final JSONObject groupJson = json.optJSONObject("group");
        this.mGroup = groupJson != null ? new Group(groupJson) : null;
        final JSONObject advertiserJson = json.optJSONObject("advertiser");
        this.mAdvertiser = advertiserJson != null ? new Advertiser(advertiserJson) : null;

        // A missing "tags" array yields an empty list, so mTags is never null and getTags and
        // writeToParcel need no null check.
        this.mTags = this.readArray(json.optJSONArray("tags"));

        this.mCustomTextFields = new HashMap<String, String>();
        this.mCustomImageFields = new HashMap<String, ImageInfo>();
        final JSONArray customFields = json.optJSONArray("custom_fields");
        if (customFields != null) {
            // Malformed custom field entries are logged and skipped one by one, so a single bad
            // entry does not discard the whole campaign.
            for (int i = 0; i < customFields.length(); i++) {
                JSONObject obj = customFields.getJSONObject(i);

                final String name = obj.optString("name");
                final String type = obj.optString("type");
                final String value = obj.optString("value");

                // optString never returns null with no fallback argument; a missing key gives an
                // empty string, which falls through to the default branch for type.
                if (name == null || type == null || value == null) {
                    HokoLogger.d("Error reading campaign JSON (1)");
                    continue;
                }
                switch (type) {
                    case "text": {
                        // The first text field with a given name wins; later duplicates are logged
                        // and dropped.
                        if (this.mCustomTextFields.get(name) != null) {
                            HokoLogger.d("Error reading campaign JSON (3)");
                            // Inside a switch, continue moves on to the next array element,
                            // skipping the break below.
                            continue;
                        }
                        this.mCustomTextFields.put(name, value);
                    }
                    break;

                    case "image": {
                        // Image names follow the same first-wins rule as text fields, tracked in a
                        // separate map, so a text field and an image field may share a name.
                        if (this.mCustomImageFields.get(name) != null) {
                            HokoLogger.d("Error reading campaign JSON (4)");
                            continue;
                        }

                        final int width = obj.optInt("width", 0);
                        final int height = obj.optInt("height", 0);
                        // An image needs both dimensions to be non-zero; a missing or zero width
                        // or height skips the entry, so stored images always have usable sizes for
                        // getImage(int, int).
                        if (width == 0 || height == 0) {
                            HokoLogger.d("Error reading campaign JSON (1)");
                            continue;
                        }

                        this.mCustomImageFields.put(name, new ImageInfo(value, width, height));
                    }
                    break;

                    default: {
                        HokoLogger.d("Error reading campaign JSON (2)");
                    }
                    break;
                }
            }
        }
    }

    // region Getters

    /**
     * Get the campaign code.
     */
    public String getCode() {
        return this.mCode;
    }

    /**
     * Get the headline text field of the campaign.
     *
     * @return Campaign headline text field string or null.
     * @see #getTextField(String)
     * @deprecated
     */
    @Deprecated
    public String getHeadline() {
        return this.mCustomTextFields.get("headline");
    }

    /**
     * Get the call to action text field of the campaign.
     *
     * @return Campaign call to action text field string or null.
     * @see #getTextField(String)
     * @deprecated
     */
    @Deprecated
    public String getCallToAction() {
        return this.mCustomTextFields.get("call_to_action");
    }

    /**
     * Get the text text field of the campaign.
     *
     * @return Campaign text campaign field string or null.
     * @see #getTextField(String)
     * @deprecated
     */
    @Deprecated
    public String getText() {
        return this.mCustomTextFields.get("text");
    }

    /**
     * Get extra fields text fields and their values.
     *
     * @return a map containing the fields and their names.
     * @see #getTextField(String)
     * @deprecated
     */
    @Deprecated
    public Map<String, String> getExtraFields() {
        // Returns a copy, so callers cannot change the campaign's own fields through the map.
        HashMap<String, String> ret = new HashMap<>();
        ret.putAll(this.mCustomTextFields);
        return ret;
    }

    /**
     * Get the value of an extra field by name.
     *
     * @param name Name of the extra text field
     * @return The value of the extra field with the given name or null if the
     * field does not exist on the campaign.
     * @see #getTextField(String)
     * @deprecated
     */
    @Deprecated
    public String getExtraField(String name) {
        return this.mCustomTextFields.get(name);
    }

    /**
     * Get a text field of the campaign by name.
     *
     * @param name Name of the text field
     * @return The value of the text field with the given name or null if the
     * field does not exist on the campaign.
     */
    public String getTextField(String name) {
        return this.mCustomTextFields.get(name);
    }

    /**
     * Get a custom image field of the campaign by name.
     *
     * @param name Name of the image field
     * @return Image url associated with the field name or null if the field does not exist on the campaign.
     */
    public String getImage(String name) {
        ImageInfo image = this.mCustomImageFields.get(name);
        return image == null ? null : image.getUri();
    }

    /**
     * Get a custom image field of the campaign by dimensions.
     *
     * @param width  Width of the image
     * @param height Height of the image
     * @return Image url with the given width and height or null if it does not exist
     */
    public String getImage(int width, int height) {
        // HashMap iteration order is unspecified, so when several images share the same size,
        // which URI is returned is not fixed.
        for (ImageInfo image : this.mCustomImageFields.values()) {
            if (image.getWidth() != width
                    || image.getHeight() != height) continue;
            return image.getUri();
        }
        return null;
    }

    /**
     * Get all custom image fields of this campaign.
     *
     * @return a map containing the fields and their names.
     * @deprecated
     */
    @Deprecated
    public Map<String, String> getImages() {
        HashMap<String, String> ret = new HashMap<String, String>();

        for (ImageInfo img : this.mCustomImageFields.values()) {
            // Keys are derived from the size, for example 320 by 50 gives "image_320x50"; images
            // of equal size collapse into one entry and the field names are lost.
            final String name = "image_" + img.getWidth() + "x" + img.getHeight();
            if (ret.get(name) == null) ret.put(name, img.getUri());
        }

        return ret;
    }

    /**
     * Gets all custom image fields.
     *
     * @return All campaign images.
     */
    public Map<String, ImageInfo> getCustomImages() {
        Map<String, ImageInfo> ret = new HashMap<String, ImageInfo>();
        ret.putAll(this.mCustomImageFields);
        return ret;
    }

    /**
     * Get the user-provided name of the campaign.
     */
    public String getName() {
        return this.mName;
    }

    /**
     * Get the public url for the campaign's icon.
     */
    public String getIconURL() {
        return this.mIconUrl;
    }

    /**
     * Get the {@link Context} object passed to the campaign while being fetched
     * from Hoko.
     *
     * @return The {@link Context} instance used to get the campaign
     * or <code>null</code> if not set
     */
    public Context getContext() {
        return this.mContext;
    }

    /**
     * Set the {@link Context} for later use
     *
     * @param context The {@link Context} object or <code>null</code> to
     *                remove the reference
     */
    public void setContext(@Nullable Context context) {
        this.mContext = context;
    }

    public boolean isWebLink() {
        return this.mIsWeb;
    }

    public boolean isDeepLink() {
        return !this.mIsWeb;
    }

    public String getLink() {
        return this.mLink;
    }

    /**
     * Checks whether the campaign link is from an affiliate provider.
     *
     * @return true if the link is of an affiliate campaign, false otherwise.
     */
    public boolean isAffiliate() {
        return this.mIsAffiliate;
    }

    public boolean isPhoneNumber() {
        return this.mIsPhoneNumber;
    }

    /**
     * Get a list of tags wrapped into this campaign
     *
     * @return Copy of the list of tags
     */
    public List<String> getTags() {
        // A fresh list is built on every call, so edits by the caller never reach mTags.
        List<String> tags = new LinkedList<String>();
        for (String tag : this.mTags) {
            tags.add(tag);
        }
        return tags;
    }

    /**
     * Gets group which this campaign belongs to.
     *
     * @return Group wrapped into this campaign
     */
    public Group getGroup() {
        return this.mGroup;
    }

    /**
     * Gets partnering advertiser.
     *
     * @return Advertiser wrapped into this campaign
     */
    public Advertiser getAdvertiser() {
        return this.mAdvertiser;
    }

    // endregion Getters

    // region Metrics impressions, taps and opens

    /**
     * Sends an impression campaign metric.
     *
     * @see #reportMetric(boolean, boolean, boolean, Map)
     */
    public void impress() {
        this.reportMetric(false, false, true, null);
    }

    /**
     * Schedules campaign metrics to be sent.
     *
     * @param tap         flag to indicate whether to report a tap metric
     * @param open        flag to indicate whether to report an open metric
     * @param impression  flag to indicate whether to report an impression metric
     * @param customData  custom data associated with the attributions
     */
    public void reportMetric(boolean tap, boolean open, boolean impression,
                             @Nullable Map<String, String> customData) {
        // Each requested metric bumps its local counter before scheduling, so taps() and
        // impressions() reflect the report at once. Opens keep no local counter, and only the open
        // metric passes true as the last flag.
        if (impression) {
            incrementImpressions();
            Networking.scheduleMetric("impression", this, customData, false);
        }
        if (tap) {
            this.incrementTaps();
            Networking.scheduleMetric("tap", this, customData, false);
        }
        if (open) {
            Networking.scheduleMetric("open", this, customData, true);
        }
    }

    private void openLink(String link, @NonNull CampaignOpenListener callback) {

        // For web links the listener decides first; when onWebOpen returns true the listener has
        // handled the url, so the SDK skips the browser launch but still calls afterWebOpen.
        if (this.mIsWeb) {
            boolean handledByListener = callback.onWebOpen(link);
            if (!handledByListener) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, this.fixUri(Uri.parse(link)));
                    // FLAG_ACTIVITY_NEW_TASK is needed because the device context need not be an
                    // Activity, and starting an activity from a non-Activity context without it
                    // throws.
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    final android.content.Context context = HokoConnectKit.getDeviceContext();
                    if (context == null) {
                        throw new Exception("SDK device context null");
                    }
                    context.startActivity(browserIntent);
                } catch (Exception e) {
                    callback.onError(e);
                    // On failure afterWebOpen is not called, so a listener sees exactly one of
                    // onError or afterWebOpen.
                    return;
                }
            }
            callback.afterWebOpen(link);
        } else {
            Deeplink.openDeeplink(link, HokoConnectKit.getDeviceContext());
            callback.afterAppOpen();
        }
    }

    private void openNonAffiliateCampaign(@Nullable final Map<String, String> customData,
                                          @NonNull final CampaignOpenListener openCallback,
                                          final int timesTapped,
                                          final int timesImpressed,
                                          final boolean metricChanges) {
        // Fails fast before any network call, so no open is posted when nothing could be launched
        // afterwards.
        final android.content.Context ctx = HokoConnectKit.getDeviceContext();
        if (ctx == null) {
            throw new RuntimeException("SDK device context null");
        }

        // Web links and deeplinks the device can resolve are opened right away. Otherwise the user
        // is sent to the advertiser's store page, and false is passed in place of the second
        // metricChanges flag.
        if (this.mIsWeb || Deeplink.canOpenDeeplink(this.mLink, ctx)) {
            // Web links and deeplinks the device can handle are opened directly
            Networking.postCampaignOpen(this.mCode, this.mContext, customData, timesTapped, timesImpressed, metricChanges, metricChanges, new RequestWithHkCodeResponseListener() {

                @Override
                public void onCallback(@Nullable String hkCode) {
                    // The hkCode returned by the open request is added to the link so that the
                    // opened app receives it.
                    final String finalDeeplink = Deeplink.addHokoCustomParameters(
                            Campaign.this.mLink,
                            hkCode);
                    Campaign.this.openLink(finalDeeplink, openCallback);
                }
            });
        } else {
            Networking.postCampaignOpen(this.mCode, this.mContext, customData, timesTapped, timesImpressed, metricChanges, false, new RequestWithHkCodeResponseListener() {
                @Override
                public void onCallback(@Nullable String hkCode) {
                    String storeId = Campaign.this.mAdvertiser == null ? null : Campaign.this.mAdvertiser.getStoreId();
                    // Without an advertiser store ID there is nothing to open; onError is reported
                    // and no install attempt is recorded.
                    if (storeId == null) {
                        openCallback.onError(new CampaignRequestException("Campaign store ID unavailable"));
                        return;
                    }
                    // The install attempt is recorded before the store page is shown, together
                    // with the same hkCode.
                    PlayStoreController.addInstallAttempt(Campaign.this, hkCode);
                    PlayStoreController.showStorePageForApp(storeId, Campaign.this.mLink, hkCode, ctx);
                    openCallback.afterStoreOpen();
                }
            });
        }
    }

    /**
     * Returns the count before the increment, for example 3 when mTimesTapped goes from 3 to 4.
     * Synchronized so that concurrent taps are not lost.
     */
    synchronized int incrementTaps() {
        final int ret = this.mTimesTapped;
        this.mTimesTapped++;
        return ret;
    }

    private synchronized int incrementImpressions() {
        final int ret = this.mTimesImpressed;
        this.mTimesImpressed++;
        return ret;
    }

    /**
     * Read without synchronization, so a value written on another thread may not be seen at once.
     */
    public int taps() {
        return this.mTimesTapped;
    }

    public int impressions() {
        return this.mTimesImpressed;
    }

    /**
     * Opens a campaign.
     * <p/>
     * The open is reported and the campaign link is then opened in the browser or
     * in the app. If the deeplink can't be handled on the device, the store page
     * of the advertiser's app is shown instead.
     *
     * @param openCallback listener notified of the outcome
     */
    public void open(@NonNull CampaignOpenListener openCallback) {
        open(null, openCallback, false);
    }

    public void open(@Nullable Map<String, String> customData, @NonNull CampaignOpenListener openCallback) {
        open(customData, openCallback, false);
    }

    /**
     * With noMetricChanges the tap counter is left unchanged, and that flag is forwarded to the
     * open request.
     */
    public void open(@Nullable final Map<String, String> customData, @Nullable final CampaignOpenListener openCallback, boolean noMetricChanges) {
        if (openCallback == null) {
            throw new IllegalArgumentException("openCallback argument cannot be null");
        }

        final boolean metricChanges = !noMetricChanges;

        // Counters are captured now, before any async request, so the values sent describe the
        // state at the moment open was called.
        final int timesTapped = metricChanges ? this.incrementTaps() : this.mTimesTapped;
        final int timesImpressed = this.mTimesImpressed;

        // Affiliate campaigns first ask for affiliate services. If none come back the normal open
        // flow runs, and an error ends the open with no fallback.
        if (this.mIsAffiliate) {
            Networking.getAffiliateCampaigns(this, new AffiliateOpenListener() {
                @Override
                public void onSuccess(@NonNull List<AffiliateService> campaigns) {
                    if (campaigns.size() > 0) {
                        openCallback.onAffiliateOpen(campaigns);
                    } else {
                        // No affiliate services available, open original campaign.
                        openNonAffiliateCampaign(customData, openCallback, timesTapped,
                                timesImpressed, metricChanges);
                    }
                }

                @Override
                public void onError(Exception e) {
                    openCallback.onError(e);
                }
            });
        } else {
            this.openNonAffiliateCampaign(customData, openCallback, timesTapped,
                    timesImpressed, metricChanges);
        }
    }

    // endregion Metrics impressions, taps and opens

    /**
     * Reads an array string into an array list
     * representation
     */
    private ArrayList<String> readArray(JSONArray json) {
        // Allocation is sized to the entry count; a null array gives an empty list.
        final int nrOfEntries = json != null ? json.length() : 0;
        ArrayList<String> list = new ArrayList<String>(nrOfEntries);

        if (json == null || nrOfEntries == 0) {
            // nothing to read
            return list;
        }

        // Entries that cannot be read as strings are skipped, so the list can be shorter than the
        // JSON array.
        for (int i = 0; i < json.length(); i++) try {
            list.add(json.getString(i));
        } catch (JSONException ex) {
            // ignore, string conversion error
        }

        return list;
    }

    /**
     * Prepends "http://" (and "www." when missing) to a uri that doesn't have a protocol.
     *
     * @param uri uri that will be checked for a protocol
     * @return uri with added protocol
     */
    private Uri fixUri(Uri uri) {
        String suri = uri.toString();
        if (!(suri.startsWith("http:/") || suri.startsWith("https:/"))) {
            if (!(suri.startsWith("www.") || suri.startsWith("www2.") || suri.startsWith("www3."))) {
                suri = "www." + suri;
            }
            suri = "http://" + suri;
            return Uri.parse(suri);
        } else {
            return uri;
        }
    }

    @Override
    public String toString() {
        return this.getCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order written here must match the order read in Campaign(Parcel) exactly; the
        // Parcel has no field names to line them up.
        dest.writeString(this.mCode);
        dest.writeString(this.mName);
        dest.writeString(this.mIconUrl);
        dest.writeInt(this.mIsPhoneNumber ? 1 : 0);
        dest.writeInt(this.mIsWeb ? 1 : 0);
        // Lists and maps are written as a count followed by their entries so the reader knows how
        // many to read back.
        dest.writeInt(this.mTags.size());
        for (int i = 0; i < this.mTags.size(); i++) {
            dest.writeString(this.mTags.get(i));
        }
        dest.writeParcelable(this.mAdvertiser, flags);
        dest.writeParcelable(this.mGroup, flags);
        dest.writeString(this.mLink);
        dest.writeInt(this.mIsAffiliate ? 1 : 0);
        // mContext may be null, which writeParcelable and readParcelable round-trip as null.
        dest.writeParcelable(this.mContext, flags);
        dest.writeInt(this.mTimesTapped);
        dest.writeInt(this.mTimesImpressed);
        // Map entries are written in HashMap iteration order; the reader rebuilds them by key, so
        // the order does not matter.
        dest.writeInt(this.mCustomTextFields.size());
        for (Map.Entry<String, String> entry : this.mCustomTextFields.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
        dest.writeInt(this.mCustomImageFields.size());
        // Each image becomes four values: name, URI, width and height.
        for (Map.Entry<String, ImageInfo> entry : this.mCustomImageFields.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue().getUri());
            dest.writeInt(entry.getValue().getWidth());
            dest.writeInt(entry.getValue().getHeight());
        }
    }

    public static final Creator<Campaign> CREATOR = new Creator<Campaign>() {
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };

    private Campaign(Parcel in) {
        mCode = in.readString();
        mName = in.readString();
        mIconUrl = in.readString();
        mIsPhoneNumber = in.readInt() != 0;
        mIsWeb = in.readInt() != 0;
        mTags = new ArrayList<String>();
        int size = in.readInt();
        for(int i = 0; i < size; i++) {
            mTags.add(in.readString());
        }
        mAdvertiser = in.readParcelable(Advertiser.class.getClassLoader());
        mGroup = in.readParcelable(Group.class.getClassLoader());
        mLink = in.readString();
        mIsAffiliate = in.readInt() != 0;
        // Context is read with its own class loader, which is needed to rebuild a Parcelable
        // defined in this package.
        mContext = in.readParcelable(Context.class.getClassLoader());
        mTimesTapped = in.readInt();
        mTimesImpressed = in.readInt();
        mCustomTextFields = new HashMap<String, String>();
        int nrDetails = in.readInt();
        for (int i = 0; i < nrDetails; i++) {
            String key = in.readString();
            String value = in.readString();
            mCustomTextFields.put(key, value);
        }
        mCustomImageFields = new HashMap<String, ImageInfo>();
        int nrImages = in.readInt();
        for (int i = 0; i < nrImages; i++) {
            String key = in.readString();
            String value = in.readString();
            int width = in.readInt();
            int height = in.readInt();
            mCustomImageFields.put(key, new ImageInfo(value, width, height));
        }
    }
}
