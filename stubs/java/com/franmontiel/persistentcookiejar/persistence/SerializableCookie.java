/*
 * Stand-in for PersistentCookieJar's cookie serializer, which no registry here serves: a cookie is
 * kept as the URL it belongs to and its Set-Cookie form.
 */
package com.franmontiel.persistentcookiejar.persistence;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SerializableCookie {

    /**
     * Text form, unlike the library's hex-encoded serialization.
     */
    public String encode(Cookie cookie) {
        return (cookie.secure() ? "https://" : "http://") + cookie.domain() + cookie.path()
                + "\n" + cookie;
    }

    /**
     * Null for a string that encode did not write.
     */
    public Cookie decode(String encoded) {
        int split = encoded.indexOf('\n');
        HttpUrl url = split < 0 ? null : HttpUrl.parse(encoded.substring(0, split));
        return url == null ? null : Cookie.parse(url, encoded.substring(split + 1));
    }
}
