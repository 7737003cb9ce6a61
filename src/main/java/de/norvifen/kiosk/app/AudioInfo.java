/*
 * Holds a snapshot of audio state: four boolean flags and the same eight stream volumes that
 * AudioConfiguration carries, without its two phone gains. It has no @SerializedName keys, so Gson
 * with its default naming policy would use Java field names such as wiredHeadsetOn as JSON keys.
 * The accessors store and return values unchanged, and nothing ties the flags to the volumes or
 * checks their ranges.
 */
package de.norvifen.kiosk.app;

public class AudioInfo {
    /**
     * The flags are primitives, so a new instance reports false for each one until its setter
     * runs.
     */
    private boolean wiredHeadsetOn;
    private boolean musicActive;
    private boolean microphoneMute;
    private boolean speakerphoneOn;

    /**
     * The volumes are boxed and start as null; unboxing one before its setter runs throws a
     * NullPointerException.
     */
    private Double musicVolume;
    private Double notificationVolume;
    private Double alarmVolume;
    private Double systemVolume;
    private Double voiceCallVolume;
    private Double ringVolume;
    private Double dtmfVolume;
    private Double accessibilityVolume;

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

    public boolean isWiredHeadsetOn() {
        return wiredHeadsetOn;
    }

    public void setWiredHeadsetOn(boolean wiredHeadsetOn) {
        this.wiredHeadsetOn = wiredHeadsetOn;
    }

    public boolean isMusicActive() {
        return musicActive;
    }

    public void setMusicActive(boolean musicActive) {
        this.musicActive = musicActive;
    }

    public boolean isMicrophoneMute() {
        return microphoneMute;
    }

    public void setMicrophoneMute(boolean microphoneMute) {
        this.microphoneMute = microphoneMute;
    }

    public boolean isSpeakerphoneOn() {
        return speakerphoneOn;
    }

    public void setSpeakerphoneOn(boolean speakerphoneOn) {
        this.speakerphoneOn = speakerphoneOn;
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
}
