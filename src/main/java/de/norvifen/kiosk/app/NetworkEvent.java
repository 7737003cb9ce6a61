/*
 * Immutable snapshot pairing connectivity info and Wi-Fi info with the local date-time it was
 * taken, built only through the static create factory because the constructor is private.
 */
package de.norvifen.kiosk.app;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import org.joda.time.LocalDateTime;

public class NetworkEvent {

	public final NetworkInfo networkInfo;
	public final WifiInfo wifiInfo;
	public final LocalDateTime dateTime;

	private NetworkEvent(NetworkInfo networkInfo, WifiInfo wifiInfo, LocalDateTime dateTime) {
		this.networkInfo = networkInfo;
		this.wifiInfo = wifiInfo;
		this.dateTime = dateTime;
	}

	public static NetworkEvent create(NetworkInfo networkInfo, WifiInfo wifiInfo, LocalDateTime dateTime){
		return new NetworkEvent(networkInfo, wifiInfo, dateTime);
	}

	/**
	 * Relies on each field's own toString, and any null field prints as null.
	 */
	@Override
	public String toString() {
		return "NetworkEvent{" +
				"networkInfo=" + networkInfo +
				", wifiInfo=" + wifiInfo +
				", dateTime=" + dateTime +
				'}';
	}
}
