/*
 * Stand-in for Tray's stored item, which no registry here serves.
 */
package net.grandcentrix.tray.core;

public class TrayItem {
    private final String value;

    public TrayItem(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
