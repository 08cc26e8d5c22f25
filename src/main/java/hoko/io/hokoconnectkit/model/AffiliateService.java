package hoko.io.hokoconnectkit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import hoko.io.hokoconnectkit.HokoConnectKit;
import hoko.io.hokoconnectkit.helpers.Deeplink;
import hoko.io.hokoconnectkit.helpers.PlayStoreController;
import hoko.io.hokoconnectkit.helpers.Utils;
import hoko.io.hokoconnectkit.helpers.networking.Networking;
import hoko.io.hokoconnectkit.helpers.networking.async.RequestWithHkCodeResponseListener;
import hoko.io.hokoconnectkit.model.exception.CampaignRequestException;
import hoko.io.hokoconnectkit.model.listeners.AffiliateCampaignOpenListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An affiliate offer belonging to a campaign; opening it opens its deeplink or falls back to the
 * store page.
 */
public final class AffiliateService implements Parcelable  {

    /**
     * Service unique code
     */
    private final String mCode;

    /**
     *  Service title
     */
    private final String mTitle;

    /**
     * Short description
     */
    private final String mShortDescription;

    /**
     * Service value
     */
    private final String mValue;

    /**
     * The service deeplink
     */
    private final String mLink;

    /**
     * Extra data
     */
    private final HashMap<String, String> mExtra;

    /**
     * Reference to the campaign
     */
    private final Campaign mCampaign;

    /**
     * The constructor for creating the AffiliateService object. If {@code campaign} or
     * {@code json} is {@code null} it will throw an {@link java.lang.IllegalArgumentException}.
     *
     * @param campaign the campaign to which this affiliate service belongs
     * @param json     the json can contain any of the fields {@code title}, {@code description},
     *                 {@code value}, {@code android_link} and {@code code} or none.
     *                 Missing fields will be null, except {@code code} which falls back
     *                 to the title. Extra parameters can be given in an {@code extra} object:
     *                 <pre><code>
     *                     {
     *                         "title": "string",
     *                         "extra": {
     *                             "some_key": "some value"
     *                         }
     *                     }
     *                 </code></pre>
     * @throws JSONException if the extra data cannot be read.
     */
    public AffiliateService(@Nullable Campaign campaign, @Nullable JSONObject json) throws JSONException {
        if (campaign == null) {
            throw new IllegalArgumentException("campaign argument cannot be null");
        } else if (json == null) {
            throw new IllegalArgumentException("json argument cannot be null");
        } else {
            // Absent fields stay null rather than becoming empty strings.
            mTitle = json.optString("title", null);
            mShortDescription = json.optString("description", null);
            mValue = json.optString("value", null);
            mLink = json.optString("android_link", null);
            // With no "code", the title is used instead, which may itself be null.
            mCode = json.optString("code", mTitle);
            mExtra = Utils.jsonToMap(json.optJSONObject("extra"));
            mCampaign = campaign;
        }
    }

    /**
     * A private constructor to be used for creating objects by the
     * {@link #CREATOR} creator.
     *
     * @param in the parcel used to create the object.
     */
    private AffiliateService(Parcel in) {
        mCode = in.readString();
        mTitle = in.readString();
        mShortDescription = in.readString();
        mValue = in.readString();
        mLink = in.readString();
        // Extras are read as a count followed by key and value pairs, matching writeToParcel.
        mExtra = new HashMap<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String val = in.readString();
            mExtra.put(key, val);
        }
        // The campaign is read last because it is written last.
        mCampaign = in.readParcelable(Campaign.class.getClassLoader());
    }

    /**
     * Returns the code of the affiliate service.
     *
     * @return the code of the affiliate service.
     */
    public String getCode() {
        return mCode;
    }

    /**
     * Returns the title of the affiliate service.
     *
     * @return the title of the affiliate service.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the short description of the affiliate service.
     * May be null if the service does not have a description.
     *
     * @return the affiliate service short description
     * or null if there is no description
     */
    public String getDescription() {
        return mShortDescription;
    }

    /**
     * Returns the value of the affiliate service.
     * May be null.
     *
     * @return the affiliate service value or null if there is none
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Returns the link or deeplink of the affiliate service.
     * May be null.
     *
     * @return the affiliate service link or deeplink or null if there is none
     */
    public String getLink() {
        return mLink;
    }

    /**
     * Returns the custom details of the affiliate service.
     *
     * @return a map with all the details (custom properties)
     * of the affiliate service.
     */
    @NonNull
    public Map<String, String> getDetails() {
        // Returns the internal map itself, so changes made by callers affect this service.
        return mExtra;
    }

    /**
     * The same as {@link #open(java.util.Map, AffiliateCampaignOpenListener, boolean)} with
     * the last parameter set to false.
     */
    public void open(@Nullable Map<String, String> metadata,
                     @Nullable AffiliateCampaignOpenListener callback) {
        open(metadata, callback, false);
    }

    /**
     * Make a request to open this campaign. If the deep link can be opened it will be opened,
     * or else the store page showed. If the store page cannot be shown because advertiser or
     * store information is missing, the registered
     * {@link hoko.io.hokoconnectkit.model.listeners.AffiliateCampaignOpenListener} will
     * have its {@code onError} method called.
     *
     * @param metadata        some metadata to help identify where the request was made
     *                        from. Optional
     * @param callback        Optional
     * @param noMetricChanges indicates that no metric changes should be made after this
     *                        request is completed.
     */
    public void open(@Nullable Map<String, String> metadata,
                     @Nullable final AffiliateCampaignOpenListener callback,
                     boolean noMetricChanges) {

        // Both metric flags sent to the server are derived from this single value.
        boolean changeMetrics = !noMetricChanges;

        // incrementTaps is called even when noMetricChanges is true; only the flags sent differ.
        Networking.postCampaignOpen(mCampaign.getCode(), null, metadata,
                mCampaign.incrementTaps(), mCampaign.impressions(), changeMetrics,
                changeMetrics, new RequestWithHkCodeResponseListener() {
                    @Override
                    public void onCallback(@Nullable String hkCode) {

                        // The deeplink or store decision is made only after the server replies, so
                        // hkCode can be attached to either target.
                        android.content.Context ctx = HokoConnectKit.getDeviceContext();

                        // Falls back to the store only when the link cannot be opened, including
                        // when it is null.
                        if (Deeplink.canOpenDeeplink(mLink, ctx)) {
                            // hkCode may be null; it is passed as received.
                            String appDeeplink = Deeplink.addHokoCustomParameters(mLink, hkCode);
                            Deeplink.openDeeplink(appDeeplink, ctx);
                            if (callback != null) callback.afterAppOpen();
                        } else {
                            Advertiser advertiser = mCampaign.getAdvertiser();

                            // Without an advertiser the store id is unknown, so the
                            // store page cannot be shown.
                            if (advertiser == null) {
                                if (callback != null) callback.onError(new CampaignRequestException(
                                        "Campaign is missing advertiser information"));
                            } else {
                                String storeAppId = advertiser.getStoreId();
                                if (storeAppId == null) {
                                    if (callback != null) callback.onError(new CampaignRequestException(
                                            "Campaign advertiser is missing store information"));
                                } else {
                                    // The install attempt is recorded before the store opens so it
                                    // is tied to this hkCode.
                                    PlayStoreController.addInstallAttempt(mCampaign, hkCode);
                                    PlayStoreController.showStorePageForApp(storeAppId, mLink, hkCode, ctx);
                                    if (callback != null) callback.afterStoreOpen();
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public String toString() {
        return getCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields must be written in the same order the parcel constructor reads them.
        dest.writeString(mCode);
        dest.writeString(mTitle);
        dest.writeString(mShortDescription);
        dest.writeString(mValue);
        dest.writeString(mLink);
        // Size is written first so the reader knows how many key and value pairs follow.
        dest.writeInt(mExtra.size());
        Set<String> keys = mExtra.keySet();
        for (String key : keys) {
            dest.writeString(key);
            dest.writeString(mExtra.get(key));
        }
        dest.writeParcelable(mCampaign, flags);
    }

    /**
     * Needed to make this object parcelable.
     *
     * @see android.os.Parcelable
     */
    public static final Parcelable.Creator<AffiliateService> CREATOR = new Parcelable.Creator<AffiliateService>() {
        @Override
        public AffiliateService createFromParcel(Parcel in) {
            return new AffiliateService(in);
        }

        @Override
        public AffiliateService[] newArray(int size) {
            return new AffiliateService[size];
        }
    };
}
