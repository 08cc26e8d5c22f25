/*
 * The library's one short example: a host app's screen. Its manifest gives the INTERNET
 * permission and the HokoConnectToken meta-data (ExampleRun gives them here); the screen sets the
 * SDK up, sets a user id, fetches campaigns, groups and advertisers, opens a campaign, tracks an
 * order and shows a ConnectButton set up by menu code, printing what comes back.
 */
package example;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import hoko.io.hokoconnectkit.HokoConnectKit;
import hoko.io.hokoconnectkit.R;
import hoko.io.hokoconnectkit.helpers.ConnectStyle;
import hoko.io.hokoconnectkit.helpers.networking.async.CampaignsRequestListener;
import hoko.io.hokoconnectkit.model.Advertiser;
import hoko.io.hokoconnectkit.model.AffiliateService;
import hoko.io.hokoconnectkit.model.Campaign;
import hoko.io.hokoconnectkit.model.Group;
import hoko.io.hokoconnectkit.model.listeners.AdvertisersListener;
import hoko.io.hokoconnectkit.model.listeners.CampaignOpenListener;
import hoko.io.hokoconnectkit.model.listeners.GroupsListener;
import hoko.io.hokoconnectkit.view.ConnectButton;
import hoko.io.hokoconnectkit.view.listeners.MenuSetupRequestListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExampleActivity extends Activity {

    /**
     * A copy-on-write list, so ExampleRun's loop can read its size from the test thread while the
     * listeners below add lines; ExampleRun waits for at least five lines here and for a tracked
     * event at the stub.
     */
    final List<String> results = new CopyOnWriteArrayList<>();

    /**
     * Each answer goes both to standard output and to results, which is what ExampleRun counts.
     */
    private void show(String line) {
        System.out.println(line);
        results.add(line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ConnectButton is the whole content view, so it is in the layout before setup below
        // fills it.
        final ConnectButton button = new ConnectButton(this);
        setContentView(button);

        // The SDK is set up with the application context before any other HokoConnectKit call in
        // this method.
        HokoConnectKit.setup(getApplicationContext());
        // As CampaignsTest checks, the user profile goes with the next request, so this id is sent
        // as user[uid] with the getCampaigns call below.
        HokoConnectKit.setUserId("example-user");

        // CampaignsTest shows that a true last argument makes the returned campaigns count as
        // impressions at the stub; here it is false.
        HokoConnectKit.getCampaigns(null, new CampaignsRequestListener() {
            @Override
            public void onSuccess(List<Campaign> campaigns) {
                show("campaigns: " + campaigns);
                // Only the first web-link campaign is opened, and the return stops the loop, so at
                // most one open line follows; with no web-link campaign nothing is opened.
                for (Campaign campaign : campaigns) {
                    if (campaign.isWebLink()) {
                        campaign.open(new OpenListener());
                        return;
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                show("campaigns failed: " + e.getMessage());
            }
        }, false);

        HokoConnectKit.getGroups(new GroupsListener() {
            @Override
            public void onSuccess(List<Group> groups) {
                StringBuilder tree = new StringBuilder("groups:");
                for (Group group : groups) {
                    // The subgroups list prints as list text, so this builds a line such as
                    // "groups: Food[pizza, burgers] Shopping[]", the same shape CatalogTest
                    // expects.
                    tree.append(' ').append(group.getName()).append(group.getSubgroups());
                }
                show(tree.toString());
            }

            @Override
            public void onError(Exception e) {
                show("groups failed: " + e.getMessage());
            }
        });

        HokoConnectKit.getAdvertisers(new AdvertisersListener() {
            @Override
            public void onSuccess(List<Advertiser> advertisers) {
                show("advertisers: " + advertisers);
            }

            @Override
            public void onError(Exception e) {
                show("advertisers failed: " + e.getMessage());
            }
        });

        // No listener is given, so the order shows up only as the event ExampleRun reads from the
        // stub.
        HokoConnectKit.tracking().trackOrder("sku-42", 30, 1, "EUR");

        button.setup("ride-home", ConnectStyle.DEFAULT, new MenuSetupRequestListener() {
            @Override
            public void onSucess() {
                // The title is set on the main thread right after this call.
                button.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cast takes the view under hoko_real_button to be a Button; its text
                        // is read only after the posted runnable runs on the main thread.
                        show("button: " + ((Button) button.findViewById(R.id.hoko_real_button)).getText());
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                show("button failed: " + error);
            }
        });
    }

    /**
     * Receives whichever way the opened campaign ends up opening, and records one line for each
     * outcome or error.
     */
    private class OpenListener implements CampaignOpenListener {
        @Override
        public void onAffiliateOpen(List<AffiliateService> services) {
            show("affiliate services: " + services);
        }

        @Override
        public void afterAppOpen() {
            show("opened in its app");
        }

        @Override
        public boolean onWebOpen(String url) {
            // Returns false for every URL; the URL is reported in afterWebOpen instead.
            return false;
        }

        @Override
        public void afterWebOpen(String url) {
            // getQueryParameter gives null when the URL has no hk_code, and that prints as "null".
            show("opened " + url + ", hk_code " + Uri.parse(url).getQueryParameter("hk_code"));
        }

        @Override
        public void afterStoreOpen() {
            show("opened the store page");
        }

        @Override
        public void onError(Exception exception) {
            show("open failed: " + exception.getMessage());
        }
    }
}
