/*
 * Stand-in for Tray's content provider storage, which no registry here serves: the items are kept
 * in the context's SharedPreferences under the given name; USER, the only type, needs nothing more.
 */
package net.grandcentrix.tray.provider;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.TrayItem;
import net.grandcentrix.tray.core.TrayStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContentProviderStorage extends TrayStorage {
    private final SharedPreferences preferences;

    public ContentProviderStorage(Context context, String name, Type type) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public Collection<TrayItem> getAll() {
        List<TrayItem> items = new ArrayList<>();
        for (Object value : preferences.getAll().values()) {
            items.add(new TrayItem(String.valueOf(value)));
        }
        return items;
    }

    @Override
    public boolean put(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    @Override
    public boolean remove(String key) {
        return preferences.edit().remove(key).commit();
    }

    @Override
    public boolean wipe() {
        return preferences.edit().clear().commit();
    }
}
