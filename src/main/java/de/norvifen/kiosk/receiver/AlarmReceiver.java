/*
 * Carries out a scheduled wakeup or standby step chosen by the intent's "standbyMode" extra. It
 * then asks the application to rebuild its wake-up and sleep plan.
 */
package de.norvifen.kiosk.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.widget.Toast;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;
import de.norvifen.kiosk.util.WakeLockUtil;

public class AlarmReceiver extends WakefulBroadcastReceiver {
	public static final String TAG = LogUtils.makeLogTag(AlarmReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive");

		// A missing extra gives null, which matches neither string and falls through to the error
		// branch with a toast.
		String standbyMode = intent.getStringExtra("standbyMode");
		if ("wakeup".equals(standbyMode)) {
			Log.i(TAG, "trigger wakeup");
			WakeLockUtil.doWakeup(context);
		} else if ("standby".equals(standbyMode)) {
			Log.i(TAG, "trigger standby");
			WakeLockUtil.doStandby(context);
		} else {
			Toast.makeText(context, "Something went wrong..", Toast.LENGTH_LONG).show();
			Log.i(TAG, "trigger nothing, cause error");
		}

		AppContext appContext = (AppContext)context.getApplicationContext();
        // The plan update is handed to the application's post method rather than run inline here,
        // and it happens for the error case too.
        appContext.post(appContext::updateWakeUpAndSleepPlan);
	}
}
