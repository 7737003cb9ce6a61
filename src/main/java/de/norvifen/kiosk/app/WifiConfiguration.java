package de.norvifen.kiosk.app;

import com.google.gson.annotations.SerializedName;

/**
 * One Wi-Fi network sent by the server, or entered on the device. Not the platform's
 * android.net.wifi.WifiConfiguration, which callers name in full. The security type is matched
 * by exact string: "WEP", "WPA_PSK" or "NONE".
 */
public class WifiConfiguration {

	@SerializedName("Ssid")
	private String ssid;

	@SerializedName("Bssid")
	private String bssid;

	@SerializedName("Password")
	private String password;

	@SerializedName("SecurityType")
	private String securityType;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	/**
	 * Null or empty when the network is not tied to one access point.
	 */
	public String getBssid() {
		return bssid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}
}
