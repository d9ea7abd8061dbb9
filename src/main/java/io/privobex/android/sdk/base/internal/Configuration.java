/*
 * SDK-wide constants, with the user agent formatted once at class load from the device's Android
 * release, API level and model.
 */
package io.privobex.android.sdk.base.internal;

import android.os.Build;

import java.util.Locale;

public class Configuration {
    public static final Boolean ENABLE_LOG = false;
    public static final String X_APP_TOKEN = "X-App-Token";
    public static final String USER_AGENT = String.format(Locale.ENGLISH,
            "PrivoBex Android SDK(v%s) in Android %s API %d, %s",
            "0.7.5",
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT,
            Build.MODEL);
}
