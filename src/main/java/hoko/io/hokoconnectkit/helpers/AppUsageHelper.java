/*
 * Records and reads, per AppLink code, when that link was last opened. The time is stored through
 * Utils under the key "usage.<code>" as whole seconds since the epoch. saveOpenDate writes it and
 * findLastOpenDate turns it back into a Date.
 */
package hoko.io.hokoconnectkit.helpers;

import hoko.io.hokoconnectkit.HokoConnectKit;
import hoko.io.hokoconnectkit.model.AppLink;

import java.util.Date;

public class AppUsageHelper {

    private static final String USAGE_PREFIX = "usage";

    public static Date findLastOpenDate(AppLink appLink) {

        // A null result means nothing was stored for this code. A stored value that is not a
        // number makes Long.parseLong throw NumberFormatException.
        String openDate = Utils.getString(getKeyForAppLink(appLink), HokoConnectKit.getDeviceContext());

        if (openDate != null) {
            // stored in seconds
            return new Date(Long.parseLong(openDate) * 1000L);
        }

        return null;
    }

    public static void saveOpenDate(AppLink appLink) {

        // Truncated to seconds, so a save at 1700000000999 ms reads back as 1700000000000 ms.
        long currentDate = System.currentTimeMillis() / 1000;
        Utils.saveString(Long.toString(currentDate), getKeyForAppLink(appLink), HokoConnectKit.getDeviceContext());
    }

    private static String getKeyForAppLink(AppLink appLink) {
        return USAGE_PREFIX + "." + appLink.getCode();
    }
}
