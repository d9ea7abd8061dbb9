/*
 * Exercises Credential.initialize against a MockWebServer whose URL is passed in through the
 * privobex.app.url system property, after HostApp installs the app with the id app-1. The cases
 * cover the path, form body and headers of the validate call and the cache size. They also cover a
 * null key, the exception each kind of failure ends in, the refusal of an integer application id,
 * and which cookies a later call sends back. A last case uses AppPrefsCookiePersistor's removeAll
 * and clear directly.
 */
package io.privobex.android.sdk.base.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.jalderio.android.httptask.jaldeRioHttpUtils;

import io.privobex.android.sdk.HostApp;
import io.privobex.android.sdk.base.internal.AppApiEndpoint;
import io.privobex.android.sdk.base.internal.AppPrefsCookiePersistor;

import java.util.Arrays;
import java.util.Collections;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CredentialTest {
    private final MockWebServer server = new MockWebServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = HostApp.install("app-1");
        server.start();
        // Each test's server gets a new port, so the property is set again in every setUp.
        System.setProperty("privobex.app.url", server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Task<AppApiEndpoint.ValidateResponse> validate(String key) throws Exception {
        // Waits for up to about five seconds; a task that is still running comes back incomplete,
        // not failed.
        return HostApp.await(Credential.initialize(context, key));
    }

    @Test
    public void validationSendsTheAppsDetailsAndEndsWithItsEndpoint() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"endpoint\":\"https://member.example/\"}"));
        assertEquals("https://member.example/", validate("key-1").getResult().endpoint);

        RecordedRequest request = server.takeRequest();
        assertEquals("/v1/app/validate", request.getPath());
        // The @ between the certificate SHA-1 and the package name arrives form-encoded as %40.
        assertEquals("application_id=app-1&signature=" + HostApp.CERTIFICATE_SHA1 + "%40" + context.getPackageName(),
                request.getBody().readUtf8());
        // The key passed to initialize arrives as the X-App-Token header value, and the SDK
        // version goes in its own header.
        assertEquals("key-1", request.getHeader("X-App-Token"));
        assertEquals("Android v0.7.5", request.getHeader("X-SDK-Version"));
        // Half the 600 free blocks that HostApp gives the cache folder.
        assertEquals(600 * 4096 / 2, jaldeRioHttpUtils.getOkHttpClient().cache().maxSize());
    }

    @Test
    public void noKeyNoTokenHeader() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        // With a null key the request must carry no X-App-Token header at all, not even an empty
        // one.
        validate(null);
        assertNull(server.takeRequest().getHeader("X-App-Token"));
    }

    @Test
    public void failuresEndInTheirExceptions() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(403));
        // 403 is a 4xx answer and ends in WrongInformationException, while the 503 below ends in
        // ServerException, which keeps the status.
        assertTrue(validate("k").getException() instanceof CredentialFailException.WrongInformationException);
        server.enqueue(new MockResponse().setResponseCode(503));
        assertEquals(503, ((CredentialFailException.ServerException) validate("k").getException()).getCode());
        // With the server down no answer comes, which must give NetworkException.
        server.shutdown();
        assertTrue(validate("k").getException() instanceof CredentialFailException.NetworkException);
    }

    @Test(expected = IllegalArgumentException.class)
    public void integerApplicationIdIsRefused() throws Exception {
        // HostApp stores 42 with putInt; initialize must throw IllegalArgumentException at once
        // rather than fail the Task.
        Credential.initialize(HostApp.install(42), "k");
    }

    @Test
    public void persistentCookiesOutliveTheClientAndSessionCookiesDoNot() throws Exception {
        // Max-Age makes kept a persistent cookie, while session has no expiry and stays a session
        // cookie.
        server.enqueue(new MockResponse().setBody("{}")
                .addHeader("Set-Cookie", "kept=1; Max-Age=3600")
                .addHeader("Set-Cookie", "session=1"));
        server.enqueue(new MockResponse().setBody("{}"));
        validate("k");
        validate("k");
        // Skips the first request, because only the second one's Cookie header shows which cookie
        // was sent back.
        server.takeRequest();
        assertEquals("kept=1", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void removeAllAndClearDropSavedCookies() {
        AppPrefsCookiePersistor persistor = new AppPrefsCookiePersistor(context);
        HttpUrl url = HttpUrl.get("https://app.service.example/");
        Cookie a = Cookie.parse(url, "a=1; Max-Age=60");
        persistor.saveAll(Arrays.asList(a, Cookie.parse(url, "b=2; Max-Age=60")));
        // Removing a leaves only b of the two saved cookies, and clear then empties the store.
        persistor.removeAll(Collections.singletonList(a));
        assertEquals(1, persistor.loadAll().size());
        assertEquals("b", persistor.loadAll().get(0).name());
        persistor.clear();
        assertTrue(persistor.loadAll().isEmpty());
    }
}
