package de.norvifen.kiosk;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.app.KioskState;
import de.norvifen.kiosk.event.ConfigResponseEvent;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.receiver.CheckInternetAlarmReceiver;
import de.norvifen.kiosk.receiver.HeartBeatAlarmReceiver;
import de.norvifen.kiosk.sync.DataSyncService;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.NetworkUtil;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.backend.BackendServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's process as the kiosk-lock and receiver tests need it. A device starts the app in a new
 * process, but Robolectric keeps the statics of the app's classes from one test to the next (one
 * class loader per sandbox), with times of an earlier test's clock in them; fresh() puts back the
 * start values of the statics these jobs rest on. configure() activates the device with the
 * stand-in server's code, as the activation screen does.
 */
public final class TestProcess {

    /** EventBus calls public methods of public classes only. */
    public static class ConfigEvents {
        final BlockingQueue<ConfigResponseEvent> received = new LinkedBlockingQueue<>();

        public void onEvent(ConfigResponseEvent event) {
            received.add(event);
        }
    }

    private TestProcess() {
    }

    /** Fresh statics for this test's app. */
    public static void fresh(AppContext app) {
        reset();
        NetworkUtil.init(app);
    }

    /** The statics back at their start values, so that the next test's app sets them up anew. */
    public static void reset() {
        // the preferences of the current app, not those an earlier app opened
        set(PrefUtils.class, "_sharedPreferences", null);
        set(KioskState.class, "screenState", true);
        set(KioskState.class, "lastScreenOff", 0L);
        set(KioskState.class, "graceTime", 0L);
        set(KioskState.class, "dayDreamState", false);
        set(KioskUtil.class, "lastRestart", 0L);
        set(KioskUtil.class, "whiteListTimeStamp", -1L);
        set(KioskUtil.class, "lastActivePackageName", null);
        set(KioskUtil.class, "lastActivePackageStartTime", 0L);
        set(CheckInternetAlarmReceiver.class, "lastState", null);
        set(CheckInternetAlarmReceiver.class, "lastKnownPublicIp", null);
        set(HeartBeatAlarmReceiver.class, "lastGmsHeartbeat", 0L);
        set(NetworkUtil.class, "isInternetReachable", false);
        set(NetworkUtil.class, "lastActionTime", 0L);
        set(NetworkUtil.class, "noInternetSince", 0L);
        set(NetworkUtil.class, "lastWifiRestart", 0L);
        set(NetworkUtil.class, "lastWifiReassociate", 0L);
        // AppContext.onCreate finds it initialised by an earlier app otherwise
        set(NetworkUtil.class, "context", null);
        // the sync adapter is built on the app that first binds the sync service
        set(DataSyncService.class, "syncAdapter", null);
    }

    /**
     * Waits until the AsyncTasks started so far have run (AsyncTask.execute runs them one at a time),
     * a few rounds, since a list's requery may start one more when a change came in meanwhile.
     * At the end of a test it lets the lists' requeries finish before Robolectric takes the content
     * providers away: a query without provider returns null, and the crash handler would end the JVM.
     */
    public static void awaitAsyncTasks() throws InterruptedException {
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    public static void configure(AppContext app) throws InterruptedException {
        ConfigEvents events = new ConfigEvents();
        EventBus.getDefault().register(events);
        try {
            app.loadConfiguration("TEST1");
            ConfigResponseEvent event = events.received.poll(30, TimeUnit.SECONDS);
            assertNotNull("no ConfigResponseEvent", event);
            assertTrue(event.isSuccess());
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    public static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The reasons of the heartbeats the server has stored, in order. */
    public static List<String> sentReasons(BackendServer server) {
        List<String> reasons = new ArrayList<>();
        for (JsonObject heartbeat : server.stored("heartbeats")) {
            reasons.add(heartbeat.get("Reason").getAsString());
        }
        return reasons;
    }

    /** The reasons of the heartbeats still queued in the cache, in order. */
    public static List<String> queuedReasons(AppContext app) {
        List<String> reasons = new ArrayList<>();
        // the provider answers DISTINCT rows, so the _id keeps equal reasons apart
        try (Cursor cursor = app.getContentResolver().query(CacheDataProvider.URI_HEARTBEAT,
                new String[] { "_id", "reason" }, null, null, "_id")) {
            while (cursor.moveToNext()) {
                reasons.add(cursor.getString(1));
            }
        }
        return reasons;
    }
}
