/*
 * Checks how location fixes reach campaigns requests. A request is held until the first fix, a
 * request after a move is sent without the old fix's city, and nothing waits when there is no
 * location permission. simulateFix feeds a GPS fix through Robolectric's ShadowLocationManager and
 * runs due main-looper work. The base class's campaigns listener records the answer in calls, and
 * lastRequest reads the user[...] parameters the HokoStub server received.
 */
package hoko.io.hokoconnectkit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import hoko.io.hokoconnectkit.helpers.UserLocationManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends HostAppTestCase {

    @Test
    public void aCampaignsRequestWaitsForTheFirstLocationFixAndCarriesIt() {
        // Unlike setupSdk, this manifest also grants ACCESS_FINE_LOCATION.
        hostManifest(TOKEN, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
        HokoConnectKit.setup(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HokoConnectKit.discoverLocationBeforeRequests(false, true, activity);

        HokoConnectKit.getCampaigns(2, campaignsListener(), false);
        // 100 ms of main-looper time pass with no answer, which shows the request is held back
        // while there is no fix.
        idleFor(100);
        assertTrue(calls.isEmpty());

        simulateFix(38.7, -9.1);

        assertEquals("[pizza-night, pizza-lunch]", nextCall());
        // The held request goes out after the fix and carries its coordinates as user[lat] and
        // user[lon].
        assertEquals("38.7", lastRequest("/campaigns").param("user[lat]"));
        assertEquals("-9.1", lastRequest("/campaigns").param("user[lon]"));
    }

    /** The device's geocoder: it knows the address of the first fix's place only. */
    @Implements(Geocoder.class)
    public static class LisbonGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // This is an exact match on the literal 38.7 that the first fix uses; any other
            // latitude, such as 51.5, gets no address.
            if (latitude != 38.7) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.ENGLISH);
            address.setLocality("Lisbon");
            return Collections.singletonList(address);
        }
    }

    private void simulateFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        // Stamped with the current elapsed realtime, like a fix just received.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idleFor(0);
    }

    @Test
    @Config(shadows = LisbonGeocoder.class)
    public void afterAMoveTheNewFixIsSentWithoutTheOldFixAddress() {
        hostManifest(TOKEN, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
        HokoConnectKit.setup(app);
        HokoConnectKit.alwaysOnLocationDiscovery(false, true);
        simulateFix(38.7, -9.1);
        // Waits until the first fix has been geocoded to Lisbon and stored as the last location.
        await(() -> "Lisbon".equals(UserLocationManager.getInstance().getLastLocation().getCity()));

        // Ten seconds later, the least time between updates, far away.
        idleFor(10_000);
        UserLocationManager.getInstance().clearLastLocation();
        simulateFix(51.5, -0.1);
        HokoConnectKit.getCampaigns(2, campaignsListener(), false);

        // With the stored location cleared and the new fix at 51.5, which the geocoder has no
        // address for, the request must carry the new latitude and no user[city].
        assertEquals("[pizza-night, pizza-lunch]", nextCall());
        assertEquals("51.5", lastRequest("/campaigns").param("user[lat]"));
        assertNull(lastRequest("/campaigns").param("user[city]"));
    }

    @Test
    public void withoutALocationPermissionTheRequestGoesOnAtOnce() {
        setupSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HokoConnectKit.discoverLocationBeforeRequests(true, true, activity);

        HokoConnectKit.getCampaigns(2, campaignsListener(), false);

        // setupSdk grants only INTERNET, so the answer comes without any simulated fix and the
        // request has no user[lat].
        assertEquals("[pizza-night, pizza-lunch]", nextCall());
        assertNull(lastRequest("/campaigns").param("user[lat]"));
    }
}
