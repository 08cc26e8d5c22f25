package hoko.io.hokoconnectkit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import hoko.io.hokoconnectkit.helpers.UserLocationManager;
import hoko.io.hokoconnectkit.helpers.log.HokoLogger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Context represents the situation and purpose with
 * which the user accesses the third party application.
 *
 * @see Campaign
 */
public final class Context implements JSONConvertible, Parcelable {

    // region Constants

    private static final String NAME_PARAMETER_KEY = "name";
    private static final String ADDRESS_PARAMETER_KEY = "address";
    private static final String COUNTRY_CODE_PARAMETER_KEY = "cc";
    private static final String CITY_PARAMETER_KEY = "city";
    private static final String DATE_PARAMETER_KEY = "date";
    private static final String LATITUDE_PARAMETER_KEY = "lat";
    private static final String LONGITUDE_PARAMETER_KEY = "lon";
    private static final String POSTAL_CODE_PARAMETER_KEY = "pc";

    // endregion Constants

    private final String mName;
    private final long mDateTime;
    private Location mLocation;

    /**
     * Generates a new application context with the given name
     *
     * @param name name given to this context
     */
    public Context(@Nullable String name) {
        this(name, null, null);
    }

    /**
     * Generates a new application context with the given location
     *
     * @param location device location associated with this context.
     */
    public Context(@Nullable String name, @Nullable Location location) {
        this(name, location, null);
    }

    /**
     * Generates a new application context with the given location and a custom date.
     *
     * @param location device location associated with this context.
     * @param dateTime date used to associate this context with in the current time.
     */
    public Context(@Nullable String name, @Nullable Location location, @Nullable Date dateTime) {
        this.mName = name;

        this.mLocation = location;
        if (dateTime != null) {
            // Stored in whole seconds since the epoch, for example 1500 ms becomes 1, so any time
            // below one second is dropped.
            this.mDateTime = dateTime.getTime() / 1000;
        } else {
            this.mDateTime = System.currentTimeMillis() / 1000;
        }
    }

    // region Getters

    /**
     * A nametag which classifies the context. A common practice for this parameter
     * is to describe the activity that origins the fetch request:<br><br>
     * <p/>
     * "Loading home"<br>
     * "Data loading on front page"<br>
     * "Loading state 3 of social questionnaire [female]"
     * <p/>
     * Is no name was provided to this context null will be returned
     */
    @Nullable
    public String getName() {
        return this.mName;
    }

    /**
     * The string representation of a unix timestamp
     * containing the time at which this context was created.
     */
    @Nullable
    public String getDate() {
        // Never actually returns null, because mDateTime is a primitive that is always set.
        return String.valueOf(this.mDateTime);
    }

    /**
     * A Location object associated with the application user
     * at or around the time this context was created.
     *
     * @return the location associated with this context, or
     * null if no location has been set.
     */
    @Nullable
    public Location getLocation() {
        // Update location from last fetched one
        Location loc = UserLocationManager.getInstance().getLastLocation();
        if (loc != null) {
            this.mLocation = loc;
        }
        return this.mLocation;
    }

    // endregion Getters

    @Override
    public JSONObject asJSON() {
        JSONObject root = new JSONObject();
        this.appendJSON(root);

        return root;
    }

    public void appendJSON(JSONObject dest) {
        // fill with location if we have one
        try {
            // putOpt skips a null name, so contexts without a name leave the key out.
            dest.putOpt(NAME_PARAMETER_KEY, this.mName);
            dest.putOpt(DATE_PARAMETER_KEY, this.mDateTime);

            // appendJSON reads mLocation directly and does not refresh it the way getLocation
            // does.
            if (this.mLocation != null) {
                dest.putOpt(LATITUDE_PARAMETER_KEY, this.mLocation.getLat());
                dest.putOpt(LONGITUDE_PARAMETER_KEY, this.mLocation.getLon());

                String cc = this.mLocation.getCountryCode();
                if (cc != null) {
                    // The country code is sent upper-cased, for example "pt" becomes "PT".
                    dest.put(COUNTRY_CODE_PARAMETER_KEY, cc.toUpperCase());
                }

                dest.putOpt(CITY_PARAMETER_KEY, this.mLocation.getCity());
                dest.putOpt(POSTAL_CODE_PARAMETER_KEY, this.mLocation.getPostalCode());
                dest.putOpt(ADDRESS_PARAMETER_KEY, this.mLocation.getAddress());
            }

        } catch (JSONException e) {
            HokoLogger.e(e);
        }

    }

    /**
     * Sets a new location for this object
     *
     * @param location new location to set
     */
    public void setLocation(@Nullable Location location) {
        this.mLocation = location;
    }

    @Override
    public String toString() {
        String result = "";
        if (this.mName != null) result += "name=" + this.mName + ",";
        if (this.mLocation != null) result += "location=" + this.mLocation + ",";
        result += "time=" + this.mDateTime + ",";

        // Trims the trailing comma. The time entry is always appended, so the result is never
        // empty.
        if (result.length() > 0) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in Context(Parcel).
        dest.writeString(this.mName);
        dest.writeLong(this.mDateTime);
        dest.writeParcelable(this.mLocation, flags);
    }

    public static final Creator<Context> CREATOR = new Creator<Context>() {
        public Context createFromParcel(Parcel in) {
            return new Context(in);
        }

        public Context[] newArray(int size) {
            return new Context[size];
        }
    };

    private Context(Parcel in) {
        mName = in.readString();
        mDateTime = in.readLong();
        mLocation = in.readParcelable(Location.class.getClassLoader());
    }

}
