/*
 * Robolectric tests that drive the app's first run through its activities: starting MainActivity,
 * KioskActivity or a setup screen either routes on to the first unmet step or acts on the screen's
 * buttons, and each test checks the intents, toasts, preferences and stored Wi-Fi networks that
 * result. State is shared through PrefUtils, the shadow application's queue of started activities,
 * ShadowToast, the default EventBus and the backend's stored requests. setUp rebuilds process,
 * backend and device state before every test, and tearDown waits for background tasks before
 * resetting. Work the app does off the main thread is observed by polling with TestDevice.await or
 * by blocking on the ConfigResponseEvent queue, not by idling the looper.
 */
package de.norvifen.kiosk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.event.ConfigResponseEvent;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.ui.FakeLauncherActivity;
import de.norvifen.kiosk.util.KioskUtil;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first run of a device: launch routing, crash report, terms, Wi-Fi, activation and launcher
 * (jobs J01-J07), against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {
    /**
     * The application under test, shared by all helpers for preferences, system services and the
     * started-activity queue.
     */
    private AppContext app;
    /**
     * Backend the app sends requests to; stored(kind) returns the JSON bodies it holds for that
     * kind, such as "logs" or "errors".
     */
    private BackendServer server;

    @Before
    public void setUp() {
        app = (AppContext) RuntimeEnvironment.getApplication();
        TestProcess.fresh(app);
        server = TestBackend.start();
        // Reset follows start so that assertions on stored requests see only this test's traffic.
        server.reset();
        TestDevice.setUp(app);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Background tasks are awaited before the process is reset, so work begun by one test
        // cannot land in the next test's state.
        TestProcess.awaitAsyncTasks();
        TestProcess.reset();
        // the activities Robolectric leaves resumed stay subscribed otherwise
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    // J01
    @Test
    public void launchOpensTheFirstUnmetStep() {
        // On a fresh device the first unmet step is the terms screen; launch also asserts that
        // MainActivity finished.
        assertStarts(TermsActivity.class, launch(MainActivity.class));
        // Accepting the terms starts KioskActivity from another thread, so the start is polled for
        // with awaitStart.
        Robolectric.buildActivity(TermsActivity.class).setup().get().findViewById(R.id.acceptButton).performClick();
        assertStarts(KioskActivity.class, awaitStart());

        // Without usage access, KioskActivity itself sends the user to the usage-access settings
        // and shows the toast checked next.
        Intent next = launch(KioskActivity.class);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next.getAction());
        assertEquals("Please add the permission for 'Kiosk' and restart the App.", ShadowToast.getTextOfLatestToast());
        TestDevice.grantUsageAccess(app);
        // With usage access granted, the next gap is the overlay permission, requested for this
        // package through a package: URI.
        next = launch(MainActivity.class);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertEquals("package:" + app.getPackageName(), next.getDataString());
        TestDevice.grantOverlay();
        // Routing reaches the launcher preparation only with both permissions, and kiosk mode is
        // already on by then.
        assertStarts(PrepareToSetAsLauncherActivity.class, launch(MainActivity.class));
        assertTrue(PrefUtils.isKioskModeActive());
        TestDevice.pickAppAsLauncher(app);
        // Once the app is HOME, the remaining step is activation by code.
        assertStarts(InitConfigActivity.class, launch(MainActivity.class));
        // the user types the code once the screen has answered its first, empty request (J05)
        int toasts = ShadowToast.shownToastCount();
        InitConfigActivity activation = Robolectric.buildActivity(InitConfigActivity.class).setup().get();
        // toasts was read before setup, so only a toast raised by this screen's own empty request
        // ends the wait.
        assertTrue(TestDevice.await(() -> ShadowToast.shownToastCount() > toasts, 30));
        ((EditText) activation.findViewById(R.id.init_config_edit)).setText("TEST1");
        activation.findViewById(R.id.init_config_next).performClick();
        assertStarts(KioskActivity.class, awaitStart());
        // Without a browser-mode setting the configuration counts as native; clearing it flips the
        // route to BrowserActivity.
        assertStarts(NativeActivity.class, launch(KioskActivity.class));
        // a browser-mode configuration
        PrefUtils.setNative(false);
        assertStarts(BrowserActivity.class, launch(KioskActivity.class));

        // neither start on boot nor kiosk mode: the launcher the device had before
        PrefUtils.setStartOnBoot(false);
        PrefUtils.setKioskModeActive(false);
        // With start on boot and kiosk mode both off, MainActivity hands HOME to the launcher
        // package saved when the terms were accepted.
        next = launch(MainActivity.class);
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertEquals(TestDevice.LAUNCHER_PACKAGE, next.getPackage());
    }

    // J02
    @Test
    public void onlyARecentCrashIsReported() throws InterruptedException {
        // The device is configured first, and the reset then drops the requests that configuring
        // sent.
        TestProcess.configure(app);
        server.reset();
        // the device has been up for a while; no configuration reload comes in between
        PrefUtils.setAutoConfigUpdate(false);
        // Advancing the clock 15 seconds keeps both crash times positive: with now of at least
        // 15000, they are at least 3000 and 13000.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        long now = SystemClock.elapsedRealtime();

        // Both crashes arrive as KioskActivity extras; per the assertions below, only the one 2
        // seconds old is reported, and the one 12 seconds old is not.
        Robolectric.buildActivity(KioskActivity.class, crash(now - 12000)).setup();
        Robolectric.buildActivity(KioskActivity.class, crash(now - 2000)).setup();

        // reports go out one after another, so the old crash would have sent its reports first
        assertTrue(TestDevice.await(() -> !server.stored("logs").isEmpty(), 30));
        List<JsonObject> errors = server.stored("errors");
        // Exactly one error, with code E1005, matched to the recent crash by the timestamp inside
        // its message.
        assertEquals(1, errors.size());
        assertEquals("E1005", errors.get(0).get("ErrorCode").getAsString());
        assertTrue(errors.get(0).get("StackTrace").getAsString().contains("crash at " + (now - 2000)));
        assertEquals(1, server.stored("logs").size());
        // The single log carries a non-empty LogCat capture.
        assertFalse(server.stored("logs").get(0).get("LogCat").getAsString().isEmpty());
    }

    // J03
    @Test
    public void termsAreAcceptedOrDeclined() {
        startKiosk();
        ActivityController<TermsActivity> declined = Robolectric.buildActivity(TermsActivity.class).setup();
        // startKiosk switched kiosk mode on; merely creating the terms screen switches it off
        // again.
        assertFalse(PrefUtils.isKioskModeActive());
        declined.get().findViewById(R.id.declineButton).performClick();
        assertTrue(declined.get().isFinishing());
        // Declining finishes the screen, starts nothing and leaves the terms unaccepted.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(PrefUtils.isTermsAccepted());

        // Without root the app asks for the permissions of its manifest that it does not hold yet;
        // Robolectric's package manager counts them all as held, so it goes on at once.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        terms.findViewById(R.id.acceptButton).performClick();
        assertStarts(KioskActivity.class, awaitStart());
        assertTrue(PrefUtils.isTermsAccepted());
        // the launcher the device had is kept for leaving kiosk mode
        assertEquals(TestDevice.LAUNCHER_PACKAGE, PrefUtils.getDefaultLauncherPackage());
        assertTrue(terms.isFinishing());
    }

    // J04
    @Test
    public void wifiSetupStoresOneNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // No active network, so the activation screen sends the user to Wi-Fi selection at once,
        // on the main thread.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(InitConfigActivity.class).setup();
        assertStarts(SelectWifiActivity.class, shadowOf(app).getNextStartedActivity());

        SelectWifiActivity activity = Robolectric.buildActivity(SelectWifiActivity.class).setup().get();
        activity.findViewById(R.id.manual_wifi_button).performClick();
        // Saving with empty fields stores nothing and keeps the manual panel open.
        activity.findViewById(R.id.save_manual_button).performClick();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.manual_panel).getVisibility());

        ((EditText) activity.findViewById(R.id.ssid_input)).setText("Lobby");
        ((EditText) activity.findViewById(R.id.password_input)).setText("secret");
        activity.findViewById(R.id.save_manual_button).performClick();
        // Runs whatever the save posted to the main looper before the network list is read.
        shadowOf(getMainLooper()).idle();
        // SSID and key are stored in double quotes, the form WifiConfiguration uses for plain-text
        // values.
        WifiConfiguration lobby = network(wifi, "\"Lobby\"");
        assertEquals("\"secret\"", lobby.preSharedKey);
        assertTrue(lobby.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // After a save the screen shows progress and hides the manual panel while it waits for a
        // connection.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.manual_panel).getVisibility());

        // a scanner app reads the QR code
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        // A scanner activity with a SCAN filter in the default category is registered, so the
        // app's implicit scan intent resolves.
        packageManager.addActivityIfNotPresent(scanner);
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(scanner, scan);
        // A nopass code yields an open network, key management NONE, bringing the count to 2 with
        // Lobby.
        scanQrCode(activity, "WIFI:T:nopass;S:Guest;;");
        assertTrue(network(wifi, "\"Guest\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(2, wifi.getConfiguredNetworks().size());
        // Text that is not a Wi-Fi code is refused with a toast and adds no network.
        scanQrCode(activity, "https://example.org");
        assertEquals("no wifi code", ShadowToast.getTextOfLatestToast());
        assertEquals(2, wifi.getConfiguredNetworks().size());

        // A connected Wi-Fi network plus the connectivity broadcast is what closes the selection
        // screen.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    // J05
    @Test
    public void activationWithACode() throws InterruptedException {
        // Registered before the activity starts, so the answer to the first, empty request is
        // caught; poll returns null after 30 seconds, which fails the test.
        TestProcess.ConfigEvents answers = new TestProcess.ConfigEvents();
        EventBus.getDefault().register(answers);
        ActivityController<InitConfigActivity> controller = Robolectric.buildActivity(InitConfigActivity.class).setup();
        InitConfigActivity activity = controller.get();
        // onResume sends the empty field at once
        assertFalse(answers.received.poll(30, TimeUnit.SECONDS).isSuccess());
        assertTrue(TestDevice.await(() -> ShadowToast.showedToast(activity.getString(R.string.error_config)), 5));

        EditText code = activity.findViewById(R.id.init_config_edit);
        // Clearing the toast record keeps the earlier error toast from satisfying the next wait.
        ShadowToast.reset();
        code.setText("WRONG");
        activity.findViewById(R.id.init_config_next).performClick();
        ConfigResponseEvent refused = answers.received.poll(30, TimeUnit.SECONDS);
        assertFalse(refused.isSuccess());
        // no server text: the app's own configuration error, not the failed request's URL
        assertNull(refused.getErrorMessage());
        assertTrue(TestDevice.await(() -> ShadowToast.showedToast(activity.getString(R.string.error_config)), 5));
        // A refused code is not saved, and the screen stays open with the field enabled for
        // another try.
        assertNull(PrefUtils.getCode());
        assertFalse(activity.isFinishing());
        assertTrue(code.isEnabled());

        // the answer comes while the user is away from the screen: back on it, the field goes out again
        activity.findViewById(R.id.init_config_next).performClick();
        controller.pause();
        // The answer is delivered even while the screen is paused; resuming sends the field again
        // and yields a second refusal.
        assertFalse(answers.received.poll(30, TimeUnit.SECONDS).isSuccess());
        controller.resume();
        ConfigResponseEvent again = answers.received.poll(30, TimeUnit.SECONDS);
        assertTrue(again != null && !again.isSuccess());
        // The field is disabled while a request is pending, so its re-enabling marks the second
        // answer as handled.
        assertTrue(TestDevice.await(code::isEnabled, 5));

        code.setText("TEST1");
        activity.findViewById(R.id.init_config_next).performClick();
        assertStarts(KioskActivity.class, awaitStart());
        // A valid code shows the wait toast, marks the device configured, stores the code and
        // closes the screen.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.please_wait)));
        assertTrue(PrefUtils.isConfigured());
        assertEquals("TEST1", PrefUtils.getCode());
        assertTrue(activity.isFinishing());
        EventBus.getDefault().unregister(answers);
    }

    // J07
    @Test
    public void launcherChooserOpensTwice() {
        startKiosk();
        ActivityController<PrepareToSetAsLauncherActivity> controller = Robolectric.buildActivity(PrepareToSetAsLauncherActivity.class).setup();
        PrepareToSetAsLauncherActivity activity = controller.get();
        // Creating the preparation screen also switches kiosk mode off.
        assertFalse(PrefUtils.isKioskModeActive());

        activity.findViewById(R.id.prepare_launcher_next).performClick();
        assertEquals(activity.getString(R.string.home_app_prepare_text), ShadowToast.getTextOfLatestToast());
        assertHomeChooser(shadowOf(app).getNextStartedActivity());
        // The first click shows the hint toast, opens the HOME chooser and leaves
        // FakeLauncherActivity in its default enabled state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, FakeLauncherActivity.class)));

        // back from the chooser, it opens again with the second hint
        controller.pause().resume();
        assertHomeChooser(shadowOf(app).getNextStartedActivity());
        TextView hint = activity.findViewById(R.id.prepare_launcher_help);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(activity.getString(R.string.prepare_second_step), hint.getText().toString());

        // Once the app is HOME, resuming starts nothing and hides the hint.
        TestDevice.pickAppAsLauncher(app);
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.INVISIBLE, hint.getVisibility());
    }

    private void startKiosk() {
        KioskUtil.startKiosk(app);
        assertTrue(PrefUtils.isKioskModeActive());
    }

    /**
     * Clicks scan, takes the for-result intent, returns RESULT_OK with the text as SCAN_RESULT,
     * then idles so the result is handled.
     */
    private void scanQrCode(Activity activity, String text) {
        activity.findViewById(R.id.scan_qrcode_button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the first stored network whose SSID equals the quoted ssid; otherwise it fails the
     * test with the missing name.
     */
    private static WifiConfiguration network(WifiManager wifi, String ssid) {
        for (WifiConfiguration configuration : wifi.getConfiguredNetworks()) {
            if (ssid.equals(configuration.SSID)) {
                return configuration;
            }
        }
        throw new AssertionError("no network " + ssid);
    }

    /**
     * The message embeds the crash time, so the error report can be traced back to the crash that
     * produced it.
     */
    private static Intent crash(long time) {
        return new Intent().putExtra("crash_time", time).putExtra("crash_exception", new IllegalStateException("crash at " + time));
    }

    /** Starts the activity as HOME or the app's restart does; it routes on and closes. */
    private Intent launch(Class<? extends Activity> activityClass) {
        // setup runs create, start and resume; a routing activity must finish, and the started
        // intent it left is removed from the queue and returned, or null if there is none.
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    /** The activity the app starts from one of its threads. */
    private Intent awaitStart() {
        // peek leaves the intent in the queue until getNextStartedActivity takes it.
        assertTrue(TestDevice.await(() -> shadowOf(app).peekNextStartedActivity() != null, 30));
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertStarts(Class<? extends Activity> activityClass, Intent intent) {
        // Only the component's class name is compared; an intent without a component throws here.
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
    }

    private static void assertHomeChooser(Intent intent) {
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
        // No package keeps the intent implicit, so the system offers every HOME app to choose
        // from.
        assertNull(intent.getPackage());
    }
}
