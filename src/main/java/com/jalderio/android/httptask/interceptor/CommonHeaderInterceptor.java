/*
 * Adds a fixed set of headers to each request that passes through the OkHttp chain. The Builder
 * gathers name-value pairs in insertion order, and build copies them into the interceptor, so
 * Builder calls made after build do not change an interceptor that already exists.
 */
package com.jalderio.android.httptask.interceptor;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the same headers on every request.
 */
public class CommonHeaderInterceptor implements Interceptor {
    private final Map<String, String> headers;

    private CommonHeaderInterceptor(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        // header replaces any value the request already has under that name, so these headers win
        // over per-call headers with the same name.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return chain.proceed(builder.build());
    }

    public static class Builder {
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Builder setHeader(String name, String value) {
            // Setting the same name twice keeps the last value, at the position the name was first
            // put in the LinkedHashMap.
            headers.put(name, value);
            return this;
        }

        /**
         * A null user agent, as where http.agent is not set, leaves OkHttp's own.
         */
        public Builder setUserAgent(String userAgent) {
            if (userAgent != null) {
                headers.put("User-Agent", userAgent);
            }
            return this;
        }

        public CommonHeaderInterceptor build() {
            return new CommonHeaderInterceptor(new LinkedHashMap<>(headers));
        }
    }
}
