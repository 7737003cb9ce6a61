/*
 * Drives the admin area of a configured kiosk device under Robolectric: the PIN dialog, the
 * settings with a configuration reload, the website whitelist, the service area, and leaving kiosk
 * mode. Each test starts from a fresh, configured process with kiosk mode started and a reset
 * backend, whose recorded requests and stored data some tests check. Teardown waits for background
 * tasks before resetting, then clears the EventBus default instance. Private helpers enter PINs,
 * open screens and dialogs, and read views.
 */
package de.norvifen.kiosk;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.ui.AdminPreferenceActivity;
import de.norvifen.kiosk.ui.PreferenceActivity;
import de.norvifen.kiosk.ui.PreferencesFragment;
import de.norvifen.kiosk.ui.PrepareToUnSetAsLauncherFragment;
import de.norvifen.kiosk.ui.Settings1Fragment;
import de.norvifen.kiosk.util.KioskUtil;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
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
 * The admin area of a configured device: PIN, settings, whitelist, service area, and leaving kiosk
 * mode (jobs J08, J12-J15), against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    private AppContext app;
    /**
     * Reset in setUp, so requests() and stored() reflect traffic after configuration.
     */
    private BackendServer server;

    @Before
    public void setUp() throws InterruptedException {
        app = (AppContext) RuntimeEnvironment.getApplication();
        TestProcess.fresh(app);
        server = TestBackend.start();
        TestDevice.setUp(app);
        TestProcess.configure(app);
        // Reset after configuring, so the "/v1/configuration" request that settingsReloadTheCode
        // looks for must come from its own reload.
        server.reset();
        // Kiosk mode is started here so the close and exit tests can see isKioskModeActive turn
        // false.
        KioskUtil.startKiosk(app);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Waits for background tasks first, so none of them runs against the state that reset
        // clears.
        TestProcess.awaitAsyncTasks();
        TestProcess.reset();
        // the activities Robolectric leaves resumed stay subscribed otherwise
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    // J12
    @Test
    public void pinOpensSettingsOrServiceArea() {
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        // the guest holds the date in the header for 2.5 s
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no ACTION_UP, so the hold lasts until the dialog shows;
        // the await below polls for it.
        activity.findViewById(R.id.dateContainer).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(TestDevice.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5));

        // "1234" is not the configured PIN: a toast says so and nothing starts.
        enterPin("1234", DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.pin_dialog_wrong), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity takes the intent off the queue, so each later check sees only
        // what the latest PIN entry started.
        assertNull(shadowOf(app).getNextStartedActivity());
        // the configured PIN
        activity.openPinDialog();
        // The positive button with the configured PIN opens the settings.
        enterPin("0000", DialogInterface.BUTTON_POSITIVE);
        assertEquals(PreferenceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the service area takes the configured PIN too; the fixed one no longer opens it
        activity.openPinDialog();
        // The neutral button with the same PIN opens the service area.
        enterPin("0000", DialogInterface.BUTTON_NEUTRAL);
        assertEquals(AdminPreferenceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.openPinDialog();
        // Nothing starts, so the service area no longer takes this fixed PIN.
        enterPin("9999999991", DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // J13
    @Test
    public void settingsReloadTheCode() {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.pref_title_code_value);
        View progress = activity.findViewById(R.id.init_config_pref_progressbar);
        // The code field starts with the code from the configuration set up in setUp.
        assertEquals("TEST1", code.getText().toString());

        // A single space counts as no code: the reload is refused with the subtitle toast and the
        // progress bar never shows.
        code.setText(" ");
        activity.findViewById(R.id.reload_config).performClick();
        assertEquals(activity.getString(R.string.init_config_subtitle), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, progress.getVisibility());

        code.setText("TEST1");
        activity.findViewById(R.id.reload_config).performClick();
        // With a valid code the progress bar shows at once; the toast "done" and its hiding come
        // later, from the background reload.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(TestDevice.await(() -> activity.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()), 30));
        assertTrue(TestDevice.await(() -> progress.getVisibility() == View.GONE, 5));
        assertTrue(PrefUtils.isConfigured());
        // Checks that the reload really reached the backend.
        assertTrue(server.requests().stream().anyMatch(exchange -> exchange.path().equals("/v1/configuration")));

        // Extended settings replace the container's fragment; the first back returns to
        // PreferencesFragment and the second finishes the activity.
        activity.findViewById(R.id.extended_settings).performClick();
        assertTrue(container(activity) instanceof Settings1Fragment);
        activity.onBackPressed();
        assertTrue(container(activity) instanceof PreferencesFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // J14
    @Test
    public void whitelistTakesValidDomainsOnly() {
        Settings1Fragment settings = openExtendedSettings();
        Dialog dialog = openWhitelist(settings);
        EditText entry = dialog.findViewById(R.id.whitelist_dialog_edit_new);
        ListView list = dialog.findViewById(R.id.dialog_open_scorecard_list);

        // An invalid entry is refused with a toast and never reaches the list.
        entry.setText("not a domain");
        dialog.findViewById(R.id.whitelist_dialog_add).performClick();
        assertEquals(settings.getString(R.string.validation_invalid_domain), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());

        entry.setText(" Example.ORG ");
        dialog.findViewById(R.id.whitelist_dialog_add).performClick();
        entry.setText("kiosk.example");
        dialog.findViewById(R.id.whitelist_dialog_add).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("http://example.org", list.getAdapter().getItem(0));
        // The delete button lives in the row view, so the row is built from the adapter to press
        // it.
        list.getAdapter().getView(0, null, list).findViewById(R.id.whitelist_dialog_delete).performClick();
        dialog.findViewById(R.id.whitelist_dialog_ok).performClick();
        assertEquals(Collections.singleton("http://kiosk.example"), PrefUtils.getWhitelistedWebsite());
        assertFalse(dialog.isShowing());

        // Cancel drops the changes
        dialog = openWhitelist(settings);
        ((EditText) dialog.findViewById(R.id.whitelist_dialog_edit_new)).setText("other.example");
        dialog.findViewById(R.id.whitelist_dialog_add).performClick();
        // The stored set still holds only the earlier entry, so "other.example" never got there.
        dialog.findViewById(R.id.whitelist_dialog_cancel).performClick();
        assertEquals(Collections.singleton("http://kiosk.example"), PrefUtils.getWhitelistedWebsite());
    }

    // J15
    @Test
    public void serviceAreaShowsTheDeviceAndActs() {
        AdminPreferenceActivity activity = Robolectric.buildActivity(AdminPreferenceActivity.class).setup().get();
        // The sticky broadcast is sent after the activity is built; idling the main looper lets
        // its receiver handle it. Level 80 on scale 100 gives 80 * 100.0 / 100 = 80, shown as
        // "80%".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
        shadowOf(getMainLooper()).idle();
        assertEquals("Name: 1.4.31\tCode: 127", text(activity, R.id.iqTabSoftwareTextView));
        // Site, room and code come from the configuration loaded in setUp.
        assertEquals("Hotel am Park", text(activity, R.id.siteName));
        assertEquals("101", text(activity, R.id.roomName));
        assertEquals("TEST1", text(activity, R.id.codeEditText));
        assertEquals("80%", text(activity, R.id.batteryStateTextView));
        assertEquals(activity.getString(R.string.battery_health_good), text(activity, R.id.batteryHealthTextView));
        assertFalse(text(activity, R.id.dateTextView).isEmpty());

        // The reload is checked by its "done" toast, awaited with a limit of 30.
        activity.findViewById(R.id.loadConfigButton).performClick();
        assertTrue(TestDevice.await(() -> activity.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()), 30));

        // Close app: kiosk mode ends, the device's launcher comes up
        activity.findViewById(R.id.closeAppButton).performClick();
        assertFalse(PrefUtils.isKioskModeActive());
        // Closing targets the home intent at the device's launcher package, with no chooser.
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(TestDevice.LAUNCHER_PACKAGE, launcher.getPackage());
        // The backend must also receive a heartbeat whose Reason is "StopKiosk".
        assertTrue(TestDevice.await(() -> server.stored("heartbeats").stream()
                .anyMatch(heartbeat -> heartbeat.get("Reason").getAsString().equals("StopKiosk")), 30));

        // Restart app: the process ends and an alarm brings the app back
        activity.findViewById(R.id.restartAppButton).performClick();
        // Restart ends the app's own process, so the app can come back only by a scheduled alarm.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        boolean restartPlanned = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms without a PendingIntent cannot name an activity and are skipped.
            Intent intent = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : null;
            // |= keeps the flag true once any alarm targets KioskActivity.
            restartPlanned |= intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(KioskActivity.class.getName());
        }
        assertTrue(restartPlanned);
    }

    // J08
    @Test
    public void leavingKioskModeOpensTheLauncherChooser() {
        Settings1Fragment settings = openExtendedSettings();
        Preference exit = settings.findPreference("pref_exit_ignore_value");
        // The click listener is called directly rather than through a click on the preference
        // list.
        exit.getOnPreferenceClickListener().onPreferenceClick(exit);
        PreferenceActivity activity = (PreferenceActivity) settings.getActivity();
        assertTrue(container(activity) instanceof PrepareToUnSetAsLauncherFragment);
        // Kiosk mode ends as soon as the exit preference is chosen, before the next button is
        // pressed.
        assertFalse(PrefUtils.isKioskModeActive());

        activity.findViewById(R.id.prepare_launcher_next).performClick();
        assertEquals(activity.getString(R.string.home_app_unprepare_text), ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
        // No package is set, unlike the close button in the service area, so the system lets the
        // user pick the launcher.
        assertNull(chooser.getPackage());
        assertTrue(activity.isFinishing());
    }

    /**
     * Enters a PIN in the newest AlertDialog, whose custom view is the EditText, and presses the
     * given button.
     */
    private void enterPin(String pin, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(button).performClick();
        // Runs posted work such as toasts and activity starts before the caller's assertions.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Builds a new PreferenceActivity on each call and returns the fragment that extended settings
     * put in its container.
     */
    private Settings1Fragment openExtendedSettings() {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        activity.findViewById(R.id.extended_settings).performClick();
        return (Settings1Fragment) container(activity);
    }

    private static Dialog openWhitelist(Settings1Fragment settings) {
        Preference whitelist = settings.findPreference("pref_general_whitelist");
        // Relies on the listener showing the dialog at once, so that getLatestDialog returns it.
        whitelist.getOnPreferenceClickListener().onPreferenceClick(whitelist);
        return ShadowDialog.getLatestDialog();
    }

    private static Fragment container(android.app.Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
