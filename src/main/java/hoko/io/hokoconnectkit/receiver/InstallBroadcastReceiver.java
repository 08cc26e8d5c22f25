/*
 * Reacts to a broadcast by asking PlayStoreController for the hk code and campaign that match the
 * intent's data string, adding that code to the campaign link, scheduling an install metric and
 * opening the link as a deeplink when it can be opened. Exceptions are only logged, so the
 * receiver never throws.
 */
package hoko.io.hokoconnectkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import hoko.io.hokoconnectkit.helpers.Deeplink;
import hoko.io.hokoconnectkit.helpers.PlayStoreController;
import hoko.io.hokoconnectkit.helpers.log.HokoLogger;
import hoko.io.hokoconnectkit.helpers.networking.Networking;
import hoko.io.hokoconnectkit.model.Campaign;

public class InstallBroadcastReceiver extends BroadcastReceiver {

    public void onReceive(Context context,Intent intent) {
        try {
            String data = intent.getDataString();

            Pair<String, Campaign> hkCodeAndCampaign = PlayStoreController.getCampaignForData(data);
            if (hkCodeAndCampaign == null) return;

            String hkCode = hkCodeAndCampaign.first;
            Campaign campaign = hkCodeAndCampaign.second;

            String link = campaign.getLink();

            if (link.contains("?")) {
                link += "&" + Deeplink.HK_CODE + "=" + hkCode;
            } else {
                link += "?" + Deeplink.HK_CODE + "=" + hkCode;
            }

            Networking.scheduleMetric("install", campaign, null, true);

            if (Deeplink.canOpenDeeplink(link, context)) {
                Deeplink.openDeeplink(link, context);
                HokoLogger.d("App installed and opened link " + link);
            } else {
                HokoLogger.d("App installed but failed to open link " + link);
            }

        } catch (Exception e) {
            HokoLogger.e(e);
        }
    }
}
