package hoko.io.hokoconnectkit;

import hoko.io.hokoconnectkit.model.Content;
import hoko.io.hokoconnectkit.model.Gender;
import hoko.io.hokoconnectkit.model.Location;
import hoko.io.hokoconnectkit.model.TagMatches;

import java.util.Arrays;

import org.junit.Test;

import stubs.HokoStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class CampaignsTest extends HostAppTestCase {

    @Test
    public void campaignsAreFilteredByTagsGroupAdvertiserAndCount() {
        setupSdk();

        HokoConnectKit.getCampaigns(Arrays.asList("food", "pizza"), TagMatches.ALL, null, null, null, null, campaignsListener(), false);
        assertEquals("[pizza-night, pizza-lunch]", nextCall());

        HokoConnectKit.getCampaigns(Arrays.asList("lunch", "sale"), TagMatches.ANY, null, null, null, null, campaignsListener(), false);
        assertEquals("[pizza-lunch, summer-sale]", nextCall());

        HokoConnectKit.getCampaigns(null, TagMatches.ANY, "food", "pizzaplace", null, 1, campaignsListener(), true);
        assertEquals("[pizza-night]", nextCall());
        assertEquals(1, stub.count("impression", "pizza-night"));
        assertEquals(0, stub.count("impression", "pizza-lunch"));
    }

    @Test
    public void groupAndAdvertiserOfACampaignFetchTheirOwnCampaigns() throws Exception {
        setupSdk();
        HokoConnectKit.getCampaigns(Arrays.asList("burger"), TagMatches.ANY, null, null, null, null, campaignsListener(), false);
        final hoko.io.hokoconnectkit.model.Campaign[] burger = new hoko.io.hokoconnectkit.model.Campaign[1];
        HokoConnectKit.getCampaigns(Arrays.asList("pizza", "food"), TagMatches.EXACTLY, null, null, null, null,
                new hoko.io.hokoconnectkit.helpers.networking.async.CampaignsRequestListener() {
                    @Override
                    public void onSuccess(java.util.List<hoko.io.hokoconnectkit.model.Campaign> response) {
                        burger[0] = response.get(0);
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                }, false);
        assertEquals("[burger-week]", nextCall());
        await(() -> burger[0] != null);
        assertEquals("pizza-night", burger[0].getCode());

        burger[0].getGroup().getCampaigns(null, campaignsListener(), false);
        assertEquals("[pizza-night, pizza-lunch]", nextCall());
        burger[0].getAdvertiser().getCampaigns(Arrays.asList("lunch"), TagMatches.ANY, null, null, null, campaignsListener(), false);
        assertEquals("[pizza-lunch]", nextCall());
    }
}
