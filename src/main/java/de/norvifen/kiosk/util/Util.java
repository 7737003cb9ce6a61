/*
 * Collects the declared fields of a class and each superclass, subclass first, including private
 * and static ones; a null class gives an empty list.
 */
package de.norvifen.kiosk.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Util {
	private Util() {
	}

	public static List<Field> getDeclaredFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<>();
		while(clazz != null) {
			fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
			clazz = clazz.getSuperclass();
		}
		return fields;
	}
}
