/*
 * Checks jaldeRioHttpUtils under Robolectric. It covers the checksum helpers, the JSON that the
 * account request body puts on the wire together with a checksum the test can recompute, and the
 * connection specs and socket factory that initOkHttpClient gives the shared client at the SDK
 * level Robolectric runs at and at API 21.
 */
package com.jalderio.android.httptask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.jalderio.android.httptask.body.jaldeRioAccountRequestBody;
import com.squareup.moshi.Moshi;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

@RunWith(RobolectricTestRunner.class)
public class jaldeRioHttpUtilsTest {

    interface Accounts {
        @POST("account")
        Call<ResponseBody> send(@Body jaldeRioAccountRequestBody body);
    }

    @Test
    public void checksumsAreLowercaseHexOfTheDigestOrEmpty() {
        // The test expects this value as the SHA-1 of "abc", so hashing the string and hashing its
        // bytes under the algorithm name must agree.
        String abc = "a9993e364706816aba3e25717850c26c9cd0d89d";
        assertEquals(abc, jaldeRioHttpUtils.generateSHA1Checksum("abc"));
        assertEquals(abc, jaldeRioHttpUtils.generateChecksum("SHA-1", "abc".getBytes()));
        // An algorithm name the platform does not know gives an empty string rather than an
        // exception.
        assertEquals("", jaldeRioHttpUtils.generateChecksum("NO-SUCH-DIGEST", "abc".getBytes()));
        // The generic checksum hashes the user id, then the string argument, then a fixed pass
        // key: here 42, then "ab", then the key.
        assertEquals(jaldeRioHttpUtils.generateSHA1Checksum("42abYOUR_PASS_KEY"),
                jaldeRioHttpUtils.genGenericChecksum("ab", 42));
        // The middleware variant takes only the string and appends its own fixed key.
        assertEquals(jaldeRioHttpUtils.generateSHA1Checksum("accYOUR_MIDDLEWARE_PASS_KEY"),
                jaldeRioHttpUtils.genMiddleWareGenericChecksum("acc"));
    }

    @Test
    public void accountBodyReachesTheServerWithAChecksumItCanRecompute() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // One default 200 answer is queued so that execute returns; the test looks at what the
            // server received, not at the response.
            server.enqueue(new MockResponse());
            new Retrofit.Builder().baseUrl(server.url("/"))
                    .addConverterFactory(MoshiConverterFactory.create()).build()
                    .create(Accounts.class).send(new jaldeRioAccountRequestBody("s-1", 42)).execute();
            // Parsing the raw body as a plain Map checks the JSON field names the server sees,
            // whatever the body class calls its fields.
            Map<?, ?> body = new Moshi.Builder().build().adapter(Map.class)
                    .fromJson(server.takeRequest().getBody().readUtf8());
            assertEquals("s-1", body.get("session"));
            // The user id arrives as the JSON string "42", not as a number.
            assertEquals("42", body.get("user_id"));
            // The order is user id, then session, then key, the same as the genGenericChecksum
            // case above.
            assertEquals(jaldeRioHttpUtils.generateSHA1Checksum("42s-1YOUR_PASS_KEY"), body.get("checksum"));
        }
    }

    @Test
    public void currentDevicesGetTls13And12PlusCleartext() {
        // Rebuilds the shared client from its own builder, so the specs reflect the SDK level
        // Robolectric runs at.
        jaldeRioHttpUtils.initOkHttpClient(jaldeRioHttpUtils.getOkHttpClient().newBuilder());
        ConnectionSpec tls = jaldeRioHttpUtils.getOkHttpClient().connectionSpecs().get(0);
        // The first spec lists TLS 1.3 before TLS 1.2, and the test checks that order.
        assertEquals(Arrays.asList(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2), tls.tlsVersions());
        assertEquals(ConnectionSpec.CLEARTEXT, jaldeRioHttpUtils.getOkHttpClient().connectionSpecs().get(1));
    }

    @Test
    public void api21ForcesTls12OnEverySocket() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // The client sees API 21 only while it is built; the finally block restores the real value
        // so that later tests in the same JVM are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        try {
            jaldeRioHttpUtils.initOkHttpClient(jaldeRioHttpUtils.getOkHttpClient().newBuilder());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        OkHttpClient client = jaldeRioHttpUtils.getOkHttpClient();
        assertTrue(client.sslSocketFactory() instanceof Tls12SocketFactory);
        // At API 21 the first connection spec narrows to TLS 1.2 alone.
        assertEquals(Collections.singletonList(TlsVersion.TLS_1_2), client.connectionSpecs().get(0).tlsVersions());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A loopback listener on a free port gives createSocket something to connect to; no
        // handshake is needed, because the test only reads the protocols that patch enabled.
        try (ServerSocket listener = new ServerSocket(0, 1, loopback);
             SSLSocket socket = (SSLSocket) client.sslSocketFactory().createSocket(loopback, listener.getLocalPort())) {
            assertArrayEquals(new String[]{"TLSv1.2"}, socket.getEnabledProtocols());
        }
    }
}
