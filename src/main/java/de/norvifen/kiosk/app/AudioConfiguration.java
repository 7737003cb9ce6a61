/*
 * Carries audio settings that Gson decodes from JSON, each field bound to the PascalCase key in
 * its @SerializedName. A Java field can be renamed freely, but the annotation strings must match
 * the JSON keys exactly. DeviceConfiguration nests one of these under its "AudioInfo" key. Every
 * field is boxed, so a key missing from the JSON leaves its field null, and a caller that unboxes
 * it gets a NullPointerException. The accessors store and return values unchanged, and nothing
 * checks ranges.
 */
package de.norvifen.kiosk.app;

import com.google.gson.annotations.SerializedName;

public class AudioConfiguration {

    /**
     * The eight stream volumes share the Double type and the same names as the volume fields of
     * AudioInfo.
     */
    @SerializedName("MusicVolume")
    private Double musicVolume;

    @SerializedName("NotificationVolume")
    private Double notificationVolume;

    @SerializedName("AlarmVolume")
    private Double alarmVolume;

    @SerializedName("SystemVolume")
    private Double systemVolume;

    @SerializedName("VoiceCallVolume")
    private Double voiceCallVolume;

    @SerializedName("RingVolume")
    private Double ringVolume;

    @SerializedName("DtmfVolume")
    private Double dtmfVolume;

    @SerializedName("AccessibilityVolume")
    private Double accessibilityVolume;

    /**
     * The two gains are Float rather than Double, so Gson narrows the JSON number and keeps only
     * about seven significant digits.
     */
    @SerializedName("PhoneVolumeGain")
    private Float phoneVolumeGain;

    @SerializedName("PhoneMicrophoneGain")
    private Float phoneMicrophoneGain;

    public Double getMusicVolume() {
        return musicVolume;
    }

    public void setMusicVolume(Double musicVolume) {
        this.musicVolume = musicVolume;
    }

    public Double getNotificationVolume() {
        return notificationVolume;
    }

    public void setNotificationVolume(Double notificationVolume) {
        this.notificationVolume = notificationVolume;
    }

    public Double getAlarmVolume() {
        return alarmVolume;
    }

    public void setAlarmVolume(Double alarmVolume) {
        this.alarmVolume = alarmVolume;
    }

    public Double getSystemVolume() {
        return systemVolume;
    }

    public void setSystemVolume(Double systemVolume) {
        this.systemVolume = systemVolume;
    }

    public Double getVoiceCallVolume() {
        return voiceCallVolume;
    }

    public void setVoiceCallVolume(Double voiceCallVolume) {
        this.voiceCallVolume = voiceCallVolume;
    }

    public Double getRingVolume() {
        return ringVolume;
    }

    public void setRingVolume(Double ringVolume) {
        this.ringVolume = ringVolume;
    }

    public Double getDtmfVolume() {
        return dtmfVolume;
    }

    public void setDtmfVolume(Double dtmfVolume) {
        this.dtmfVolume = dtmfVolume;
    }

    public Double getAccessibilityVolume() {
        return accessibilityVolume;
    }

    public void setAccessibilityVolume(Double accessibilityVolume) {
        this.accessibilityVolume = accessibilityVolume;
    }

    /**
     * Gson fills fields directly by reflection, so decoding does not need these accessors; the
     * suppression only quiets the unused warning.
     */
    @SuppressWarnings("unused")
    public Float getPhoneVolumeGain() {
        return phoneVolumeGain;
    }

    @SuppressWarnings("unused")
    public void setPhoneVolumeGain(Float phoneVolumeGain) {
        this.phoneVolumeGain = phoneVolumeGain;
    }

    @SuppressWarnings("unused")
    public Float getPhoneMicrophoneGain() {
        return phoneMicrophoneGain;
    }

    @SuppressWarnings("unused")
    public void setPhoneMicrophoneGain(Float phoneMicrophoneGain) {
        this.phoneMicrophoneGain = phoneMicrophoneGain;
    }
}
