/*
 * Runs the example host app under Robolectric, the library's host here, against the stand-in
 * server in stubs/, and prints what comes back and what the stand-in kept of the tracked order:
 *
 *     mvn -q test -Dtest=ExampleRun
 */
package example;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HokoStub;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * The stub and the manifest must share this token. CampaignsTest shows that a different token
     * fails with CampaignRequestException.
     */
    private static final String TOKEN = "example-token";

    @Test
    public void run() throws Exception {
        HokoStub stub = HokoStub.start(TOKEN);
        try {
            // What the example app's manifest holds.
            Application app = RuntimeEnvironment.getApplication();
            PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            Bundle metaData = new Bundle();
            metaData.putString("HokoConnectToken", TOKEN);
            // These two keys point the API and the tracker at the stub's address.
            metaData.putString("_hoko.api.override_", stub.url());
            metaData.putString("_hoko.tracker.override_", stub.url());
            info.applicationInfo.metaData = metaData;
            // The example app's manifest asks for INTERNET.
            info.requestedPermissions = new String[] {Manifest.permission.INTERNET};

            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

            // Answers come on background threads; the main looper and its clock run until all are in.
            for (int i = 0; i < 1000 && (activity.results.size() < 5 || stub.events().isEmpty()); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            System.out.println("tracked event, as the stand-in kept it: " + stub.events());
        } finally {
            // The stub is stopped in finally, so it also stops when a step throws.
            stub.stop();
        }
    }
}
