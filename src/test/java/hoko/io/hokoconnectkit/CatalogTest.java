/*
 * Checks the catalogue calls: groups as a tree, advertisers with optional filters, and a single
 * advertiser fetched by its code. Each of the three listeners turns its answer, or the exception's
 * simple class name, into one line of text in calls, and the assertions compare those lines
 * through nextCall.
 */
package hoko.io.hokoconnectkit;

import hoko.io.hokoconnectkit.model.Advertiser;
import hoko.io.hokoconnectkit.model.Group;
import hoko.io.hokoconnectkit.model.TagMatches;
import hoko.io.hokoconnectkit.model.listeners.AdvertiserListener;
import hoko.io.hokoconnectkit.model.listeners.AdvertisersListener;
import hoko.io.hokoconnectkit.model.listeners.GroupsListener;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CatalogTest extends HostAppTestCase {

    private GroupsListener groupsListener() {
        return new GroupsListener() {
            @Override
            public void onSuccess(List<Group> groups) {
                StringBuilder tree = new StringBuilder();
                for (Group group : groups) {
                    // Each group's name is followed by its subgroups' list text and a space, and
                    // the final trim drops the last space, as in "Food[pizza, burgers]
                    // Shopping[]".
                    tree.append(group.getName()).append(group.getSubgroups()).append(' ');
                }
                calls.add(tree.toString().trim());
            }

            @Override
            public void onError(Exception e) {
                calls.add(e.getClass().getSimpleName());
            }
        };
    }

    private AdvertisersListener advertisersListener() {
        return new AdvertisersListener() {
            @Override
            public void onSuccess(List<Advertiser> advertisers) {
                calls.add(advertisers.toString());
            }

            @Override
            public void onError(Exception e) {
                calls.add(e.getClass().getSimpleName());
            }
        };
    }

    private AdvertiserListener advertiserListener() {
        return new AdvertiserListener() {
            @Override
            public void onSuccess(Advertiser advertiser) {
                // The name, the store id and the slogan text field, separated by spaces, so the
                // assertion checks all three at once.
                calls.add(advertiser.getName() + " " + advertiser.getStoreId() + " " + advertiser.getTextField("slogan"));
            }

            @Override
            public void onError(Exception e) {
                calls.add(e.getClass().getSimpleName());
            }
        };
    }

    @Test
    public void groupsComeAsATreeAndCanBeLimitedToThoseWithCampaigns() {
        setupSdk();

        HokoConnectKit.getGroups(groupsListener());
        assertEquals("Food[pizza, burgers] Shopping[] Travel[] Books[]", nextCall());

        // With true and the tag pizza, only Food, the group holding pizza campaigns, is left.
        HokoConnectKit.getGroups(true, Collections.singletonList("pizza"), TagMatches.ANY, null, null, groupsListener());
        assertEquals("Food[pizza, burgers]", nextCall());
    }

    @Test
    public void advertisersCanBeLimitedToThoseWithCampaigns() {
        setupSdk();

        HokoConnectKit.getAdvertisers(advertisersListener());
        assertEquals("[pizzaplace, burgerhub, webshop, travelnow, quietco]", nextCall());

        // True drops quietco, the one advertiser here without campaigns.
        HokoConnectKit.getAdvertisers(true, null, TagMatches.ANY, null, null, advertisersListener());
        assertEquals("[pizzaplace, burgerhub, webshop, travelnow]", nextCall());

        // Adding the group food narrows the list to the two food advertisers.
        HokoConnectKit.getAdvertisers(true, null, TagMatches.ANY, "food", null, advertisersListener());
        assertEquals("[pizzaplace, burgerhub]", nextCall());
    }

    @Test
    public void oneAdvertiserComesByItsCodeAndAnUnknownCodeFails() {
        setupSdk();

        HokoConnectKit.getAdvertiser("pizzaplace", advertiserListener());
        assertEquals("Pizza Place com.example.pizzaplace Hot and fresh", nextCall());

        HokoConnectKit.getAdvertiser("nobody", advertiserListener());
        // An unknown code reaches onError as a SpecificAdvertiserRequestException.
        assertEquals("SpecificAdvertiserRequestException", nextCall());
    }
}
