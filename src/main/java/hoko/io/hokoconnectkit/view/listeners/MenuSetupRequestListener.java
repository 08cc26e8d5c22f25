/*
 * Callbacks reporting whether a button's menu setup succeeded or failed.
 */
package hoko.io.hokoconnectkit.view.listeners;

public interface MenuSetupRequestListener {
    void onSucess();
    void onError(Exception error);
}
