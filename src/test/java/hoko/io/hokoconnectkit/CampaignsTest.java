/*
 * Exercises campaign fetching against the stub's fixed catalogue. The tests cover tag matching,
 * group, advertiser and count filters, follow-up fetches from a campaign's group and advertiser,
 * argument checks, a wrong token, the user profile sent as query parameters, and content-based
 * campaigns. The assertions read each result as list text through nextCall, and lastCampaigns
 * holds the last list returned.
 */
package hoko.io.hokoconnectkit;

import hoko.io.hokoconnectkit.model.Campaign;
import hoko.io.hokoconnectkit.model.Content;
import hoko.io.hokoconnectkit.model.Gender;
import hoko.io.hokoconnectkit.model.Location;
import hoko.io.hokoconnectkit.model.TagMatches;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import stubs.HokoStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class CampaignsTest extends HostAppTestCase {

    @Test
    public void campaignsAreFilteredByTagsGroupAdvertiserAndCount() {
        setupSdk();

        // ALL needs both tags, so burger-week, tagged burger and food, is left out.
        HokoConnectKit.getCampaigns(Arrays.asList("food", "pizza"), TagMatches.ALL, null, null, null, null, campaignsListener(), false);
        assertEquals("[pizza-night, pizza-lunch]", nextCall());

        // ANY accepts either tag: pizza-lunch matches lunch and summer-sale matches sale.
        HokoConnectKit.getCampaigns(Arrays.asList("lunch", "sale"), TagMatches.ANY, null, null, null, null, campaignsListener(), false);
        assertEquals("[pizza-lunch, summer-sale]", nextCall());

        // Group food plus advertiser pizzaplace leaves the two pizza campaigns, and count 1 keeps
        // only pizza-night. Because of the true argument, only that returned campaign is counted
        // as an impression.
        HokoConnectKit.getCampaigns(null, TagMatches.ANY, "food", "pizzaplace", null, 1, campaignsListener(), true);
        assertEquals("[pizza-night]", nextCall());
        assertEquals(1, stub.count("impression", "pizza-night"));
        assertEquals(0, stub.count("impression", "pizza-lunch"));
    }

    @Test
    public void theGroupAndTheAdvertiserOfACampaignFetchTheirOwnCampaigns() {
        setupSdk();
        // EXACTLY matches only a campaign whose tags are this very set.
        HokoConnectKit.getCampaigns(Arrays.asList("burger", "food"), TagMatches.EXACTLY, null, null, null, null, campaignsListener(), false);
        assertEquals("[burger-week]", nextCall());
        Campaign burger = lastCampaigns.get(0);

        // The group of burger-week fetches its own campaigns, which is burger-week alone.
        burger.getGroup().getCampaigns(null, campaignsListener(), false);
        assertEquals("[burger-week]", nextCall());
        HokoConnectKit.getCampaigns(Collections.singletonList("lunch"), TagMatches.ANY, null, null, null, null, campaignsListener(), false);
        assertEquals("[pizza-lunch]", nextCall());
        // pizza-lunch's advertiser returns both pizza campaigns.
        lastCampaigns.get(0).getAdvertiser().getCampaigns(null, campaignsListener(), false);
        assertEquals("[pizza-night, pizza-lunch]", nextCall());
    }

    @Test
    public void badArgumentsThrowAndAWrongTokenGivesACampaignRequestException() throws Exception {
        setupSdk();
        try {
            // A count of 0 is rejected by throwing straight from the call, not through the
            // listener.
            HokoConnectKit.getCampaigns(0, campaignsListener(), false);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("count argument cannot be 0", expected.getMessage());
        }
        try {
            // A null listener is rejected even with a valid count of 2.
            HokoConnectKit.getCampaigns(null, TagMatches.ANY, null, null, null, 2, null, false);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("listener argument cannot be null", expected.getMessage());
        }

        // Relaunches with a manifest token the stub does not accept; that failure reaches onError
        // as a CampaignRequestException, not as a thrown exception.
        relaunch();
        hostManifest("someone-elses-token", android.Manifest.permission.INTERNET);
        HokoConnectKit.setup(app);
        HokoConnectKit.getCampaigns(null, campaignsListener(), false);
        assertEquals("CampaignRequestException", nextCall());
    }

    @Test
    public void theUserProfileGoesWithTheNextRequest() {
        setupSdk();
        HokoConnectKit.setUserId("reader-7");
        HokoConnectKit.setUserAge(34);
        HokoConnectKit.setUserGender(Gender.FEMALE);
        HokoConnectKit.setUserLocation(new Location("Rua Augusta 1", "Lisboa", "1100-053", "pt"));
        HokoConnectKit.setUserLanguage("pt-PT");
        HokoConnectKit.setUserCustomData("plan", "premium");

        HokoConnectKit.getCampaigns(null, campaignsListener(), false);
        nextCall();

        // The profile set above travels as query parameters of the next /campaigns request.
        HokoStub.Request request = lastRequest("/campaigns");
        assertEquals("reader-7", request.param("user[uid]"));
        assertEquals("34", request.param("user[age]"));
        assertEquals("female", request.param("user[gender]"));
        // The location's country "pt" is sent upper-cased as user[cc].
        assertEquals("PT", request.param("user[cc]"));
        assertEquals("Lisboa", request.param("user[city]"));
        assertEquals("1100-053", request.param("user[pc]"));
        // The user language goes as device[locale], and custom data goes under custom_user[key].
        assertEquals("pt-PT", request.param("device[locale]"));
        assertEquals("premium", request.param("custom_user[plan]"));
    }

    @Test
    public void contentCampaignsAreThoseWhoseTagsTheContentNamesAndLongContentIsPosted() {
        setupSdk();
        Content article = new Content("article-1");
        article.setContentPlainText("Where to find the best pizza in town");

        HokoConnectKit.getCampaigns(article, null, campaignsListener(), false);
        assertEquals("[pizza-night, pizza-lunch]", nextCall());
        // The short text is sent with a GET on the content id's campaigns path and returns the two
        // pizza campaigns.
        assertEquals("GET", lastRequest("/content/article-1/campaigns").method);

        Content longRead = new Content("article-2");
        StringBuilder text = new StringBuilder("Our summer guide. ");
        // 200 copies of an 18-character sentence, plus the opening and closing sentences, make a
        // 3,639-character text.
        for (int i = 0; i < 200; i++) {
            text.append("Beaches and more. ");
        }
        longRead.setContentPlainText(text.append("Do not miss the sale.").toString());

        longRead.getCampaigns(null, campaignsListener(), false);
        assertEquals("[summer-sale]", nextCall());
        // This long text is sent with a POST to the content path instead of the GET used above.
        assertEquals("POST", lastRequest("/content/article-2").method);
    }
}
