package com.alrilix.simpleorm;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * The Class CreateStatement.
 *
 * @param <T> the generic type
 */
public class CreateStatement<T> {

	/** The log. */
	Logger log = Logger.getLogger(getClass().getName());

	/** The primary key field name. */
	private String primaryKeyFieldName;

	/** The helper. */
	private StatementHelper<T> helper = new StatementHelper<T>();

	/**
	 * Creates the table.
	 *
	 * @param conn  the conn
	 * @param clazz the clazz
	 * @throws SQLException the SQL exception
	 */
	void execute(Connection conn, Class<T> clazz) throws SQLException {
		StringBuilder sb = new StringBuilder();
		String tableName = clazz.getAnnotation(Table.class).name();
		sb.append("CREATE TABLE ").append(tableName).append(" (");

		Field[] fields = clazz.getDeclaredFields();

		for (Field field : fields) {
			// The key column is always VARCHAR(36) NOT NULL, whatever the Java type of the field.
			if (field.isAnnotationPresent(TableKeyColumn.class)) {
				primaryKeyFieldName = field.getAnnotation(TableKeyColumn.class).name();
				sb.append(primaryKeyFieldName).append(" ").append("VARCHAR(36) NOT NULL");
				sb.append(",");
			} else if (field.isAnnotationPresent(TableColumn.class)) {
				sb.append(field.getAnnotation(TableColumn.class).name()).append(" ")
						.append(helper.getFieldType(clazz, field));
				if (field.getAnnotation(TableColumn.class).length() > 0) {
					sb.append("(").append(field.getAnnotation(TableColumn.class).length()).append(")");
				}
				// Every column ends with a comma, so the PRIMARY KEY clause can follow with no
				// trimming.
				sb.append(",");
			}
		}
		// With no TableKeyColumn field, this holds null or the name from an earlier call on the
		// same instance, because it is an instance field.
		sb.append("PRIMARY KEY (").append(primaryKeyFieldName).append(")");
		sb.append(")");
		log.fine(sb.toString());
		PreparedStatement stat;

		stat = conn.prepareStatement(sb.toString());
		// The statement is not closed here, and the connection stays open for the caller.
		stat.execute();

	}

}
