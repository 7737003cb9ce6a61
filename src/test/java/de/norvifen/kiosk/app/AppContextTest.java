/*
 * Exercises AppContext under Robolectric in two ways. One test throws an uncaught exception on a
 * new thread, then checks the restart alarm and the exit status that the process-wide handler
 * leaves behind. The other feeds a parsed device configuration through PrefUtils and inspects the
 * shadow Wi-Fi manager's networks. Both read the running application from RuntimeEnvironment, so
 * they act on the AppContext that Robolectric created. The crash test swaps in a SecurityManager
 * and must remove it in a finally block, because a leftover manager would throw on every later
 * System.exit in the same JVM.
 */
package de.norvifen.kiosk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Pair;

import de.norvifen.kiosk.KioskActivity;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.provider.GsonProvider;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

    /**
     * The cast holds because the test application extends AppContext, and every shadow below is
     * taken from this one instance.
     */
    private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();

    /** J02: an uncaught exception schedules KioskActivity with the crash extras, then ends the process. */
    @Test
    @SuppressWarnings("removal")
    public void crashSchedulesRestartOfKioskActivity() throws Exception {
        // Shadowed before the crash, so the alarm the handler sets later is recorded on this same
        // shadow.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // -1 marks that checkExit was never reached; the handler's exit call overwrites it with
        // its status.
        AtomicInteger exitStatus = new AtomicInteger(-1);
        // Wall-clock and elapsed-time marks taken before the crash give the lower bounds for the
        // alarm time and the crash_time extra.
        long before = System.currentTimeMillis();
        long elapsedBefore = SystemClock.elapsedRealtime();

        // The handler ends the process with System.exit; here the exit is recorded and refused instead.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission keeps ordinary checks, including the
            // setSecurityManager(null) in the finally block, from being refused.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus.set(status);
                // Throwing stops System.exit from ending the test JVM, and the exception stays
                // inside the handler on the crashed thread.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Nothing catches this exception, so the process-wide uncaught-exception handler runs
            // on this thread.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            // Waits up to ten seconds for the handler to set the alarm and reach exit before
            // anything is asserted.
            thread.join(10000);
        } finally {
            System.setSecurityManager(null);
        }

        // The handler is expected to exit with status 2; -1 here would mean exit was never called.
        assertEquals(2, exitStatus.get());
        // Other alarms may be pending, so only one whose PendingIntent starts an activity counts
        // as the restart.
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getScheduledAlarms().stream()
                .filter(alarm -> alarm.operation != null && shadowOf(alarm.operation).isActivityIntent())
                .findFirst().orElseThrow(() -> new AssertionError("no restart alarm"));
        assertEquals(AlarmManager.RTC, restart.type);
        // The trigger must be 750 ms after some moment during the test; e.g. a start at 1000 and
        // an end at 1010 allow 1750 to 1760.
        assertTrue(restart.triggerAtTime >= before + 750 && restart.triggerAtTime <= System.currentTimeMillis() + 750);
        Intent intent = shadowOf(restart.operation).getSavedIntent();
        assertEquals(KioskActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // crash_time is measured on the elapsed-realtime clock, hence the SystemClock bounds
        // rather than wall-clock ones.
        long crashTime = intent.getLongExtra("crash_time", -1);
        assertTrue(crashTime >= elapsedBefore && crashTime <= SystemClock.elapsedRealtime());
        // The throwable travels as a Serializable extra, so its message survives the saved intent.
        assertEquals("boom", ((Throwable) intent.getSerializableExtra("crash_exception")).getMessage());
    }

    /**
     * J11: the configuration's networks are added or updated by SSID, the first is switched to, the
     * others are removed and the result is saved.
     */
    @Test
    public void wifiListFromConfigurationIsAppliedToSystemNetworks() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadowWifi = shadowOf(wifi);
        // Lobby exists before the configuration, so it must keep this id, which shows it was
        // updated rather than added again.
        int lobbyId = wifi.addNetwork(network("\"Lobby\""));
        // Old is not in the configuration, and DeleteAdditionalWifiConfigurations is true, so it
        // is expected to be removed.
        wifi.addNetwork(network("\"Old\""));

        // Parsed with GsonProvider's instance, so the capitalised JSON keys map onto
        // DeviceConfiguration as the app maps them.
        DeviceConfiguration config = GsonProvider.get().fromJson("{\"DeleteAdditionalWifiConfigurations\": true,"
                + " \"WifiConfigurations\": [{\"Ssid\": \"Guest\", \"SecurityType\": \"WPA_PSK\", \"Password\": \"secret\"},"
                + " {\"Ssid\": \"Lobby\", \"SecurityType\": \"NONE\"}]}", DeviceConfiguration.class);
        // This single call is what applies the list to WifiManager.
        PrefUtils.setWifiConfigurations(config.getWifiConfigurations(), config.isDeleteAdditionalWifiConfigurations());

        // Keyed by SSID, which WifiManager stores with surrounding quotes, e.g. "Guest".
        Map<String, android.net.wifi.WifiConfiguration> networks = new HashMap<>();
        for (android.net.wifi.WifiConfiguration network : wifi.getConfiguredNetworks()) {
            networks.put(network.SSID, network);
        }
        // Two entries mean Guest was added, Lobby kept and Old removed.
        assertEquals(2, networks.size());
        android.net.wifi.WifiConfiguration guest = networks.get("\"Guest\"");
        // The password is stored quoted as well, the form WifiManager uses for an ASCII pre-shared
        // key.
        assertEquals("\"secret\"", guest.preSharedKey);
        assertTrue(guest.allowedKeyManagement.get(android.net.wifi.WifiConfiguration.KeyMgmt.WPA_PSK));
        android.net.wifi.WifiConfiguration lobby = networks.get("\"Lobby\"");
        assertEquals(lobbyId, lobby.networkId);
        assertTrue(lobby.hiddenSSID);
        // Guest is first in the configuration list, so it is the network enabled, with the flag
        // true in the pair.
        assertEquals(Pair.create(guest.networkId, true), shadowWifi.getLastEnabledNetwork());
        assertTrue(shadowWifi.wasConfigurationSaved());
    }

    /**
     * Sets only the SSID, which is enough for addNetwork to assign an id.
     */
    private static android.net.wifi.WifiConfiguration network(String ssid) {
        android.net.wifi.WifiConfiguration network = new android.net.wifi.WifiConfiguration();
        network.SSID = ssid;
        return network;
    }
}
