/*
 * Fixed set of theme colours, each pairing a display name with a hex RGB string such as "#F44336".
 */
package de.norvifen.kiosk.ui;

public enum ThemeColor {

	DEFAULT("Default", "#453631"),

	RED("Red", "#F44336"),
	BLUE("Blue", "#2196F3"),
	GREEN("Green", "#4CAF50"),
	GREY("Grey", "#9E9E9E"),
	YELLOW("Yellow", "#FFEB3B"),
	BROWN("Brown", "#795548");

	private String plainName;
	private String color;

	private ThemeColor(String plainName, String color) {
		this.plainName = plainName;
		this.color = color;
	}

	public String getColor() {
		return color;
	}

	public String getPlainName() {
		return plainName;
	}

}
