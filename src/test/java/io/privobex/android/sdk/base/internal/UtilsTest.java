/*
 * Checks how the client built by Utils.createMemberRetrofit handles a refused token, against a
 * local MockWebServer. A 401 should make the client ask the identity for a renewed token and
 * resend the request once with it. No resend should happen when renewal yields the same token, or
 * when the resent request is refused too. An extra interceptor records the X_APP_TOKEN header it
 * sees.
 */
package io.privobex.android.sdk.base.internal;

import static org.junit.Assert.assertEquals;

import io.privobex.android.sdk.base.identity.Identity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and request
     * count; setUp must start it before call() asks for its URL.
     */
    private final MockWebServer server = new MockWebServer();

    /** Holds the token the app gave, and a new one for the first renewal. */
    private static class TestIdentity implements Identity {
        String token;
        final String renewed;
        /**
         * Counts renewToken calls, so tests can check that a refusal led to exactly one renewal.
         */
        int renewals;

        TestIdentity(String token, String renewed) {
            this.token = token;
            this.renewed = renewed;
        }

        @Override
        public String getToken() {
            return token;
        }

        @Override
        public String renewToken() {
            renewals++;
            token = renewed;
            return token;
        }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Sends a plain OkHttp request through the Retrofit call factory, so the whole interceptor
     * chain runs without a service interface. The extra interceptor appends the token header each
     * time it runs, and the response is closed once its code is read.
     */
    private int call(TestIdentity identity, List<String> seenByExtra) throws Exception {
        Request request = new Request.Builder().url(server.url("/member/me")).build();
        try (Response response = Utils.createMemberRetrofit(server.url("/member/").toString(), identity,
                chain -> {
                    seenByExtra.add(chain.request().header(Configuration.X_APP_TOKEN));
                    return chain.proceed(chain.request());
                }).callFactory().newCall(request).execute()) {
            return response.code();
        }
    }

    @Test
    public void refusedTokenIsRenewedAndTheRequestSentOnceMore() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setBody("ok"));
        TestIdentity identity = new TestIdentity("old", "new");
        List<String> seenByExtra = new ArrayList<>();
        assertEquals(200, call(identity, seenByExtra));
        // The extra interceptor's first run already carries the app's token, so the header is set
        // before that interceptor sees the request.
        assertEquals("old", seenByExtra.get(0));
        assertEquals("old", server.takeRequest().getHeader(Configuration.X_APP_TOKEN));
        assertEquals("new", server.takeRequest().getHeader(Configuration.X_APP_TOKEN));
        assertEquals(1, identity.renewals);
    }

    @Test
    public void noRetryForAnUnchangedTokenNorAfterASecondRefusal() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401));
        // The renewed token equals the refused one, so the 401 is returned after a single request.
        assertEquals(401, call(new TestIdentity("same", "same"), new ArrayList<>()));
        assertEquals(1, server.getRequestCount());

        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setResponseCode(401));
        TestIdentity identity = new TestIdentity("old", "new");
        assertEquals(401, call(identity, new ArrayList<>()));
        // This count is cumulative: one request from the first case, plus the refused try and the
        // refused resend here; the second 401 is returned without another renewal.
        assertEquals(3, server.getRequestCount());
        assertEquals(1, identity.renewals);
    }
}
