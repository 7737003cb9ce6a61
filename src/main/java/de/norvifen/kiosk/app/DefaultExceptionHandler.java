/*
 * Handles an uncaught exception in four steps: it logs it, reports a non-null throwable to
 * Crashlytics, asks AlarmManager to relaunch KioskActivity in a fresh task 750 ms later, and ends
 * the process. The alarm has to be set before System.exit, because nothing after that call runs.
 */
package de.norvifen.kiosk.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.crashlytics.android.Crashlytics;

import de.norvifen.kiosk.KioskActivity;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    Context ctx;
    private static final String TAG = LogUtils.makeLogTag(DefaultExceptionHandler.class);

    public DefaultExceptionHandler(Context ctx) {
        this.ctx = ctx;
    }

    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "app crashed!", e);
        Intent intent = new Intent(this.ctx, KioskActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // elapsedRealtime counts from boot, while the alarm below uses wall-clock time. crash_time
        // is therefore comparable with elapsedRealtime in the relaunched activity, not with
        // currentTimeMillis.
        intent.putExtra("crash_time", SystemClock.elapsedRealtime());
            if (e != null) {
                Crashlytics.logException(e);
                intent.putExtra("crash_exception", e);
            }
        PendingIntent pendingIntent;
        try {
            // FLAG_CANCEL_CURRENT with request code 0 replaces any matching pending relaunch, so
            // repeated crashes leave a single scheduled start.
            pendingIntent = PendingIntent.getActivity(
                    this.ctx, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        } catch (RuntimeException notParceled) {
            // The exception would not parcel (a field that is not serializable, or too large), so
            // the restart goes without it.
            intent.removeExtra("crash_exception");
            pendingIntent = PendingIntent.getActivity(this.ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // restart the kiosk activity shortly after the process has exited
        AlarmManager mgr = (AlarmManager) this.ctx.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; if the device is asleep, the relaunch waits until it
        // wakes.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 750,
                pendingIntent);
        System.exit(2);
    }
}
