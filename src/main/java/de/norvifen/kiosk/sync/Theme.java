/*
 * Holds one display theme as read from JSON and stored in a table row. It stores the theme's uuid,
 * name, code, CSS text and display type id, and flags that say whether it is dark and whether it
 * is the default. It has only public fields and a toString.
 */
package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import org.chalup.microorm.annotations.Column;

public class Theme extends BaseElement {

	@SerializedName("Uuid")
	@Column("uuid")
	public String uuid;

	@SerializedName("Name")
	@Column("name")
	public String name;

	@SerializedName("Code")
	@Column("code")
	public String code;

	@SerializedName("Css")
	@Column("css")
	public String css;

	@SerializedName("DisplayTypeId")
	@Column("displaytypeid")
	public int displayTypeId;

	@SerializedName("IsDark")
	@Column("isdark")
	public boolean isDark;

	@SerializedName("IsDefault")
	@Column("isdefault")
	public boolean isDefault;

	@Override
	public String toString() {
		return "Theme{" +
				"id=" + id +
				", uuid='" + uuid + '\'' +
				", name='" + name + '\'' +
				", code='" + code + '\'' +
				", css='" + css + '\'' +
				", displayTypeId=" + displayTypeId +
				", isDark=" + isDark +
				", isDefault=" + isDefault +
				'}';
	}
}
