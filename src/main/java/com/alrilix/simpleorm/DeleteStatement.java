/*
 * Deletes an element's row by its primary key. The table name comes from the class's Table
 * annotation, the WHERE column from the first field marked TableKeyColumn, and the bound value
 * from that field's public getter. The connection passed in is closed whenever the method ends,
 * whether or not the delete succeeds, so each call needs a connection it can give up.
 */
package com.alrilix.simpleorm;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * The Class DeleteStatement.
 */
public class DeleteStatement {

	/** The log. */
	private static Logger log = Logger.getLogger(DeleteStatement.class.getName());

	/**
	 * Execute.
	 *
	 * @param conn    the conn
	 * @param element the element
	 * @throws SQLException the SQL exception
	 */
	protected static void execute(Connection conn, Object element) throws SQLException {
		StringBuilder sb = new StringBuilder();
		String tableName = ((Table) element.getClass().getAnnotation(Table.class)).name();

		Field idField = null;
		sb.append("DELETE FROM ").append(tableName).append(" WHERE ");
		Field[] fields = element.getClass().getDeclaredFields();
		for (Field field : fields) {
			if (field.isAnnotationPresent(TableKeyColumn.class)) {
				sb.append(field.getAnnotation(TableKeyColumn.class).name());
				idField = field;
				// Only the first key field is used; any later ones are ignored.
				break;
			}

		}
		sb.append(" = ?");
		log.fine(sb.toString());

		PreparedStatement stmt = conn.prepareStatement(sb.toString());
		String idFieldName = idField.getName();
		// The getter name is "get" plus the field name with its first letter upper-cased, e.g.
		// field id gives getId.
		idFieldName = idFieldName.substring(0, 1).toUpperCase() + idFieldName.substring(1, idFieldName.length());
		try {
			// Reflection errors are rethrown as SQLException, so the caller sees the failure.
			Method getter = element.getClass().getMethod("get" + idFieldName, new Class[0]);
			Object value = getter.invoke(element, new Object[0]);
			stmt.setObject(1, value);

			stmt.executeUpdate();
			log.fine("OK!");
			stmt.close();
		} catch (NoSuchMethodException e) {

			throw new SQLException(e);
		} catch (SecurityException e) {

			throw new SQLException(e);
		} catch (IllegalAccessException e) {

			throw new SQLException(e);
		} catch (IllegalArgumentException e) {

			throw new SQLException(e);
		} catch (InvocationTargetException e) {

			throw new SQLException(e);
		} finally {
			conn.close();
		}

	}
}
