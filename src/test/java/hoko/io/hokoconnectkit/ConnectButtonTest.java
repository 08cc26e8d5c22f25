/*
 * Drives ConnectButton inside Robolectric activities against a local HokoStub server, checking the
 * shown title and icon and what a tap opens. Each test calls setupSdk, then calls one of the
 * button's setup overloads with a listener that appends the outcome to the shared calls list.
 * nextCall waits for the oldest entry and removes it, and idleFor(0) runs main-looper work already
 * due before the inner button is read. Apps added with installAppFor decide which link a tap can
 * open.
 */
package hoko.io.hokoconnectkit;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import hoko.io.hokoconnectkit.helpers.ConnectStyle;
import hoko.io.hokoconnectkit.helpers.networking.Networking;
import hoko.io.hokoconnectkit.helpers.networking.async.MenuRequestListener;
import hoko.io.hokoconnectkit.model.ConnectContext;
import hoko.io.hokoconnectkit.model.ConnectMenu;
import hoko.io.hokoconnectkit.view.ConnectButton;
import hoko.io.hokoconnectkit.view.listeners.MenuSetupRequestListener;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Native graphics, so that the icon's pixels are drawn for real. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectButtonTest extends HostAppTestCase {

    private ConnectButton newButton() {
        return newButton(false);
    }

    /** The button in the activity, or in a themed wrapper of it as a themed layout inflates it. */
    private ConnectButton newButton(boolean themed) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With themed set, the button's context is a ContextThemeWrapper around the activity
        // rather than the activity itself.
        ConnectButton button = new ConnectButton(themed
                ? new ContextThemeWrapper(activity, android.R.style.Theme_Material) : activity);
        activity.setContentView(button);
        return button;
    }

    /**
     * Records onSucess as "success" and onError as the exception's simple class name, or as
     * "error" when the exception is null, so tests can compare outcomes as plain strings.
     */
    private MenuSetupRequestListener setupListener() {
        return new MenuSetupRequestListener() {
            @Override
            public void onSucess() {
                calls.add("success");
            }

            @Override
            public void onError(Exception error) {
                calls.add(error == null ? "error" : error.getClass().getSimpleName());
            }
        };
    }

    private static Button realButton(ConnectButton button) {
        return (Button) button.findViewById(R.id.hoko_real_button);
    }

    @Test
    public void setUpByMenuCodeItShowsTheTitleAndTheRoundCorneredIconAndATapOpensTheFirstLink() {
        setupSdk();
        // Registers an activity for VIEW intents with the cabs scheme, which the link opened by
        // the tap below uses.
        installAppFor("cabs");
        ConnectButton button = newButton();

        button.setup("ride-home", new ConnectContext("Downtown", null), ConnectStyle.DEFAULT, setupListener());

        // A collection while the icon loads, as on a phone.
        await(() -> {
            // Called on every polling step of await, up to 1000 steps about 10 ms apart, so
            // collections keep happening until the listener has reported.
            System.gc();
            return !calls.isEmpty();
        });
        assertEquals("success", nextCall());
        idleFor(0);
        assertEquals("Cab from Downtown", realButton(button).getText().toString());
        BitmapDrawable icon = (BitmapDrawable) realButton(button).getCompoundDrawables()[0];
        assertEquals(115, icon.getBitmap().getWidth());
        // The corner pixel is fully transparent, while the centre pixel (115 / 2 = 57 by integer
        // division) has the given colour, so the icon's corners are cut away.
        assertEquals(0, Color.alpha(icon.getBitmap().getPixel(0, 0)));
        assertEquals(0xff1e88e5, icon.getBitmap().getPixel(57, 57));

        realButton(button).performClick();
        String opened = awaitStartedActivity().getDataString();
        assertEquals("cabs://ride?hk_code=" + stub.hkCodes().get(0), opened);
        assertEquals(1, stub.count("link_open", "link-cabs"));
    }

    @Test
    public void inAThemedContextATapOpensTheFirstLink() {
        setupSdk();
        installAppFor("cabs");
        ConnectButton button = newButton(true);
        button.setup("ride-home", ConnectStyle.DEFAULT, setupListener());
        assertEquals("success", nextCall());
        idleFor(0);

        realButton(button).performClick();

        String opened = awaitStartedActivity().getDataString();
        assertEquals("cabs://ride?hk_code=" + stub.hkCodes().get(0), opened);
    }

    @Test
    public void setUpAgainWithAnotherCodeItShowsTheNewMenu() {
        setupSdk();
        ConnectButton button = newButton();
        button.setup("ride-home", ConnectStyle.DEFAULT, setupListener());
        assertEquals("success", nextCall());

        // The first success has already been taken, so the next one comes from this second setup,
        // and the text must switch to the second menu's title.
        button.setup("eat-out", ConnectStyle.DEFAULT, setupListener());

        assertEquals("success", nextCall());
        idleFor(0);
        assertEquals("Eat out", realButton(button).getText().toString());
    }

    @Test
    public void setUpByTagsItShowsTheTitleOfTheFirstMenuWithThoseTags() {
        setupSdk();
        ConnectButton button = newButton();

        button.setup(Arrays.asList("night", "transport"), true, ConnectStyle.DARK, setupListener());

        assertEquals("success", nextCall());
        idleFor(0);
        assertEquals("Call a cab", realButton(button).getText().toString());
    }

    @Test
    public void setUpBeforeTheSdkTheListenerHearsSetupNotCalledYetAndNothingIsRequested() {
        ConnectButton button = newButton();
        button.setup("ride-home", ConnectStyle.DEFAULT, setupListener());

        // There is no setupSdk here, and relaunch in the base class cleared the SDK instance, so
        // the listener gets SetupNotCalledYetException.
        assertEquals("SetupNotCalledYetException", nextCall());
        // This allows 100 ms of main-looper time for any request to go out; none may reach the
        // server, and the hoko_image_loading_progress view stays invisible.
        idleFor(100);
        assertTrue(stub.requests().isEmpty());
        assertEquals(View.INVISIBLE, button.findViewById(R.id.hoko_image_loading_progress).getVisibility());
    }

    @Test
    public void aMenuSavedEarlierIsUsedWhenTheRequestFails() {
        setupSdk();
        newButton().setup("ride-home", ConnectStyle.DEFAULT, setupListener());
        assertEquals("success", nextCall());

        // With the server stopped, a second button for the same code can only get its menu from
        // what the first, successful setup left behind, because no relaunch happens in between.
        stub.stop();
        ConnectButton offline = newButton();
        offline.setup("ride-home", ConnectStyle.DEFAULT, setupListener());

        assertEquals("success", nextCall());
        idleFor(0);
        assertEquals("Call a cab", realButton(offline).getText().toString());
    }

    @Test
    public void aMenuListsTheAppsThatCanOpenFirst() {
        setupSdk();
        installAppFor("pizzaplace");
        final ConnectMenu[] menu = new ConnectMenu[1];

        Networking.getMenu("eat-out", null, new MenuRequestListener() {
            @Override
            public void onMenuRequested(ConnectMenu connectMenu) {
                menu[0] = connectMenu;
            }

            @Override
            public void onError(Exception e) {
            }
        });

        await(() -> menu[0] != null);
        // With only the pizzaplace app installed, the menu must put that app's link first.
        assertEquals("link-pizzaplace", menu[0].getFirstAppLink().getCode());
    }
}
