package de.norvifen.kiosk.app;

/**
 * Plain holder of one battery reading, as ChargingUtil takes it from an ACTION_BATTERY_CHANGED
 * intent.
 */
public class BatteryInfo {

	/**
	 * Percent of a full charge, 0 to 100.
	 */
	private final double batteryLevel;
	private final boolean charging;
	private final boolean present;
	/**
	 * One of the BatteryManager.BATTERY_HEALTH_* values.
	 */
	private final int health;

	public BatteryInfo(double batteryLevel, boolean charging, boolean present, int health) {
		this.batteryLevel = batteryLevel;
		this.charging = charging;
		this.present = present;
		this.health = health;
	}

	public double getBatteryLevel() {
		return batteryLevel;
	}

	public boolean isCharging() {
		return charging;
	}

	public boolean isPresent() {
		return present;
	}

	public int getHealth() {
		return health;
	}
}
