/*
 * Models one travel type that Gson reads from JSON through the Uuid and DisplayName keys, and that
 * microorm maps to the uuid and name columns of a local table. Its setters return the same object,
 * so several calls can be chained.
 */
package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

public class TravelType extends BaseElement {

    @SerializedName("Uuid")
    @Column("uuid")
    private String uuid;

    @SerializedName("DisplayName")
    @Translatable
    @Column("name")
    private String name;

    public String getUuid() {
        return uuid;
    }

    public TravelType setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getName() {
        return name;
    }

    public TravelType setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String toString() {
        return "TravelType{" +
                "id=" + id +
                ", uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
