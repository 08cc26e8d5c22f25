/*
 * Checks HokoConnectKit.setup and the calls made before it, reading failures from the exceptions
 * logged under the HokoConnectKit tag rather than from thrown ones.
 */
package hoko.io.hokoconnectkit;

import android.Manifest;
import android.app.Activity;

import hoko.io.hokoconnectkit.view.ConnectButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SetupTest extends HostAppTestCase {

    /**
     * Returns the simple class names of the throwables logged with that tag, oldest first; each
     * log item is expected to carry a throwable.
     */
    private static List<String> loggedExceptions() {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HokoConnectKit")) {
            names.add(item.throwable.getClass().getSimpleName());
        }
        return names;
    }

    @Test
    public void setupWithTheManifestTokenCreatesTheSdkAndTheButtonInflates() {
        hostManifest(TOKEN, Manifest.permission.INTERNET);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        HokoConnectKit.setup(activity);

        assertEquals(TOKEN, HokoConnectKit.getToken());
        // The SDK keeps the application, not the activity it was set up from.
        assertSame(app, HokoConnectKit.getDeviceContext());
        assertNotNull(new ConnectButton(activity).findViewById(R.id.hoko_real_button));
    }

    @Test
    public void aUserIdSetOnceIsUsedAgainAfterTheNextLaunch() throws Exception {
        setupSdk();
        // The id is given with spaces around it. After relaunch clears the SDK's statics and setup
        // runs again, the id comes back trimmed, so it was stored and not only held in memory.
        HokoConnectKit.setUserId(" reader-7 ");

        relaunch();
        HokoConnectKit.setup(app);

        assertEquals("reader-7", HokoConnectKit.getUser().getId());
    }

    @Test
    public void setupStopsWithoutContextPermissionOrTokenAndASecondSetupChangesNothing() {
        HokoConnectKit.setup(null);
        hostManifest(TOKEN);
        HokoConnectKit.setup(app);
        hostManifest(null, Manifest.permission.INTERNET);
        HokoConnectKit.setup(app);
        assertNull(HokoConnectKit.getToken());

        hostManifest(TOKEN, Manifest.permission.INTERNET);
        HokoConnectKit.setup(app);
        hostManifest("another-token", Manifest.permission.INTERNET);
        HokoConnectKit.setup(app);

        assertEquals(TOKEN, HokoConnectKit.getToken());
        // Trace: a null context, a missing INTERNET permission and a missing token each stop
        // setup. getToken before any complete setup logs SetupNotCalledYetException and returns
        // null. The valid setup logs nothing, and the second setup with another token is refused,
        // so the first token is kept.
        assertEquals("[SetupContextMustBeValidException, SetupMissingInternetPermissionException, "
                + "SetupManifestTokenNotFoundException, SetupNotCalledYetException, "
                + "SetupCalledMoreThanOnceException]", loggedExceptions().toString());
    }

    @Test
    public void callsBeforeSetupOnlyLog() {
        HokoConnectKit.getCampaigns(0, null, false);
        HokoConnectKit.getGroups(null);
        HokoConnectKit.getAdvertiser(null, null);
        HokoConnectKit.setUserId(null);

        assertNull(HokoConnectKit.tracking());
        // Five calls give five logged exceptions, all SetupNotCalledYetException, and no request
        // reaches the server.
        assertEquals(5, loggedExceptions().size());
        assertTrue(loggedExceptions().toString(), loggedExceptions().stream().allMatch("SetupNotCalledYetException"::equals));
        assertTrue(stub.requests().isEmpty());
    }
}
