/*
 * Immutable, parcelable place given as coordinates, as a country code alone, as a postal address,
 * or as any mix of these. Latitude and longitude are boxed Doubles so either can be absent. Any
 * non-null country code must pass Utils.countryCodeIsValid, both on construction and when read
 * back from a Parcel. writeToParcel and the Parcel constructor share the field order lat, lon,
 * address, country code, postal code, city.
 */
package hoko.io.hokoconnectkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import hoko.io.hokoconnectkit.helpers.Utils;

import java.security.InvalidParameterException;

public final class Location implements Parcelable {
    /**
     * Boxed so an unset coordinate is null, and written with writeValue so the null survives
     * parceling.
     */
    private final Double mLat;
    private final Double mLon;
    private final String mAddress;
    private final String mCountryCode;
    private final String mPostalCode;
    private final String mCity;

    public Location(double lat, double lon) {
        this(lat, lon, null, null, null, null);
    }

    public Location(String countryCode) {
        this(null, null, null, null, null, countryCode);
    }

    public Location(String address, String city, String postalCode, String countryCode) {
        this(null, null, address, city, postalCode, countryCode);
    }

    public Location(Double lat, Double lon, String address, String city, String postalCode, String countryCode) {
        mLat = lat;
        mLon = lon;
        mAddress = address;
        mCity = city;
        mCountryCode = countryCode;
        mPostalCode = postalCode;
        // InvalidParameterException is a subclass of IllegalArgumentException, so callers catching
        // the latter also catch an invalid country code.
        if (mCountryCode != null && !Utils.countryCodeIsValid(mCountryCode)) {
            throw new InvalidParameterException("Location: invalid country code: " + mCountryCode);
        }
    }

    private Location(Parcel in) {
        // readValue gives back null for a coordinate written as null, so the cast keeps absent
        // values absent.
        mLat = (Double) in.readValue(Double.class.getClassLoader());
        mLon = (Double) in.readValue(Double.class.getClassLoader());

        mAddress = in.readString();
        mCountryCode = in.readString();
        mPostalCode = in.readString();
        mCity = in.readString();
        // This is the same check the public constructor runs, so a parcel carrying an invalid
        // country code throws on unparceling.
        if (mCountryCode != null && !Utils.countryCodeIsValid(mCountryCode)) {
            throw new InvalidParameterException("Location: invalid country code: " + mCountryCode);
        }
    }

    public Double getLat() {
        return mLat;
    }

    public Double getLon() {
        return mLon;
    }

    public String getCity() {
        return mCity;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Joins address, latitude, longitude and country code with no separators and skips nulls,
     * while city and postal code are left out. For example, "Main St", 1.5, 2.0, "PT" gives "Main
     * St1.52.0PT", and all-null fields give an empty string.
     */
    public String getDescription() {
        String result = "";
        if (mAddress != null) {
            result += mAddress;
        }
        if (mLat != null) {
            result += mLat;
        }
        if (mLon != null) {
            result += mLon;
        }
        if (mCountryCode != null) {
            result += mCountryCode;
        }
        return result;
    }

    @Override
    public String toString() {
        // Coordinates appear only when both are set; if either is missing the text is "(n/a)". For
        // example, no address, lat 1.0, lon 2.0 and no country give "n/a, (1.0, 2.0) n/a".
        String coord = (mLat != null && mLon != null) ? "(" + mLat + ", " + mLon + ")" : "(n/a)";
        return ((mAddress != null) ? mAddress : "n/a") + ", " + coord + " " + ((mCountryCode != null) ? mCountryCode : "n/a");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mLat);
        dest.writeValue(mLon);

        dest.writeString(mAddress);
        dest.writeString(mCountryCode);
        dest.writeString(mPostalCode);
        dest.writeString(mCity);
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {

        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
