/*
 * Models one menu link parsed from JSON and hands opening off to an AppLink built from the same
 * JSON with the given store id. The constructor reads code, title, web, description, phone_number
 * and tags, which are all required, plus an optional flat metadata object kept as string values.
 * The open overloads fill in defaults (no context, default style, no metadata) and end in one of
 * two methods. Those methods report AppLinkNoValidURLsException through the listener when no
 * AppLink is held, and otherwise pass the call to AppLink.open.
 */
package hoko.io.hokoconnectkit.model;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import hoko.io.hokoconnectkit.helpers.ConnectStyle;
import hoko.io.hokoconnectkit.model.exception.AppLinkNoValidURLsException;
import hoko.io.hokoconnectkit.model.listeners.AppLinkOpenProcessListener;
import hoko.io.hokoconnectkit.model.listeners.WebLinkResolveListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectLink implements Serializable {

    private String mCode;
    private String mTitle;
    private boolean mIsWeb;
    private String mDescription;
    private boolean mIsPhoneNumber;
    private List<String> mTags;
    private Map<String, String> mMetadata;
    private AppLink mAppLink;

    /**
     * Throws JSONException if any required key is missing, including the keys AppLink reads.
     */
    public ConnectLink(JSONObject json, String appStoreId) throws JSONException {
        mCode = json.getString("code");
        mTitle = json.getString("title");
        mIsWeb = json.getBoolean("web");
        mDescription = json.getString("description");
        mIsPhoneNumber = json.getBoolean("phone_number");
        // Built from the same JSON object, so android_links and web_links must also be present,
        // and the web flag is read a second time here.
        mAppLink = new AppLink(json, appStoreId);

        JSONArray jsonTags = json.getJSONArray("tags");
        mTags = new ArrayList<>(jsonTags.length());
        for (int i = 0; i < jsonTags.length(); i++) {
            mTags.add(jsonTags.getString(i));
        }

        // A missing metadata object gives an empty map, so getMetadata returns null instead of
        // failing.
        mMetadata = readMetadata(json.optJSONObject("metadata"));

    }

    public String getCode() {
        return mCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isWebLink() {
        return mIsWeb;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean isPhoneNumber() {
        return mIsPhoneNumber;
    }

    public List<String> getTags() {
        // Returns a copy, so callers cannot change this link's tags. The cast works because the
        // constructor always stores an ArrayList.
        return (List<String>) ((ArrayList<String>) mTags).clone();
    }

    public String getMetadata(String key) {
        // Returns null for keys that are not in the metadata.
        return mMetadata.get(key);
    }

    /**
     * Same as the metadata variant, with no metadata to log.
     */
    public void open(boolean shouldOpenForceWebLink, WebLinkResolveListener resolveCallback) {
        open(shouldOpenForceWebLink, null, resolveCallback);
    }

    public void open(boolean shouldOpenForceWebLink, @Nullable Map<String, String> metadataToLogWithTap,
                     WebLinkResolveListener resolveCallback) {

        // Reports the error through the callback instead of throwing. A null callback means
        // nothing is reported.
        if (mAppLink == null) {
            if (resolveCallback != null) {
                resolveCallback.onError(new AppLinkNoValidURLsException(mTitle));
            }

            return;
        }

        mAppLink.open(shouldOpenForceWebLink, metadataToLogWithTap, resolveCallback);
    }

    public void open(@NonNull Activity onActivity, boolean shouldOpenForceWebLink,
                     AppLinkOpenProcessListener listener) {

        // Defaults: no context, the default style and no metadata.
        open(onActivity, null, shouldOpenForceWebLink, ConnectStyle.DEFAULT, null, listener);
    }

    public void open(@NonNull Activity onActivity, boolean shouldOpenForceWebLink,
                     @Nullable Map<String, String> metadataToLogWithTap, AppLinkOpenProcessListener listener) {

        open(onActivity, null, shouldOpenForceWebLink, ConnectStyle.DEFAULT, metadataToLogWithTap, listener);
    }

    public void open(@NonNull Activity onActivity, @Nullable ConnectContext context,
                     boolean shouldOpenForceWebLink, ConnectStyle style,
                     AppLinkOpenProcessListener listener) {
        open(onActivity, context, shouldOpenForceWebLink, style, null, listener);
    }

    public void open(@NonNull Activity onActivity, @Nullable ConnectContext context,
                     boolean shouldOpenForceWebLink, ConnectStyle style,
                     @Nullable Map<String, String> metadataToLogWithTap,
                     AppLinkOpenProcessListener listener) {

        // Same guard as the resolve path; the listener may be null.
        if (mAppLink == null) {
            if (listener != null) {
                listener.onError(new AppLinkNoValidURLsException(mTitle));
            }
            return;
        }

        mAppLink.open(onActivity, context, shouldOpenForceWebLink, style, metadataToLogWithTap, listener);
    }

    private Map<String, String> readMetadata(JSONObject json) {
        // Sizes the map by key count; a null object counts as zero entries.
        int nrOfEntries = (json!=null) ? json.length() : 0;
        Map<String, String> mapping = new HashMap<>(nrOfEntries);
        if (json == null || nrOfEntries == 0) {
            return mapping;
        }

        Iterator<String> keysIterator = json.keys();
        while (keysIterator.hasNext()) {
            String key = keysIterator.next();
            try {
                // A value that getString cannot return is skipped by the empty catch, so that key
                // is simply left out of the map.
                mapping.put(key, json.getString(key));
            } catch (JSONException e) {
                //Just resume the execution.
            }
        }

        return mapping;
    }
}
