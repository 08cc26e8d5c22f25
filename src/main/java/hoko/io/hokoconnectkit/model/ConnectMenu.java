/*
 * Builds a menu of app links from a JSON object and shapes it for display. The constructor reads
 * the fields, turns each entry of app_links into an AppLink, then arranges the list by style: Both
 * splits off the first link as a sponsored entry and keeps only links whose app can open, ordered
 * by last open date, while Menu orders by rating. getIconUrl, getFirstAppLink and
 * getNumberOfEntries read the sponsored link and the list together, so they depend on the state
 * the constructor leaves behind.
 */
package hoko.io.hokoconnectkit.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectMenu {

    /**
     * The integer values match the JSON style field: Menu is 0, Single is 1 and Both is 2.
     */
    public enum MenuStyle {
        Menu(0), Single(1), Both(2);

        /**
         * A value with no matching style, such as 5 or -1, falls back to Single.
         */
        static MenuStyle getStyleWithValue(int value) {
            for (MenuStyle style: values()) {
                if (style.getValue() == value) {
                    return style;
                }
            }
            return Single;
        }

        private final int value;

        MenuStyle(int newValue) {
            this.value = newValue;
        }

        public int getValue() {
            return value;
        }
    }

    private String mCode;
    private String mTitle;
    private String mDescription;
    private List<AppLink> mAppLinks;
    private String mIconURL;
    private boolean mOrderInstalledAppsFirst = false;
    private AppLink mSponsoredAppLink;
    private Bitmap mIconImage;
    private MenuStyle mStyle;
    private int ttl = 1200;

    //region Default Constructor

    public ConnectMenu(JSONObject json) throws JSONException {
        // Every key is required: org.json getters throw JSONException when a key is missing or has
        // the wrong type, so the menu is not built at all.
        mCode = json.getString("code");
        mTitle = json.getString("title");
        mDescription = json.getString("description");
        mIconURL = json.getString("icon_url");


        JSONArray appLinksJSONArray = json.getJSONArray("app_links");
        mAppLinks = new ArrayList<>(appLinksJSONArray.length());

        for (int i = 0; i < appLinksJSONArray.length(); i++) {
            mAppLinks.add(new AppLink(appLinksJSONArray.getJSONObject(i)));
        }

        mOrderInstalledAppsFirst = json.getBoolean("installed_first");
        mStyle = MenuStyle.getStyleWithValue(json.getInt("style"));

        if (mStyle == MenuStyle.Both) {
            // The sponsored link is taken from the full list before filtering, so an empty
            // app_links array makes get(0) throw IndexOutOfBoundsException; if the sponsored app
            // can open, it also stays in the filtered list.
            mSponsoredAppLink = mAppLinks.get(0);
            List<AppLink> openableAppLinks = new ArrayList<>(mAppLinks.size());

            for (AppLink app : mAppLinks) {
                if (app.couldOpenApp()) {
                    openableAppLinks.add(app);
                }
            }

            mAppLinks = openableAppLinks;
            reorderAppLinksByClickDate();

            // With no openable link left, the menu becomes Single and shows only the former
            // sponsored link; for example links [A, B], both with couldOpenApp false, end as the
            // list [A] with no sponsored link.
            if (mAppLinks.size() == 0) {
                mAppLinks = new ArrayList<>(1);
                mAppLinks.add(mSponsoredAppLink);
                mSponsoredAppLink = null;
                mStyle = MenuStyle.Single;
            }
        } else if (mStyle == MenuStyle.Menu) {
            orderAppsByRating();
        }
    }

    //endregion


    //region Utils

    public void reorderAppLinksByClickDate() {
        // Sorts ascending, so links opened longest ago come before recent ones; Collections.sort
        // is stable, which keeps JSON order among equal links.
        Collections.sort(mAppLinks, new Comparator<AppLink>() {
            @Override
            public int compare(AppLink lhs, AppLink rhs) {
                // Never-opened links come first and compare as equal to each other.
                if (lhs.getLastOpenDate() == null) {
                    return rhs.getLastOpenDate() == null ? 0 : -1;
                }

                if (rhs.getLastOpenDate() == null) {
                    return 1;
                }

                return lhs.getLastOpenDate().compareTo(rhs.getLastOpenDate());
            }
        });
    }

    /**
     * Descending order, so the highest rating comes first; with the flag the computed rating is
     * compared, which puts the apps that can open first.
     */
    private void orderAppsByRating() {
        Collections.sort(mAppLinks, new Comparator<AppLink>() {
            @Override
            public int compare(AppLink lhs, AppLink rhs) {
                if (mOrderInstalledAppsFirst) {
                    return Float.compare(rhs.getComputedRating(), lhs.getComputedRating());
                } else {
                    return Float.compare(rhs.getDefaultRating(), lhs.getDefaultRating());
                }
            }
        });
    }

    public String getIconUrl() {
        if (mSponsoredAppLink != null) {
            return mSponsoredAppLink.getAppIconURL();
        } else {
            if (mStyle == MenuStyle.Menu) {
                // Menu style with no sponsored link takes the icon of the top-rated link, and an
                // empty list makes get(0) throw.
                return mAppLinks.get(0).getAppIconURL();
            } else {
                return mIconURL;
            }
        }
    }

    public AppLink getFirstAppLink() {
        return mSponsoredAppLink != null ? mSponsoredAppLink : mAppLinks.get(0);
    }

    //endregion


    //region Getters & Setters

    public MenuStyle getMenuStyle() {
        return mStyle;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getNumberOfEntries() {
        // For example Both with three openable links gives 4, counting the sponsored link.
        return mAppLinks.size() + (mSponsoredAppLink != null ? 1 : 0);
    }

    public void setIconImage(Bitmap img) {
        mIconImage = img;
    }

    //endregion
}
