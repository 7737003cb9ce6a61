package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

/**
 * Synced conference room. Its name is translated through the ConferenceRoomId of the translation
 * rows. It has no accessors; its fields are filled only through the Gson and Column mappings.
 */
public class ConferenceRoom extends BaseElement {

	@SerializedName("Name")
	@Column("name")
	@Translatable
	private String name;
}
