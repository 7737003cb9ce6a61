/*
 * Binds the device configuration JSON through Gson. Each field reads the key named in its
 * @SerializedName, and nested objects and arrays decode into AudioConfiguration and the list
 * element classes. Primitive int and boolean fields read 0 or false when their key is missing.
 * Boxed numbers, strings, the Date and the lists stay null instead, so the declared type decides
 * whether a caller can tell an absent value from zero. Private fields are filled by reflection,
 * read through getters, and have no setters. themeCode, startPageTilesPerRow, themeIsDark,
 * roundedCorners and showRoomName are public instead and have no getters.
 */
package de.norvifen.kiosk.app;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class DeviceConfiguration {

    /**
     * Strings are kept as given: an empty JSON string stays empty, and only a missing key or a
     * JSON null gives null.
     */
    @SerializedName("Code")
    private String code;

    /**
     * An int, so a missing DisplayTypeId reads as 0 and cannot be told apart from an explicit 0.
     */
    @SerializedName("DisplayTypeId")
    private int displayTypeId;

    /**
     * Long rather than long, so a missing key leaves null, and unboxing that into a long throws a
     * NullPointerException.
     */
    @SerializedName("DefaultLanguageId")
    private Long defaultLanguageId;

    /**
     * Float holds about seven significant digits, so a latitude such as 52.123456 is kept only to
     * within a few millionths of a degree.
     */
    @SerializedName("Latitude")
    private Float latitude;

    @SerializedName("Longitude")
    private Float longitude;

    @SerializedName("TimeZoneId")
    private String timeZoneId;

    @SerializedName("SiteName")
    private String siteName;

    @SerializedName("RoomName")
    private String roomName;

    /**
     * A missing AllowScreenshot or AllowVolumeChange key reads as false, the same as an explicit
     * false.
     */
    @SerializedName("AllowScreenshot")
    private boolean allowScreenshot;

    @SerializedName("AllowVolumeChange")
    private boolean allowVolumeChange;

    /**
     * ScreenOrientation is an int that reads 0 when absent; this class does not map it to any
     * orientation constant.
     */
    @SerializedName("ScreenOrientation")
    private int screenOrientation;

    /**
     * The URL strings are stored as given; nothing here parses or validates them.
     */
    @SerializedName("ErrorLogUrl")
    private String errorLogUrl;

    @SerializedName("HeartbeatUrl")
    private String heartbeatUrl;

    @SerializedName("ConfigurationUrl")
    private String configurationUrl;

    /**
     * Bound to the ExitPasswordHash key despite the field name, so getExitPassword returns
     * whatever string that key holds.
     */
    @SerializedName("ExitPasswordHash")
    private String exitPassword;

    @SerializedName("SipDomain")
    private String sipDomain;

    @SerializedName("SipRealm")
    private String sipRealm;

    @SerializedName("SipUsername")
    private String sipUsername;

    @SerializedName("SipPassword")
    private String sipPassword;

    @SerializedName("SipNumber")
    private String sipNumber;

    @SerializedName("SipAuthUsername")
    private String sipAuthUsername;

    @SerializedName("SipTransportProtocol")
    private String sipTransportProtocol;

    /**
     * Its getter is getSipSrtp rather than isSipSrtp, and a missing key reads as false.
     */
    @SerializedName("SipSrtp")
    private boolean sipSrtp;

    @SerializedName("SipInternalCallInformation")
    private String sipInternalCallInformation;

    @SerializedName("SipExternalCallInformation")
    private String sipExternalCallInformation;

    /**
     * An Integer, so a missing SipKeepAlive stays null. Auto-unboxing it where an int is needed
     * throws a NullPointerException, which an explicit 0 would not.
     */
    @SerializedName("SipKeepAlive")
    private Integer sipKeepAlive;

    /**
     * ScreenOnTime and ScreenOffTime are boxed like RestartTime, so each can be null independently
     * of the other.
     */
    @SerializedName("ScreenOnTime")
    private Integer screenOnTime;

    @SerializedName("ScreenOffTime")
    private Integer screenOffTime;

    /**
     * InactivityTime and ScreenTimeout are primitive ints, unlike ScreenOnTime and ScreenOffTime,
     * so they read 0 rather than null when absent.
     */
    @SerializedName("InactivityTime")
    private int inactivityTime;

    /**
     * The JSON key is LauncherPackageName; only the Java name is shortened to launcher.
     */
    @SerializedName("LauncherPackageName")
    private String launcher;

    /**
     * HeartbeatInterval, like ConfigurationInterval, is a primitive int and reads 0 when its key
     * is absent.
     */
    @SerializedName("HeartbeatInterval")
    private int heartbeatInterval;

    @SerializedName("StartOnBoot")
    private boolean startOnBoot;

    @SerializedName("StartPageUrl")
    private String startPageUrl;

    /**
     * An Integer, so a caller can tell a missing RestartTime (null) from an explicit 0.
     */
    @SerializedName("RestartTime")
    private Integer restartTime;

    @SerializedName("ConfigurationInterval")
    private int configurationInterval;

    @SerializedName("HeadsetPlugPackageName")
    private String headsetPlugPackage;

    @SerializedName("InternetLoginUrl")
    private String internetLoginUrl;

    @SerializedName("CaptivePortalUrl")
    private String captivePortalUrl;

    @SerializedName("PreventScreenOff")
    private boolean preventScreenOff;

    /**
     * Read independently of PreventScreenOff; nothing in this class makes one depend on the other.
     */
    @SerializedName("PreventScreenOffDependsOnPower")
    private boolean preventScreenOffDependsOnPower;

    @SerializedName("KeepScreenOnDarkScreen")
    private boolean keepScreenOnDarkScreen;

    @SerializedName("ScreenTimeout")
    private int screenTimeout;

    /**
     * A nullable Double, so an absent ScreenBrightness differs from 0.0.
     */
    @SerializedName("ScreenBrightness")
    private Double screenBrightness;

    /**
     * Bound to the key ProgressBar, not ShowProgressBar.
     */
    @SerializedName("ProgressBar")
    private boolean showProgressBar;

    @SerializedName("BrowserUserAgent")
    private String browserUserAgent;

    @SerializedName("BrowserEngine")
    private String browserEngine;

    @SerializedName("CheckInternetUrl")
    private String checkInternetUrl;

    @SerializedName("AudioInfo")
    private AudioConfiguration audioInfo;

    /**
     * How this JSON value becomes a Date depends on the date format or adapter of the Gson
     * instance doing the decoding; text it cannot parse makes decoding fail.
     */
    @SerializedName("DoNotDisturbEndDate")
    private Date doNotDisturbEndDate;

    /**
     * The colour fields are ints, so a JSON number beyond int range, such as 4294967295, or a
     * non-numeric string makes Gson reject the document.
     */
    @SerializedName("BackgroundColor1")
    private int backgroundColor1;

    @SerializedName("BackgroundColor2")
    private int backgroundColor2;

    @SerializedName("AccentColor")
    private int accentColor;

    /**
     * Public with no getter, unlike the private fields around it, so code reads and writes it
     * directly.
     */
    @SerializedName("ThemeCode")
    public String themeCode;

    /**
     * A missing key gives 0 tiles per row; nothing here substitutes a default.
     */
    @SerializedName("StartPageTilesPerRow")
    public int startPageTilesPerRow;

    /**
     * The underscore-prefixed fields are private and read through is-getters without the
     * underscore, such as isHideSystemNavigation.
     */
    @SerializedName("HideSystemNavigation")
    private boolean _hideSystemNavigation;

    @SerializedName("HideSystemNavigationOnWebsites")
    private boolean _hideSystemNavigationOnWebsites;

    /**
     * native is a Java keyword, so the field carries an underscore while the JSON key stays
     * Native.
     */
    @SerializedName("Native")
    private boolean _native;

    @SerializedName("ThemeIsDark")
    public boolean themeIsDark;

    @SerializedName("RoundedCorners")
    public boolean roundedCorners;

    @SerializedName("ShowRoomName")
    public boolean showRoomName;

    /**
     * Private with an is-getter, whereas ShowRoomName above is a public field; both decode the
     * same way.
     */
    @SerializedName("ShowBrowserUrl")
    private boolean _showBrowserUrl;

    /**
     * DayDream and DayDreamDependsOnPower are separate flags, and nothing here ties the second to
     * the first.
     */
    @SerializedName("DayDream")
    private boolean dayDream;

    @SerializedName("DayDreamDependsOnPower")
    private boolean dayDreamDependsOnPower;

    @SerializedName("LogoDocumentUuid")
    private String logoDocumentUuid;

    // App
    @SerializedName("Reboot")
    private boolean reboot;

    /**
     * Test has a getter marked unused; like the Reboot flag before it, it reads false when absent.
     */
    @SerializedName("Test")
    private boolean test;

    // Wifi
    @SerializedName("ReconnectWifi")
    private boolean reconnectWifi;

    @SerializedName("DeleteAdditionalWifiConfigurations")
    private boolean deleteAdditionalWifiConfigurations;

    /**
     * Each list is null when its key is missing and holds the decoded elements in JSON order when
     * present. An empty JSON array gives an empty list, not null.
     */
    @SerializedName("PhoneSpeedDials")
    private List<PhoneSpeedDialConfiguration> phoneSpeedDialConfigurations;

    @SerializedName("WifiConfigurations")
    private List<WifiConfiguration> wifiConfigurations;

    @SerializedName("ContentTypes")
    private List<ContentTypeConfiguration> contentTypeConfigurations;

    @SerializedName("AppAcl")
    private List<AppAuthorizationConfiguration> appAuthorizationConfigurations;

    @SerializedName("ApplicationConfigurations")
    private List<ApplicationConfiguration> appConfigurations;

    @SerializedName("SipTranslations")
    private List<SipTranslationConfiguration> sipTranslations;

    public boolean isDeleteAdditionalWifiConfigurations() {
        return deleteAdditionalWifiConfigurations;
    }

    public boolean isDayDream() {
        return dayDream;
    }

    public boolean isDayDreamDependsOnPower() {
        return dayDreamDependsOnPower;
    }

    public String getLogoDocumentUuid() {
        return logoDocumentUuid;
    }

    @SuppressWarnings("unused")
    public boolean isTest() {
        return test;
    }

    public boolean isReconnectWifi() {
        return reconnectWifi;
    }

    public boolean isHideSystemNavigation() {
        return _hideSystemNavigation;
    }

    public boolean isHideSystemNavigationOnWebsites() {
        return _hideSystemNavigationOnWebsites;
    }

    public boolean isShowBrowserUrl() {
        return _showBrowserUrl;
    }

    public String getCode() {
        return code;
    }


    public int getDisplayTypeId() {
        return displayTypeId;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getRoomName() {
        return roomName;
    }

    public boolean isAllowScreenshot() {
        return allowScreenshot;
    }

    public boolean isAllowVolumeChange() {
        return allowVolumeChange;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public String getErrorLogUrl() {
        return errorLogUrl;
    }

    @SuppressWarnings("unused")
    public String getHeartbeatUrl() {
        return heartbeatUrl;
    }

    @SuppressWarnings("unused")
    public String getConfigurationUrl() {
        return configurationUrl;
    }

    public String getExitPassword() {
        return exitPassword;
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public String getSipRealm() {
        return sipRealm;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public String getSipNumber() {
        return sipNumber;
    }

    public String getSipAuthUsername() {
        return sipAuthUsername;
    }

    public String getSipTransportProtocol() {
        return sipTransportProtocol;
    }

    public boolean getSipSrtp() {
        return sipSrtp;
    }

    public String getSipInternalCallInformation() {
        return sipInternalCallInformation;
    }

    public String getSipExternalCallInformation() {
        return sipExternalCallInformation;
    }

    public Integer getSipKeepAlive() {
        return sipKeepAlive;
    }

    public Integer getScreenOnTime() {
        return screenOnTime;
    }

    public Integer getScreenOffTime() {
        return screenOffTime;
    }

    public int getInactivityTime() {
        return inactivityTime;
    }

    public String getLauncher() {
        return launcher;
    }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public boolean isStartOnBoot() {
        return startOnBoot;
    }

    public String getStartPageUrl() {
        return startPageUrl;
    }

    public Integer getRestartTime() {
        return restartTime;
    }

    /**
     * getReboot uses a get prefix for a boolean, as getSipSrtp does.
     */
    public boolean getReboot() {
        return reboot;
    }

    public int getConfigurationInterval() {
        return configurationInterval;
    }

    public String getHeadsetPlugPackage() {
        return headsetPlugPackage;
    }

    public String getInternetLoginUrl() {
        return internetLoginUrl;
    }

    public String getCaptivePortalUrl() {
        return captivePortalUrl;
    }

    public boolean isPreventScreenOff() {
        return preventScreenOff;
    }

    public boolean isPreventScreenOffDependsOnPower() {
        return preventScreenOffDependsOnPower;
    }

    public boolean isKeepScreenOnDarkScreen() {
        return keepScreenOnDarkScreen;
    }

    public int getScreenTimeout() {
        return screenTimeout;
    }

    public Double getScreenBrightness() {
        return screenBrightness;
    }

    public boolean isShowProgressBar() {
        return showProgressBar;
    }

    @SuppressWarnings("unused")
    public String getBrowserUserAgent() {
        return browserUserAgent;
    }

    public String getBrowserEngine() {
        return browserEngine;
    }

    @SuppressWarnings("unused")
    public String getCheckInternetUrl() {
        return checkInternetUrl;
    }

    @SuppressWarnings("unused")
    public Long getDefaultLanguageId() {
        return defaultLanguageId;
    }

    @SuppressWarnings("unused")
    public Float getLatitude() {
        return latitude;
    }

    @SuppressWarnings("unused")
    public Float getLongitude() {
        return longitude;
    }

    /**
     * Returns the nested AudioConfiguration, or null when the AudioInfo key is missing.
     */
    @SuppressWarnings("unused")
    public AudioConfiguration getAudioInfo() {
        return audioInfo;
    }

    public int getBackgroundColor1() {
        return backgroundColor1;
    }

    public int getBackgroundColor2() {
        return backgroundColor2;
    }

    public int getAccentColor() {
        return accentColor;
    }

    @SuppressWarnings("unused")
    public String getTimeZoneId() {
        return timeZoneId;
    }

    /**
     * The list getters return the stored list object itself, so a caller that adds or removes
     * entries changes this configuration.
     */
    public List<PhoneSpeedDialConfiguration> getPhoneSpeedDialConfigurations() {
        return phoneSpeedDialConfigurations;
    }

    public List<WifiConfiguration> getWifiConfigurations() {
        return wifiConfigurations;
    }

    public List<ContentTypeConfiguration> getContentTypeConfigurations() {
        return contentTypeConfigurations;
    }

    public List<AppAuthorizationConfiguration> getAppAuthorizationConfigurations() {
        return appAuthorizationConfigurations;
    }

    public List<ApplicationConfiguration> getAppConfigurations() {
        return appConfigurations;
    }

    public List<SipTranslationConfiguration> getSipTranslations() { return sipTranslations; }

    public boolean isNative() {
        return _native;
    }

    /**
     * Returns the stored Date instance, so calling setTime on it changes this configuration.
     */
    public Date getDoNotDisturbEndDate() { return doNotDisturbEndDate; }

    /**
     * Lists only some fields. timeZoneId, sipRealm, sipSrtp, sipKeepAlive, browserEngine,
     * checkInternetUrl, the navigation, day-dream, Wi-Fi, reboot and test flags, logoDocumentUuid,
     * doNotDisturbEndDate and sipTranslations are left out; exitPassword and sipPassword print as
     * ***. The lists and audioInfo print through their own toString.
     */
    @Override
    public String toString() {
        // Null fields print as the text null, so a missing code shows as code='null' rather than
        // as an empty string.
        return "DeviceConfiguration{" +
                "code='" + code + '\'' +
                ", displayTypeId=" + displayTypeId +
                ", defaultLanguageId=" + defaultLanguageId +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", siteName='" + siteName + '\'' +
                ", roomName='" + roomName + '\'' +
                ", allowScreenshot=" + allowScreenshot +
                ", allowVolumeChange=" + allowVolumeChange +
                ", screenOrientation=" + screenOrientation +
                ", errorLogUrl='" + errorLogUrl + '\'' +
                ", heartbeatUrl='" + heartbeatUrl + '\'' +
                ", configurationUrl='" + configurationUrl + '\'' +
                ", exitPassword='***'" +
                ", sipDomain='" + sipDomain + '\'' +
                ", sipUsername='" + sipUsername + '\'' +
                ", sipPassword='***'" +
                ", sipNumber='" + sipNumber + '\'' +
                ", sipAuthUsername='" + sipAuthUsername + '\'' +
                ", sipTransportProtocol='" + sipTransportProtocol + '\'' +
                ", sipInternalCallInformation='" + sipInternalCallInformation + '\'' +
                ", sipExternalCallInformation='" + sipExternalCallInformation + '\'' +
                ", screenOnTime=" + screenOnTime +
                ", screenOffTime=" + screenOffTime +
                ", inactivityTime=" + inactivityTime +
                ", launcher='" + launcher + '\'' +
                ", heartbeatInterval=" + heartbeatInterval +
                ", startOnBoot=" + startOnBoot +
                ", startPageUrl='" + startPageUrl + '\'' +
                ", restartTime=" + restartTime +
                ", configurationInterval=" + configurationInterval +
                ", headsetPlugPackage='" + headsetPlugPackage + '\'' +
                ", internetLoginUrl='" + internetLoginUrl + '\'' +
                ", captivePortalUrl='" + captivePortalUrl + '\'' +
                ", preventScreenOff=" + preventScreenOff +
                ", preventScreenOffDependsOnPower=" + preventScreenOffDependsOnPower +
                ", screenTimeout=" + screenTimeout +
                ", screenBrightness=" + screenBrightness +
                ", showProgressBar=" + showProgressBar +
                ", browserUserAgent='" + browserUserAgent + '\'' +
                ", audioInfo=" + audioInfo +
                ", backgroundColor1=" + backgroundColor1 +
                ", backgroundColor2=" + backgroundColor2 +
                ", accentColor=" + accentColor +
                ", themeCode='" + themeCode + '\'' +
                ", startPageTilesPerRow=" + startPageTilesPerRow +
                ", themeIsDark=" + themeIsDark +
                ", roundedCorners=" + roundedCorners +
                ", showRoomName=" + showRoomName +
                ", phoneSpeedDialConfigurations=" + phoneSpeedDialConfigurations +
                ", wifiConfigurations=" + wifiConfigurations +
                ", contentTypeConfigurations=" + contentTypeConfigurations +
                ", appAuthorizationConfigurations=" + appAuthorizationConfigurations +
                ", appConfigurations=" + appConfigurations +
                "}";
    }
}
