/*
 * Inserts one element as a row, listing every field marked TableColumn or TableKeyColumn as a
 * column and binding each value from that field's getter. If the insert fails with the
 * duplicate-key state, it hands the element to UpdateStatement. If it fails with one of the
 * missing-table states, it runs CreateStatement for the class and then calls itself again. The
 * connection passed in is closed when the method ends.
 */
package com.alrilix.simpleorm;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

/**
 * The Class InsertStatement.
 *
 * @param <T> the generic type
 */
public class InsertStatement<T> {

	/** The log. */
	static Logger log = Logger.getLogger(InsertStatement.class.getName());

	/**
	 * Execute.
	 *
	 * @param conn    the conn
	 * @param element the element
	 * @param clazz   the clazz
	 * @throws SQLException the SQL exception
	 */
	public void execute(Connection conn, T element, Class<T> clazz) throws SQLException {
		StringBuilder sb = new StringBuilder();
		String tableName = ((Table) element.getClass().getAnnotation(Table.class)).name();
		sb.append("INSERT INTO ").append(tableName).append("(");

		Field[] fields = element.getClass().getDeclaredFields();
		// Counts the annotated fields so the same number of placeholders can be written; e.g.
		// fields id (key ID) and name (column NAME) give INSERT INTO T(ID,NAME) VALUES (?,?).
		int fieldCount = 0;
		for (Field field : fields) {
			if (field.isAnnotationPresent(TableColumn.class)) {
				sb.append(field.getAnnotation(TableColumn.class).name()).append(",");
				fieldCount++;
			} else if (field.isAnnotationPresent(TableKeyColumn.class)) {
				sb.append(field.getAnnotation(TableKeyColumn.class).name()).append(",");
				fieldCount++;
			}
		}
		// Drops the trailing comma; at least one annotated field is needed, since with none
		// lastIndexOf returns -1.
		sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append(") VALUES (");

		int max = fieldCount;
		for (fieldCount = 0; fieldCount < max; fieldCount++) {
			sb.append("?").append(",");
		}
		sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append(")");
		log.fine(sb.toString());

		try {
			PreparedStatement stmt = conn.prepareStatement(sb.toString());
			fieldCount = 1;
			// Binding walks the same fields array with the same test as the column list, so
			// parameter n goes to column n.
			for (Field field : fields) {
				if (field.isAnnotationPresent(TableColumn.class) || field.isAnnotationPresent(TableKeyColumn.class)) {
					String fieldName = field.getName();

					// Field name becomes getName.
					fieldName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1, fieldName.length());
					Method getter = element.getClass().getMethod("get" + fieldName, new Class[0]);
					Object fieldValue = getter.invoke(element, new Object[0]);
					if ((fieldValue instanceof Enum)) {
						// Enums are stored as their ordinal, e.g. the third constant binds 2.
						stmt.setObject(fieldCount, Integer.valueOf(((Enum<?>) fieldValue).ordinal()));
					} else if ((fieldValue instanceof Calendar)) {
						// Calendar and java.util.Date values, Timestamp included as a Date
						// subclass, are bound as a new Timestamp of the same milliseconds.
						stmt.setObject(fieldCount, new Timestamp(((Calendar) fieldValue).getTimeInMillis()));
					} else if ((fieldValue instanceof Date)) {
						stmt.setObject(fieldCount, new Timestamp(((Date) fieldValue).getTime()));
					} else {
						stmt.setObject(fieldCount, fieldValue);
					}
					fieldCount++;
				}
			}
			stmt.executeUpdate();
			log.fine(element + " inserted!");
			stmt.close();
		} catch (SQLIntegrityConstraintViolationException se) {
			// duplicate key: update the existing row instead
			if ((se.getErrorCode() == 30000) && (se.getSQLState().equals("23505"))) {
				// A duplicate key turns the save into an update. Other constraint violations are
				// passed on to the caller.
				UpdateStatement stat = new UpdateStatement();
				stat.execute(conn, element);
			} else {
				throw se;
			}
		} catch (SQLSyntaxErrorException e) {
			// missing table: create it and retry the insert
			if (((e.getSQLState().equals("42Y07")) || (e.getSQLState().equals("42X05")))
					&& (e.getErrorCode() == 30000)) {
				try {
					log.fine("creating table ...");
					new CreateStatement<T>().execute(conn, clazz);
					// The retry builds and binds the whole statement again on the same connection.
					execute(conn, element, clazz);
				} catch (Exception e1) {

					// Any failure while creating the table or retrying, including a SQLException,
					// is wrapped in a new SQLException.
					throw new SQLException(e1);
				}
			} else {
				log.severe(e.getMessage());
				throw e;
			}
		} catch (IllegalAccessException e) {

			// Failures in finding or calling a getter are rethrown as SQLException.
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
