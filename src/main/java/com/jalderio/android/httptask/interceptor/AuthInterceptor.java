/*
 * Runs each outgoing request through HttpDefaultAuth before passing it down the OkHttp chain, so
 * the token header is decided per call and not per client.
 */
package com.jalderio.android.httptask.interceptor;

import com.jalderio.android.httptask.auth.HttpDefaultAuth;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {
    private final HttpDefaultAuth auth;

    public AuthInterceptor(HttpDefaultAuth auth) {
        this.auth = auth;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(auth.authenticate(chain.request()));
    }
}
