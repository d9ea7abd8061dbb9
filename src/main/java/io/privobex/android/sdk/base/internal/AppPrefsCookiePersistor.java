/*
 * Persists OkHttp cookies by encoding each one as a string item in an AppPrefs store, keyed by
 * scheme, domain, path and name. Saving, removing and loading all use the same key and
 * SerializableCookie codec, so stored entries round-trip into the cookie jar.
 */
package io.privobex.android.sdk.base.internal;

import android.content.Context;
import android.text.TextUtils;

import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;
import com.franmontiel.persistentcookiejar.persistence.SerializableCookie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.grandcentrix.tray.core.TrayItem;

import okhttp3.Cookie;

public class AppPrefsCookiePersistor implements CookiePersistor {
    private final AppPrefs prefs;

    public AppPrefsCookiePersistor(Context context) {
        this(new AppPrefs(context));
    }

    public AppPrefsCookiePersistor(AppPrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public List<Cookie> loadAll() {
        // Empty or undecodable stored values are skipped rather than failing the load, so one
        // corrupt entry only drops that cookie.
        List<Cookie> cookies = new ArrayList<>(prefs.getAll().size());

        for (TrayItem tray : prefs.getAll()) {
            if (TextUtils.isEmpty(tray.value())) {
                continue;
            }
            Cookie cookie = new SerializableCookie().decode(tray.value());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }

        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            // Session cookies are never written, so they do not survive once the in-memory jar is
            // gone.
            if (cookie.persistent()) {
                prefs.put(cookieKey(cookie), new SerializableCookie().encode(cookie));
            }
        }
    }

    @Override
    public void removeAll(Collection<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            prefs.remove(cookieKey(cookie));
        }
    }

    private static String cookieKey(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" +
                cookie.domain() + cookie.path()
                + "|" + cookie.name();
    }

    /**
     * Clear AppPrefsCookiePersistor data.
     */
    public void clear() {
        // Removes every item in the backing store, not only the cookies written here.
        prefs.clear();
    }
}
