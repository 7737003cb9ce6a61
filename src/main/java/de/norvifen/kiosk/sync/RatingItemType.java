/*
 * Lists five rating item kinds, each with a fixed id from 1 to 5. getById maps an id back to its
 * constant and throws IllegalArgumentException for any other number, such as 0.
 */
package de.norvifen.kiosk.sync;

import com.annimon.stream.Stream;

public enum RatingItemType {
	STARS(1),
	SELECTION(2),
	TEXT(3),
	NUMBER(4),
	YES_NO(5);

	private int id;

	RatingItemType(int id) {
		this.id = id;
	}

	public static RatingItemType getById(int id) {
		return Stream.of(RatingItemType.values())
				.filter(ratingItemType -> ratingItemType.getId() == id)
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No RatingItemType found for id: " + id));
	}

	public int getId() {
		return id;
	}
}
