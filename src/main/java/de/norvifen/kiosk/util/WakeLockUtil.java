/*
 * Turns the display preferences, charging state and a daily on/off window into three effects: the
 * application's wake lock, screen-on or screen-off broadcasts to the browser activity, and the
 * system screen-off timeout. doStandby and doWakeup handle scheduled off and on events, while
 * refreshWakeLockState recomputes everything. The private helpers cast their argument to
 * AppContext, so the context passed in must be the application object itself.
 */
package de.norvifen.kiosk.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.app.KioskState;
import de.norvifen.kiosk.pref.PrefUtils;

import java.util.Calendar;

public class WakeLockUtil {
	private static final String TAG = LogUtils.makeLogTag(WakeLockUtil.class);

	/**
	 * In dark-screen mode the wake lock stays held and only a screen-off broadcast is sent;
	 * otherwise the lock is released and the grace time reset.
	 */
	public static void doStandby(Context context) {
		if(PrefUtils.isDisplayAutoSleep()) {
			if(PrefUtils.isKeepDisplayOnDarkScreen()) {
				context.sendBroadcast(new Intent("de.betterspace.iq_tab.BrowserActivity.ACTION_SCREEN_OFF"));
			} else {
				((AppContext) context.getApplicationContext()).releaseWakeLock();
				KioskState.resetGraceTime();
			}
		}
	}

	public static void doWakeup(Context context) {
		if(PrefUtils.isDisplayAutoOn()) {
			AppContext appContext = (AppContext) context.getApplicationContext();
			appContext.acquireWakeLock();
			appContext.sendBroadcast(new Intent("de.betterspace.iq_tab.BrowserActivity.ACTION_SCREEN_ON"));
		}
	}

	/**
	 * Dark-screen mode forces the screen active; otherwise the first matching condition wins:
	 * always-on, then the time window, both only while charging or when power does not matter,
	 * then daydream.
	 */
	public static void refreshWakeLockState(Context context) {
		boolean charging = ChargingUtil.isCharging(context);
		boolean dependsOnPower = PrefUtils.isKeepDisplayOnDependingOnPower();

		boolean screenActive = PrefUtils.isKeepDisplayOnDarkScreen();
		// the system screen timeout is set to its maximum instead of the configured value
		boolean maxScreenTimeout = screenActive;
		if(!screenActive) {
			if (PrefUtils.isDisplayAlwaysOn() && (charging || !dependsOnPower)) {
				screenActive = true;
				maxScreenTimeout = true;
				Log.i(TAG, "WL: screen always on SET");
			} else if (isScreenOnRegardingTimeRangeAndShouldRightNowOn() && (charging || !dependsOnPower)) {
				screenActive = true;
				Log.i(TAG, "WL: device is charging");
			} else if(PrefUtils.isDayDream() && !PrefUtils.isDayDreamDependsOnPower()) {
				Log.i(TAG, "WL: manual daydream");
				maxScreenTimeout = true;
			} else {
				Log.i(TAG, "WL: do not acquire WL: no condition is set!");
			}
		}
		if(PrefUtils.isKeepDisplayOnDarkScreen()) {
			if (screenActive) {
				context.sendBroadcast(new Intent("de.betterspace.iq_tab.BrowserActivity.ACTION_SCREEN_ON"));
			} else {
				if(PrefUtils.isDisplayAutoOn() && PrefUtils.isDisplayAutoSleep() && isScreenOnRegardingTimeRangeAndShouldRightNowOn()) {
					context.sendBroadcast(new Intent("de.betterspace.iq_tab.BrowserActivity.ACTION_SCREEN_ON"));
				} else {
					context.sendBroadcast(new Intent("de.betterspace.iq_tab.BrowserActivity.ACTION_SCREEN_OFF"));
				}
			}
		}

		if (screenActive) {
			acquireWakeLock(context);
		} else {
			releaseWakeLock(context);
		}

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
			try {
				if (maxScreenTimeout) {
					// Integer.MAX_VALUE milliseconds is about 24.8 days, hence the log text.
					Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
					Log.v(TAG, "setScreenOffTimeout: 24d");
				} else {
					// Seconds to milliseconds, e.g. 60 becomes 60000.
					int screenOffTimeout = PrefUtils.getScreenTimeoutInSec() * 1000;
					Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenOffTimeout);
					Log.v(TAG, "setScreenOffTimeout: ms: " + screenOffTimeout);
				}
			} catch (Exception e) {
				Log.e(TAG, "setScreenOffTimeout", e);
			}
		} else {
			Log.e(TAG, "setScreenOffTimeout - WRITE_SETTINGS Permission not granted");
		}
	}

	/**
	 * Times are seconds since midnight. With on 28800 and off 64800, noon (43200) matches; with on
	 * 64800 and off 28800 the window wraps midnight and 02:00 (7200) matches. Equal times always
	 * match; without both auto settings this returns false.
	 */
	private static boolean isScreenOnRegardingTimeRangeAndShouldRightNowOn() {
		boolean screenAutoOn = PrefUtils.isDisplayAutoOn();
		boolean screenAutoOff = PrefUtils.isDisplayAutoSleep();
		if(screenAutoOn && screenAutoOff) {
			int onTime = PrefUtils.getDisplayAutoOnTime();
			int offTime = PrefUtils.getDisplayAutoOffTime();
			int currentTimeOfDaySeconds = getTimeOfDaySeconds();
			if(onTime < offTime) {
				if(currentTimeOfDaySeconds >= onTime && currentTimeOfDaySeconds < offTime) {
					Log.i(TAG, "WL: time based matches");
					return true;
				} else {
					Log.i(TAG, "WL: time based does NOT match: current: " + currentTimeOfDaySeconds);
				}
			} else {
				if(currentTimeOfDaySeconds < onTime && currentTimeOfDaySeconds >= offTime) {
					Log.i(TAG, "WL: time based does NOT match: current: " + currentTimeOfDaySeconds);
				} else {
					Log.i(TAG, "WL: time based matches");
					return true;
				}
			}
			return false;
		} else {
			Log.v(TAG, "isScreenOnRegardingTimeRangeAndShouldRightNowOn() - no times set");
			return false;
		}
	}

	/**
	 * Real elapsed time since local midnight, so on a daylight-saving changeover day it is an hour
	 * off the wall-clock time.
	 */
	private static int getTimeOfDaySeconds() {
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long passedMs = now - cal.getTimeInMillis();
		return (int)(passedMs / 1000);
	}

	private static void releaseWakeLock(Context context) {
		((AppContext) context).releaseWakeLock();
	}

	private static void acquireWakeLock(Context context) {
		// Skips acquire while the lock is already held, so repeated refreshes do not acquire
		// again.
		if(isWakeLockHeld(context)) {
			return;
		}

		((AppContext) context).acquireWakeLock();
	}

	private static boolean isWakeLockHeld(Context context) {
		return ((AppContext) context).isWakeLockHeld();
	}
}
