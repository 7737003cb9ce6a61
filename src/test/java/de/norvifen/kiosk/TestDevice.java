package de.norvifen.kiosk;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.event.ConfigResponseEvent;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the setup runs: what a device and its user supply. The device comes with a
 * launcher of its own, and HOME shows the system's chooser until the user picks one for good. The
 * user's one-time choices: the terms and the permissions asked for, usage access, overlay permission,
 * the default launcher, the activation code.
 */
public final class TestDevice {
    public static final String LAUNCHER_PACKAGE = "com.android.launcher3";

    private TestDevice() {
    }

    public static void installLauncher(Context context) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        ComponentName launcher = new ComponentName(LAUNCHER_PACKAGE, LAUNCHER_PACKAGE + ".Launcher");
        packageManager.addActivityIfNotPresent(launcher);
        packageManager.addIntentFilterForActivity(launcher, homeFilter());
        packageManager.setShouldShowActivityChooser(true);
    }

    /** The user picks the app in the HOME chooser and taps "Always". */
    public static void pickAppAsLauncher(Context context) {
        context.getPackageManager().addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName(context, MainActivity.class));
    }

    public static void grantUsageAccess(Context context) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    public static void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * The user taps Accept on the terms and answers the permission dialog the app shows when it has
     * no root. Returns the permissions asked for, or null when none were.
     */
    public static ShadowActivity.PermissionsRequest acceptTerms(TermsActivity activity, boolean allow) {
        Context app = activity.getApplicationContext();
        activity.findViewById(R.id.acceptButton).performClick();
        await(() -> shadowOf(activity).getLastRequestedPermission() != null
                || shadowOf((Application) app).peekNextStartedActivity() != null, 30);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            if (allow) {
                shadowOf((Application) app).grantPermissions(request.requestedPermissions);
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        return request;
    }

    /** Receives the answer to loadConfiguration; EventBus calls public methods of public classes only. */
    public static class ConfigAnswer {
        volatile ConfigResponseEvent event;

        public void onEvent(ConfigResponseEvent event) {
            this.event = event;
        }
    }

    /** Activates the app with the code as the activation screen does, and returns the answer. */
    public static ConfigResponseEvent configure(AppContext app, String code) {
        ConfigAnswer answer = new ConfigAnswer();
        EventBus.getDefault().register(answer);
        try {
            app.loadConfiguration(code);
            await(() -> answer.event != null, 30);
        } finally {
            EventBus.getDefault().unregister(answer);
        }
        return answer.event;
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

    private static IntentFilter homeFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
