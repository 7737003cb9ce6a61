/*
 * Holds one visit as Gson reads it from JSON. Its fields are public, so callers read and write
 * them directly rather than through accessors. It extends BaseElement, whose id toString prints
 * through getId().
 */
package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import org.joda.time.LocalDateTime;

public class Visit extends BaseElement {
    @SerializedName("Uuid")
    public String uuid;

    @SerializedName("ExternalCode")
    public String externalCode;

    @SerializedName("ApartmentName")
    public String apartmentName;

    @SerializedName("ApartmentUuid")
    public String apartmentUuid;

    @SerializedName("Description")
    public String description;

    /**
     * Primitive float, so a missing DesiredTemperature key leaves 0.0 rather than null; a real 0
     * cannot be told apart from an absent value.
     */
    @SerializedName("DesiredTemperature")
    public float desiredTemperature;

    @SerializedName("Email")
    public String email;

    /**
     * Gson has no built-in support for Joda's LocalDateTime, so filling StartDate and EndDate
     * depends on how the Gson instance that parses visits is configured.
     */
    @SerializedName("StartDate")
    public LocalDateTime startDateTime;

    @SerializedName("EndDate")
    public LocalDateTime endDateTime;

    @SerializedName("FirstName")
    public String firstName;

    @SerializedName("LastName")
    public String lastName;

    /**
     * Primitive int, so an absent SalutationGender reads as 0.
     */
    @SerializedName("SalutationGender")
    public int salutationGender;

    @SerializedName("SalutationName")
    public String salutationName;

    @SerializedName("SalutationUuid")
    public String salutationUuid;

    @SerializedName("GuestGroupUuid")
    public String guestGroupUuid;

    @SerializedName("GuestUuid")
    public String guestUuid;

    /**
     * Filled from the JSON key IsCheckedId exactly as written; the key must match the server's
     * spelling for this flag to be set.
     */
    @SerializedName("IsCheckedId")
    public boolean isCheckedIn;

    @SerializedName("IsCreatedByUser")
    public boolean isCreatedByUser;

    @SerializedName("SiteUuid")
    public String siteUuid;

    @SerializedName("WelcomeMessageRead")
    public boolean welcomeMessageRead;

    /**
     * Prints the inherited id quoted like a string, then each field in declaration order; the two
     * dates use LocalDateTime's own toString.
     */
    @Override
    public String toString() {
        return "Visit{" +
                "id='" + getId() + '\'' +
                ", uuid='" + uuid + '\'' +
                ", externalCode='" + externalCode + '\'' +
                ", apartmentName='" + apartmentName + '\'' +
                ", apartmentUuid='" + apartmentUuid + '\'' +
                ", description='" + description + '\'' +
                ", desiredTemperature=" + desiredTemperature +
                ", email='" + email + '\'' +
                ", startDateTime=" + startDateTime +
                ", endDateTime=" + endDateTime +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", salutationGender=" + salutationGender +
                ", salutationName='" + salutationName + '\'' +
                ", salutationUuid='" + salutationUuid + '\'' +
                ", guestGroupUuid='" + guestGroupUuid + '\'' +
                ", guestUuid='" + guestUuid + '\'' +
                ", isCheckedIn=" + isCheckedIn +
                ", isCreatedByUser=" + isCreatedByUser +
                ", siteUuid='" + siteUuid + '\'' +
                ", welcomeMessageRead=" + welcomeMessageRead +
                '}';
    }
}
