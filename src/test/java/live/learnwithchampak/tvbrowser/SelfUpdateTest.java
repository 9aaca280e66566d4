/*
 * Checks the self-update path end to end: each update call launches a separate Java process that
 * serves one APK at a given versionCode, points the app's saved update URL at it, starts the app
 * and waits for its work to settle. It then reads the request lines the server printed and looks
 * through the started activities for a VIEW intent. The test swaps in the app's signatures from
 * the built APK, so the outcome turns only on the served file and its versionCode. The shadow
 * below answers the incremental-file check during signature reading.
 */
package live.learnwithchampak.tvbrowser;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static live.learnwithchampak.tvbrowser.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 20 against the stand-in update server from stubs/, on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelfUpdateTest.ReadableApk.class)
public class SelfUpdateTest {
    /**
     * Shared by every update call; the same preferences file is rewritten before each start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the request lines of the latest update call only, since each call clears it before
     * reading.
     */
    private final List<String> requests = new ArrayList<>();
    private TvActivity a;

    /**
     * Three rounds, each on a fresh activity: one where no APK is fetched, one where a file is
     * fetched but not installed, and one that yields an install intent.
     */
    @Test
    public void newerApkSignedWithAppKeyIsInstalledOthersAreNot() throws Exception {
        // The installed package's signatures are overwritten with those read from
        // target/update/app.apk, so app.apk matches the app's key and other.apk is the one
        // expected not to.
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            pm.getPackageArchiveInfo("target/update/app.apk", PackageManager.GET_SIGNATURES).signatures;

        // At versionCode 1 only the metadata is requested: no download, no install intent.
        assertNull(update("app.apk", 1));
        assertEquals(List.of("GET /update.json"), requests);
        File apk = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "nimbus-tv-browser-update.apk");
        assertFalse(apk.exists());

        // other.apk is downloaded but gives no install intent, and the downloaded copy is not left
        // in the downloads folder.
        assertNull(update("other.apk", 2));
        assertEquals(List.of("GET /update.json", "GET /other.apk"), requests);
        assertFalse(apk.exists());

        // Only the matching APK at the higher versionCode produces the intent.
        Intent install = update("app.apk", 2);
        assertEquals(List.of("GET /update.json", "GET /app.apk"), requests);
        assertEquals("content://live.learnwithchampak.tvbrowser.fileprovider/downloads/nimbus-tv-browser-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
        // The kept file has the served APK's length, so the whole body was written.
        assertEquals(new File("target/update/app.apk").length(), apk.length());
    }

    /** Serves the APK at this versionCode, starts the app past its update check; returns the install intent. */
    private Intent update(String apk, int versionCode) throws Exception {
        // Runs the server source with the JVM running this test; arguments are the APK path, the
        // versionCode and "0". Stderr is merged into stdout, so every line appears in the one
        // stream read below.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/UpdateServer.java", "target/update/" + apk, String.valueOf(versionCode), "0").redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // The server's first output line becomes update_info_url, committed synchronously
            // before the activity starts so its check reads it.
            app.getSharedPreferences("tv_browser", 0).edit().putString("update_info_url", out.readLine()).commit();
            a = start(null).get();
            // Advances the main looper's clock 1400 ms, past the point where the app begins its
            // update check.
            idle(1400);
            // Waits up to 30 s on each live thread whose stack holds a TvActivity frame, which
            // covers the background download and check.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().equals(TvActivity.class.getName()))) t.join(30000);
            }
            // Runs main-thread work those threads posted before they ended.
            idle();
            // The stand-in prints each request before it answers it, so all of them are in the pipe now.
            requests.clear();
            while (out.ready()) requests.add(out.readLine());
        } finally {
            // In finally, so the server process is stopped even when the activity start or a join
            // throws.
            server.destroy();
        }
        Intent install = null;
        // Drains every started intent and keeps the last VIEW one; null when none was started.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) if (Intent.ACTION_VIEW.equals(i.getAction())) install = i;
        return install;
    }

    /** The host's part: lets Robolectric read an APK's signatures, as Android does. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class ReadableApk {
        /**
         * Replaces the check with one that answers yes for any descriptor.
         */
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }
}
