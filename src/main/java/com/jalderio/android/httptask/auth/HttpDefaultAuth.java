package com.jalderio.android.httptask.auth;

import android.text.TextUtils;

import io.privobex.android.sdk.base.internal.Configuration;

import okhttp3.Request;

/**
 * Sends the container's token in the X-App-Token header.
 */
public class HttpDefaultAuth {
    /**
     * The token is read from the container per request, so the container alone decides what is
     * current.
     */
    private final TokenContainer tokenContainer;

    public HttpDefaultAuth(TokenContainer tokenContainer) {
        this.tokenContainer = tokenContainer;
    }

    /**
     * The token is read for every request, so a renewed one is sent from then on; with no token
     * the request goes out as it is.
     */
    public Request authenticate(Request request) {
        String token = tokenContainer.getToken();
        if (TextUtils.isEmpty(token)) {
            return request;
        }
        // header() replaces any X-App-Token already on the request rather than adding a second
        // one.
        return request.newBuilder().header(Configuration.X_APP_TOKEN, token).build();
    }
}
