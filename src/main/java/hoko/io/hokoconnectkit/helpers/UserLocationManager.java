package hoko.io.hokoconnectkit.helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import hoko.io.hokoconnectkit.helpers.log.HokoLogger;
import hoko.io.hokoconnectkit.model.listeners.LocationDiscoveryListener;

import java.util.List;
import java.util.Locale;

/**
 * <p>Helper class to manage the user current location and make it accessible in other classes.</p>
 */
public final class UserLocationManager {

    private static final int MIN_TIME_BETWEEN_LOCATION_UPDATES = 10000;
    private static final int MIN_DISTANCE_BETWEEN_LOCATION_UPDATES = 0;

    private LocationManager mLocationManager;

    @SuppressLint("StaticFieldLeak")
    private static UserLocationManager sManager;

    @SuppressLint("StaticFieldLeak")
    private static Context sContext;

    private Location lastLocation = null;
    /**
     * Initialized at construction, so the first accuracy comparison measures age from setup.
     */
    private long lastLocationTime = SystemClock.elapsedRealtime();
    private Address mAddress = null;
    private boolean mAllowNetDiscovery = false;
    private boolean mAllowGpsDiscovery = false;
    /**
     * Instance backups hold the always-on settings while a one-off discovery temporarily overrides
     * them.
     */
    private boolean mBackupAllowNetDiscovery = false;
    private boolean mBackupAllowGpsDiscovery = false;

    /**
     * Static settings used only for on-demand discovery, applied by discoverLocationNow.
     */
    private static boolean sOnDemandAllowNetDiscovery = false;
    private static boolean sOnDemandAllowGpsDiscovery = false;

    @SuppressLint("StaticFieldLeak")
    private static Activity sDiscoveryActivity = null;

    private static LocationDiscoveryListener sAfterFirstDiscovery = null;

    private AsyncTask<Void,Void,Void> mGeocoderTask;

    /**
     * Requires sContext to be set, which setup does before constructing.
     */
    private UserLocationManager() {
        mLocationManager = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Setup.
     *
     * @param context the context
     */
    public static void setup(Context context) {
        // The context is replaced on every call but the manager is created only once, keeping the
        // LocationManager from the first context.
        sContext = context;
        if (sManager == null) {
            sManager = new UserLocationManager();
        }
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static UserLocationManager getInstance() {
        return sManager;
    }

    /**
     * Determine if this app can access user location information. Same as
     * {@link #alwaysOnLocationDiscovery(boolean, boolean)}.
     *
     * @param allowNet Use user location network information
     * @param allowGPS Use user location GPS information
     */
    @Deprecated
    public void setIsAllowedToFetchLocation(boolean allowNet, boolean allowGPS) {
        alwaysOnLocationDiscovery(allowNet, allowGPS);
    }

    /**
     * Call this method to allow the app to constantly access the user Location and
     * include it in all the information sent to hoko.
     *
     * @param allowNet Use user location network information
     * @param allowGPS Use user location GPS information
     */
    public void alwaysOnLocationDiscovery(boolean allowNet, boolean allowGPS) {
        alwaysOnLocationDiscovery(allowNet, allowGPS, sDiscoveryActivity);
    }

    /**
     * Call this method to allow the app to constantly access the user Location and
     * include it in all the information sent to hoko.
     *
     * @param allowNet Use user location network information
     * @param allowGPS Use user location GPS information
     * @param activity Activity on whose UI thread the location updates are requested
     */
    public void alwaysOnLocationDiscovery(boolean allowNet, boolean allowGPS, Activity activity) {
        sDiscoveryActivity = activity;
        setFetchingLocation(allowNet, allowGPS);
    }

    /**
     * Marks this app for on-demand location discovery. The location is only looked up
     * when {@link #discoverLocationNow(LocationDiscoveryListener)} is called.
     *
     * @param allowNet Use user location network information
     * @param allowGPS Use user location GPS information
     * @param activity Activity on whose UI thread the location updates are requested
     */
    public void discoverLocationOnDemand(boolean allowNet, boolean allowGPS, Activity activity) {
        sOnDemandAllowNetDiscovery = allowNet;
        sOnDemandAllowGpsDiscovery = allowGPS;
        sDiscoveryActivity = activity;
    }

    /**
     * Check if this activity needs to wait for the location before continuing.
     *
     * @return boolean wait for location
     */
    public boolean needsToWaitForLocation() {
        // True only when on-demand discovery is configured and no reading has arrived yet.
        return (sOnDemandAllowNetDiscovery || sOnDemandAllowGpsDiscovery) && getLastLocation() == null;
    }

    /**
     * Discovers the location of the user just 1 time and uses that for the 'location' information
     * in the next HokoConnectKit message, then goes back to normal behavior.
     */
    public void discoverLocationNow(LocationDiscoveryListener discoveredLocationListener) {
        // Saves current settings so the listener can restore them after the first fix.
        synchronized (this) {
            sAfterFirstDiscovery = discoveredLocationListener;
            mBackupAllowNetDiscovery = mAllowNetDiscovery;
            mBackupAllowGpsDiscovery = mAllowGpsDiscovery;
            setFetchingLocation(sOnDemandAllowNetDiscovery, sOnDemandAllowGpsDiscovery);
        }
    }

    /**
     * Clear the last location available. This should be used only when there is a big change on the
     * user location so we don't end using an old location.
     */
    public void clearLastLocation() {
        lastLocation = null;
    }

    /**
     * If we are currently using the user's location at all.
     *
     * @return true if currently trying to find the location.
     */
    public boolean active() {
        return mAllowNetDiscovery || mAllowGpsDiscovery;
    }

    /**
     * @param allowNet use network information
     * @param allowGPS use device GPS information
     */
    private void setFetchingLocation(final boolean allowNet, final boolean allowGPS) {
        // Same settings request nothing new, so a discoverLocationNow matching the current
        // settings gets no callback from this path.
        if (mAllowNetDiscovery == allowNet && mAllowGpsDiscovery == allowGPS) {
            // We already have this configuration
            return;
        }

        // Updates are requested on the Activity's UI thread so the listener callbacks run on that
        // looper.
        if (sDiscoveryActivity != null) {
            sDiscoveryActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _requestLocationUpdates(allowNet, allowGPS);
                }
            });
        } else {
            // Execute immediately on the current thread
            _requestLocationUpdates(allowNet, allowGPS);
        }

        // Device did not allow us to discover its location; skip to next steps. This will only
        // be executed if this method has immediately failed to update locations.
        if (!active() && sAfterFirstDiscovery != null) {
            HokoLogger.d("Location discovery on-demand aborted since we lack permissions.");
            sAfterFirstDiscovery.later();
        }
    }

    private void _requestLocationUpdates(final boolean allowNet, final boolean allowGPS) {
        // Existing registrations are removed first so the listener is never registered twice for a
        // provider.
        if (mAllowNetDiscovery || mAllowGpsDiscovery) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
                HokoLogger.d("Location discovery disabled");
            } catch (Exception e) { HokoLogger.e(e); }
        }

        // Flags start false and are set true only when updates were registered, so a denied
        // permission leaves discovery inactive.
        mAllowNetDiscovery = false;
        mAllowGpsDiscovery = false;

        if (allowNet) {
            if (Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, sContext)) {
                try {
                    mLocationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BETWEEN_LOCATION_UPDATES,
                            MIN_DISTANCE_BETWEEN_LOCATION_UPDATES, mLocationListener);
                    mAllowNetDiscovery = true;
                    HokoLogger.d("Network location discovery enabled");
                } catch (Exception e) { HokoLogger.e(e); }
            }
        }
        if (allowGPS) {
            if (Utils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, sContext)) {
                try {
                    mLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_LOCATION_UPDATES,
                            MIN_DISTANCE_BETWEEN_LOCATION_UPDATES, mLocationListener);
                    mAllowGpsDiscovery = true;
                    HokoLogger.d("GPS location discovery enabled");
                } catch (Exception e) { HokoLogger.e(e); }
            }
        }
    }

    private LocationListener mLocationListener =
            new LocationListener() {

                @Override
                public void onLocationChanged(final Location location) {
                    // Integer seconds, so readings under one second apart count as zero elapsed.
                    long secsSinceLastUpdate = (SystemClock.elapsedRealtime() - lastLocationTime)
                            / 1000;
                    // Only update when we have the first reading or when the new reading is more
                    // accurate than the last one, whose accuracy radius is deemed to grow
                    // as time goes on since the last locations update.

                    boolean newLocationIsBest;

                    if (lastLocation == null) {
                        newLocationIsBest = true;
                    } else {
                        float lastAccuracy = lastLocation.getAccuracy();
                        // The last fix's radius grows by 0.5 m per second: a 20 m fix 60 s old
                        // counts as 50 m, so a new 40 m reading replaces it.
                        double estimatedLocationAccuracy = secsSinceLastUpdate / 2.0
                                + lastAccuracy;
                        newLocationIsBest = estimatedLocationAccuracy > location.getAccuracy();
                    }

                    if (newLocationIsBest) {

                        lastLocation = location;
                        lastLocationTime = SystemClock.elapsedRealtime();
                        reverseGeocodeUserLocation(location);

                        HokoLogger.d("Location changed, provider: " + location.getProvider()
                                + ", accuracy: "
                                + location.getAccuracy() + "m, elapsed: "
                                + secsSinceLastUpdate + "s");

                        LocationDiscoveryListener afterFirstDiscovery = null;

                        // Locks the manager, as discoverLocationNow does.
                        synchronized (UserLocationManager.this) {
                            if (sAfterFirstDiscovery != null) {
                                // Copy reference to prevent changes while we move
                                // on to next step

                                afterFirstDiscovery = sAfterFirstDiscovery;

                                // Clear first discovery
                                sAfterFirstDiscovery = null;

                                // Return to original settings
                                setFetchingLocation(
                                        mBackupAllowNetDiscovery,
                                        mBackupAllowGpsDiscovery
                                );
                            }
                        }

                        // Called outside the lock, after settings were restored.
                        if (afterFirstDiscovery != null) {
                            afterFirstDiscovery.later();
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

    private void reverseGeocodeUserLocation(final Location location) {
        // Only the newest location's address is wanted; cancel interrupts the older lookup, and
        // the older address is dropped until this one's lookup gives a new one.
        if (mGeocoderTask != null) {
            mGeocoderTask.cancel(true);
        }
        mAddress = null;

        mGeocoderTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (isCancelled()) {
                    return null;
                }
                try {
                    // English locale keeps address text independent of the device language.
                    Geocoder geocoder = new Geocoder(sContext, Locale.ENGLISH);
                    List<Address> results = geocoder
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                    // Re-checked after the blocking lookup so a cancelled task does not overwrite
                    // a newer address.
                    if (results == null || results.size() == 0 || isCancelled()) {
                        return null;
                    }

                    mAddress = results.get(0);
                } catch (Exception e) {
                    HokoLogger.e(e);
                }
                return null;
            }
        }.execute();

    }

    /**
     * Get the last location for the user.
     *
     * @return the last location
     */
    @Nullable
    public hoko.io.hokoconnectkit.model.Location getLastLocation() {
        if (lastLocation == null) {
            return null;
        }

        // The address is that of the current fix; it is null while its lookup is pending or after
        // it failed.
        if (mAddress != null) {
            return new hoko.io.hokoconnectkit.model.Location(
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude(),
                    formatAddress(mAddress),
                    mAddress.getLocality(),
                    mAddress.getPostalCode(),
                    mAddress.getCountryCode()
            );
        } else {
            return new hoko.io.hokoconnectkit.model.Location(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
    }

    private String formatAddress(Address address) {
        if (address == null) {
            return null;
        }

        String sAddress = "";
        // getMaxAddressLineIndex is inclusive, hence <=; it is -1 with no lines, giving "".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i == 0) {
                sAddress += address.getAddressLine(i);
                continue;
            }
            sAddress += ", " + address.getAddressLine(i);
        }

        return sAddress;
    }

}
