/*
 * Tests the kiosk lock under Robolectric, plus the two ways KioskUtil hands the screen to another
 * app. Each lock test fakes the foreground app by adding a usage-stats entry with foreground(). It
 * then calls check(), which moves the main looper one check period ahead and returns the next
 * activity the app started. setUp prepares the process and the stub backend and starts the kiosk,
 * then runs one check so each test starts after that first pass. The launch tests read the started
 * intent, or the error that the stub backend stored.
 */
package de.norvifen.kiosk.util;

import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonObject;

import de.norvifen.kiosk.KioskActivity;
import de.norvifen.kiosk.TestBackend;
import de.norvifen.kiosk.TestDevice;
import de.norvifen.kiosk.TestProcess;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.pref.PrefUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk lock as AppContext runs it (KioskUtil.handleKioskMode every REGULAR_TIMEOUT on its
 * thread) on an activated device in kiosk mode, with the foreground app taken from usage stats.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskLockTest {
    private AppContext app;
    private BackendServer server;
    /**
     * Last-used time of the newest fake usage entry; foreground() keeps it strictly increasing.
     */
    private long lastUsed;

    @Before
    public void setUp() throws Exception {
        app = (AppContext) RuntimeEnvironment.getApplication();
        TestProcess.fresh(app);
        server = TestBackend.start();
        TestProcess.configure(app);
        server.reset();
        KioskUtil.startKiosk(app);
        // the lock waits 2250 ms after the last screen-off (the start counts as one)
        check();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Lets background tasks from the test finish before the process state is reset under them.
        TestProcess.awaitAsyncTasks();
        TestProcess.reset();
    }

    // J09
    @Test
    public void foreignAppIsReplacedUnlessAllowed() throws Exception {
        foreground("com.example.game");
        assertKiosk(check());

        // The radio package is allowed, but for only 1 second, so the first check leaves it in
        // front (null) and a later one does not.
        PrefUtils.setAppWhitelist(Collections.singleton("com.example.radio"));
        PrefUtils.setAppTimeout("com.example.radio", 1);
        foreground("com.example.radio");
        assertNull(check());
        // the timeout counts seconds of the wall clock since the app came to the front
        Thread.sleep(1100);
        assertKiosk(check());
    }

    // J10
    @Test
    public void externalAppAndDocumentViewerStart() throws Exception {
        ComponentName player = new ComponentName("com.example.radio", "com.example.radio.Player");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(player, launcher);
        KioskUtil.gotoExternalApp(app, "com.example.radio");
        // Only the launcher filter was registered for the package, so the launch intent must
        // resolve to Player.
        assertEquals(player, shadowOf(app).getNextStartedActivity().getComponent());

        // An unknown package starts nothing; instead an E1008 error naming the package reaches the
        // backend, which the test polls for.
        KioskUtil.gotoExternalApp(app, "com.example.missing");
        assertTrue(TestDevice.await(() -> !server.stored("errors").isEmpty(), 10));
        JsonObject error = server.stored("errors").get(0);
        assertEquals("E1008", error.get("ErrorCode").getAsString());
        assertEquals("com.example.missing", error.get("Detail").getAsString());
        assertNull(shadowOf(app).getNextStartedActivity());

        File document = new File(app.getCacheDir(), "guide.pdf");
        // The file holds only a PDF header, enough for the type lookup to pick the mapped viewer.
        Files.write(document.toPath(), "%PDF-1.4".getBytes("US-ASCII"));
        PrefUtils.setContentTypePackageName("application/pdf", "com.example.pdf");
        KioskUtil.gotoDocumentViewer(app, document.getPath(), null);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.pdf", viewer.getPackage());
        assertEquals(Uri.fromFile(document), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
        // Exact equality, so the viewer intent carries these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, viewer.getFlags());
        // the viewer has 5 s before the lock takes over again
        foreground("com.example.pdf");
        assertNull(check());
    }

    /**
     * Lets one period of the app's kiosk check pass and waits until it has run on the app's
     * thread; returns the activity it started, if any.
     */
    private Intent check() throws InterruptedException {
        // Advancing the clock by one period lets the scheduled check fire. The latch runnable is
        // posted after it on the app's thread, so its countdown shows the check has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppContext.REGULAR_TIMEOUT));
        CountDownLatch done = new CountDownLatch(1);
        app.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Runs what the check posted back to the main looper, so any activity start is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void foreground(String packageName) {
        long now = System.currentTimeMillis();
        // Two calls in the same millisecond, at 1000, give 1000 and then 1001, so the later entry
        // is always the newer one.
        lastUsed = Math.max(now, lastUsed + 1);
        ShadowUsageStatsManager usageStats = shadowOf(app.getSystemService(UsageStatsManager.class));
        // The entry spans from 1 s before to 60 s after now, so it covers the current time
        // whenever the check queries it.
        usageStats.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName)
                .setFirstTimeStamp(now - 1000)
                .setLastTimeStamp(now + 60_000)
                .setLastTimeUsed(lastUsed)
                .build());
    }

    private static void assertKiosk(Intent intent) {
        assertNotNull("the kiosk did not come back", intent);
        assertEquals(KioskActivity.class.getName(), intent.getComponent().getClassName());
        // Tested with a mask because the intent may also carry other flags.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
