/*
 * Tray preference store kept in a ContentProviderStorage. The shorter constructors chain into the
 * full one, filling in user-scope storage, then the app's package name and version 1.
 */
package io.privobex.android.sdk.base.internal;

import android.content.Context;
import android.support.annotation.NonNull;

import net.grandcentrix.tray.core.AbstractTrayPreference;
import net.grandcentrix.tray.core.TrayStorage;
import net.grandcentrix.tray.provider.ContentProviderStorage;

public class AppPrefs extends AbstractTrayPreference<ContentProviderStorage> {
    public AppPrefs(@NonNull Context context,
                    @NonNull String name,
                    int version,
                    TrayStorage.Type storageType) {
        super(new ContentProviderStorage(context, name, storageType), version);
    }

    public AppPrefs(@NonNull Context context, @NonNull String name, int version) {
        this(context, name, version, TrayStorage.Type.USER);
    }

    public AppPrefs(Context context) {
        // Every instance made this way for the same app shares one store name, so its items are
        // shared too.
        this(context, context.getPackageName(), 1);
    }
}
