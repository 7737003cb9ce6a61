/*
 * When start on boot or kiosk mode is enabled, it runs the same ordered checks as KioskActivity;
 * otherwise it hands over to the default launcher. It finishes in every case. On two specific
 * device models, within five minutes of boot and while AppContext reports no launcher start, it
 * goes through the default launcher first. The samsung model does this at once and records it. The
 * rockchip model only sets gotoDefaultLauncher, which applies only when every check passes.
 */
package de.norvifen.kiosk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

/**
 * Either hands over to the default launcher or routes to the next required setup step
 * or to the kiosk content, and then closes itself.
 */

public class MainActivity extends Activity {

    private static final String TAG = LogUtils.makeLogTag(MainActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        boolean gotoDefaultLauncher = false;
        // The null checks come before equals, and both manufacturer and model have to match
        // exactly.
        if (Build.MANUFACTURER != null && Build.MODEL != null && (
                (Build.MANUFACTURER.equals("samsung") &&
                        (Build.MODEL.equals("SM-T230")))
                 ||
                    (Build.MANUFACTURER.equals("rockchip") &&
                            (Build.MODEL.equals("rk3188")))
                )) {
            // elapsedRealtime counts from boot, so 300000 ms limits this to the first five minutes
            // after startup.
            if (SystemClock.elapsedRealtime() < 300000) {
                Log.v(TAG, "onCreate - start default launcher");
                AppContext appContext = (AppContext) getApplicationContext();
                if (!appContext.wasLauncherStarted()) {
                    if (Build.MANUFACTURER.equals("rockchip")) {
                        // For rockchip the hand-off waits until kiosk mode has been started in the
                        // final branch below.
                        gotoDefaultLauncher = true;
                    } else {
                        appContext.setLauncherStarted(true);
                        KioskUtil.goToDefaultLauncher(MainActivity.this);
                        gotoDefaultLauncher = false;
                    }
                }
            }
        }
        // Either preference alone is enough to run the setup and kiosk routing.
        if (PrefUtils.isStartOnBoot() || PrefUtils.isKioskModeActive()) {
            if (PrefUtils.getCode() == null && !PrefUtils.isTermsAccepted()) {
                startActivity(new Intent(this, TermsActivity.class));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !((AppContext) this.getApplicationContext()).isUsagePermissionSet()) {
                Toast.makeText(this, "Please add the permission for '" + getString(R.string.app_name) + "' and restart the App.", Toast.LENGTH_LONG).show();
                startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "Please add the permission for '" + getString(R.string.app_name) + "' and restart the App.", Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            } else if (!KioskUtil.isMyLauncherDefault(this)) {
                Log.i(TAG, "onCreate: not default Launcher");
                KioskUtil.startKiosk(this);
                startActivity(new Intent(this, PrepareToSetAsLauncherActivity.class));
            } else if (!PrefUtils.isConfigured()) {
                Log.i(TAG, "onCreate: not configured");
                KioskUtil.startKiosk(this);
                startActivity(new Intent(this, InitConfigActivity.class));
            } else {
                Log.i(TAG, "onCreate: start kiosk");
                KioskUtil.startKiosk(this);
                if (gotoDefaultLauncher) {
                    // This is the deferred rockchip case: after startKiosk, it whitelists for
                    // 10000 ms and goes to the default launcher instead of opening the content.
                    KioskUtil.whiteListPackageForSpecificTime("", 10000);
                    KioskUtil.goToDefaultLauncher(this);
                } else {
                    startActivity(
                            PrefUtils.isNative()
                                    ? new Intent(this, NativeActivity.class)
                                    : new Intent(this, BrowserActivity.class)
                    );
                }
            }
        }else{
            // With neither preference set, the app only passes control to the default launcher.
            KioskUtil.goToDefaultLauncher(this);
        }
        finish();
    }

}
