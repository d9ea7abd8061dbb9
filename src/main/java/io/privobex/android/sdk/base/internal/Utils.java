/*
 * Builds Retrofit clients for the app and member APIs from the shared OkHttp client in
 * jaldeRioHttpUtils. A static initializer first swaps in a shared client that adds common headers.
 * Each factory then takes a new builder from that client and adds authentication and Moshi JSON
 * conversion.
 */
package io.privobex.android.sdk.base.internal;

import android.text.TextUtils;

import com.jalderio.android.httptask.auth.HttpDefaultAuth;
import com.jalderio.android.httptask.auth.TokenContainer;
import com.jalderio.android.httptask.jaldeRioHttpUtils;
import com.jalderio.android.httptask.interceptor.AuthInterceptor;
import com.jalderio.android.httptask.interceptor.CommonHeaderInterceptor;

import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.identity.Identity;
import io.privobex.android.sdk.base.identity.IdentityAuthenticator;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class Utils {

    static {
        // Runs once at class load, before either factory can run, so every client built here
        // carries the X-SDK-Version header and the http.agent user agent.
        jaldeRioHttpUtils.initOkHttpClient(
                jaldeRioHttpUtils.getOkHttpClient().newBuilder()
                        .addInterceptor(new CommonHeaderInterceptor.Builder()
                                .setHeader("X-SDK-Version", "Android v0.7.5")
                                .setUserAgent(System.getProperty("http.agent"))
                                .build()));
    }

    public static Retrofit createAppRetrofit() {
        OkHttpClient.Builder okHttpClientBuilder = jaldeRioHttpUtils.getOkHttpClient().newBuilder();

        // The key is read once and captured by the TokenContainer, so this Retrofit keeps sending
        // that token even if the key later changes. With an empty key, requests go out without an
        // auth interceptor.
        final String appToken = Credential.getKey();
        if (!TextUtils.isEmpty(appToken)) {
            okHttpClientBuilder.addInterceptor(new AuthInterceptor(new HttpDefaultAuth(new TokenContainer() {
                @Override
                public String getToken() {
                    return appToken;
                }
            })));
        }

        return new Retrofit.Builder()
                // The privobex.app.url system property points the SDK at another app service.
                .baseUrl(System.getProperty("privobex.app.url", "https://app.service.example"))
                .addConverterFactory(MoshiConverterFactory.create())
                .client(okHttpClientBuilder.build())
                .build();
    }

    public static Retrofit createMemberRetrofit(String url,
                                                Identity identity,
                                                Interceptor... interceptors) {
        // The interceptor attaches the identity's token to each request, and the authenticator is
        // what OkHttp calls when a response challenges for credentials.
        OkHttpClient.Builder okHttpClientBuilder = jaldeRioHttpUtils.getOkHttpClient().newBuilder()
                .addInterceptor(new AuthInterceptor(new HttpDefaultAuth(identity)))
                .authenticator(new IdentityAuthenticator(identity));
        // Caller interceptors run after the auth interceptor, in the order given. A null array is
        // ignored.
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                okHttpClientBuilder.addInterceptor(interceptor);
            }
        }
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(MoshiConverterFactory.create())
                .client(okHttpClientBuilder.build())
                .build();
    }
}
