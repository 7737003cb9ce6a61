/*
 * Carries one scheduled conference entry: the conference and room ids, a name and description, and
 * a start and end time, all mapped from JSON keys and database columns; the class declares no
 * accessors.
 */
package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import org.chalup.microorm.annotations.Column;
import org.joda.time.LocalDateTime;

public class ConferenceSchedule extends BaseElement {

    @SerializedName("ConferenceId")
    @Column("conferenceid")
    private int conferenceId;

    @SerializedName("ConferenceRoomId")
    @Column("conferenceroomid")
    private int conferenceRoomId;

    @SerializedName("Name")
    @Column("name")
    private String name;

    @SerializedName("Description")
    @Column("description")
    private String description;

    @SerializedName("StartDate")
    @Column("startdate")
    private LocalDateTime startDate;

    @SerializedName("EndDate")
    @Column("enddate")
    private LocalDateTime endDate;
}
