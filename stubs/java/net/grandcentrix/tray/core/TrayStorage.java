/*
 * Stand-in for Tray's storage, which no registry here serves.
 */
package net.grandcentrix.tray.core;

import java.util.Collection;

public abstract class TrayStorage {

    public enum Type {
        USER
    }

    public abstract Collection<TrayItem> getAll();

    public abstract boolean put(String key, String value);

    public abstract boolean remove(String key);

    public abstract boolean wipe();
}
