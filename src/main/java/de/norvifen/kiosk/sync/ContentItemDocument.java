/*
 * Describes one document attached to a content entry, with a name, type id, sequence and document
 * hash mapped from JSON keys and database columns. It has plain accessors and a toString that also
 * prints the inherited id.
 */
package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

public class ContentItemDocument extends BaseElement {

    /**
     * Holds the GeoContentId value. It is a primitive, so it is 0 when no value was supplied, as
     * are contentTypeId and sequence.
     */
    @SerializedName("GeoContentId")
    @Column("contentitemid")
    private int contentItemId;

    @SerializedName("Name")
    @Column("name")
    @Translatable
    private String name;

    @SerializedName("DocumentTypeId")
    @Column("typeid")
    private int contentTypeId;

    @SerializedName("Sequence")
    @Column("sequence")
    private int sequence;

    @SerializedName("DocumentHash")
    @Column("documenthash")
    @Translatable
    private String documentHash;

    /**
     * Not part of API.
     */
    public String documentFilename;

    public int getContentItemId() {
        return contentItemId;
    }

    public void setContentItemId(int contentItemId) {
        this.contentItemId = contentItemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getContentTypeId() {
        return contentTypeId;
    }

    public void setContentTypeId(int contentTypeId) {
        this.contentTypeId = contentTypeId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getDocumentHash() {
        return documentHash;
    }

    public void setDocumentHash(String documentHash) {
        this.documentHash = documentHash;
    }

    @Override
	public String toString() {
		return "ContentItemDocument{" +
				"id=" + id +
				", contentItemId=" + contentItemId +
				", name='" + name + '\'' +
				", contentTypeId=" + contentTypeId +
				", sequence=" + sequence +
				", documentHash='" + documentHash + '\'' +
				", documentFilename='" + documentFilename + '\'' +
				'}';
	}
}
