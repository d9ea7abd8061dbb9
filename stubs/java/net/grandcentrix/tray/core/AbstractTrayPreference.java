/*
 * Stand-in for Tray's preference, which no registry here serves: it hands each call to its storage.
 * Versions are not migrated here, so the version is taken and not used.
 */
package net.grandcentrix.tray.core;

import java.util.Collection;

public abstract class AbstractTrayPreference<T extends TrayStorage> {
    private final T storage;

    protected AbstractTrayPreference(T storage, int version) {
        this.storage = storage;
    }

    public Collection<TrayItem> getAll() {
        return storage.getAll();
    }

    public boolean put(String key, String value) {
        return storage.put(key, value);
    }

    public boolean remove(String key) {
        return storage.remove(key);
    }

    public boolean clear() {
        return storage.wipe();
    }
}
