package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import org.chalup.microorm.annotations.Column;

/**
 * Base of every synced entity. The server id comes from the JSON key "Id" and is stored as is in
 * the "_id" column, so rows keep the server's ids across syncs. It is a primitive long because the
 * sync reads it back as a Long from the content values.
 */
public abstract class BaseElement {

	@SerializedName("Id")
	@Column("_id")
	protected long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
