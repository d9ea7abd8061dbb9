package io.privobex.android.sdk.base.credential;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import io.privobex.android.sdk.base.internal.AppApiEndpoint;

/**
 * The SDK's start: keeps the app's context and key for the SDK's requests and has the app
 * validated.
 */
public class Credential {
    private static Context context;
    /**
     * Both fields are static and null until the first initialize. A later call replaces them for
     * the whole SDK.
     */
    private static String key;

    /**
     * Sets up the shared client and asks the app service for this app's endpoint; the Task fails
     * with a CredentialFailException.
     */
    public static Task<AppApiEndpoint.ValidateResponse> initialize(Context context, String key) {
        // The application context is kept, not the caller's, so the static field does not hold an
        // activity.
        Credential.context = context.getApplicationContext();
        Credential.key = key;
        return new AppValidator(Credential.context).fetchAppEndpoint();
    }

    public static Context getContext() {
        return context;
    }

    public static String getKey() {
        return key;
    }
}
