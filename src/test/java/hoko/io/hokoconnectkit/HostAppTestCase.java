package hoko.io.hokoconnectkit;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import hoko.io.hokoconnectkit.helpers.PlayStoreController;
import hoko.io.hokoconnectkit.helpers.UserLocationManager;
import hoko.io.hokoconnectkit.helpers.networking.Networking;
import hoko.io.hokoconnectkit.helpers.networking.async.CampaignsRequestListener;
import hoko.io.hokoconnectkit.model.Campaign;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HokoStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part in every test: its manifest values (token, INTERNET, endpoint overrides
 * pointing at the stand-in), the apps installed on the device, and a fresh launch of the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostAppTestCase {

    static final String TOKEN = "host-app-token";

    protected HokoStub stub;
    protected Application app;
    /**
     * Listeners add to this from background threads while the test thread reads and removes, hence
     * a concurrent list.
     */
    protected final List<String> calls = new CopyOnWriteArrayList<>();
    protected volatile List<Campaign> lastCampaigns;

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = HokoStub.start(TOKEN);
        // Every test starts from a launch with no SDK state left over from the test before it in
        // the same process.
        relaunch();
    }

    @After
    public void stopStandIn() {
        stub.stop();
    }

    /** Gives the manifest values a host app gives and grants what it requests. */
    protected void hostManifest(String token, String... permissions) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = new Bundle();
        // With a null token the key is left out entirely, so the SDK finds no token rather than an
        // empty one.
        if (token != null) {
            metaData.putString("HokoConnectToken", token);
        }
        // Both endpoints are pointed at this test's server even when the token is missing.
        metaData.putString("_hoko.api.override_", stub.url());
        metaData.putString("_hoko.tracker.override_", stub.url());
        // The whole bundle is replaced, so values from an earlier call are dropped.
        info.applicationInfo.metaData = metaData;
        info.requestedPermissions = permissions;
        shadowOf(app).grantPermissions(permissions);
    }

    /** The SDK set up as a host app does it, with its token and the INTERNET permission. */
    protected void setupSdk() {
        hostManifest(TOKEN, Manifest.permission.INTERNET);
        HokoConnectKit.setup(app);
    }

    /** What a new launch of the app has: the SDK's process state gone, its stored values kept. */
    protected static void relaunch() throws Exception {
        // These are private fields reached by name; renaming one in the SDK makes every test fail
        // here with NoSuchFieldException.
        setStatic(HokoConnectKit.class, "sInstance", null);
        setStatic(UserLocationManager.class, "sManager", null);
        setStatic(UserLocationManager.class, "sOnDemandAllowNetDiscovery", false);
        setStatic(UserLocationManager.class, "sOnDemandAllowGpsDiscovery", false);
        setStatic(UserLocationManager.class, "sDiscoveryActivity", null);
        setStatic(UserLocationManager.class, "sAfterFirstDiscovery", null);
        setStatic(Networking.class, "sNetworkingQueue", null);
        setStatic(Networking.class, "handler", null);
        ((List<?>) getStatic(Networking.class, "sCodeQueue")).clear();
        setStatic(PlayStoreController.class, "sInstalledAppStore", null);
        ((Map<?, ?>) getStatic(PlayStoreController.class, "sInstallAttempts")).clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** An app on the device that opens links with this scheme. */
    protected void installAppFor(String scheme) {
        ComponentName component = new ComponentName("app." + scheme, "app." + scheme + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Runs the main looper, and the clock, until the condition holds; answers come on background
     * threads, and loopers of other threads wait for the clock too.
     */
    protected static void await(BooleanSupplier condition) {
        boolean holds = condition.getAsBoolean();
        // At most 1000 rounds of 10 ms looper time plus 10 ms of real sleep, about ten seconds of
        // each: the sleep lets background threads work, and idleFor moves the paused clock their
        // loopers wait on.
        for (int i = 0; i < 1000 && !holds; i++) {
            idleFor(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            holds = condition.getAsBoolean();
        }
        assertTrue("timed out", holds);
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the next started activity's intent. */
    protected Intent awaitStartedActivity() {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so the one found is kept from inside the
        // condition.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Records what a campaigns request delivers: the codes, or the exception's name. */
    protected CampaignsRequestListener campaignsListener() {
        return new CampaignsRequestListener() {
            @Override
            public void onSuccess(List<Campaign> campaigns) {
                lastCampaigns = campaigns;
                calls.add(campaigns.toString());
            }

            @Override
            public void onError(Exception e) {
                calls.add(e.getClass().getSimpleName());
            }
        };
    }

    /** Waits for the next recorded call and takes it. */
    protected String nextCall() {
        await(() -> !calls.isEmpty());
        // Takes the oldest entry; calls are kept in the order they arrived.
        return calls.remove(0);
    }

    protected HokoStub.Request lastRequest(String path) {
        List<HokoStub.Request> requests = stub.requests();
        // Searched from the end, so the newest request to the path is returned.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return requests.get(i);
            }
        }
        throw new AssertionError("no request to " + path);
    }
}
