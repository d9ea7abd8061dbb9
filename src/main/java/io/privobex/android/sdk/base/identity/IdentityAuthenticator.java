package io.privobex.android.sdk.base.identity;

import io.privobex.android.sdk.base.internal.Configuration;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * On a 401 has the identity renew its token and sends the request once more with it.
 */
public class IdentityAuthenticator implements Authenticator {
    private final Identity identity;

    public IdentityAuthenticator(Identity identity) {
        this.identity = identity;
    }

    @Override
    public Request authenticate(Route route, Response response) {
        // The retry was refused too.
        if (response.priorResponse() != null) {
            return null;
        }
        // OkHttp calls this synchronously on the thread that got the 401, so renewToken may block.
        String token = identity.renewToken();
        // A null or unchanged token would only bring another 401, so the 401 goes back to the
        // caller instead.
        if (token == null || token.equals(response.request().header(Configuration.X_APP_TOKEN))) {
            return null;
        }
        return response.request().newBuilder().header(Configuration.X_APP_TOKEN, token).build();
    }
}
