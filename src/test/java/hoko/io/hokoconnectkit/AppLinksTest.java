/*
 * Checks how a partner's connect link resolves and opens inside a host app. The listeners append
 * either what they got or the exception's simple class name to calls, and the assertions read
 * these through nextCall. issuedCode takes the last hk_code the stub issued, so each expected URL
 * carries the code from that same open. The second test installs apps step by step, moving the
 * outcome from the store, to the app, to the Browser screen, and then builds that screen to check
 * its title, loaded URL and theme.
 */
package hoko.io.hokoconnectkit;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebView;

import hoko.io.hokoconnectkit.helpers.Browser;
import hoko.io.hokoconnectkit.helpers.ConnectStyle;
import hoko.io.hokoconnectkit.model.ConnectLink;
import hoko.io.hokoconnectkit.model.Partner;
import hoko.io.hokoconnectkit.model.listeners.AppLinkOpenProcessListener;
import hoko.io.hokoconnectkit.model.listeners.WebLinkResolveListener;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AppLinksTest extends HostAppTestCase {

    /** A partner as the host app has it, its link to a cab app that has a web page too. */
    private static final String PARTNER = "{\"code\": \"cabs\", \"name\": \"Cabs\", \"icon_url\": null,"
            + " \"banner_url\": null, \"store_id\": \"com.example.cabs\", \"description\": \"Rides\","
            + " \"local\": false, \"local_country_code\": \"PT\", \"tags\": [\"transport\"], \"country_codes\": [\"PT\"],"
            + " \"app_links\": [{\"code\": \"link-cabs\", \"title\": \"Call a cab\", \"web\": false,"
            + " \"description\": \"A ride\", \"phone_number\": false, \"tags\": [\"transport\"],"
            + " \"android_links\": [\"cabs://ride\"], \"web_links\": [\"https://cabs.example.com/ride\"]}]}";

    /**
     * Takes the last entry, so it fails with an index error if the stub has issued no code yet.
     */
    private String issuedCode() {
        List<String> codes = stub.hkCodes();
        return codes.get(codes.size() - 1);
    }

    private WebLinkResolveListener resolveListener() {
        return new WebLinkResolveListener() {
            @Override
            public void onResolve(String resolvedURL) {
                calls.add(resolvedURL);
            }

            @Override
            public void onError(Exception e) {
                calls.add(e.getClass().getSimpleName());
            }
        };
    }

    private AppLinkOpenProcessListener openListener() {
        return new AppLinkOpenProcessListener() {
            @Override
            public void onAppOpen() {
                calls.add("app");
            }

            @Override
            public void onWebOpen() {
                calls.add("web");
            }

            @Override
            public void onStoreOpen() {
                calls.add("store");
            }

            @Override
            public void onError(Exception e) {
                calls.add(e.getClass().getSimpleName());
            }
        };
    }

    @Test
    public void aPartnerResolvesItsLinkOrItsWebLinkWithAFreshHkCode() throws Exception {
        setupSdk();
        Partner partner = new Partner(new JSONObject(PARTNER));
        // The JSON null for icon_url has to come back as a real null, not the text "null".
        assertNull(partner.getIconURL());

        partner.openLink(false, resolveListener());
        String resolved = nextCall();
        assertEquals("cabs://ride?hk_code=" + issuedCode(), resolved);

        partner.openLink(true, resolveListener());
        resolved = nextCall();
        assertEquals("https://cabs.example.com/ride?hk_code=" + issuedCode(), resolved);
        // Each of the two resolves counts as one link_open event for link-cabs at the stub.
        assertEquals(2, stub.count("link_open", "link-cabs"));
    }

    @Test
    public void aLinkOpensTheStoreWithoutTheAppThenTheAppThenTheWebPageScreen() throws Exception {
        setupSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectLink link = new Partner(new JSONObject(PARTNER)).getConnectLinks().get(0);

        // No app handles the cabs scheme yet, so the store opens; its referrer is the resolved app
        // link, URL-encoded, as in cabs%3A%2F%2Fride%3Fhk_code%3D followed by the code.
        link.open(activity, false, openListener());
        assertEquals("store", nextCall());
        String referrer = URLEncoder.encode("cabs://ride?hk_code=" + issuedCode(), "UTF-8");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.cabs&referrer=" + referrer,
                awaitStartedActivity().getDataString());
        // The single open above counts as exactly one link_tap.
        assertEquals(1, stub.count("link_tap", "link-cabs"));

        // Once an app handles cabs, the same call starts that app with the resolved link instead
        // of the store.
        installAppFor("cabs");
        link.open(activity, false, openListener());
        assertEquals("app", nextCall());
        assertEquals("cabs://ride?hk_code=" + issuedCode(), awaitStartedActivity().getDataString());

        // With a handler for https and the overload given true and DARK, the link opens the
        // Browser screen instead of the app.
        installAppFor("https");
        link.open(activity, null, true, ConnectStyle.DARK, openListener());
        assertEquals("web", nextCall());
        Intent page = awaitStartedActivity();
        assertEquals(Browser.class.getName(), page.getComponent().getClassName());

        // Builds the Browser from the started intent, so that its onCreate reads the extras that
        // openPage packed.
        Browser browser = Robolectric.buildActivity(Browser.class, page).setup().get();
        assertEquals("Call a cab", browser.getTitle().toString());
        // The WebView is the only view set with setContentView, so it is the first child of
        // android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://cabs.example.com/ride?hk_code=" + issuedCode(), shadowOf(webView).getLastLoadedUrl());
        TypedValue light = new TypedValue();
        browser.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        // An isLightTheme value of 0 shows that the DARK style chose the dark Material theme.
        assertEquals(0, light.data);
    }
}
