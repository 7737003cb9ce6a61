/*
 * Holds one content item's weekly opening hours for a date range, and maps each field both to a
 * JSON key through Gson's @SerializedName and to a database column through microorm's @Column.
 * Each weekday has two pairs of times, From1–To1 and From2–To2, and an Off flag; startDate and
 * endDate bound the period the schedule covers. Callers reach the data only through plain getters
 * and setters. Nothing checks that a from time comes before its to time, or that a day marked off
 * has no times, so any such rule has to be enforced by the code that reads these values.
 */
package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import org.chalup.microorm.annotations.Column;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Extends BaseElement, which supplies the id field that toString prints first; the fields in this
 * class describe only the schedule itself.
 */
public class ContentItemOpeningHours extends BaseElement {

    /**
     * The JSON key GeoContentId feeds this field. Because the field is a primitive int, a payload
     * without that key leaves it at 0 rather than null, so 0 cannot be told apart from a real id
     * of 0.
     */
    @SerializedName("GeoContentId")
    @Column("contentitemid")
    private int contentItemId;

    /**
     * A Joda LocalDate has no time of day and no zone, so the period is compared by calendar day
     * only. The field stays null when neither the JSON nor the row provides it.
     */
    @SerializedName("StartDate")
    @Column("startdate")
    private LocalDate startDate;

    /**
     * The end of the period, with the same day-only meaning as startDate. Nothing here requires it
     * to fall on or after startDate.
     */
    @SerializedName("EndDate")
    @Column("enddate")
    private LocalDate endDate;

    /**
     * Start of Monday's first time window. Joda LocalTime carries no date or zone, so the same
     * value applies to every Monday in the date range. Like every LocalTime field here, it stays
     * null when its key is absent.
     */
    @SerializedName("MondayFrom1")
    @Column("mondayfrom1")
    private LocalTime mondayFrom1;

    /**
     * End of Monday's first window. It pairs with mondayFrom1, and the pairing is kept only by
     * name, not by any check.
     */
    @SerializedName("MondayTo1")
    @Column("mondayto1")
    private LocalTime mondayTo1;

    /**
     * Start of an optional second Monday window, for example 14:00 after a midday break that ends
     * the first window at 12:00.
     */
    @SerializedName("MondayFrom2")
    @Column("mondayfrom2")
    private LocalTime mondayFrom2;

    /**
     * End of Monday's second window; it pairs with mondayFrom2.
     */
    @SerializedName("MondayTo2")
    @Column("mondayto2")
    private LocalTime mondayTo2;

    /**
     * Primitive boolean, so a missing key reads as false, meaning not off. The Monday times are
     * stored independently of this flag and may still hold values when it is true.
     */
    @SerializedName("MondayOff")
    @Column("mondayoff")
    private boolean mondayOff;

    /**
     * Tuesday repeats Monday's layout: two from/to windows and an Off flag. The JSON keys are the
     * field names with a capitalised first letter.
     */
    @SerializedName("TuesdayFrom1")
    @Column("tuesdayfrom1")
    private LocalTime tuesdayFrom1;

    @SerializedName("TuesdayTo1")
    @Column("tuesdayto1")
    private LocalTime tuesdayTo1;

    @SerializedName("TuesdayFrom2")
    @Column("tuesdayfrom2")
    private LocalTime tuesdayFrom2;

    @SerializedName("TuesdayTo2")
    @Column("tuesdayto2")
    private LocalTime tuesdayTo2;

    @SerializedName("TuesdayOff")
    @Column("tuesdayoff")
    private boolean tuesdayOff;

    /**
     * Wednesday follows the same two-window and Off pattern as Monday.
     */
    @SerializedName("WednesdayFrom1")
    @Column("wednesdayfrom1")
    private LocalTime wednesdayFrom1;

    @SerializedName("WednesdayTo1")
    @Column("wednesdayto1")
    private LocalTime wednesdayTo1;

    @SerializedName("WednesdayFrom2")
    @Column("wednesdayfrom2")
    private LocalTime wednesdayFrom2;

    @SerializedName("WednesdayTo2")
    @Column("wednesdayto2")
    private LocalTime wednesdayTo2;

    @SerializedName("WednesdayOff")
    @Column("wednesdayoff")
    private boolean wednesdayOff;

    /**
     * Thursday follows the same two-window and Off pattern as Monday.
     */
    @SerializedName("ThursdayFrom1")
    @Column("thursdayfrom1")
    private LocalTime thursdayFrom1;

    @SerializedName("ThursdayTo1")
    @Column("thursdayto1")
    private LocalTime thursdayTo1;

    @SerializedName("ThursdayFrom2")
    @Column("thursdayfrom2")
    private LocalTime thursdayFrom2;

    @SerializedName("ThursdayTo2")
    @Column("thursdayto2")
    private LocalTime thursdayTo2;

    @SerializedName("ThursdayOff")
    @Column("thursdayoff")
    private boolean thursdayOff;

    /**
     * Friday follows the same two-window and Off pattern as Monday.
     */
    @SerializedName("FridayFrom1")
    @Column("fridayfrom1")
    private LocalTime fridayFrom1;

    @SerializedName("FridayTo1")
    @Column("fridayto1")
    private LocalTime fridayTo1;

    @SerializedName("FridayFrom2")
    @Column("fridayfrom2")
    private LocalTime fridayFrom2;

    @SerializedName("FridayTo2")
    @Column("fridayfo2")
    private LocalTime fridayTo2;

    @SerializedName("FridayOff")
    @Column("fridayoff")
    private boolean fridayOff;

    /**
     * Saturday follows the same two-window and Off pattern as Monday.
     */
    @SerializedName("SaturdayFrom1")
    @Column("saturdayfrom1")
    private LocalTime saturdayFrom1;

    @SerializedName("SaturdayTo1")
    @Column("saturdayto1")
    private LocalTime saturdayTo1;

    @SerializedName("SaturdayFrom2")
    @Column("saturdayfrom2")
    private LocalTime saturdayFrom2;

    @SerializedName("SaturdayTo2")
    @Column("saturdayto2")
    private LocalTime saturdayTo2;

    @SerializedName("SaturdayOff")
    @Column("saturdayoff")
    private boolean saturdayOff;

    /**
     * Sunday follows the same two-window and Off pattern as Monday.
     */
    @SerializedName("SundayFrom1")
    @Column("sundayfrom1")
    private LocalTime sundayFrom1;

    @SerializedName("SundayTo1")
    @Column("sundayto1")
    private LocalTime sundayTo1;

    @SerializedName("SundayFrom2")
    @Column("sundayfrom2")
    private LocalTime sundayFrom2;

    @SerializedName("SundayTo2")
    @Column("sundayto2")
    private LocalTime sundayTo2;

    @SerializedName("SundayOff")
    @Column("sundayoff")
    private boolean sundayOff;

    /**
     * A primitive flag that reads false when the Appointments key is missing. Its getter is named
     * hasAppointments rather than isAppointments.
     */
    @SerializedName("Appointments")
    @Column("appointments")
    private boolean appointments;


    /**
     * Returns 0 when the id was never set, because the field is a primitive int.
     */
    public int getContentItemId() {
        return contentItemId;
    }

    public void setContentItemId(int contentItemId) {
        this.contentItemId = contentItemId;
    }

    /**
     * Returns the stored LocalDate itself. Joda dates are immutable, so a caller cannot change
     * this object's state through the returned value.
     */
    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    /**
     * May return null when no end date was provided; callers that compare dates must handle that
     * case.
     */
    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    /**
     * The LocalTime getters return the stored object directly; it is immutable, so no copy is
     * needed. Each may return null.
     */
    public LocalTime getMondayFrom1() {
        return mondayFrom1;
    }

    /**
     * Setters assign the value as given, with no check against the matching To time or the day's
     * Off flag.
     */
    public void setMondayFrom1(LocalTime mondayFrom1) {
        this.mondayFrom1 = mondayFrom1;
    }

    public LocalTime getMondayTo1() {
        return mondayTo1;
    }

    public void setMondayTo1(LocalTime mondayTo1) {
        this.mondayTo1 = mondayTo1;
    }

    public LocalTime getMondayFrom2() {
        return mondayFrom2;
    }

    public void setMondayFrom2(LocalTime mondayFrom2) {
        this.mondayFrom2 = mondayFrom2;
    }

    public LocalTime getMondayTo2() {
        return mondayTo2;
    }

    public void setMondayTo2(LocalTime mondayTo2) {
        this.mondayTo2 = mondayTo2;
    }

    /**
     * Reports only the flag; it does not look at whether the Monday times are null.
     */
    public boolean isMondayOff() {
        return mondayOff;
    }

    public void setMondayOff(boolean mondayOff) {
        this.mondayOff = mondayOff;
    }

    public LocalTime getTuesdayFrom1() {
        return tuesdayFrom1;
    }

    public void setTuesdayFrom1(LocalTime tuesdayFrom1) {
        this.tuesdayFrom1 = tuesdayFrom1;
    }

    public LocalTime getTuesdayTo1() {
        return tuesdayTo1;
    }

    public void setTuesdayTo1(LocalTime tuesdayTo1) {
        this.tuesdayTo1 = tuesdayTo1;
    }

    public LocalTime getTuesdayFrom2() {
        return tuesdayFrom2;
    }

    public void setTuesdayFrom2(LocalTime tuesdayFrom2) {
        this.tuesdayFrom2 = tuesdayFrom2;
    }

    public LocalTime getTuesdayTo2() {
        return tuesdayTo2;
    }

    public void setTuesdayTo2(LocalTime tuesdayTo2) {
        this.tuesdayTo2 = tuesdayTo2;
    }

    /**
     * Like every Off getter, this returns the raw flag without consulting that day's times.
     */
    public boolean isTuesdayOff() {
        return tuesdayOff;
    }

    public void setTuesdayOff(boolean tuesdayOff) {
        this.tuesdayOff = tuesdayOff;
    }

    public LocalTime getWednesdayFrom1() {
        return wednesdayFrom1;
    }

    public void setWednesdayFrom1(LocalTime wednesdayFrom1) {
        this.wednesdayFrom1 = wednesdayFrom1;
    }

    public LocalTime getWednesdayTo1() {
        return wednesdayTo1;
    }

    public void setWednesdayTo1(LocalTime wednesdayTo1) {
        this.wednesdayTo1 = wednesdayTo1;
    }

    public LocalTime getWednesdayFrom2() {
        return wednesdayFrom2;
    }

    public void setWednesdayFrom2(LocalTime wednesdayFrom2) {
        this.wednesdayFrom2 = wednesdayFrom2;
    }

    public LocalTime getWednesdayTo2() {
        return wednesdayTo2;
    }

    public void setWednesdayTo2(LocalTime wednesdayTo2) {
        this.wednesdayTo2 = wednesdayTo2;
    }

    public boolean isWednesdayOff() {
        return wednesdayOff;
    }

    public void setWednesdayOff(boolean wednesdayOff) {
        this.wednesdayOff = wednesdayOff;
    }

    public LocalTime getThursdayFrom1() {
        return thursdayFrom1;
    }

    public void setThursdayFrom1(LocalTime thursdayFrom1) {
        this.thursdayFrom1 = thursdayFrom1;
    }

    public LocalTime getThursdayTo1() {
        return thursdayTo1;
    }

    public void setThursdayTo1(LocalTime thursdayTo1) {
        this.thursdayTo1 = thursdayTo1;
    }

    public LocalTime getThursdayFrom2() {
        return thursdayFrom2;
    }

    public void setThursdayFrom2(LocalTime thursdayFrom2) {
        this.thursdayFrom2 = thursdayFrom2;
    }

    public LocalTime getThursdayTo2() {
        return thursdayTo2;
    }

    public void setThursdayTo2(LocalTime thursdayTo2) {
        this.thursdayTo2 = thursdayTo2;
    }

    public boolean isThursdayOff() {
        return thursdayOff;
    }

    public void setThursdayOff(boolean thursdayOff) {
        this.thursdayOff = thursdayOff;
    }

    public LocalTime getFridayFrom1() {
        return fridayFrom1;
    }

    public void setFridayFrom1(LocalTime fridayFrom1) {
        this.fridayFrom1 = fridayFrom1;
    }

    public LocalTime getFridayTo1() {
        return fridayTo1;
    }

    public void setFridayTo1(LocalTime fridayTo1) {
        this.fridayTo1 = fridayTo1;
    }

    public LocalTime getFridayFrom2() {
        return fridayFrom2;
    }

    public void setFridayFrom2(LocalTime fridayFrom2) {
        this.fridayFrom2 = fridayFrom2;
    }

    public LocalTime getFridayTo2() {
        return fridayTo2;
    }

    public void setFridayTo2(LocalTime fridayTo2) {
        this.fridayTo2 = fridayTo2;
    }

    public boolean isFridayOff() {
        return fridayOff;
    }

    public void setFridayOff(boolean fridayOff) {
        this.fridayOff = fridayOff;
    }

    public LocalTime getSaturdayFrom1() {
        return saturdayFrom1;
    }

    public void setSaturdayFrom1(LocalTime saturdayFrom1) {
        this.saturdayFrom1 = saturdayFrom1;
    }

    public LocalTime getSaturdayTo1() {
        return saturdayTo1;
    }

    public void setSaturdayTo1(LocalTime saturdayTo1) {
        this.saturdayTo1 = saturdayTo1;
    }

    public LocalTime getSaturdayFrom2() {
        return saturdayFrom2;
    }

    public void setSaturdayFrom2(LocalTime saturdayFrom2) {
        this.saturdayFrom2 = saturdayFrom2;
    }

    public LocalTime getSaturdayTo2() {
        return saturdayTo2;
    }

    public void setSaturdayTo2(LocalTime saturdayTo2) {
        this.saturdayTo2 = saturdayTo2;
    }

    public boolean isSaturdayOff() {
        return saturdayOff;
    }

    public void setSaturdayOff(boolean saturdayOff) {
        this.saturdayOff = saturdayOff;
    }

    public LocalTime getSundayFrom1() {
        return sundayFrom1;
    }

    public void setSundayFrom1(LocalTime sundayFrom1) {
        this.sundayFrom1 = sundayFrom1;
    }

    public LocalTime getSundayTo1() {
        return sundayTo1;
    }

    public void setSundayTo1(LocalTime sundayTo1) {
        this.sundayTo1 = sundayTo1;
    }

    public LocalTime getSundayFrom2() {
        return sundayFrom2;
    }

    public void setSundayFrom2(LocalTime sundayFrom2) {
        this.sundayFrom2 = sundayFrom2;
    }

    public LocalTime getSundayTo2() {
        return sundayTo2;
    }

    public void setSundayTo2(LocalTime sundayTo2) {
        this.sundayTo2 = sundayTo2;
    }

    public boolean isSundayOff() {
        return sundayOff;
    }

    public void setSundayOff(boolean sundayOff) {
        this.sundayOff = sundayOff;
    }

    /**
     * Returns the raw appointments flag, which defaults to false.
     */
    public boolean hasAppointments() {
        return appointments;
    }

    public void setAppointments(boolean appointments) {
        this.appointments = appointments;
    }

    @Override
    public String toString() {
        // Prints the inherited id and then the fields in the order they are declared. Unset dates
        // and times appear as the text null, for example mondayFrom2=null.
        return "ContentItemOpeningHours{" +
                "id=" + id +
                ", contentItemId=" + contentItemId +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", mondayFrom1=" + mondayFrom1 +
                ", mondayTo1=" + mondayTo1 +
                ", mondayFrom2=" + mondayFrom2 +
                ", mondayTo2=" + mondayTo2 +
                ", mondayOff=" + mondayOff +
                ", tuesdayFrom1=" + tuesdayFrom1 +
                ", tuesdayTo1=" + tuesdayTo1 +
                ", tuesdayFrom2=" + tuesdayFrom2 +
                ", tuesdayTo2=" + tuesdayTo2 +
                ", tuesdayOff=" + tuesdayOff +
                ", wednesdayFrom1=" + wednesdayFrom1 +
                ", wednesdayTo1=" + wednesdayTo1 +
                ", wednesdayFrom2=" + wednesdayFrom2 +
                ", wednesdayTo2=" + wednesdayTo2 +
                ", wednesdayOff=" + wednesdayOff +
                ", thursdayFrom1=" + thursdayFrom1 +
                ", thursdayTo1=" + thursdayTo1 +
                ", thursdayFrom2=" + thursdayFrom2 +
                ", thursdayTo2=" + thursdayTo2 +
                ", thursdayOff=" + thursdayOff +
                ", fridayFrom1=" + fridayFrom1 +
                ", fridayTo1=" + fridayTo1 +
                ", fridayFrom2=" + fridayFrom2 +
                ", fridayTo2=" + fridayTo2 +
                ", fridayOff=" + fridayOff +
                ", saturdayFrom1=" + saturdayFrom1 +
                ", saturdayTo1=" + saturdayTo1 +
                ", saturdayFrom2=" + saturdayFrom2 +
                ", saturdayTo2=" + saturdayTo2 +
                ", saturdayOff=" + saturdayOff +
                ", sundayFrom1=" + sundayFrom1 +
                ", sundayTo1=" + sundayTo1 +
                ", sundayFrom2=" + sundayFrom2 +
                ", sundayTo2=" + sundayTo2 +
                ", sundayOff=" + sundayOff +
                ", appointments=" + appointments +
                '}';
    }
}
