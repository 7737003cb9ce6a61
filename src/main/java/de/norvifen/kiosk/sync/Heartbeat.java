/*
 * Captures a snapshot of device state, including battery, Wi-Fi, network address, screen state,
 * uptime and a reason, mapped to JSON keys by Gson and to database columns by microorm. The boxed
 * fields, Double, Boolean and Integer, can be null to mean no reading, while uptime, sequence and
 * offline are primitives that default to 0 or false. The String getters return an empty string in
 * place of null, but toString prints the raw fields, so the same missing value shows as null
 * there.
 */
package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import org.chalup.microorm.annotations.Column;
import org.joda.time.LocalDateTime;

public class Heartbeat extends BaseElement {

    @SerializedName("Date")
    @Column("date")
    private LocalDateTime date;

    @SerializedName("BatteryLevel")
    @Column("batterylevel")
    private Double batteryLevel;

    @SerializedName("BatteryCharging")
    @Column("batterycharging")
    private Boolean batteryCharging;

    @SerializedName("WifiSsid")
    @Column("wifissid")
    private String wifiSsid;

    @SerializedName("WifiBssid")
    @Column("wifibssid")
    private String wifiBssid;

    @SerializedName("WifiSignalLevel")
    @Column("wifisignallevel")
    private Double wifiSignalLevel;

    @SerializedName("WifiFrequency")
    @Column("wififrequency")
    private Integer wifiFrequency;

    @SerializedName("NetworkAddress")
    @Column("networkaddress")
    private String networkAddress;

    @SerializedName("ScreenOn")
    @Column("screenon")
    private Boolean screenOn;

    @SerializedName("Uptime")
    @Column("uptime")
    private long uptime;

    @SerializedName("Reason")
    @Column("reason")
    private String reason;

    @SerializedName("Sequence")
    @Column("sequence")
    private long sequence;

    @SerializedName("Offline")
    @Column("offline")
    private boolean offline;


    public LocalDateTime getDate() {
        return date;
    }

    public void setDate(LocalDateTime date) {
        this.date = date;
    }

    public Double getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Double batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * May return null. Unboxing it straight into a boolean would throw a NullPointerException.
     */
    public Boolean getBatteryCharging() {
        return batteryCharging;
    }

    public void setBatteryCharging(Boolean batteryCharging) {
        this.batteryCharging = batteryCharging;
    }

    /**
     * Turns null into an empty string, so callers can use the result without a null check. It
     * cannot tell a missing SSID from an empty one.
     */
    public String getWifiSsid() {
        return wifiSsid != null ? wifiSsid : "";
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    /**
     * Returns an empty string instead of null, in the same way as getWifiSsid.
     */
    public String getWifiBssid() {
        return wifiBssid != null ? wifiBssid : "";
    }

    public void setWifiBssid(String wifiBssid) {
        this.wifiBssid = wifiBssid;
    }

    public Double getWifiSignalLevel() {
        return wifiSignalLevel;
    }

    public void setWifiSignalLevel(Double wifiSignalLevel) {
        this.wifiSignalLevel = wifiSignalLevel;
    }

    public Integer getWifiFrequency() {
        return wifiFrequency;
    }

    public void setWifiFrequency(Integer wifiFrequency) {
        this.wifiFrequency = wifiFrequency;
    }

    /**
     * Returns an empty string when no network address was recorded.
     */
    public String getNetworkAddress() {
        return networkAddress != null ? networkAddress : "";
    }

    public void setNetworkAddress(String networkAddress) {
        this.networkAddress = networkAddress;
    }

    /**
     * Returns an empty string when no reason was set.
     */
    public String getReason() {
        return reason != null ? reason : "";
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * May return null when the screen state was not captured, so it needs care before being
     * unboxed.
     */
    public Boolean getScreenOn() {
        return screenOn;
    }

    public void setScreenOn(Boolean screenOn) {
        this.screenOn = screenOn;
    }

    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    @Override
    public String toString() {
        // Reads the fields directly rather than through the getters, so a null SSID, BSSID,
        // address or reason prints as 'null' instead of as an empty string.
        return "Heartbeat{" +
                "id=" + id +
                ", date='" + date + '\'' +
                ", batteryLevel=" + batteryLevel +
                ", batteryCharging=" + batteryCharging +
                ", wifiSsid='" + wifiSsid + '\'' +
                ", wifiBssid='" + wifiBssid + '\'' +
                ", wifiSignalLevel=" + wifiSignalLevel +
                ", wifiFrequency=" + wifiFrequency +
                ", networkAddress='" + networkAddress + '\'' +
                ", screenOn=" + screenOn +
                ", uptime=" + uptime +
                ", reason='" + reason + '\'' +
                ", sequence=" + sequence +
                ", offline=" + offline +
                '}';
    }
}
