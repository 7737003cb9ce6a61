/*
 * Keeps process-wide kiosk flags in static fields: whether the screen is on, whether daydream is
 * active, when the screen last went off and when the grace period was last reset. The two
 * timestamps use elapsed realtime, so they count from boot and are unaffected by wall-clock
 * changes.
 */
package de.norvifen.kiosk.app;

import android.os.SystemClock;

import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class KioskState {

	private static final String TAG = LogUtils.makeLogTag(KioskState.class);

	private static boolean screenState = true;
	private static long lastScreenOff = 0;
	private static long graceTime = 0;
	private static boolean dayDreamState = false;

	public static void setScreenState(AppContext appContext, boolean screenState, boolean sendHeartbeat){
		Log.i(TAG, "new screen state " + (screenState ? "ON" : "OFF"));

		// A repeated call with the same state is logged but changes nothing, so no heartbeat is
		// sent and lastScreenOff keeps the time of the first switch to off.
		if (KioskState.screenState != screenState){
			KioskState.screenState = screenState;

			if (sendHeartbeat){
				appContext.sendHeartbeat("Screen");
			}

			if (!screenState){
				lastScreenOff = SystemClock.elapsedRealtime();
			}
		}
	}

	public static void setDayDreamState(boolean state){
		Log.i(TAG, "new daydream state " + (state ? "ON" : "OFF"));

		if (dayDreamState != state) {
			dayDreamState = state;
		}
	}

	public static long getTimeWhenScreenWasLastOff(){
		return lastScreenOff;
	}


	/**
	 * Stores the current elapsed realtime; getGraceTime returns 0 until this has been called once.
	 */
	public static void resetGraceTime(){
		graceTime = SystemClock.elapsedRealtime();
	}

	public static long getGraceTime(){
		return graceTime;
	}


	public static boolean isScreenOn(){
		return screenState;
	}

	public static boolean isDayDreaming(){
		return dayDreamState;
	}
}
