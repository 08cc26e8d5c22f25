package hoko.io.hokoconnectkit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;


import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends HostAppTestCase {

    @Test
    public void aCampaignsRequestWaitsForTheFirstLocationFixAndCarriesIt() {
        hostManifest(TOKEN, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
        HokoConnectKit.setup(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HokoConnectKit.discoverLocationBeforeRequests(false, true, activity);

        HokoConnectKit.getCampaigns(2, campaignsListener(), false);
        idleFor(100);
        assertTrue(calls.isEmpty());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.7);
        fix.setLongitude(-9.1);
        fix.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        assertEquals("[pizza-night, pizza-lunch]", nextCall());
        assertEquals("38.7", lastRequest("/campaigns").param("user[lat]"));
        assertEquals("-9.1", lastRequest("/campaigns").param("user[lon]"));
    }

    @Test
    public void withoutALocationPermissionTheRequestGoesOnAtOnce() {
        setupSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HokoConnectKit.discoverLocationBeforeRequests(true, true, activity);

        HokoConnectKit.getCampaigns(2, campaignsListener(), false);

        assertEquals("[pizza-night, pizza-lunch]", nextCall());
        assertNull(lastRequest("/campaigns").param("user[lat]"));
    }
}
