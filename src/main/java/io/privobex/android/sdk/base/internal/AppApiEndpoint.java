package io.privobex.android.sdk.base.internal;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The app service, which knows each application id with its signature and key.
 */
public interface AppApiEndpoint {

    /**
     * The signature is "sha1@package" of the app's signing certificate.
     */
    @FormUrlEncoded
    @POST("v1/app/validate")
    Call<ValidateResponse> validate(@Field("application_id") String applicationId, @Field("signature") String signature);

    class ValidateResponse {
        /**
         * The URL of the app's own endpoint.
         */
        public String endpoint;
    }
}
