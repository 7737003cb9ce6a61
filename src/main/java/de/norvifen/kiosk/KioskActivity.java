/*
 * On each launch it first reports a crash handed over in the intent, if that crash is recent. It
 * then checks the requirements in a fixed order (terms, usage access, overlay permission, default
 * launcher, configuration) and starts only the first one that is missing. KioskUtil.startKiosk is
 * called before the launcher, configuration and content targets, but not before the terms or
 * permission screens. It finishes in every branch.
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
import de.norvifen.kiosk.handler.ErrorCode;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

/**
 * Routes to the next required setup step (terms, permissions, launcher, configuration)
 * or to the kiosk content, and then closes itself.
 */

public class KioskActivity extends Activity {

    private static final String TAG = LogUtils.makeLogTag(KioskActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkForCrash();

        // Terms are only required while no code is stored, so a stored code skips this step.
        if(PrefUtils.getCode() == null && !PrefUtils.isTermsAccepted()) {
            startActivity(new Intent(this, TermsActivity.class));
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !((AppContext) this.getApplicationContext()).isUsagePermissionSet()) {
            Toast.makeText(this, "Please add the permission for '" + getString(R.string.app_name) + "' and restart the App.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Please add the permission for '" + getString(R.string.app_name) + "' and restart the App.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
        else if(!KioskUtil.isMyLauncherDefault(this)) {
            Log.i(TAG, "onCreate: not default Launcher");
            KioskUtil.startKiosk(this);
            startActivity(new Intent(this, PrepareToSetAsLauncherActivity.class));
        } else if(!PrefUtils.isConfigured()){
            KioskUtil.startKiosk(this);
            startActivity(new Intent(this, InitConfigActivity.class));
        } else{
            KioskUtil.startKiosk(this);
            startActivity(
                    PrefUtils.isNative()
                        ? new Intent(this, NativeActivity.class)
                        : new Intent(this, BrowserActivity.class)
            );
        }
        finish();
    }

    /**
     * crash_time must come from elapsedRealtime for the difference to make sense; the -1 default
     * together with the > 0 test skips intents without it. For example, a crash at 120000 checked
     * at 125000 gives a diff of 5000, which is reported, while checking at 135000 gives 15000,
     * which is ignored.
     */
    private void checkForCrash() {
        if(getIntent() != null && getIntent().getExtras() != null) {
            long time = getIntent().getLongExtra("crash_time", -1);
            if (time > 0) {
                long diff = SystemClock.elapsedRealtime() - time;
                // 10 sec
                if (diff < 10000) {
                    // The exception extra is passed on exactly as read, including null when it is
                    // absent.
                    Throwable throwable = (Throwable) getIntent().getSerializableExtra("crash_exception");
                    ((AppContext) getApplicationContext()).sendError(ErrorCode.E1005, null, throwable);
                    ((AppContext) getApplicationContext()).sendLogCat();
                }
            }
        }
    }

}
