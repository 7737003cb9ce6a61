/*
 * Ties each gender to a fixed numeric id. getById scans the values in order and throws
 * IllegalArgumentException for an id with no match, such as 0.
 */
package de.norvifen.kiosk.sync;

import com.annimon.stream.Stream;

public enum Gender {

    MALE(1),
    FEMALE(2),
    UNKNOWN(3);

    private int id;


    Gender(int id) {
        this.id = id;
    }

    public static Gender getById(int id) {
        return Stream.of(Gender.values())
               .filter(gender -> gender.getId() == id)
               .findFirst()
               .orElseThrow(() -> new IllegalArgumentException("No Gender found for id: " + id));
    }

    public int getId() {
        return id;
    }
}
