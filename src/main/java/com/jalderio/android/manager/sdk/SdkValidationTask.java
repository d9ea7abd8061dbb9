package com.jalderio.android.manager.sdk;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The validation service, which keeps the certificate SHA-1 registered for each client id.
 */
public interface SdkValidationTask {

    /**
     * The form fields go in order, for example client_id=client-match&client_secret=secret.
     */
    @FormUrlEncoded
    @POST("v1/sdk/hash-key")
    Call<HashKeyResponse> getHashKey(@Field("client_id") String clientId, @Field("client_secret") String clientSecret);

    class HashKeyResponse {
        /**
         * Lowercase hex SHA-1 of the DER-encoded certificate.
         */
        public String android_certificate;
    }
}
