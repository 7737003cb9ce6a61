package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import org.chalup.microorm.annotations.Column;

/**
 * Synced conference, with no translations. The image hash names the media file the sync fetches
 * for it. It has no accessors; its fields are filled only through the Gson and Column mappings.
 */
public class Conference extends BaseElement {

	@SerializedName("Name")
	@Column("name")
	private String name;

	@SerializedName("Host")
	@Column("host")
	private String host;

	@SerializedName("ImageHash")
	@Column("imagehash")
	private String imageHash;
}
