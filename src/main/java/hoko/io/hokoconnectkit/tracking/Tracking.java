package hoko.io.hokoconnectkit.tracking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import hoko.io.hokoconnectkit.HokoConnectKit;
import hoko.io.hokoconnectkit.helpers.Deeplink;
import hoko.io.hokoconnectkit.helpers.Utils;
import hoko.io.hokoconnectkit.helpers.networking.Networking;
import hoko.io.hokoconnectkit.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Tracking {

    /**
     * Loaded from stored preferences at construction and replaced, and stored again, by any
     * hk_code found in a later intent.
     */
    private String mHkCode = null;

    private static final String HK_CODE_KEY = "HK_CODE";

    public Tracking(Context context) {
        mHkCode = Utils.getString(HK_CODE_KEY, context);
    }

    /**
     * Captures the referral token from the given intent's data to use later
     * @param intent The active intent on current running activity
     */
    public void handleAttributionFromIntent(@Nullable Intent intent) {
        // A null intent throws, while an intent with no data or no hk_code is ignored.
        if (intent == null) throw new IllegalArgumentException("Intent argument is required");

        Uri deepLinkData = intent.getData();
        if (deepLinkData == null) return;
        String code = deepLinkData.getQueryParameter(Deeplink.HK_CODE);
        // A blank code leaves the current token unchanged, and a code such as " ab " is stored as
        // "ab".
        if (code != null && code.trim().length() > 0) {
            mHkCode = code.trim();
            Utils.saveString(mHkCode, HK_CODE_KEY, HokoConnectKit.getDeviceContext());
        }
    }

    /**
     * Indicates whether this Tracking has a referral token.
     * @return whether this SDK has a code related to the referrer user
     */
    public boolean hasTrackingToken() {
        // Only checks for null, because handleAttributionFromIntent never stores a blank code.
        return mHkCode != null;
    }

    /**
     * Convenience method to register an order with an amount.
     * The currency will always have 'USD' as value.
     * @param amount represents the amount of the order.
     */
    public void trackOrder(@NonNull Integer amount) {
        trackOrder(null, amount, null, null, null);
    }

    /**
     * Convenience method to register an order with an amount and quantity.
     * The ID will always be null and the currency will always have 'USD' as value.
     * @param amount represents the amount of the order.
     * @param quantity represents the number of items for this order.
     */
    public void trackOrder(@Nullable Integer amount, @Nullable Integer quantity) {
        trackOrder(null, amount, quantity, null, null);
    }

    /**
     * Convenience method to register an order with an id, amount and quantity.
     * The currency value will always be 'USD'.
     * @param id represents the product Identifier.
     * @param amount represents the amount of the order.
     * @param quantity represents the number of items for this order.
     */
    public void trackOrder(@Nullable String id, @Nullable Integer amount, @Nullable Integer quantity) {
        trackOrder(id, amount, quantity, null, null);
    }

    /**
     * Convenience method to register an order with and amount, quantity and currency.
     * The ID value will always be null.
     * @param amount represents the amount of the order.
     * @param quantity represents the number of items for this order.
     * @param currency represents the currency code. Default is 'USD' if this value is null.
     */
    public void trackOrder(@Nullable Integer amount, @Nullable Integer quantity, @Nullable String currency) {
        trackOrder(null, amount, quantity, currency, null);
    }

    /**
     * Convenience method to register an order with an id, amount, quantity and currency.
     * @param id represents the product Identifier.
     * @param amount represents the amount of the order.
     * @param quantity represents the number of items for this order.
     * @param currency represents the currency code. Default is 'USD' if this value is null.
     */
    public void trackOrder(@Nullable String id, @Nullable Integer amount, @Nullable Integer quantity, @Nullable String currency) {
        trackOrder(id, amount, quantity, currency, null);
    }

    /**
     * Class implementation for all Track Order methods
     */
    public void trackOrder(@Nullable String id, @Nullable Integer amount, @Nullable Integer quantity,  @Nullable String currency, @Nullable Map<String, String> metadata) {
        if (metadata == null) {
            metadata = new HashMap<>();
        }
        // A blank id is left out of the metadata, but a non-blank id is stored untrimmed.
        if (id != null && id.trim().length() > 0) {
            metadata.put(Event.ORDER_METADATA_PRODUCT_ID_KEY, id);
        }

        // A null amount is sent as "1".
        if (amount != null) {
            metadata.put(Event.ORDER_METADATA_VALUE_KEY, amount.toString());
        } else {
            metadata.put(Event.ORDER_METADATA_VALUE_KEY, "1");
        }

        if (quantity != null) {
            metadata.put(Event.ORDER_METADATA_QUANTITY_KEY, quantity.toString());
        }

        // A null or blank currency defaults to "USD", and a non-blank one is stored untrimmed.
        if (currency != null && currency.trim().length() > 0) {
            metadata.put(Event.ORDER_METADATA_CURRENCY_KEY, currency);
        } else {
            metadata.put(Event.ORDER_METADATA_CURRENCY_KEY, "USD");
        }


        trackEvent(Event.ORDER_ACTION_ID, metadata);
    }

    /**
     * Sends a tracked event for the current user, if there is one
     */
    public void trackEvent(@Nullable String code, @Nullable Map<String, String> metadata) {
        if (code == null) throw new IllegalArgumentException("Argument code cannot be null");

        User currentUser = HokoConnectKit.getUser();
        if (currentUser == null) return;

        Event event = new Event(mHkCode, currentUser.getId(), code, metadata);
        JSONObject json = event.asJSON();
        // The event is dropped without error when its JSON could not be built.
        if (json != null) {
            Networking.postEventTracking(json);
        }
    }
}
