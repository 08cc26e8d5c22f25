/*
 * Models a partner parsed from JSON: display fields, tags, country codes and a list of ConnectLink
 * objects built from app_links. Every openLink overload forwards to one of two full versions,
 * which report PartnerNoValidURLsException through the listener when no link was built and
 * otherwise open the first ConnectLink. The store id must be read before the links are built,
 * because each ConnectLink receives it. The list getters return copies, so callers cannot change
 * the partner's own lists.
 */
package hoko.io.hokoconnectkit.model;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import hoko.io.hokoconnectkit.helpers.ConnectStyle;
import hoko.io.hokoconnectkit.helpers.Utils;
import hoko.io.hokoconnectkit.helpers.log.HokoLogger;
import hoko.io.hokoconnectkit.model.exception.PartnerNoValidURLsException;
import hoko.io.hokoconnectkit.model.listeners.AppLinkOpenProcessListener;
import hoko.io.hokoconnectkit.model.listeners.WebLinkResolveListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Partner implements Serializable {

    private String mCode;
    private String mName;
    private String mIconURL;
    private String mBannerURL;
    private String mStoreId;
    private String mDescription;
    private List<ConnectLink> mConnectLinks;
    private List<String> mTags;
    private boolean mIsLocal;
    private String mLocalCountryCode;
    private List<String> mCountryCodes;

    //region Default Constructor

    public Partner(JSONObject json) throws JSONException {


        // org.json getters throw JSONException when a key is missing or has the wrong type, so a
        // partner lacking any of these keys is not built.
        mCode = json.getString("code");
        mName = json.getString("name");
        // Only the icon, banner and store id pass through Utils.sanitizeNullJSONStringValue, and
        // only their getters are marked Nullable.
        mIconURL = Utils.sanitizeNullJSONStringValue(json.getString("icon_url"));
        mBannerURL = Utils.sanitizeNullJSONStringValue(json.getString("banner_url"));
        // Must run before buildConnectLinks below, which passes mStoreId to each ConnectLink;
        // reading it later would give every link a null store id.
        mStoreId = Utils.sanitizeNullJSONStringValue(json.getString("store_id"));
        mDescription = json.getString("description");
        mIsLocal = json.getBoolean("local");
        mLocalCountryCode = json.getString("local_country_code");
        // Unlike tags and country codes, a bad link entry does not abort parsing, because
        // buildConnectLinks catches the error per entry.
        buildConnectLinks(json.getJSONArray("app_links"));

        JSONArray jsonArray = json.getJSONArray("tags");
        mTags = new ArrayList<>(jsonArray.length());

        for (int i = 0; i < jsonArray.length(); i++) {
            mTags.add(jsonArray.getString(i));
        }

        jsonArray = json.getJSONArray("country_codes");
        mCountryCodes = new ArrayList<>(jsonArray.length());

        for (int i = 0; i < jsonArray.length(); i++) {
            mCountryCodes.add(jsonArray.getString(i));
        }
    }

    //endregion

    //region Getters & Setters

    @NonNull
    public String getCode() {
        return mCode;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @Nullable
    public String getIconURL() {
        return mIconURL;
    }

    @Nullable
    public String getBannerURL() {
        return mBannerURL;
    }

    @Nullable
    public String getStoreId() {
        return mStoreId;
    }

    public String getDescription() {
        return mDescription;
    }

    @NonNull
    public List<ConnectLink> getConnectLinks() {
        // Shallow copy: adding or removing items in the returned list leaves the partner
        // unchanged, but the ConnectLink objects are shared. The cast holds because
        // buildConnectLinks always creates an ArrayList.
        return (List<ConnectLink>)((ArrayList<ConnectLink>) mConnectLinks).clone();
    }

    @NonNull
    public Set<String> getTags() {
        // Returned as a set, so duplicate tags in the JSON collapse into one and their order is
        // lost.
        return new HashSet<>(mTags);
    }

    public boolean isLocal() {
        return mIsLocal;
    }

    public String getLocalCountryCode() {
        return mLocalCountryCode;
    }

    public List<String> getCountryCodes() {
        return (List<String>)((ArrayList<String>)mCountryCodes).clone();
    }

    //endregion

    //region Link Opening

    public void openLink(boolean forceWeb, WebLinkResolveListener listener) {
        openLink(forceWeb, null, listener);
    }

    public void openLink(boolean forceWeb, @Nullable Map<String, String> metadata, WebLinkResolveListener listener) {
        // With no links the listener, if given, receives PartnerNoValidURLsException and nothing
        // opens; with a null listener the failure goes unreported.
        if (mConnectLinks.size() == 0) {
            if (listener != null) {
                listener.onError(new PartnerNoValidURLsException(mName));
            }

            return;
        }

        // Only the first link is used; this method never falls back to later links.
        ConnectLink link = mConnectLinks.get(0);
        link.open(forceWeb, metadata, listener);
    }

    public void openLink(@NonNull Activity onActivity, boolean forceWeb, AppLinkOpenProcessListener listener) {
        // Passes a null context and null metadata with the default style.
        openLink(onActivity, null, forceWeb, ConnectStyle.DEFAULT, null, listener);
    }

    public void openLink(@NonNull Activity onActivity, boolean forceWeb, @Nullable Map<String, String> metadata, AppLinkOpenProcessListener listener) {
        openLink(onActivity, null, forceWeb, ConnectStyle.DEFAULT, metadata, listener);
    }

    public void openLink(@NonNull Activity onActivity, @Nullable ConnectContext context, boolean forceWeb, @Nullable ConnectStyle style, AppLinkOpenProcessListener listener) {
        openLink(onActivity, context, forceWeb, style, null, listener);
    }

    public void openLink(@NonNull Activity onActivity, @Nullable ConnectContext context, boolean forceWeb, @Nullable ConnectStyle style, @Nullable Map<String, String> metadata, AppLinkOpenProcessListener listener) {
        // Same empty check as the web variant, reported through the open-process listener instead.
        if (mConnectLinks.size() == 0) {
            if (listener != null) {
                listener.onError(new PartnerNoValidURLsException(mName));
            }

            return;
        }

        ConnectLink link = mConnectLinks.get(0);
        link.open(onActivity, context, forceWeb, style, metadata, listener);
    }

    //endregion

    //region Utils

    private void buildConnectLinks(JSONArray linksJSON) {
        mConnectLinks = new ArrayList<>(linksJSON.length());

        for (int i = 0; i < linksJSON.length(); i++) {
            try {
                ConnectLink link = new ConnectLink(linksJSON.getJSONObject(i), mStoreId);
                mConnectLinks.add(link);
            } catch (JSONException e) {
                HokoLogger.e(e);
            }
        }
    }

    //endregion
}
