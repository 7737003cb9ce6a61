/*
 * Names one confirmation type, read from the JSON Name key or the name column, with a toString
 * that prints the inherited id and name.
 */
package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

public class ConfirmationType extends BaseElement {

    @SerializedName("Name")
    @Column("name")
    @Translatable
    public String name;

    @Override
    public String toString() {
        return "ConfirmationType{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
