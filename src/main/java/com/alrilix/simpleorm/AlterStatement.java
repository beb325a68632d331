/*
 * Adds one column to an existing table for each field marked TableColumn, sending a separate ALTER
 * TABLE ... ADD statement per field so that one column that already exists does not stop the rest.
 * The table name comes from the class's Table annotation and the column type from StatementHelper;
 * fields marked only TableKeyColumn are not added.
 */
package com.alrilix.simpleorm;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * The Class AlterStatement.
 *
 * @param <T> the generic type
 */
public class AlterStatement<T> {

	/** The helper. */
	private StatementHelper<T> helper = new StatementHelper<T>();

	/**
	 * Execute.
	 *
	 * @param conn  the conn
	 * @param clazz the clazz
	 * @throws SQLException the SQL exception
	 */
	void execute(Connection conn, Class<T> clazz) throws SQLException {
		StringBuilder sb = new StringBuilder();
		String tableName = clazz.getAnnotation(Table.class).name();

		Field[] fields = clazz.getDeclaredFields();

		for (Field field : fields) {
			// The builder is reused, so it is emptied for each field; the prefix is also written
			// for unannotated fields but is cleared on the next pass.
			sb.delete(0, sb.length());
			sb.append("ALTER TABLE ").append(tableName).append(" ADD ");
			if (field.isAnnotationPresent(TableColumn.class)) {
				String fieldType = helper.getFieldType(clazz, field);
				sb.append(field.getAnnotation(TableColumn.class).name()).append(" ").append(fieldType);
				if (field.getAnnotation(TableColumn.class).length() > 0) {
					// A length of 50, for example, appends "(50)" after the type.
					sb.append("(").append(field.getAnnotation(TableColumn.class).length()).append(")");
				}
				try {
					PreparedStatement stat;
					stat = conn.prepareStatement(sb.toString());
					stat.execute();
					Logger.getLogger(getClass().getName()).info(sb.toString());
				} catch (SQLException e) {
					// the column already exists
					if (!"X0Y32".equals(e.getSQLState()) || e.getErrorCode() != 30000) {
						// Any other error, including one where only the state or only the code
						// matches, is passed on and stops the remaining fields.
						throw e;
					}
				}
			}
		}

	}

}
