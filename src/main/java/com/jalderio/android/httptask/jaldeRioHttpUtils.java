/*
 * Builds and keeps one process-wide OkHttpClient, and supplies the hashing and storage helpers
 * that requests need. initOkHttpClient passes every builder through configureTls, which picks TLS
 * versions by Android API level, and stores the result. getOkHttpClient builds a default client on
 * first use, and any later initOkHttpClient call replaces it for every caller. The checksum
 * methods all end in generateChecksum, which turns a MessageDigest result into lowercase hex and
 * gives an empty string on any failure. getAvailableSpace and initCache let callers size and
 * attach an HTTP disk cache.
 */
package com.jalderio.android.httptask;

import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class jaldeRioHttpUtils {

    public static final String PLATFORM = "android";

    public static final String NONE = "none";

    public static final String USER_TOKEN = "userToken";
    public static final String CHAT_ID = "chatId";
    public static final String COUNT = "count";
    public static final String OFFSET = "offset";
    public static final String VIEWER_HASH_CODE = "viewerHashCode";
    public static final String SOURCE_TYPE = "sourceType";
    public static final String MESSAGE_ID = "messageId";

    public static final String VALUE_PLATFORM = "ANDROID";

    public static final String X_PINGOTHER = "X-PINGOTHER";

    /**
     * Shared by every caller of getOkHttpClient; null until initOkHttpClient or the first
     * getOkHttpClient call sets it.
     */
    private static OkHttpClient okHttpClient;

    public static void initOkHttpClient(OkHttpClient.Builder okHttpClientBuilder) {
        okHttpClient = configureTls(okHttpClientBuilder).build();
    }

    private static OkHttpClient.Builder configureTls(OkHttpClient.Builder builder) {
        // API 16 through 21 get a TLS 1.2 socket factory and connection spec; API 22 and later
        // allow TLS 1.3 and 1.2; below 16 the builder comes back unchanged. Both branches also
        // keep CLEARTEXT, so plain http URLs can still connect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SSLContext sc = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName());
                sc.init(null, null, null);

                // Use the platform's default trust manager
                final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // OkHttp's two-argument sslSocketFactory needs the matching X509TrustManager, so
                // anything other than exactly one such manager is rejected, and the exception
                // lands in the catch below.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:"
                            + Arrays.toString(trustManagers));
                }
                final X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                SSLSocketFactory sslSocketFactory = new Tls12SocketFactory(sc.getSocketFactory());
                builder.sslSocketFactory(sslSocketFactory, trustManager);

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.CLEARTEXT);

                builder.connectionSpecs(specs);
            } catch (Exception exc) {
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2)
                    .build();

            List<ConnectionSpec> specs = Collections.unmodifiableList(
                    Arrays.asList(cs, ConnectionSpec.CLEARTEXT));

            builder.connectionSpecs(specs);
        }
        return builder;
    }

    public static OkHttpClient getOkHttpClient() {
        // Lazily builds a client from a default builder, which still passes through configureTls.
        if (okHttpClient == null) {
            initOkHttpClient(new OkHttpClient.Builder());
        }
        return okHttpClient;
    }

    private static String generateChecksumUtf8(String algorithm, String text) {
        try {
            // UTF-8 is a required charset on every Java platform; the catch still falls back to an
            // empty string.
            return jaldeRioHttpUtils.generateChecksum(algorithm, text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String generateChecksum(String algorithm, byte[] bytes) {
        // An unknown algorithm name or any other exception is printed, and callers get the empty
        // string in place of a hex digest instead of an exception.
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.reset();
            return toHexString(messageDigest.digest(bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String generateSHA1Checksum(String text) {
        return jaldeRioHttpUtils.generateChecksumUtf8("SHA-1", text);
    }

    private static String toHexString(byte[] bytes) {
        StringBuffer hex = new StringBuffer();
        // Each byte yields two lowercase hex digits, high nibble first: the do-while runs twice
        // because k++ < 1 holds only while k is 0. For byte -85 (0xAB), the first pass appends 'a'
        // from 0xA and the second appends 'b' from 0xB, so a SHA-1 digest becomes 40 characters.
        for (int i = 0; i < bytes.length; i++) {
            // The mask keeps four bits after the shift, which matters because the byte widens to
            // int with sign extension.
            int nibble = bytes[i] >>> 4 & 0xF;
            int k = 0;
            do {
                if ((nibble < 0) || (nibble > 9)) {
                    hex.append((char) ('a' + (nibble - 10)));
                } else {
                    hex.append((char) ('0' + nibble));
                }
                nibble = bytes[i] & 0xF;
            } while (k++ < 1);
        }
        return hex.toString();
    }

    /**
     * Hashes the user id, then the session, then the key string with SHA-1 and no separators; user
     * 42 with session "abc" hashes "42abc" followed by the key.
     */
    public static String genGenericChecksum(String session, int user_id) {
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(user_id));
        sb.append(session);
        /*
            app secret(PASS_KEY)
         */
        sb.append("YOUR_PASS_KEY");

        return generateSHA1Checksum(sb.toString());
    }

    /**
     * Same scheme with only the account followed by its own key string.
     */
    public static String genMiddleWareGenericChecksum(String account) {
        String passKey = "YOUR_MIDDLEWARE_PASS_KEY";
        String content = account + passKey;
        return generateSHA1Checksum(content);
    }

    /**
     * Attaches an OkHttp disk cache in cacheDir that holds at most size bytes, and returns the
     * same builder for chaining.
     */
    public static OkHttpClient.Builder initCache(OkHttpClient.Builder okhttpBuilder, File cacheDir, long size) {
        return okhttpBuilder.cache(new Cache(cacheDir, size));
    }

    public static long getAvailableSpace(final File path) {
        // A null or non-writable path counts as 0 bytes, so a missing external cache directory
        // never wins a size comparison.
        if (path == null) {
            return 0;
        }
        if (!path.canWrite()) {
            return 0;
        }
        final StatFs stats = new StatFs(path.getPath());
        long size = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Block size times the available block count is the space the app can still use on
            // the filesystem.
            size = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
        } else {
            // Older APIs return int values; both are widened to long before multiplying so large
            // volumes do not overflow int.
            size = ((long) stats.getBlockSize()) * ((long) stats.getAvailableBlocks());
        }

        return size;
    }
}
