/*
 * Public-field holder for one Wi-Fi reading; frequency is boxed so it can be null.
 */
package de.norvifen.kiosk.app;

public class WifiState {

	public String bssid;
	public String ssid;
	public int ipAddress;
	public Integer frequency;
	public int signalLevel;

}
