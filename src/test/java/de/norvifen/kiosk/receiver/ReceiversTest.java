/*
 * Drives the app's broadcast receivers the way alarms and system broadcasts reach them. It checks
 * their effects on alarms, wake locks, broadcasts, EventBus events and the reports stored by the
 * local backend. setUp gives each test a fresh TestProcess state, a started and reset
 * BackendServer and a registered EventBus subscriber. tearDown waits for pending async work before
 * it unregisters and resets, so late work cannot reach the next test. Alarms are found by their
 * PendingIntent's target class and fired through ShadowAlarmManager, and work posted to
 * AppContext's or the internet receiver's handler is awaited by posting a latch behind it.
 */
package de.norvifen.kiosk.receiver;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.BrowserActivity;
import de.norvifen.kiosk.KioskActivity;
import de.norvifen.kiosk.TestBackend;
import de.norvifen.kiosk.TestDevice;
import de.norvifen.kiosk.TestProcess;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.app.KioskState;
import de.norvifen.kiosk.event.DayDreamEvent;
import de.norvifen.kiosk.event.GoToWebsiteEvent;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.NetworkUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The receivers as the system and AppContext's alarms call them: heartbeat chain and watchdog,
 * lifecycle reports, screen and daydream, display plan and power, planned restart, internet watchdog.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * Base of the captive-portal URLs; the login URL appends /login to it.
     */
    private static final String PORTAL = "http://checkip.kioskvendor.example/portal";

    /** EventBus calls public methods of public classes only. */
    public static class Events {
        /**
         * The queue lets a test poll events in arrival order once the main looper has delivered
         * them.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        public void onEvent(DayDreamEvent event) {
            received.add(event);
        }

        public void onEvent(GoToWebsiteEvent event) {
            received.add(event);
        }
    }

    private final Events events = new Events();
    private AppContext app;
    private ShadowAlarmManager alarms;
    private BackendServer server;

    @Before
    public void setUp() {
        app = (AppContext) RuntimeEnvironment.getApplication();
        TestProcess.fresh(app);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        server = TestBackend.start();
        server.reset();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() throws InterruptedException {
        TestProcess.awaitAsyncTasks();
        EventBus.getDefault().unregister(events);
        // Started again in case a test stopped the backend, so the next test finds it running.
        TestBackend.start();
        server.reset();
        TestProcess.reset();
    }

    // J41
    @Test
    public void heartbeatAlarmChainAndWatchdog() throws Exception {
        TestProcess.configure(app);
        // Reset again so that only the reports sent from here on are counted.
        server.reset();
        // The interval is stored in seconds; times 1000 gives the alarm spacing in milliseconds.
        long interval = PrefUtils.getHeartBeatInterval() * 1000L;

        long before = System.currentTimeMillis();
        // Firing the heartbeat runs the receiver, which sends the two heartbeat broadcasts,
        // reports with reason Interval and schedules the next alarm.
        fire(alarm(HeartBeatAlarmReceiver.class));
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        assertTrue(actions.containsAll(Arrays.asList("com.google.android.intent.action.GTALK_HEARTBEAT",
                "com.google.android.intent.action.MCS_HEARTBEAT")));
        assertTrue(TestDevice.await(() -> TestProcess.sentReasons(server).contains("Interval"), 20));
        ScheduledAlarm next = alarm(HeartBeatAlarmReceiver.class);
        assertEquals(AlarmManager.RTC_WAKEUP, next.type);
        // The next alarm must be one interval after some moment during the firing; e.g. with a 300
        // s interval and before at 1000, it is at least 301000.
        assertTrue(next.triggerAtTime >= before + interval && next.triggerAtTime <= System.currentTimeMillis() + interval);

        // the chain breaks; the watchdog leaves it while the last heartbeat is younger than interval + 5 min
        app.getSystemService(AlarmManager.class).cancel(next.operation);
        // With the next heartbeat cancelled, only the control alarm can restore the chain.
        ScheduledAlarm control = alarm(HeartBeatAlarmControlReceiver.class);
        fire(control);
        TestProcess.awaitAsyncTasks();
        // The last heartbeat is still recent, so the watchdog leaves the chain broken.
        assertNull(alarm(HeartBeatAlarmReceiver.class));

        // One second past the limit; e.g. a 300 s interval gives a last heartbeat 601 s ago.
        app.setLastHeartbeatTime(System.currentTimeMillis() - interval - 5 * 60_000 - 1000);
        fire(alarm(HeartBeatAlarmControlReceiver.class));
        TestProcess.awaitAsyncTasks();
        assertNotNull(alarm(HeartBeatAlarmReceiver.class));
    }

    // J42
    @Test
    public void bootUpdateAndShutdownAreReported() throws Exception {
        TestProcess.configure(app);
        server.reset();

        // The boot report is expected as one systeminfo record whose Code is TEST1.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(TestDevice.await(() -> server.stored("systeminfo").size() == 1, 20));
        JsonObject info = server.stored("systeminfo").get(0);
        assertEquals("TEST1", info.get("Code").getAsString());
        assertTrue(info.has("AudioInfo") && info.has("WifiState") && info.has("MemoryInfo"));

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The package update adds a second systeminfo record and a report with reason Update.
        assertTrue(TestDevice.await(() -> server.stored("systeminfo").size() == 2 && TestProcess.sentReasons(server).contains("Update"), 20));

        // A userspace-only shutdown is reported with its extra spelled out, a plain one as just
        // Shutdown.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN).putExtra("android.intent.extra.SHUTDOWN_USERSPACE_ONLY", true));
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(TestDevice.await(() -> TestProcess.sentReasons(server).containsAll(Arrays.asList(
                "Shutdown: android.intent.extra.SHUTDOWN_USERSPACE_ONLY = true", "Shutdown")), 20));
    }

    // J44
    @Test
    public void screenOffStartsDaydreamWhileCharging() throws Exception {
        KioskUtil.startKiosk(app);
        PrefUtils.setDayDream(true);
        PrefUtils.setDayDreamDependsOnPower(true);
        ComponentName somnambulator = new ComponentName("com.android.systemui", "com.android.systemui.Somnambulator");

        // The sticky battery broadcast sets the charging state; while discharging, screen-off
        // starts nothing.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        screen(Intent.ACTION_SCREEN_OFF);
        assertFalse(KioskState.isScreenOn());
        assertNull(shadowOf(app).getNextStartedActivity());
        screen(Intent.ACTION_SCREEN_ON);
        assertTrue(KioskState.isScreenOn());

        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        screen(Intent.ACTION_SCREEN_OFF);
        // Charging plus screen-off starts the system dream activity by component name.
        assertEquals(somnambulator, shadowOf(app).getNextStartedActivity().getComponent());

        // The dreaming broadcasts update KioskState and post DayDreamEvents, which arrive once the
        // main looper idles.
        app.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(KioskState.isDayDreaming());
        assertFalse(((DayDreamEvent) events.received.poll()).isStopped());
        screen(Intent.ACTION_SCREEN_ON);
        screen(Intent.ACTION_SCREEN_OFF);
        // already dreaming
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STOPPED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(KioskState.isDayDreaming());
        assertTrue(((DayDreamEvent) events.received.poll()).isStopped());

        // each change of the screen state is reported
        List<String> reported = Collections.nCopies(5, "Screen");
        // Five Screen reasons: off, on, off, on, off. The await result is ignored, and the
        // assertEquals below gives the failure message.
        TestDevice.await(() -> TestProcess.queuedReasons(app).equals(reported), 20);
        assertEquals(reported, TestProcess.queuedReasons(app));
    }

    // J45
    @Test
    public void wakeUpAndSleepPlan() throws Exception {
        // Times are seconds from midnight: 7 h is 25200 and 22 h is 79200.
        PrefUtils.setScreenOnTime(7 * 3600);
        PrefUtils.setScreenOffTime(22 * 3600);
        app.updateWakeUpAndSleepPlan();
        // Both plan alarms target AlarmReceiver and differ only in the standbyMode extra.
        ScheduledAlarm wakeup = alarm(AlarmReceiver.class, "wakeup");
        ScheduledAlarm standby = alarm(AlarmReceiver.class, "standby");
        assertEquals(7 * 3600, secondsOfDay(wakeup.triggerAtTime));
        assertEquals(22 * 3600, secondsOfDay(standby.triggerAtTime));

        fire(wakeup);
        // Waking up takes the wake lock and tells the browser to switch the screen on.
        assertTrue(app.isWakeLockHeld());
        assertEquals(BrowserActivity.ACTION_SCREEN_ON, lastBroadcast());
        // each alarm makes the plan anew
        awaitApp();
        // No clock time passed, so the rebuilt plan puts wakeup at the same next 07:00.
        assertEquals(wakeup.triggerAtTime, alarm(AlarmReceiver.class, "wakeup").triggerAtTime);

        fire(alarm(AlarmReceiver.class, "standby"));
        assertFalse(app.isWakeLockHeld());
        // Standby releases the wake lock and sets the grace time to the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime(), KioskState.getGraceTime());
        awaitApp();

        // with a dark screen the screen stays on and the browser darkens it
        PrefUtils.setKeepDisplayOnDarkScreen(true);
        fire(alarm(AlarmReceiver.class, "standby"));
        assertEquals(BrowserActivity.ACTION_SCREEN_OFF, lastBroadcast());

        // This intent carries no standbyMode, and the receiver answers it with a toast.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Something went wrong..", ShadowToast.getTextOfLatestToast());
    }

    // J45
    @Test
    public void powerKeepsTheScreenOnAndTemporaryWakeLockEnds() throws Exception {
        PrefUtils.setDisplayAlwaysOn(true);
        PrefUtils.setKeepDisplayOnDependingOnPower(true);

        // The sticky status is set before the power broadcast, so charging is what the receiver
        // finds.
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isWakeLockHeld());
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isWakeLockHeld());
        // Each power change queues one report with reason Power.
        TestDevice.await(() -> TestProcess.queuedReasons(app).size() == 2, 20);
        assertEquals(Arrays.asList("Power", "Power"), TestProcess.queuedReasons(app));

        // AppContext keeps the screen on for a minute after the start
        PowerManager.WakeLock temporary = (PowerManager.WakeLock) field(AppContext.class, app, "temporaryWakeLock");
        // Taken by reflection from the private field; firing WakeLockReceiver's alarm releases it.
        assertTrue(temporary.isHeld());
        fire(alarm(WakeLockReceiver.class));
        assertFalse(temporary.isHeld());
    }

    // J46
    @Test
    public void plannedRestartRestartsTheApp() throws Exception {
        TestProcess.configure(app);
        // configure stores the seed, so the restart alarm is already pending.
        ScheduledAlarm restart = alarm(RestartAlarmReceiver.class);
        // the seed's RestartTime
        assertEquals(3 * 3600, secondsOfDay(restart.triggerAtTime));

        // Firing it schedules KioskActivity at most 750 ms ahead and kills the app's own process.
        fire(restart);
        ScheduledAlarm start = alarm(KioskActivity.class);
        assertTrue(shadowOf(start.operation).isActivityIntent());
        assertTrue(start.triggerAtTime - System.currentTimeMillis() <= 750);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // J47
    @Test
    public void noInternetEscalatesToReboot() throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // A disabled network that the check is expected to enable again.
        WifiConfiguration hotel = new WifiConfiguration();
        hotel.SSID = "\"Hotel\"";
        hotel.status = WifiConfiguration.Status.DISABLED;
        int hotelId = wifi.addNetwork(hotel);
        // Wi-Fi is off too, so the first check has to switch both on.
        wifi.setWifiEnabled(false);
        // The wake lock the check holds while there is no internet.
        PowerManager.WakeLock internet = (PowerManager.WakeLock) field(AppContext.class, app, "internetWakeLock");
        PowerManager powerManager = app.getSystemService(PowerManager.class);

        // With the backend stopped the check request fails, which counts as no internet.
        TestBackend.stop();
        checkInternet();
        // first Wi-Fi and its disabled networks are switched on, and the device kept awake
        assertTrue(wifi.isWifiEnabled());
        assertTrue(shadowOf(wifi).isNetworkEnabled(hotelId));
        assertTrue(internet.isHeld());

        // offline for an hour: a device up for less than a day does not reboot, one up for longer does
        TestProcess.set(NetworkUtil.class, "noInternetSince", System.currentTimeMillis() - 61 * 60_000);
        TestProcess.set(NetworkUtil.class, "lastActionTime", System.currentTimeMillis() - 4 * 60_000);
        checkInternet();
        assertEquals(0, shadowOf(powerManager).getTimesRebooted());
        TestProcess.set(NetworkUtil.class, "lastActionTime", System.currentTimeMillis() - 4 * 60_000);
        // Advancing the clock 25 h takes the uptime past a day, so the same offline state now
        // reboots once.
        ShadowSystemClock.advanceBy(Duration.ofHours(25));
        checkInternet();
        assertEquals(1, shadowOf(powerManager).getTimesRebooted());

        // With the backend back, the check succeeds, marks the connection up and releases the wake
        // lock.
        TestBackend.start();
        checkInternet();
        assertTrue(CheckInternetAlarmReceiver.isConnected());
        assertFalse(internet.isHeld());
    }

    // J47
    @Test
    public void captivePortalIsLoggedIntoOrShown() throws Exception {
        // The backend now answers the check as a captive portal would.
        server.setCaptivePortal(true);
        PrefUtils.setInternetLoginUrl(PORTAL + "/login");
        checkInternet();
        // With a login URL set, the check sends a login that the backend stores under
        // portallogins.
        assertTrue(TestDevice.await(() -> server.stored("portallogins").size() == 1, 20));
        checkInternet();
        // The second check passes, so the login has lifted the portal.
        assertTrue(CheckInternetAlarmReceiver.isConnected());

        // without a login URL the portal page is shown
        server.setCaptivePortal(true);
        PrefUtils.setInternetLoginUrl(null);
        PrefUtils.setCaptivePortalUrl(PORTAL);
        checkInternet();
        // Without a login URL, the check posts a GoToWebsiteEvent for the portal page and stays
        // disconnected.
        assertEquals(PORTAL, ((GoToWebsiteEvent) events.received.poll()).getWebsite());
        assertFalse(CheckInternetAlarmReceiver.isConnected());
    }

    /** The pending alarm AppContext or a receiver set for the target, with the standby mode when given. */
    private ScheduledAlarm alarm(Class<?> target, String... standbyMode) {
        // Returns the first match and null when none matches; alarms whose PendingIntent was
        // cancelled are skipped.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = alarm.operation == null || shadowOf(alarm.operation).isCanceled()
                    ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(target.getName())
                    && (standbyMode.length == 0 || standbyMode[0].equals(intent.getStringExtra("standbyMode")))) {
                return alarm;
            }
        }
        return null;
    }

    private void fire(ScheduledAlarm alarm) {
        assertNotNull("no alarm", alarm);
        alarms.fireAlarm(alarm);
        // Idling runs the receiver's main-thread work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires AppContext's internet check alarm and waits until the check has run on its thread. */
    private void checkInternet() throws Exception {
        fire(alarm(CheckInternetAlarmReceiver.class));
        // A runnable posted to the receiver's handler runs only after the check queued before it,
        // so the latch opens once the check is done.
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) field(CheckInternetAlarmReceiver.class, null, "_handler")).post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private void screen(String action) throws InterruptedException {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        awaitApp();
    }

    /**
     * Sticky, so later lookups of the battery state receive it; level 80 of scale 100 reads as 80
     * %.
     */
    private void battery(int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /** Waits until the work posted to AppContext's thread so far has run. */
    private void awaitApp() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Relies on app.post running tasks in order; the idle afterwards delivers whatever that
        // work posted back to the main looper.
        app.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the last entry in the shadow's list.
        return intents.get(intents.size() - 1).getAction();
    }

    /** A private field, static for a null owner. */
    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        // setAccessible lifts the private access check, and field.get ignores the owner for a
        // static field.
        field.setAccessible(true);
        return field.get(owner);
    }

    private static int secondsOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Also asserts the time lies within the next 24 hours, so the time of day identifies the
        // next occurrence.
        assertTrue(time > System.currentTimeMillis() && time <= System.currentTimeMillis() + 24 * 3600_000L);
        // Local time of day in seconds; e.g. 22:00:00 gives 79200.
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
    }
}
