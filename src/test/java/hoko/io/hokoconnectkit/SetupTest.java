package hoko.io.hokoconnectkit;

import android.Manifest;
import android.app.Activity;

import hoko.io.hokoconnectkit.view.ConnectButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SetupTest extends HostAppTestCase {

    @Test
    public void setupWithTheManifestTokenCreatesTheSdkAndTheButtonInflates() {
        hostManifest(TOKEN, Manifest.permission.INTERNET);

        HokoConnectKit.setup(app);

        assertEquals(TOKEN, HokoConnectKit.getToken());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNotNull(new ConnectButton(activity).findViewById(R.id.hoko_real_button));
    }
}
