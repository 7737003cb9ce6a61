package de.norvifen.kiosk.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import de.norvifen.kiosk.app.BatteryInfo;
import de.norvifen.kiosk.handler.ErrorCode;

/**
 * Reads the battery state from the sticky ACTION_BATTERY_CHANGED broadcast. A null BatteryInfo
 * means the status is not available.
 */
public class ChargingUtil {
	private static final String TAG = LogUtils.makeLogTag(ChargingUtil.class);

	public static BatteryInfo getBatteryStatus(Context context) {
		// A null receiver registers nothing and only returns the last sticky broadcast, which
		// is allowed even from a receiver's context.
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryStatus == null) {
			Log.w(TAG, ErrorCode.E1009.message);
			return null;
		}
		return getBatteryStatus(batteryStatus);
	}

	/**
	 * Takes the readings from the extras of an ACTION_BATTERY_CHANGED intent. Null when it carries
	 * no level or scale.
	 */
	public static BatteryInfo getBatteryStatus(Intent batteryStatus) {
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level < 0 || scale <= 0) {
			Log.w(TAG, ErrorCode.E1009.message);
			return null;
		}

		// A full battery still on power counts as charging.
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;
		// A reported level implies a battery when the extra is missing.
		boolean present = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
		int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);

		return new BatteryInfo(level * 100.0D / scale, charging, present, health);
	}

	/**
	 * False when the battery status is not available.
	 */
	public static boolean isCharging(Context context) {
		BatteryInfo batteryInfo = getBatteryStatus(context);
		return batteryInfo != null && batteryInfo.isCharging();
	}
}
