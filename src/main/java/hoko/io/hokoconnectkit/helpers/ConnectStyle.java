/*
 * Display styles that AppLink passes to Browser.openPage when opening a web link.
 */
package hoko.io.hokoconnectkit.helpers;

public enum ConnectStyle {
    DEFAULT,
    DARK
}
