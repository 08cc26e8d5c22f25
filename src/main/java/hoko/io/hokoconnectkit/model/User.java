/*
 * Immutable description of an app user (id, age, gender, location, language and custom string
 * values). appendJSON writes these into a request JSON object under short keys. When no location
 * was given, getLocation falls back to the last location known to the UserLocationManager
 * singleton, so the written location can differ between calls. Custom values are copied in on
 * construction and copied out by getUserCustomData.
 */
package hoko.io.hokoconnectkit.model;

import hoko.io.hokoconnectkit.helpers.UserLocationManager;
import hoko.io.hokoconnectkit.helpers.log.HokoLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class User {
    /**
     * These are the only keys appendJSON writes, so language and custom values never appear in its
     * JSON.
     */
    private static final String ID_PARAMETER_KEY = "uid";
    private static final String AGE_PARAMETER_KEY = "age";
    private static final String COUNTRY_CODE_PARAMETER_KEY = "cc";
    private static final String CITY_PARAMETER_KEY = "city";
    private static final String GENDER_PARAMETER_KEY = "gender";
    private static final String LATITUDE_PARAMETER_KEY = "lat";
    private static final String LONGITUDE_PARAMETER_KEY = "lon";
    private static final String POSTAL_CODE_PARAMETER_KEY = "pc";

    private final String mId;
    private final Integer mAge;
    private final Gender mGender;
    private final Location mLocation;
    private final String mLanguage;
    private final Map<String, String> mCustomValues;

    public User(String id,  Integer age, Gender gender, Location location, String language) {
        this(id, age, gender, location, language, null);
    }

    public User(String id,  Integer age, Gender gender, Location location, String language, Map<String, String> customValues) {
        mId = id;
        mAge = age;
        mGender = gender;
        mLocation = location;
        mLanguage = language;

        // This is always a fresh map, so a null customValues leaves it empty and later edits to
        // the caller's map do not affect this user.
        mCustomValues = new HashMap<String, String>();

        if (customValues != null) {
            mCustomValues.putAll(customValues);
        }
    }

    public String getId() {
        return mId;
    }

    public Integer getAge() {
        return mAge;
    }

    public Gender getGender() {
        return mGender;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public Location getLocation() {
        if (mLocation != null) {
            return mLocation;
        }

        // The fallback result may still be null, which appendJSON checks before reading it.
        return UserLocationManager.getInstance().getLastLocation();
    }

    public Map<String, String> getUserCustomData() {
        HashMap<String, String> ret = new HashMap<String, String>();
        ret.putAll(mCustomValues);
        return ret;
    }

    /**
     * Uses putOpt, which skips null values, so absent fields are left out rather than written as
     * JSON null. A JSONException is logged and swallowed, which can leave dest holding only the
     * keys written before the failure.
     */
    public void appendJSON(JSONObject dest) {
        try {
            dest.putOpt(ID_PARAMETER_KEY, getId());

            dest.putOpt(AGE_PARAMETER_KEY, getAge());

            Gender gender = getGender();
            if (gender != null) {
                // Gender is written as its toString in lower case.
                dest.putOpt(GENDER_PARAMETER_KEY , gender.toString().toLowerCase());
            }

            Location loc = getLocation();
            if (loc != null) {
                String countryCode = loc.getCountryCode();
                if (countryCode != null) {
                    // The country code is upper-cased, so "pt" is sent as "PT".
                    dest.put(COUNTRY_CODE_PARAMETER_KEY, countryCode.toUpperCase());
                }

                dest.putOpt(CITY_PARAMETER_KEY, loc.getCity());
                dest.putOpt(LATITUDE_PARAMETER_KEY, loc.getLat());
                dest.putOpt(LONGITUDE_PARAMETER_KEY, loc.getLon());
                dest.putOpt(POSTAL_CODE_PARAMETER_KEY , loc.getPostalCode());
            }
        } catch (JSONException e) {
            HokoLogger.e(e);
        }
    }

    @Override
    public String toString() {
        return getId();
    }
}
