/*
 * Starts the alarm clock activity each time this receiver gets a broadcast, whatever the intent
 * carries.
 */
package de.norvifen.kiosk.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.norvifen.kiosk.AlarmClockActivity;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class AlarmClockReceiver extends WakefulBroadcastReceiver {
	public static final String TAG = LogUtils.makeLogTag(AlarmClockReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive");

		PrefUtils.getAlarmTime();

		Intent myIntent = new Intent(context, AlarmClockActivity.class);
		// The context here is not an activity, so starting an activity from it needs the new task
		// flag, or the platform refuses the launch.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(myIntent);
	}
}
