/*
 * Holds one translated value as a table row: the text of one column of one item in one table, for
 * one language. Unlike the other records in this package it maps to columns only and has no JSON
 * keys.
 */
package de.norvifen.kiosk.sync;

import org.chalup.microorm.annotations.Column;

public class Translation extends BaseElement {

	@Column("itemtable")
	String itemTable;

	@Column("itemid")
	int itemId;

	@Column("languageid")
	int languageId;

	@Column("columnname")
	String columnName;

	@Column("value")
	String value;

	public String getItemTable() {
		return itemTable;
	}

	public void setItemTable(String itemTable) {
		this.itemTable = itemTable;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public int getLanguageId() {
		return languageId;
	}

	public void setLanguageId(int languageId) {
		this.languageId = languageId;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// The replaceAll call removes line feeds from value so the row prints on one line.
		// Carriage returns stay, and a null value prints as null.
		return "Translation{" +
				"id=" + id +
				", itemTable='" + itemTable + '\'' +
				", itemId=" + itemId +
				", languageId=" + languageId +
				", columnName='" + columnName + '\'' +
				", value='" + (value != null ? value.replaceAll("\n", "") : value) + '\'' +
				'}';
	}
}
