/*
 * Holds the context attached to link opens and menu keys: an optional name and Location, plus the
 * locale, time-zone id and timestamp in seconds captured at construction. asJSON converts it to a
 * JSONObject and URL-encodes the name and address. getDescription builds the plain string that
 * Caching appends to cache keys.
 */
package hoko.io.hokoconnectkit.model;

import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectContext implements JSONConvertible {

    private String mName;
    private String mDateTime;
    private Location mLocation;
    private String mLocale;
    private String mTimeZone;

    public ConnectContext(@Nullable String name, @Nullable Location location) {
        this(name, location, null);
    }

    public ConnectContext(@Nullable Location location, @Nullable Date dateTime) {
        this(null, location, dateTime);
    }

    public ConnectContext(@Nullable String name, @Nullable Location location, @Nullable Date dateTime) {
        mName = name;
        mLocation = location;
        // Locale and time zone are read once here, so later changes to the device defaults do not
        // affect this object.
        mLocale = Locale.getDefault().toString();
        mTimeZone = TimeZone.getDefault().getID();
        if (dateTime != null) {
            // Truncated to whole seconds: a Date at 1500 ms gives "1".
            mDateTime = String.valueOf(dateTime.getTime() / 1000);
        } else {
            // With no date given, the construction time is used.
            mDateTime = String.valueOf(System.currentTimeMillis() / 1000);
        }
    }

    public String getName() {
        return this.mName;
    }

    public String getDateTime() {
        return this.mDateTime;
    }

    public Location getLocation() {
        return this.mLocation;
    }

    @Override
    public JSONObject asJSON() {
        try {

            JSONObject root =  new JSONObject();

            // putOpt skips null values, so a missing name or address leaves the key out instead of
            // writing null.
            root.putOpt("name", mName !=null?URLEncoder.encode(mName,"UTF-8"):null);
            root.putOpt("locale", mLocale);
            root.putOpt("timezone", mTimeZone);
            root.putOpt("datetime", mDateTime);

            if (mLocation !=null){
                root.putOpt("lat", mLocation.getLat());
                root.putOpt("lon", mLocation.getLon());
                root.putOpt("address", mLocation.getAddress()!=null?URLEncoder.encode(mLocation.getAddress(),"UTF-8"):null);
                root.putOpt("country_code", mLocation.getCountryCode());
            }

            return root;

        } catch (JSONException | UnsupportedEncodingException e) {
            // Any failure returns an empty object rather than a partly filled one.
            return new JSONObject();
        }
    }

    /**
     * The timestamp is left out, so contexts that differ only in time produce the same description
     * and therefore the same cache key.
     */
    public String getDescription() {

        String result = "";

        if (mName != null) {

            // Parts are joined without separators. For example, name "home" and locale "en_US"
            // give "name-homelocale-en_US" followed by the time-zone part.
            result = result + "name-" + mName;
        }

        if (mLocation != null) {
            result = result + "location-" + mLocation.getDescription();
        }

        if (mLocale != null) {
            result = result + "locale-" + mLocale;
        }

        if (mTimeZone != null) {
            result = result + "timezone-" + mTimeZone;
        }

        return result;

    }

}
