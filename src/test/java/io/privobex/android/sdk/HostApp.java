package io.privobex.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Gives the app under Robolectric what a device gives it: the signing certificate, the
 * ApplicationId meta-data and free space for the cache.
 */
public class HostApp {
    /** SHA-1 of src/test/resources/signing-cert.der. */
    public static final String CERTIFICATE_SHA1 = "adf23acb68e6ab8b030b3d2ac4141d63747d83fd";

    /**
     * The id is an Object so a test can store it as an int, to check that a non-string id is
     * refused.
     */
    public static Context install(Object applicationId) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Replaces the signatures Robolectric reports for this package, so the SHA-1 check sees
        // this certificate.
        info.signatures = new Signature[]{
                new Signature(HostApp.class.getResourceAsStream("/signing-cert.der").readAllBytes())};
        info.applicationInfo.metaData = new Bundle();
        if (applicationId instanceof Integer) {
            info.applicationInfo.metaData.putInt("io.privobex.sdk.ApplicationId", (Integer) applicationId);
        } else {
            info.applicationInfo.metaData.putString("io.privobex.sdk.ApplicationId", (String) applicationId);
        }
        shadowOf(context.getPackageManager()).installPackage(info);
        // Block counts for the cache folder. CredentialTest expects a cache of half the 600
        // available blocks of 4096 bytes.
        ShadowStatFs.registerStats(context.getCacheDir(), 1000, 800, 600);
        return context;
    }

    /** Tasks.await refuses the main thread, which is the test's. */
    public static <T> Task<T> await(Task<T> task) throws InterruptedException {
        // Polls for at most about five seconds (500 × 10 ms). A task still running afterwards is
        // returned as it is.
        for (int i = 0; i < 500 && !task.isComplete(); i++) {
            Thread.sleep(10);
        }
        return task;
    }
}
