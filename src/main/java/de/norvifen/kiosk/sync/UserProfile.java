/*
 * Holds a user profile as Gson reads it from JSON, with each field bound to one capitalised key by
 * its SerializedName annotation. Unlike the synced elements, it extends no base class and carries
 * no column mapping. It is therefore built from JSON or by hand through the setters, not loaded
 * from local tables. Dates and version values stay as the raw strings received, and the setters
 * return nothing, so calls cannot be chained.
 */
package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

public class UserProfile {
    /**
     * Fields are package-private, so code in this package may read or write them directly and
     * bypass the accessors below.
     */
    @SerializedName("ActivationCode")
    String activationCode;

    /**
     * Kept as the string from the JSON with no parsing or format check, so any comparison with the
     * current time has to parse it first.
     */
    @SerializedName("ActivationEndDate")
    String activationEndDate;

    /**
     * Gson writes only the keys present in the JSON, so a missing Admin key, like any missing
     * boolean key here, leaves the flag at Java's default of false.
     */
    @SerializedName("Admin")
    boolean admin;

    @SerializedName("Debug")
    boolean debug;

    @SerializedName("Developer")
    boolean developer;

    /**
     * The UUID fields hold references as plain strings; nothing in this class looks them up or
     * checks their format.
     */
    @SerializedName("DeviceUuid")
    String deviceUuid;

    @SerializedName("DisplayConfigurationUuid")
    String displayConfigurationUuid;

    @SerializedName("DisplayTypeUuid")
    String displayTypeUuid;

    @SerializedName("Email")
    String email;

    /**
     * Enabled follows the same rule as the other flags: a profile parsed from JSON without this
     * key counts as not enabled.
     */
    @SerializedName("Enabled")
    boolean enabled;

    @SerializedName("FirstName")
    String firstName;

    /**
     * Boxed Integer rather than int, so a missing or null Id stays null instead of becoming 0;
     * callers that unbox it must check for null first.
     */
    @SerializedName("Id")
    Integer id;

    /**
     * The field is named isDemo while the accessors are isDemo and setDemo; Gson goes by the field
     * and its SerializedName, not the accessors, so the IsDemo key still lands here.
     */
    @SerializedName("IsDemo")
    boolean isDemo;

    @SerializedName("LastName")
    String lastName;

    @SerializedName("Name")
    String name;

    @SerializedName("RoomUnitUuid")
    String roomUnitUuid;

    @SerializedName("SalutationUuid")
    String salutationUuid;

    @SerializedName("Secret")
    String secret;

    @SerializedName("SiteUuid")
    String siteUuid;

    @SerializedName("SoftwareVersion")
    String softwareVersion;

    @SerializedName("SoftwareVersionUpdateDate")
    String softwareVersionUpdateDate;

    @SerializedName("SuperAdmin")
    boolean superAdmin;

    @SerializedName("ThemeUuid")
    String themeUuid;

    /**
     * Also boxed, so an absent UserProfileTypeId is null rather than 0.
     */
    @SerializedName("UserProfileTypeId")
    Integer userProfileTypeId;

    @SerializedName("Username")
    String username;

    @SerializedName("Uuid")
    String uuid;

    @SerializedName("Website")
    String website;

    public String getActivationCode() {
        return activationCode;
    }

    /**
     * Setters store the value as given, null included, with no checks.
     */
    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getActivationEndDate() {
        return activationEndDate;
    }

    public void setActivationEndDate(String activationEndDate) {
        this.activationEndDate = activationEndDate;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDeveloper() {
        return developer;
    }

    public void setDeveloper(boolean developer) {
        this.developer = developer;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public String getDisplayConfigurationUuid() {
        return displayConfigurationUuid;
    }

    public void setDisplayConfigurationUuid(String displayConfigurationUuid) {
        this.displayConfigurationUuid = displayConfigurationUuid;
    }

    public String getDisplayTypeUuid() {
        return displayTypeUuid;
    }

    public void setDisplayTypeUuid(String displayTypeUuid) {
        this.displayTypeUuid = displayTypeUuid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Returns the boxed value, which may be null.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isDemo() {
        return isDemo;
    }

    /**
     * Assigns the isDemo field directly; the parameter is named demo, so no this prefix is needed.
     */
    public void setDemo(boolean demo) {
        isDemo = demo;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoomUnitUuid() {
        return roomUnitUuid;
    }

    public void setRoomUnitUuid(String roomUnitUuid) {
        this.roomUnitUuid = roomUnitUuid;
    }

    public String getSalutationUuid() {
        return salutationUuid;
    }

    public void setSalutationUuid(String salutationUuid) {
        this.salutationUuid = salutationUuid;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getSiteUuid() {
        return siteUuid;
    }

    public void setSiteUuid(String siteUuid) {
        this.siteUuid = siteUuid;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getSoftwareVersionUpdateDate() {
        return softwareVersionUpdateDate;
    }

    public void setSoftwareVersionUpdateDate(String softwareVersionUpdateDate) {
        this.softwareVersionUpdateDate = softwareVersionUpdateDate;
    }

    public boolean isSuperAdmin() {
        return superAdmin;
    }

    public void setSuperAdmin(boolean superAdmin) {
        this.superAdmin = superAdmin;
    }

    public String getThemeUuid() {
        return themeUuid;
    }

    public void setThemeUuid(String themeUuid) {
        this.themeUuid = themeUuid;
    }

    public Integer getUserProfileTypeId() {
        return userProfileTypeId;
    }

    public void setUserProfileTypeId(Integer userProfileTypeId) {
        this.userProfileTypeId = userProfileTypeId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * Builds a one-line dump of every field in declaration order. String fields are wrapped in
     * single quotes and print as null when unset, while booleans and the boxed ids print bare, so
     * an unset id shows as id=null.
     */
    @Override
    public String toString() {
        return "UserProfile{" +
                "activationCode='" + activationCode + '\'' +
                ", activationEndDate='" + activationEndDate + '\'' +
                ", admin=" + admin +
                ", debug=" + debug +
                ", developer=" + developer +
                ", deviceUuid='" + deviceUuid + '\'' +
                ", displayConfigurationUuid='" + displayConfigurationUuid + '\'' +
                ", displayTypeUuid='" + displayTypeUuid + '\'' +
                ", email='" + email + '\'' +
                ", enabled=" + enabled +
                ", firstName='" + firstName + '\'' +
                ", id=" + id +
                ", isDemo=" + isDemo +
                ", lastName='" + lastName + '\'' +
                ", name='" + name + '\'' +
                ", roomUnitUuid='" + roomUnitUuid + '\'' +
                ", salutationUuid='" + salutationUuid + '\'' +
                ", secret='" + secret + '\'' +
                ", siteUuid='" + siteUuid + '\'' +
                ", softwareVersion='" + softwareVersion + '\'' +
                ", softwareVersionUpdateDate='" + softwareVersionUpdateDate + '\'' +
                ", superAdmin=" + superAdmin +
                ", themeUuid='" + themeUuid + '\'' +
                ", userProfileTypeId=" + userProfileTypeId +
                ", username='" + username + '\'' +
                ", uuid='" + uuid + '\'' +
                ", website='" + website + '\'' +
                '}';
    }
}
