package de.norvifen.kiosk;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the setup runs: what a device and its user supply. The device comes with a
 * launcher of its own, and HOME shows the system's chooser until the user picks one for good. The
 * user's one-time choices: usage access, overlay permission, the default launcher.
 */
public final class TestDevice {
    // Its name sorts after the app's, so the app comes first among the HOME apps.
    public static final String LAUNCHER_PACKAGE = "org.lineageos.trebuchet";

    private TestDevice() {
    }

    /**
     * A new tablet: a launcher of its own, the chooser for HOME, and no usage access for the app yet
     * (Robolectric allows every app operation unless told otherwise).
     */
    public static void setUp(Context context) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        ComponentName launcher = new ComponentName(LAUNCHER_PACKAGE, LAUNCHER_PACKAGE + ".Launcher");
        packageManager.addActivityIfNotPresent(launcher);
        packageManager.addIntentFilterForActivity(launcher, homeFilter());
        packageManager.setShouldShowActivityChooser(true);
        setUsageAccess(context, AppOpsManager.MODE_DEFAULT);
    }

    /** The user picks the app in the HOME chooser and taps "Always". */
    public static void pickAppAsLauncher(Context context) {
        context.getPackageManager().addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName(context, MainActivity.class));
    }

    public static void grantUsageAccess(Context context) {
        setUsageAccess(context, AppOpsManager.MODE_ALLOWED);
    }

    public static void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Runs the main looper and waits until the condition holds, at most the given seconds; the app
     * works on threads of its own too.
     */
    public static boolean await(BooleanSupplier condition, int seconds) {
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private static void setUsageAccess(Context context, int mode) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    private static IntentFilter homeFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
