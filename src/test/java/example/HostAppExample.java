/*
 * Runs three flows in turn against one local server. Credential.initialize runs with the right key
 * and then a wrong one. SdkValidator runs with a wrong secret and then the registered one. Finally
 * a member request goes out through Utils.createMemberRetrofit, with an identity that renews its
 * token when it is refused. Each result is printed rather than asserted. The server address is set
 * as the privobex.app.url property before Credential.initialize runs, and the endpoint that
 * initialize returns becomes the member call's base URL, so the steps must keep this order.
 */
package example;

import android.content.Context;

import com.jalderio.android.httptask.body.jaldeRioAccountRequestBody;
import com.jalderio.android.manager.sdk.ApiError;
import com.jalderio.android.manager.sdk.SdkValidationError;
import com.jalderio.android.manager.sdk.SdkValidator;

import io.privobex.android.sdk.HostApp;
import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.identity.Identity;
import io.privobex.android.sdk.base.internal.Utils;

import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

import standin.StandInServer;

/**
 * Plays the host app: starts the stand-in server, gives the app what a device gives it, points the
 * SDK at the server and prints what comes back. Not a test; the README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    interface Member {
        @POST("account")
        Call<Map<String, Object>> account(@Body jaldeRioAccountRequestBody body);
    }

    @Test
    public void run() throws Exception {
        // The properties path is relative, so it resolves against the working directory the run
        // starts in.
        StandInServer server = StandInServer.start(Paths.get("stubs/server/standin/stand-in.properties"));
        try {
            System.setProperty("privobex.app.url", server.url());
            // Installs the signing certificate and the string application id "demo-app" for the
            // app service to check.
            Context context = HostApp.install("demo-app");

            // await polls for up to about five seconds, and getResult throws if the task failed or
            // has not finished, so a refused right key ends the run here.
            String endpoint = HostApp.await(Credential.initialize(context, "demo-app-key")).getResult().endpoint;
            System.out.println("Credential: endpoint " + endpoint);
            // getException does not throw; it prints the failure's exception, or null if the task
            // succeeded or has not finished.
            System.out.println("Credential, wrong key: "
                    + HostApp.await(Credential.initialize(context, "wrong-key")).getException());

            // server.url() becomes Retrofit's base URL, which Retrofit requires to end with a
            // slash.
            SdkValidator validator = new SdkValidator(new Retrofit.Builder().baseUrl(server.url())
                    .addConverterFactory(MoshiConverterFactory.create()).build());
            System.out.println("SdkValidator, wrong secret: " + validate(validator, context, "wrong-secret"));
            System.out.println("SdkValidator, registered client: " + validate(validator, context, "demo-secret"));

            // A mutable token lets renewToken hand back a different value, which
            // IdentityAuthenticator needs, since a null or unchanged token gives up the retry.
            Identity identity = new Identity() {
                private String token = "member-token-1";

                @Override
                public String getToken() {
                    return token;
                }

                @Override
                public String renewToken() {
                    System.out.println("Member: " + token + " refused, renewed to member-token-2");
                    token = "member-token-2";
                    return token;
                }
            };
            // If the endpoint answers 401 to member-token-1, the authenticator calls renewToken
            // and retries once with member-token-2; body() is null for any answer that is not a
            // success.
            System.out.println("Member: account answer " + Utils.createMemberRetrofit(endpoint, identity)
                    .create(Member.class).account(new jaldeRioAccountRequestBody("session-1", 42)).execute().body());
        } finally {
            server.stop();
        }
    }

    private static String validate(SdkValidator validator, Context context, String secret) throws InterruptedException {
        BlockingQueue<String> answer = new LinkedBlockingQueue<>();
        validator.validate(context, "demo-client", secret, new SdkValidator.ValidationResultListener() {
            @Override
            public void onSuccess() {
                answer.add("success");
            }

            @Override
            public void onFailure(SdkValidationError error) {
                // Only an ApiError cause carries the server's error_description; any other cause
                // prints the code alone.
                answer.add("failure, code " + error.getCode() + (error.getCause() instanceof ApiError
                        ? " (" + ((ApiError) error.getCause()).error_description + ")" : ""));
            }
        });
        // poll gives null after ten seconds without an answer, so a listener that is never called
        // prints null.
        return answer.poll(10, TimeUnit.SECONDS);
    }
}
