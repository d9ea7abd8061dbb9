/*
 * Prepares the shared HTTP client for app validation and asks the server to validate this app. The
 * constructor copies the shared client and adds cookies persisted through AppPrefsCookiePersistor.
 * It also adds a disk cache of at most 10 MiB on whichever cache volume has more free space, then
 * installs the result as the new shared client. fetchAppEndpoint sends the manifest application id
 * and "signature SHA-1@package name" and turns the reply into a Task. The Task holds the parsed
 * body on success, or a CredentialFailException subtype for client errors, other HTTP codes and
 * network failures.
 */
package io.privobex.android.sdk.base.credential;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.jalderio.android.httptask.jaldeRioHttpUtils;

import io.privobex.android.sdk.base.internal.AppApiEndpoint;
import io.privobex.android.sdk.base.internal.AppPrefsCookiePersistor;
import io.privobex.android.sdk.base.internal.Utils;

import java.io.File;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

import okio.ByteString;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

class AppValidator {

    AppValidator(Context context) {
        // Built on the shared client, so the headers Utils gave it stay when it is replaced below.
        OkHttpClient.Builder okHttpClientBuilder = jaldeRioHttpUtils.getOkHttpClient().newBuilder();
        final CookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new AppPrefsCookiePersistor(context));
        okHttpClientBuilder.cookieJar(cookieJar);

        // Each candidate cache size is half the space available on its volume, and 0 if the directory
        // is null or cannot be written to.
        long cacheInternalSize = jaldeRioHttpUtils.getAvailableSpace(context.getCacheDir()) >> 1;
        long cacheExternalSize = jaldeRioHttpUtils.getAvailableSpace(context.getExternalCacheDir()) >> 1;
        long cacheDefaultSize = 1024 * 1024 * 10;

        File cacheDir;
        long cacheSizeUse;
        // Ties, including both sides being 0, choose internal storage. For example, internal
        // storage with 300 MB free gives 150 MB and a null external directory gives 0, so the
        // internal cache is chosen.
        if (cacheExternalSize > cacheInternalSize) {
            cacheDir = new File(context.getExternalCacheDir(), "io.privobex.sdk.ApplicationId");
            cacheSizeUse = cacheExternalSize;
        } else {
            cacheDir = new File(context.getCacheDir(), "io.privobex.sdk.ApplicationId");
            cacheSizeUse = cacheInternalSize;
        }

        // Caps the size at 10 MiB (10,485,760 bytes): in the example above 150 MB becomes 10 MiB,
        // while a volume with 8 MB free keeps 4 MB.
        cacheSizeUse = cacheSizeUse < cacheDefaultSize ? cacheSizeUse : cacheDefaultSize;

        okHttpClientBuilder = jaldeRioHttpUtils.initCache(okHttpClientBuilder, cacheDir, cacheSizeUse);

        // This replaces the process-wide client in jaldeRioHttpUtils, which affects every other user
        // of getOkHttpClient.
        jaldeRioHttpUtils.initOkHttpClient(okHttpClientBuilder);
    }

    Task<AppApiEndpoint.ValidateResponse> fetchAppEndpoint() {
        final TaskCompletionSource<AppApiEndpoint.ValidateResponse> completionSource = new TaskCompletionSource<>();
        // Uses the context held by Credential, not the one passed to the constructor; both helpers
        // below take it.
        Context context = Credential.getContext();

        Retrofit retrofit = Utils.createAppRetrofit();
        AppApiEndpoint service = retrofit.create(AppApiEndpoint.class);
        // The second argument joins the signature SHA-1 hex and the package name with '@', for
        // example forty hex digits followed by "@com.example.app".
        Call<AppApiEndpoint.ValidateResponse> call =
                service.validate(getApplicationId(context),
                        String.format("%s@%s", getSignatureSha1(context), context.getPackageName()));

        call.enqueue(new Callback<AppApiEndpoint.ValidateResponse>() {
            @Override
            public void onResponse(Call<AppApiEndpoint.ValidateResponse> call, Response<AppApiEndpoint.ValidateResponse> response) {
                if (response.isSuccessful()) {
                    completionSource.setResult(response.body());
                } else if (isClientError(response)) {
                    completionSource.setException(new CredentialFailException.WrongInformationException());
                } else {
                    switch (response.code()) {
                        default:
                            completionSource.setException(new CredentialFailException.ServerException(response.code()));
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<AppApiEndpoint.ValidateResponse> call, Throwable t) {
                // Anything Retrofit delivers to onFailure, such as a connection error, becomes a
                // NetworkException wrapping the throwable.
                completionSource.setException(new CredentialFailException.NetworkException(t));
            }
        });

        return completionSource.getTask();
    }

    /**
     * Returns an empty string when the context is null, the package lookup fails, there is no
     * meta-data, or the key is absent or holds neither a String nor an Integer.
     */
    private String getApplicationId(Context context) {
        String applicationId = "";
        if (context == null) {
            return applicationId;
        }
        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
        }
        if (ai == null || ai.metaData == null) {
            return applicationId;
        }
        Object objectApplicationId = ai.metaData.get("io.privobex.sdk.ApplicationId");
        if (objectApplicationId instanceof String) {
            applicationId = (String) objectApplicationId;
        } else if (objectApplicationId instanceof Integer) {
            throw new IllegalArgumentException(
                    "App Ids cannot be directly placed in the manifest." +
                            "They must be placed in the string resource file.");
        }
        return applicationId;
    }

    /**
     * Hashes each signature's raw bytes with SHA-1 through Okio as lowercase hex. The last
     * signature wins, and the result stays empty when the package lookup fails or there are no
     * signatures.
     */
    private String getSignatureSha1(Context context) {
        String signatureSha1 = "";
        Signature[] sigs = new Signature[0];
        try {
            sigs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        for (Signature signature : sigs) {
            signatureSha1 = ByteString.of(signature.toByteArray()).sha1().hex();
        }

        return signatureSha1;
    }

    /**
     * Client errors are codes 400 through 499 inclusive.
     */
    private boolean isClientError(Response response) {
        return response.code() >= 400 && response.code() < 500;
    }
}
