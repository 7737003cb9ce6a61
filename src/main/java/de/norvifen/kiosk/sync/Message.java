/*
 * Holds one message as read from JSON and stored in a table row. Two messages count as equal when
 * the id kept in BaseElement is the same.
 */
package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;
import org.joda.time.LocalDateTime;

public class Message extends BaseElement {

	@SerializedName("Uuid")
	@Column("uuid")
	public String uuid;

	@SerializedName("DisplayName")
	@Column("name")
	@Translatable
	public String name;

	@SerializedName("Text")
	@Column("text")
	@Translatable
	public String text;

	@SerializedName("CreateDate")
	@Column("createdate")
	public LocalDateTime createDate;

	@SerializedName("ImageDocumentUuid")
	@Column("imagedocumentuuid")
	public String imageDocumentUuid;

	/**
	 * Has no JSON or column mapping, so it stays null until code sets it.
	 */
	public String imageFile;

	@SerializedName("Read")
	@Column("read")
	public boolean read;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Message message = (Message) o;

		// Only the id is compared, so an edited copy with other text or read state still matches
		// the stored one as a map key or set member.
		return id == message.id;
	}

	@Override
	public int hashCode() {
		// Casting the long id to int keeps its low 32 bits. Ids that differ only above those bits
		// share a hash but are still unequal.
		return (int) id;
	}

	@Override
	public String toString() {
		return "Message{" +
				"id=" + id +
				", uuid='" + uuid + '\'' +
				", name='" + name + '\'' +
				", text='" + text + '\'' +
				", createDate=" + createDate +
				", imageDocumentUuid='" + imageDocumentUuid + '\'' +
				", read=" + read +
				'}';
	}
}
