package hoko.io.hokoconnectkit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import hoko.io.hokoconnectkit.helpers.log.HokoLogger;
import hoko.io.hokoconnectkit.helpers.networking.Networking;
import hoko.io.hokoconnectkit.helpers.networking.async.CampaignsRequestListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes an advertiser and what campaigns it has. Instances of this class are obtained from the
 * server, they cannot be built.
 *
 * @see ImageInfo
 */
@SuppressWarnings({"unused", "UnusedDeclaration"})
public final class Advertiser implements Parcelable {
    /**
     * The code of the advertiser that is used to access this object.
     */
    private final String mCode;
    /**
     * The name of the advertiser.
     */
    private final String mName;
    /**
     * The store id of the application, the one used if deeplinks fail to open. May be {@code null}
     * if the user cannot be redirected to the store if the deeplink fails.
     */
    @Nullable
    private final String mStoreId;
    /**
     * The advertiser's icon url.
     */
    private final String mIconUrl;
    /**
     * Map for storing custom image fields that will be used by the advertiser for their campaign.
     *
     * @see ImageInfo
     */
    private final Map<String, ImageInfo> mCustomImageFields;
    /**
     * Map for storing custom text fields that will be used by the advertiser for their campaign.
     */
    private final Map<String, String> mCustomTextFields;

    /**
     * The same as {@link #Advertiser(org.json.JSONObject)}.
     *
     * @param json this stringified json should conform to the same structure as the one used by
     *                    {@link #Advertiser(org.json.JSONObject)}.
     * @throws java.lang.IllegalArgumentException if {@code json} is {@code null}
     * @throws org.json.JSONException if the given json String has invalid syntax or is missing
     * the {@code code} field
     */
    public Advertiser(@Nullable String json) throws JSONException {
        // A null string is passed on as a null object so the main constructor raises the
        // IllegalArgumentException.
        this(json == null ? null : new JSONObject(json));
    }

    /**
     * Advertisers cannot be built, they are instead obtained from the server so they must be
     * initialized from json.
     *
     * @param json the json should conform to the following structure:
     *             <code><pre>
     *                                   {
     *                                     "code": string,
     *                                     "name": string,
     *                                     "store_id": string,
     *                                     "icon_url": string,
     *                                     "custom_fields": [
     *                                       {
     *                                         "name": string,
     *                                         "type": "text" | "image",
     *                                         "value": string,
     *                                         "width": int,    // images only
     *                                         "height": int    // images only
     *                                       }
     *                                     ]
     *                                   }
     *                                 </pre></code>
     * Malformed or duplicate custom fields are skipped.
     * @throws java.lang.IllegalArgumentException if {@code json} is {@code null}
     * @throws org.json.JSONException if the {@code code} field is missing or a custom field is
     * not an object
     */
    public Advertiser(@Nullable JSONObject json) throws JSONException {
        if (json == null) {
            throw new IllegalArgumentException("json argument cannot be null");
        } else {
            // getString throws JSONException when "code" is missing, so code is the one required
            // field.
            mCode = json.getString("code");
            // An absent name or icon url is empty, as their getters are NonNull; an absent store id
            // is null.
            mName = json.optString("name");
            mStoreId = json.optString("store_id", null);
            mIconUrl = json.optString("icon_url");

            mCustomTextFields = new HashMap<>();
            mCustomImageFields = new HashMap<>();

            // A missing or non-array "custom_fields" leaves both maps empty rather than failing.
            JSONArray fields = json.optJSONArray("custom_fields");
            if (fields != null) {
                for (int i = 0; i < fields.length(); i++) {
                    // getJSONObject throws if an element is not an object, which aborts the whole
                    // constructor.
                    JSONObject field = fields.getJSONObject(i);

                    // A missing name, type or value is null, so the field is skipped.
                    String key = field.optString("name", null);
                    String type = field.optString("type", null);
                    String value = field.optString("value", null);

                    if (key == null || type == null || value == null) {
                        HokoLogger.d("Error reading advertiser JSON (1)");
                    } else {
                        // Switching on type is safe here because the check above excludes null.
                        switch (type) {
                            case "text":
                                // The first occurrence of a name wins; later duplicates are logged
                                // and dropped.
                                if (mCustomTextFields.get(key) != null) {
                                    HokoLogger.d("Error reading advertiser JSON (3)");
                                } else {
                                    mCustomTextFields.put(key, value);
                                }
                                break;

                            case "image":
                                if (mCustomImageFields.get(key) != null) {
                                    HokoLogger.d("Error reading advertiser JSON (4)");
                                } else {
                                    // A missing width or height defaults to 0, which the next
                                    // check treats as malformed.
                                    int width = field.optInt("width", 0);
                                    int height = field.optInt("height", 0);
                                    // Only zero is rejected; negative dimensions are stored as
                                    // given.
                                    if (width == 0 || height == 0) {
                                        HokoLogger.d("Error reading advertiser JSON (1)");
                                    } else {
                                        mCustomImageFields.put(key,
                                                new ImageInfo(value, width, height));
                                    }
                                }
                                break;

                            default:
                                HokoLogger.d("Error reading advertiser JSON (2)");
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The constructor that parses the parcel to create the object.
     *
     * @param in the parcel to be parsed.
     */
    public Advertiser(Parcel in) {
        // Reads must match the order writeToParcel writes: four strings, text fields, then image
        // fields.
        mCode = in.readString();
        mName = in.readString();
        mStoreId = in.readString();
        mIconUrl = in.readString();

        mCustomTextFields = new HashMap<>();
        // Each text field is a key and a value string, preceded by the entry count.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            String value = in.readString();
            mCustomTextFields.put(key, value);
        }

        mCustomImageFields = new HashMap<>();
        // Each image field is key, uri, width and height, preceded by the entry count.
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            String uri = in.readString();
            int width = in.readInt();
            int height = in.readInt();
            mCustomImageFields.put(key, new ImageInfo(uri, width, height));
        }
    }

    /**
     * Returns the code of the advertiser that is used to create this object.
     *
     * @return the code of the advertiser that is used to create this object.
     */
    @NonNull
    public String getCode() {
        return mCode;
    }

    /**
     * Returns the name of the advertiser.
     *
     * @return the advertiser's name.
     */
    @NonNull
    public String getName() {
        return mName;
    }

    /**
     * Returns the store id of the application to which the advertisement is associated. The store
     * id is used when redirecting the user to the app store, if the deep link fails. If this value
     * is {@code null} the user cannot be redirected to the store.
     *
     * @return the advertiser's store id.
     */
    @Nullable
    public String getStoreId() {
        return mStoreId;
    }

    /**
     * Returns the advertiser's icon uri for downloading purposes.
     *
     * @return the advertiser's icon url
     */
    @NonNull
    public String getIconUrl() {
        return mIconUrl;
    }

    /**
     * Returns a map of all the custom text fields associated with this object and their values. For
     * specific field values use the {@link #getTextField(String)} method.
     *
     * @return a map with all the text fields and their values.
     * @see #getTextField(String)
     */
    @NonNull
    public Map<String, String> getDetails() {
        // Returns a copy so callers cannot change the advertiser's fields.
        Map<String, String> result = new HashMap<>();
        result.putAll(mCustomTextFields);
        return result;
    }

    /**
     * Returns the value of the specific custom text field.
     *
     * @param field the name of the field for which you want the value.
     * @return the corresponding field value, or null if the field does not exist.
     */
    public String getTextField(String field) {
        return mCustomTextFields.get(field);
    }

    /**
     * Returns a map of all the custom image fields associated with this object.
     *
     * @return a map with all the image fields and their values.
     * @see hoko.io.hokoconnectkit.model.ImageInfo
     */
    @NonNull
    public Map<String, ImageInfo> getImages() {
        // Returns a copy so callers cannot change the advertiser's images.
        Map<String, ImageInfo> result = new HashMap<>();
        result.putAll(mCustomImageFields);
        return result;
    }

    /**
     * Returns an image of the specified width and height from this object or `null` if there's
     * no such image.
     *
     * @param width the width of the image being searched for.
     * @param height the height of the image being searched for.
     * @return the image`s uri for the specified width and height or null if it does not exist.
     */
    public String getImage(int width, int height) {
        // HashMap order is unspecified, so with several images of equal size any one of them may
        // be returned.
        for (ImageInfo image : mCustomImageFields.values()) {
            if (image.getWidth() == width && image.getHeight() == height) {
                return image.getUri();
            }
        }
        return null;
    }

    /**
     * Gets the campaigns of this advertiser without tag, group or context filtering.
     *
     * @param count matching campaign count.
     * @param listener the callback that should be called when the list of campaigns is ready or
     *                 on error.
     * @param addImpressions whether the request should add impressions
     */
    public void getCampaigns(@Nullable Integer count,
                             @NonNull CampaignsRequestListener listener,
                             boolean addImpressions) {
        // No tag, group or context filter; null tag match mode is passed through.
        getCampaigns(null, null, null, null, count, listener, addImpressions);
    }

    /**
     * Gets the campaigns of this advertiser.
     *
     * @param count        matching campaign count.
     * @param filterTags   optionally you can filter the campaigns by one or more tags. If this value is not
     *                     null only campaigns with the given tags will be returned. Optional
     * @param tagsMatchAll if this is true, then only campaigns that have all the requested tags
     *                     attached to them will be returned. If this is false then a campaign will
     *                     be matched if at least one tag is in its tag list.
     * @param deviceGroup  optionally you can filter the campaigns by device group. If this value is
     *                     not null, then only campaigns belonging to this group will be
     *                     returned. Optional
     * @param context      the context passed on to the campaigns request. Optional
     * @param listener     the callback that should be called when the list of campaigns is ready or
     *                     on error.
     * @param addImpressions whether the request should add impressions
     * @throws java.lang.IllegalArgumentException if {@code listener} is null or {@code count} is
     * not positive
     */
    @Deprecated
    public void getCampaigns(@Nullable List<String> filterTags, boolean tagsMatchAll,
                             @Nullable String deviceGroup, @Nullable Context context,
                             @Nullable Integer count, @Nullable CampaignsRequestListener listener,
                             boolean addImpressions) {
        // Maps the boolean to the enum: true becomes ALL, false becomes ANY.
        getCampaigns(filterTags, tagsMatchAll ? TagMatches.ALL : TagMatches.ANY, deviceGroup,
                context, count, listener, addImpressions);
    }

    /**
     * Gets the campaigns of this advertiser.
     *
     * @param count        matching campaign count.
     * @param filterTags   optionally you can filter the campaigns by one or more tags. If this value is not
     *                     null only campaigns with the given tags will be returned. Optional
     * @param tagMatches   how the requested tags have to match the campaign tags
     * @param deviceGroup  optionally you can filter the campaigns by device group. If this value is
     *                     not null, then only campaigns belonging to this group will be
     *                     returned. Optional
     * @param context      the context passed on to the campaigns request. Optional
     * @param listener     the callback that should be called when the list of campaigns is ready or
     *                     on error.
     * @param addImpressions whether the request should add impressions
     * @throws java.lang.IllegalArgumentException if {@code listener} is null or {@code count} is
     * not positive
     */
    public void getCampaigns(@Nullable List<String> filterTags, TagMatches tagMatches,
                             @Nullable String deviceGroup, @Nullable Context context,
                             @Nullable Integer count, @Nullable CampaignsRequestListener listener,
                             boolean addImpressions) {
        // Checked here so the error surfaces before any network call is made.
        if (listener == null) {
            throw new IllegalArgumentException("listener argument cannot be null");
        }
        // A null count means no limit; zero and negatives are rejected.
        if (count != null && count <= 0) {
            throw new IllegalArgumentException("count argument cannot be 0");
        }
        Networking.getCampaigns(context, getCode(), filterTags, tagMatches,
                deviceGroup, count, listener, addImpressions);
    }

    @Override
    public String toString() {
        // The code identifies the advertiser, so it is used as the string form.
        return getCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay in step with the Parcel constructor.
        dest.writeString(mCode);
        dest.writeString(mName);
        dest.writeString(mStoreId);
        dest.writeString(mIconUrl);

        // Count comes before entries so the reader knows how many pairs to read.
        dest.writeInt(mCustomTextFields.size());
        for(Map.Entry<String, String> entry : mCustomTextFields.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
        // Image entries are flattened to uri, width and height; the reader rebuilds ImageInfo from
        // them.
        dest.writeInt(mCustomImageFields.size());
        for(Map.Entry<String, ImageInfo> entry : mCustomImageFields.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue().getUri());
            dest.writeInt(entry.getValue().getWidth());
            dest.writeInt(entry.getValue().getHeight());
        }
    }

    /**
     * Needed to make this object parcelable.
     *
     * @see android.os.Parcelable
     */
    public static final Parcelable.Creator<Advertiser> CREATOR = new Creator<Advertiser>() {
        @Override
        public Advertiser createFromParcel(Parcel source) {
            return new Advertiser(source);
        }

        @Override
        public Advertiser[] newArray(int size) {
            return new Advertiser[size];
        }
    };
}
