/*
 * Drives a self-rearming heartbeat. setNewAlarm schedules a one-shot wakeup alarm aimed back at
 * this receiver. Each delivery records the time, re-arms the alarm, updates the screen state and
 * sends an "Interval" heartbeat. Each delivery also sends the two Google heartbeat broadcasts, but
 * only when more than four minutes have passed since the last ones. The control receiver calls
 * setNewAlarm again when the recorded time falls too far behind.
 */
package de.norvifen.kiosk.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateUtils;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.app.KioskState;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class HeartBeatAlarmReceiver extends WakefulBroadcastReceiver {
	public static final String TAG = LogUtils.makeLogTag(HeartBeatAlarmReceiver.class);

	private static Intent talkHeartbeatIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
	private static Intent mcsHeartbeatIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
	/**
	 * Time in ms of the last Google heartbeat broadcasts; 0 makes the first delivery send them.
	 */
	private static long lastGmsHeartbeat = 0;

	public static void setNewAlarm(AppContext appContext) {
		AlarmManager alarmMgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		if (alarmMgr != null) {
			int heartBeatInterval = PrefUtils.getHeartBeatInterval() * 1000;

			Intent intent = new Intent(appContext, HeartBeatAlarmReceiver.class);
			// The same component and request code 0 identify the same pending intent each time, so
			// cancel and reschedule replace the one pending alarm instead of adding another.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			alarmMgr.cancel(alarmIntent);
			long time = System.currentTimeMillis() + heartBeatInterval;
			// From API 23 the exact alarm must be allowed while idle to fire in Doze, API 19 and
			// later need setExact to avoid batching, and older devices use plain set.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarmIntent);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmMgr.setExact(AlarmManager.RTC_WAKEUP, time, alarmIntent);
			} else {
				alarmMgr.set(AlarmManager.RTC_WAKEUP, time, alarmIntent);
			}
			appContext.setHeartBeatAlarm(alarmIntent);
			Log.i(TAG, "setNewAlarm: " + time);
		} else {
			Log.e(TAG, "setNewAlarm - alarmManager = null");
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.v(TAG, "onReceive");

		long currentTime = System.currentTimeMillis();
		// Sent only when more than four minutes have passed since the last time. With deliveries
		// every 60 s, they go out at 0 s and 300 s, so on every fifth delivery.
		if (currentTime > lastGmsHeartbeat + DateUtils.MINUTE_IN_MILLIS * 4) {
			Log.v(TAG, "GmsHeartbeat");
			context.sendBroadcast(talkHeartbeatIntent);
			context.sendBroadcast(mcsHeartbeatIntent);
			lastGmsHeartbeat = currentTime;
		}

		Log.v(TAG, "heartbeat start");
		new SetAlarmTask().execute(context);
	}


	private static class SetAlarmTask extends AsyncTask<Context, Void, Void> {
		@Override
		protected Void doInBackground(Context... params) {
			Context context =  params[0];
			AppContext appContext = (AppContext) context.getApplicationContext();

			// This recorded time is what the control receiver compares against to decide whether
			// the alarm chain has stopped.
			appContext.setLastHeartbeatTime(System.currentTimeMillis());
			setNewAlarm(appContext);
			appContext.logMemory();
			// Screen state errors are logged and swallowed so the heartbeat below is still sent.
			try {
				PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
				boolean isScreenOn = pm.isScreenOn();
				KioskState.setScreenState(appContext, isScreenOn, false);
			} catch (Exception e) {
				Log.e(TAG, "onReceive", e);
			}
			appContext.sendHeartbeat("Interval");

			return null;
		}
	}
}
