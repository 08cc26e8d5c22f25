/*
 * Immutable model of a campaign group: a required code, an optional name and description, and a
 * tree of subgroups. A Group is built directly, from a server JSON object whose "children" array
 * is parsed recursively, or from a Parcel through CREATOR. writeToParcel and the Parcel
 * constructor must use the same field order. The getCampaigns overloads all end in the TagMatches
 * variant, which checks its arguments and hands the request, tagged with this group's code, to
 * Networking.
 */
package hoko.io.hokoconnectkit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import hoko.io.hokoconnectkit.helpers.networking.Networking;
import hoko.io.hokoconnectkit.helpers.networking.async.CampaignsRequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Group implements Parcelable {
    private final String mCode;
    private final String mName;
    private final String mDescription;
    /**
     * Filled into a new list by the public constructors, so later changes to the caller's list do
     * not reach this group.
     */
    private final List<Group> mSubGroups;

    public Group(@Nullable String code) {
        this(code, null, null, null);
    }

    public Group(@Nullable String code, @Nullable String name, @Nullable String description) {
        this(code, name, description, null);
    }

    public Group(@Nullable String code, @Nullable String name, @Nullable String description, @Nullable List<Group> subgroups) {
        // The parameter is annotated @Nullable, yet a null code is rejected here, so every group
        // built this way has a code.
        if (code == null) {
            throw new IllegalArgumentException("code argument cannot be null");
        }

        mCode = code;
        mName = name;
        mDescription = description;
        mSubGroups = new ArrayList<Group>();

        if (subgroups != null) {
            mSubGroups.addAll(subgroups);
        }
    }

    /**
     * Requires "code", "name" and a "children" array, and throws JSONException if any of them is
     * missing, while "description" falls back to null. Each child object is parsed by this same
     * constructor, so the whole nested tree is built depth-first, and an empty array gives no
     * subgroups.
     */
    public Group(@Nullable JSONObject json) throws JSONException {
        if (json == null) {
            throw new IllegalArgumentException("json argument cannot be null");
        }

        mCode = json.getString("code");
        mName = json.getString("name");
        mDescription = json.optString("description", null);

        mSubGroups = new ArrayList<Group>();
        JSONArray subgroups = json.getJSONArray("children");
        for (int i = 0; i < subgroups.length(); i++) {
            JSONObject obj = subgroups.getJSONObject(i);
            mSubGroups.add(new Group(obj));
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Subgroups are rebuilt through
     * CREATOR, which calls back into this constructor for each child.
     */
    private Group(Parcel in) {
        mCode = in.readString();
        mName = in.readString();
        mDescription = in.readString();
        mSubGroups = in.createTypedArrayList(CREATOR);
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Returns a new list on each call, so adding or removing entries does not change this group,
     * but the Group objects in it are shared.
     */
    public List<Group> getSubgroups() {
        ArrayList<Group> ret = new ArrayList<Group>();
        ret.addAll(mSubGroups);
        return ret;
    }

    public void getCampaigns(@Nullable Integer count, @NonNull CampaignsRequestListener listener, boolean addImpressions) {
        // Passes null for the tags, match rule, advertiser and context. The null second argument
        // can only bind to the TagMatches overload, because the deprecated one takes a primitive
        // boolean.
        getCampaigns(null, null, null, null, count, listener, addImpressions);
    }

    /**
     * @Deprecated Use Group.getCampaigns(List<String>,TagMatches,String,Context,Integer,CampaignsRequestListener,boolean)
     */
    @Deprecated
    public void getCampaigns(@Nullable List<String> tags, boolean tagsMatchAll, @Nullable String advertiser, @Nullable Context context, @Nullable Integer count, @Nullable CampaignsRequestListener listener, boolean addImpressions) {
        // A true flag maps to TagMatches.ALL and false maps to TagMatches.ANY.
        getCampaigns(tags, tagsMatchAll ? TagMatches.ALL : TagMatches.ANY, advertiser, context, count, listener, addImpressions);
    }

    public void getCampaigns(@Nullable List<String> tags, TagMatches tagMatches, @Nullable String advertiser, @Nullable Context context, @Nullable Integer count, @Nullable CampaignsRequestListener listener, boolean addImpressions) {
        if (listener == null) {
            throw new IllegalArgumentException("listener argument cannot be null");
        }

        // A null count is allowed and passed on as null, but zero or negative counts fail; for
        // example, count 0 gives the message "count argument cannot be 0".
        if (count != null && count <= 0) {
            throw new IllegalArgumentException("count argument cannot be " + count.toString());
        }

        Networking.getCampaigns(context, advertiser, tags, tagMatches, getCode(), count, listener, addImpressions);
    }

    @Override
    public String toString() {
        // Returns only the code, never the name or description.
        return getCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCode);
        dest.writeString(mName);
        dest.writeString(mDescription);

        dest.writeTypedList(mSubGroups);
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {

        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
