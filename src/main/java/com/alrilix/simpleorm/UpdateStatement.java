/*
 * Writes every TableColumn field of an entity back to the row picked out by its TableKeyColumn
 * field. It first builds "UPDATE T SET A= ?, B= ? WHERE ID = ?" from the declared fields. It then
 * walks the same fields in the same order to bind the getter values, so the placeholders line up,
 * and binds the key last. Reflection failures are rethrown as SQLException, and the connection is
 * closed in the finally block.
 */
package com.alrilix.simpleorm;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

public class UpdateStatement {

	static Logger log = Logger.getLogger(UpdateStatement.class.getName());

	public void execute(Connection conn, Object element) throws SQLException {

		Field idField = null;
		String keyColumnName = "";

		StringBuilder sb = new StringBuilder();
		String tableName = element.getClass().getAnnotation(Table.class).name();
		sb.append("UPDATE ").append(tableName).append(" SET ");

		// Both passes walk this same array, which keeps SET placeholders and bound values in one
		// order.
		Field[] fields = element.getClass().getDeclaredFields();

		int fieldCount = 0;

		for (Field field : fields) {
			if (field.isAnnotationPresent(TableColumn.class)) {
				sb.append(field.getAnnotation(TableColumn.class).name()).append("= ?, ");
				fieldCount++;
			} else if (field.isAnnotationPresent(TableKeyColumn.class)) {
				idField = field;
				// When several key fields exist, the last one declared wins; without one, idField
				// stays null and the column name stays empty.
				keyColumnName = idField.getAnnotation(TableKeyColumn.class).name();
			}
		}

		// Example: columns NAME and AGE give "SET NAME= ?, AGE= ? " once the final comma is
		// removed.
		sb.deleteCharAt(sb.lastIndexOf(","));

		sb.append(" WHERE ").append(keyColumnName).append(" = ?");
		log.fine(sb.toString());
		try {
			PreparedStatement stmt = conn.prepareStatement(sb.toString());

			// Restarted as the placeholder index; after the loop it equals the column count plus
			// one, which is the key's position.
			fieldCount = 1;
			for (Field field : fields) {
				if (field.isAnnotationPresent(TableColumn.class)) {
					String fieldName = field.getName();
					fieldName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1, fieldName.length());
					Method getter = element.getClass().getMethod("get" + fieldName);
					Object fieldValue = getter.invoke(element);
					if (fieldValue instanceof Enum) {
						// Enums bind as ordinals and Calendar or Date as Timestamp, matching
						// SelectStatement.toParameter, so stored values compare equal when later
						// used as query parameters.
						stmt.setObject(fieldCount, ((Enum<?>) fieldValue).ordinal());
					} else if (fieldValue instanceof Calendar) {
						stmt.setObject(fieldCount, new Timestamp(((Calendar) fieldValue).getTimeInMillis()));
					} else if (fieldValue instanceof Date) {
						stmt.setObject(fieldCount, new Timestamp(((Date) fieldValue).getTime()));
					} else {
						stmt.setObject(fieldCount, fieldValue);
					}
					fieldCount++;
				}
			}
			String fieldName = idField.getName();
			fieldName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1, fieldName.length());
			Method getter = element.getClass().getMethod("get" + fieldName);
			Object fieldValue = getter.invoke(element);
			// The key value is bound without conversion.
			stmt.setObject(fieldCount, fieldValue);

			stmt.executeUpdate();
			log.fine(element + " updated!");
			stmt.close();
		} catch (IllegalAccessException e) {
			throw new SQLException(e);
		} catch (IllegalArgumentException e) {
			throw new SQLException(e);
		} catch (InvocationTargetException e) {
			throw new SQLException(e);
		} catch (NoSuchMethodException e) {
			throw new SQLException(e);
		} catch (SecurityException e) {
			throw new SQLException(e);
		} finally {
			conn.close();
		}
	}

}
