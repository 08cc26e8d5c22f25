/*
 * Checks events sent to /collect/event on the HokoStub server. The hk_code taken from a deep
 * link's query goes with the user id on later events, even after a relaunch. An event whose send
 * failed is sent again once the server is back.
 */
package hoko.io.hokoconnectkit;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

import stubs.HokoStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackingTest extends HostAppTestCase {

    @Test
    public void theHkCodeOfADeepLinkGoesWithTheUsersEventsAndOutlivesANewLaunch() throws Exception {
        setupSdk();
        HokoConnectKit.setUserId("reader-7");
        HokoConnectKit.tracking().handleAttributionFromIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://welcome?hk_code=hk-from-link")));

        HokoConnectKit.tracking().trackOrder("sku-1", 25, 2, "EUR");

        await(() -> stub.events().size() == 1);
        JSONObject order = stub.events().get(0);
        assertEquals("order", order.getString("action_code"));
        assertEquals("reader-7", order.getString("target_user_id"));
        assertEquals("hk-from-link", order.getString("hk_code"));
        JSONObject metadata = order.getJSONObject("metadata");
        assertEquals("sku-1 25 2 EUR", metadata.getString("product_id") + " " + metadata.getString("value")
                + " " + metadata.getString("quantity") + " " + metadata.getString("currency"));

        // relaunch drops the SDK's statics but not its stored values, so the share event still
        // carries the earlier hk_code and user id.
        relaunch();
        HokoConnectKit.setup(app);
        HokoConnectKit.tracking().trackEvent("share", null);

        await(() -> stub.events().size() == 2);
        JSONObject share = stub.events().get(1);
        assertEquals("hk-from-link", share.getString("hk_code"));
        assertEquals("reader-7", share.getString("target_user_id"));
    }

    @Test
    public void anEventThatGotNoAnswerIsSentAgainLaterWithTheRetryHeader() throws Exception {
        setupSdk();
        int port = stub.port();
        stub.stop();

        HokoConnectKit.tracking().trackEvent("share", null);
        // Waits for the main looper to have a scheduled task, then restarts the server on the same
        // port so the resend can reach it.
        await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
        stub = HokoStub.start(TOKEN, port);
        assertTrue(stub.requests().isEmpty());

        // Five seconds of main-looper time let the scheduled task run.
        idleFor(5000);

        await(() -> stub.events().size() == 1);
        // The server stores header names lower-cased, hence the lookup by x-hokoretry.
        assertEquals("1", lastRequest("/collect/event").headers.get("x-hokoretry"));
    }
}
