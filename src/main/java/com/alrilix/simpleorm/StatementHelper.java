package com.alrilix.simpleorm;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

/**
 * Gives the SQL column type of a mapped field for CREATE TABLE and ALTER TABLE. The callers append
 * "(length)" when the annotation sets one, so only strings carry a length. Booleans and enums are
 * stored as integers (1/0 and the ordinal), which is how SelectStatement reads them back.
 *
 * @param <T> the generic type
 */
public class StatementHelper<T> {

	/**
	 * Gets the field type.
	 *
	 * @param clazz the clazz
	 * @param field the field
	 * @return the SQL type of the field's column
	 */
	public String getFieldType(Class<T> clazz, Field field) {
		// Types are compared exactly, so wrappers such as Integer, Long or Boolean are not mapped
		// and throw.
		Class<?> type = field.getType();
		if (type == String.class) {
			return "VARCHAR";
		} else if (type == int.class || type == boolean.class || type.isEnum()) {
			return "INTEGER";
		} else if (type == long.class) {
			return "BIGINT";
		} else if (type == double.class) {
			return "DOUBLE";
		} else if (Calendar.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)) {
			return "TIMESTAMP";
		}
		// clazz is used only to name the field in this message.
		throw new IllegalArgumentException("no column type for " + clazz.getName() + "." + field.getName());
	}
}
