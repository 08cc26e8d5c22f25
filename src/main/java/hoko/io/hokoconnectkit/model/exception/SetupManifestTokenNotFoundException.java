/*
 * Signals that no HokoConnectToken meta-data entry was found in the app manifest; it uses code 7,
 * and its message shows the exact entry to add.
 */
package hoko.io.hokoconnectkit.model.exception;

public class SetupManifestTokenNotFoundException extends HokoException {
    public SetupManifestTokenNotFoundException() {
        super(7, "We couldn't find any token in your application's Manifest file. Make sure " +
                "you have an entry with the following contents:\n" +
                "<meta-data android:name=\"HokoConnectToken\" android:value=\"your-token\" />.");
    }

}
