/*
 * Checks that the running app's signing certificate matches the one registered on a server for a
 * client id, and reports the outcome through ValidationResultListener. validate first compares the
 * certificate's SHA-1 with a value cached for that client id. A match succeeds at once; otherwise
 * it asks the server through the Retrofit SdkValidationTask and compares again. Server answers go
 * into a static map shared by all instances, so one fetch lets later validations skip the network.
 * Each instance keeps at most one request in flight, and cancel aborts it.
 */
package com.jalderio.android.manager.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.jalderio.android.httptask.error.HttpTaskError;
import com.jalderio.android.httptask.jaldeRioHttpUtils;
import com.jalderio.android.utils.jaldeRioUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SdkValidator {

    private static final String logTag = jaldeRioUtils.getLogTag(SdkValidator.class.getSimpleName());
    /**
     * Maps a client id to the certificate SHA-1 hex from the latest server answer; it is static,
     * so it lasts for the process and every instance shares it.
     */
    private static final HashMap<String, String> certificateCache = new HashMap<>();

    private SdkValidationTask validationTask;
    private Retrofit retrofit;
    private Call hashKeyCall;

    public SdkValidator(Retrofit retrofit) {
        this.retrofit = retrofit;
        validationTask = retrofit.create(SdkValidationTask.class);
    }

    public void validate(final Context context, final String clientId, String clientSecret, final ValidationResultListener listener) {
        if (listener == null) {
            Log.w(logTag, "ValidationResultListener should not be null!! Ignore this execution.");
            return;
        }
        // A cache hit that does not match tells the listener nothing; the server is asked again
        // and its answer is the one the listener gets.
        final String cachedCertificateStr = certificateCache.get(clientId);
        if (cachedCertificateStr != null) {
            // On a cache match, onSuccess runs on the caller's thread before validate returns,
            // unlike results that come through the network callback.
            if (cachedCertificateStr.equals(getSigningCertificateSha1(context))) {
                listener.onSuccess();
                return;
            }
        }
        // Starting a new validation cancels this instance's previous call, so only the latest
        // request goes on.
        if (hashKeyCall == null) {
            hashKeyCall = validationTask.getHashKey(clientId, clientSecret);
        } else {
            hashKeyCall.cancel();
            hashKeyCall = validationTask.getHashKey(clientId, clientSecret);
        }
        hashKeyCall.enqueue(new Callback<SdkValidationTask.HashKeyResponse>() {
            @Override
            public void onResponse(Call<SdkValidationTask.HashKeyResponse> call, Response<SdkValidationTask.HashKeyResponse> response) {
                // For a non-2xx reply, the error body is parsed into ApiError and reported with
                // code 3.
                if (!response.isSuccessful()) {
                    ApiError error = HttpTaskError.parseError(SdkValidator.this.retrofit, response, ApiError.class);
                    listener.onFailure(new SdkValidationError(3, "", error));
                    return;
                }

                String remoteCertificateStr = response.body().android_certificate;
                // The server value is cached before the comparison, so a mismatching certificate
                // is stored too and is what the next call's cache lookup finds.
                certificateCache.put(clientId, remoteCertificateStr);
                if (!isCachedCertificateValid(context, remoteCertificateStr, listener)) {
                    return;
                }
                listener.onSuccess();
            }

            @Override
            public void onFailure(Call<SdkValidationTask.HashKeyResponse> call, Throwable t) {
                // Transport failures report code 1, with an HttpTaskError built from the call and
                // the throwable.
                listener.onFailure(new SdkValidationError(
                        1,
                        "",
                        new HttpTaskError(HttpTaskError.getThrowableMappingId(call, t))
                ));
            }
        });
    }

    /**
     * Reports code 2 when either hash is null or the two differ, and returns true only on an exact
     * match of the hex strings.
     */
    private boolean isCachedCertificateValid(Context context, String cachedCertificateStr, ValidationResultListener listener) {
        String certificateSha1 = getSigningCertificateSha1(context);
        if (certificateSha1 == null || cachedCertificateStr == null) {
            listener.onFailure(new SdkValidationError(2));
            return false;
        }
        if (!certificateSha1.equals(cachedCertificateStr)) {
            listener.onFailure(new SdkValidationError(2));
            return false;
        }
        return true;
    }

    /**
     * Hashes each signature's X.509 DER encoding with SHA-1 as lowercase hex. With several
     * signatures the last one that parses wins, and an unknown package or no parsable signature
     * leaves an empty string.
     */
    private String getSigningCertificateSha1(Context context) {
        String certificateSha1 = "";
        Signature[] sigs = new Signature[0];
        try {
            sigs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        for (Signature signature : sigs) {
            byte[] signatureBytes = signature.toByteArray();
            InputStream is = new ByteArrayInputStream(signatureBytes);
            CertificateFactory cf;
            try {
                cf = CertificateFactory.getInstance("X509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
                certificateSha1 = jaldeRioHttpUtils.generateChecksum("SHA-1", cert.getEncoded());
            } catch (CertificateException e) {
                continue;
            }
        }
        return certificateSha1;
    }

    /**
     * Cancels the latest server request that validate started, if there is one.
     */
    public void cancel() {
        if (hashKeyCall != null) {
            hashKeyCall.cancel();
        }
    }

    public interface ValidationResultListener {
        void onSuccess();

        void onFailure(SdkValidationError error);
    }
}
