/*
 * Drives SdkValidator against a MockWebServer through a listener that pushes each answer into a
 * queue, and the test then reads that queue. Before each case, HostApp installs the app with its
 * signing certificate. The cases check four outcomes. A served SHA-1 that matches succeeds and is
 * then answered without a request. Another SHA-1 fails with code 2 and is asked for again. A 401
 * gives code 3 with the parsed ApiError. A canceled call or an unreachable server gives code 1,
 * with the matching HttpTaskError id as the cause.
 */
package com.jalderio.android.manager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.jalderio.android.httptask.error.HttpTaskError;

import io.privobex.android.sdk.HostApp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class SdkValidatorTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * A blocking queue lets the test wait, with a timeout, for answers that the listener delivers
     * asynchronously.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final SdkValidator.ValidationResultListener listener = new SdkValidator.ValidationResultListener() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFailure(SdkValidationError error) {
            results.add(error);
        }
    };
    private Context context;
    private SdkValidator validator;

    @Before
    public void setUp() throws Exception {
        context = HostApp.install("app-1");
        server.start();
        validator = new SdkValidator(new Retrofit.Builder().baseUrl(server.url("/"))
                .addConverterFactory(MoshiConverterFactory.create()).build());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The listener's one answer; a second one fails the test. */
    private Object answer() throws InterruptedException {
        // The short second poll limits how long a late duplicate can be missed: a second answer
        // that comes after 200 ms goes unnoticed.
        Object result = results.poll(5, TimeUnit.SECONDS);
        assertNull(results.poll(200, TimeUnit.MILLISECONDS));
        return result;
    }

    private int failureCode() throws InterruptedException {
        // The cast means a success string, where a failure was expected, ends the test with a
        // ClassCastException.
        return ((SdkValidationError) answer()).getCode();
    }

    private static MockResponse certificate(String sha1) {
        // The JSON is built by joining strings, so sha1 must not contain quotes.
        return new MockResponse().setBody("{\"android_certificate\":\"" + sha1 + "\"}");
    }

    @Test
    public void matchingCertificateSucceedsAndIsThenAnsweredFromTheCache() throws Exception {
        server.enqueue(certificate(HostApp.CERTIFICATE_SHA1));
        validator.validate(context, "client-match", "secret", listener);
        assertEquals("success", answer());
        // The form fields go out URL-encoded, in the order the interface declares them.
        assertEquals("client_id=client-match&client_secret=secret", server.takeRequest().getBody().readUtf8());

        validator.validate(context, "client-match", "secret", listener);
        assertEquals("success", answer());
        // Still one request after two validations, so the second success came without contacting
        // the server.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void otherCertificateFailsOnceAndIsAskedForAgain() throws Exception {
        // A 40-digit hex value that differs from the host's certificate comes first, then the
        // matching one for the retry.
        server.enqueue(certificate("0123456789abcdef0123456789abcdef01234567"));
        server.enqueue(certificate(HostApp.CERTIFICATE_SHA1));
        validator.validate(context, "client-other", "secret", listener);
        assertEquals(2, failureCode());

        validator.validate(context, "client-other", "secret", listener);
        assertEquals("success", answer());
        // Both queued responses were used, so a mismatch is not kept the way a match is.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void refusalIsCode3WithTheParsedErrorBody() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401)
                .setBody("{\"error\":\"invalid_client\",\"error_description\":\"wrong secret\"}"));
        validator.validate(context, "client-refused", "wrong", listener);
        SdkValidationError error = (SdkValidationError) answer();
        assertEquals(3, error.getCode());
        // The cause is the error body converted into ApiError, so the server's fields can be read
        // from the failure.
        assertEquals("invalid_client", ((ApiError) error.getCause()).error);
    }

    @Test
    public void failedRequestsAreCode1WithTheirId() throws Exception {
        validator.validate(context, "client-canceled", "secret", listener);
        // Cancels right after validate starts; the call's canceled flag makes HttpTaskError map
        // the failure to ERROR_CANCELED, whatever exception the request ended with.
        validator.cancel();
        SdkValidationError canceled = (SdkValidationError) answer();
        assertEquals(1, canceled.getCode());
        assertEquals(HttpTaskError.ERROR_CANCELED, ((HttpTaskError) canceled.getCause()).getId());

        // With the server shut down the next connection is refused, and HttpTaskError maps a
        // ConnectException to ERROR_NO_CONNECTION.
        server.shutdown();
        validator.validate(context, "client-unreached", "secret", listener);
        SdkValidationError unreached = (SdkValidationError) answer();
        assertEquals(1, unreached.getCode());
        assertEquals(HttpTaskError.ERROR_NO_CONNECTION, ((HttpTaskError) unreached.getCause()).getId());
    }
}
