/*
 * Describes one greeting card template, read from JSON by Gson and from a database row by
 * microorm, and passed between Android components as a Parcelable. The parcel carries only name,
 * sequence and imageHash, written in that order by writeToParcel. The private constructor, reached
 * through CREATOR, reads them back in the same order, so changing one side requires changing the
 * other. languageId, imageFile and the inherited id are not written to the parcel, so a copy
 * rebuilt from one leaves them at their defaults.
 */
package de.norvifen.kiosk.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.chalup.microorm.annotations.Column;

public class GreetingCardTemplate extends BaseElement implements Parcelable {

    @SerializedName("Name")
    @Column("name")
    private String name;

    @SerializedName("LanguageId")
    @Column("languageid")
    private Integer languageId;

    @SerializedName("Sequence")
    @Column("sequence")
    private int sequence;

    /**
     * Gson fills this field from either ImageHash or DocumentHash, whichever key the JSON
     * contains.
     */
    @SerializedName(value = "ImageHash", alternate = "DocumentHash")
    @Column("imagehash")
    private String imageHash;

    /**
     * A public field with no serialization or column annotation, so neither Gson's name mapping
     * nor the database column mapping sets it here.
     */
    public String imageFile;

    /**
     * The read order must match writeToParcel exactly: a String, then an int, then a String.
     * Swapping two reads would shift every value that follows.
     */
    private GreetingCardTemplate(Parcel parcel) {
        name = parcel.readString();
        sequence = parcel.readInt();
        imageHash = parcel.readString();
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getLanguageId() {
        return languageId;
    }

    public void setLanguageId(Integer languageId) {
        this.languageId = languageId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getImageHash() {
        return imageHash;
    }

    public void setImageHash(String imageHash) {
        this.imageHash = imageHash;
    }

    @Override
    public String toString() {
        return "GreetingCardTemplate{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", languageId=" + languageId +
                ", sequence=" + sequence +
                ", imageHash='" + imageHash + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(sequence);
        dest.writeString(imageHash);
    }

    /**
     * Android uses this public static CREATOR field to rebuild instances from a Parcel; newArray
     * only allocates an empty array of the requested size.
     */
    public static final Creator<GreetingCardTemplate> CREATOR = new Creator<GreetingCardTemplate>() {
        @Override
        public GreetingCardTemplate createFromParcel(Parcel source) {
            return new GreetingCardTemplate(source);
        }

        @Override
        public GreetingCardTemplate[] newArray(int size) {
            return new GreetingCardTemplate[size];
        }
    };
}
