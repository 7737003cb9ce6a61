/*
 * Watchdog for the heartbeat alarm. On each broadcast it checks off the main thread whether the
 * last heartbeat is overdue, and if so it schedules a new heartbeat alarm.
 */
package de.norvifen.kiosk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateUtils;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class HeartBeatAlarmControlReceiver extends WakefulBroadcastReceiver {

	public static final String TAG = LogUtils.makeLogTag(HeartBeatAlarmControlReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive");
		new ControlTask().execute(context);
	}

	private static class ControlTask extends AsyncTask<Context, Void, Void> {
		@Override
		protected Void doInBackground(Context... params) {
			Context context =  params[0];
			AppContext appContext = (AppContext) context.getApplicationContext();

			long lastHeartbeatTime = appContext.getLastHeartbeatTime();
			int heartBeatInterval = PrefUtils.getHeartBeatInterval() * 1000;
			// Overdue means older than one interval plus five minutes. With a 60 s interval the
			// cutoff is 6 min ago, so a heartbeat 6 min 1 s old triggers a reschedule and one 5
			// min 30 s old does not.
			if (lastHeartbeatTime < System.currentTimeMillis() - heartBeatInterval - DateUtils.MINUTE_IN_MILLIS * 5) {
				Log.w(TAG, "refresh heartbeat");
				HeartBeatAlarmReceiver.setNewAlarm(appContext);
			} else {
				Log.v(TAG, "heartbeat ok");
			}

			return null;
		}
	}
}
