/*
 * Holds one child-count category. Gson fills it from the JSON keys named in @SerializedName, and
 * MicroOrm fills it from the matching @Column names. It has plain accessors and a toString that
 * also prints the inherited id.
 */
package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

public class ChildCountType extends BaseElement {

	@SerializedName("Uuid")
	@Column("uuid")
	private String uuid;

	@SerializedName("DisplayName")
	@Column("name")
	@Translatable
	private String name;

	/**
	 * The bounds are boxed Integers, so either end stays null when no value is supplied rather
	 * than defaulting to 0.
	 */
	@SerializedName("ChildrenFrom")
	@Column("childrenfrom")
	private Integer childrenFrom;

	@SerializedName("ChildrenTo")
	@Column("childrento")
	private Integer childrenTo;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getChildrenFrom() {
		return childrenFrom;
	}

	public void setChildrenFrom(Integer childrenFrom) {
		this.childrenFrom = childrenFrom;
	}

	public Integer getChildrenTo() {
		return childrenTo;
	}

	public void setChildrenTo(Integer childrenTo) {
		this.childrenTo = childrenTo;
	}

	@Override
	public String toString() {
		return "ChildCountType{" +
				"id=" + id +
				", uuid='" + uuid + '\'' +
				", name='" + name + '\'' +
				", childrenFrom=" + childrenFrom +
				", childrenTo=" + childrenTo +
				'}';
	}
}
