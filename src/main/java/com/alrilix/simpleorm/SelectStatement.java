/*
 * Builds SELECT and COUNT queries from the Table, TableColumn, TableKeyColumn and OneToMany
 * annotations on an entity class, and turns the result rows back into entity instances through the
 * entity's get/set methods. Each execute method assembles its SQL from getSelectClause or a COUNT
 * prefix, then getFromClause and a getWhereClause overload. It binds values converted by
 * toParameter and either hands the statement to getResultList or reads the count directly. When
 * the driver reports a missing table, CreateStatement builds it and an empty result comes back; a
 * missing column triggers AlterStatement and the query runs again. Every execute method closes the
 * passed connection in its finally block, so each call needs a connection of its own.
 */
package com.alrilix.simpleorm;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class SelectStatement<T> {

	/**
	 * Instance logger named after the runtime class; the generated SQL is logged at FINE level.
	 */
	Logger log = Logger.getLogger(getClass().getName());

	/**
	 * Lists every row of the entity's table with all mapped columns, e.g. "SELECT ID,NAME  FROM
	 * PERSON ".
	 */
	protected List<T> executeSelectAll(Connection conn, Class<T> clazz) throws SQLException {

		StringBuilder sb = new StringBuilder();
		sb.append(getSelectClause(clazz));
		sb.append(getFromClause(clazz));

		log.fine(sb.toString());

		// Stays empty when the table had to be created, because the query is not rerun after the
		// create.
		List<T> result = Collections.emptyList();

		try {
			PreparedStatement stmt = conn.prepareStatement(sb.toString());

			result = getResultList(conn, clazz, stmt);
		} catch (SQLSyntaxErrorException e) {
			// Only these states with error code 30000 count as a missing table; other syntax
			// errors are logged by the last branch and the empty list is returned, while
			// SQLExceptions of other kinds propagate after the connection is closed.
			if ((e.getSQLState().equals("42Y07") || e.getSQLState().equals("42X05")) && e.getErrorCode() == 30000) {
				// table does not exist
				try {
					log.fine("create table ...");
					(new CreateStatement<T>()).execute(conn, clazz);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if ("42X04".equalsIgnoreCase(e.getSQLState()) && e.getErrorCode() == 30000) {
				// column does not exist
				log.fine("alter table ...");

				(new AlterStatement<T>()).execute(conn, clazz);

				// The alter must come before this retry, or the same column error would come back.
				return executeSelectAll(conn, clazz);
			} else {

				log.severe(e.getMessage());
			}
		} finally {
			conn.close();
		}
		return result;
	}

	/**
	 * Selects rows whose column, mapped from the Java field named propertyName by findDBFieldName,
	 * equals propertyValue.
	 */
	protected List<T> executeSelectByProperty(Connection conn, Class<T> clazz, String propertyName, Object propertyValue) throws SQLException {

		StringBuilder sb = new StringBuilder();
		sb.append(getSelectClause(clazz));
		sb.append(getFromClause(clazz));
		sb.append(getWhereClause(clazz, propertyName));

		log.fine(sb.toString());

		List<T> result = Collections.emptyList();

		try {
			PreparedStatement stmt = conn.prepareStatement(sb.toString());
			// The single placeholder comes from getWhereClause; toParameter turns Calendar, Date
			// and enum values into the form in which they are stored.
			stmt.setObject(1, toParameter(propertyValue));

			result = getResultList(conn, clazz, stmt);
		} catch (SQLSyntaxErrorException e) {
			if ((e.getSQLState().equals("42Y07") || e.getSQLState().equals("42X05")) && e.getErrorCode() == 30000) {
				// table does not exist
				try {
					log.fine("create table ...");
					(new CreateStatement<T>()).execute(conn, clazz);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if ("42X04".equalsIgnoreCase(e.getSQLState()) && e.getErrorCode() == 30000) {
				// column does not exist
				log.fine("alter table ...");

				(new AlterStatement<T>()).execute(conn, clazz);

				// The retry after the alter binds the value converted the same way.
				PreparedStatement stmt = conn.prepareStatement(sb.toString());
				stmt.setObject(1, toParameter(propertyValue));

				// This retry runs inline rather than recursively, so an exception from it
				// propagates to the caller after the connection is closed.
				result = getResultList(conn, clazz, stmt);
			} else {
				log.severe(e.getMessage());
			}
		} finally {
			conn.close();
		}
		return result;
	}

	/**
	 * Counts the matching rows with "SELECT COUNT (*)" in place of a column list.
	 */
	protected long executeCountByProperty(Connection conn, Class<T> clazz, String propertyName, Object propertyValue) throws SQLException {

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT COUNT (*) ");
		sb.append(getFromClause(clazz));
		sb.append(getWhereClause(clazz, propertyName));

		log.fine(sb.toString());

		long result = 0;

		try {
			PreparedStatement stmt = conn.prepareStatement(sb.toString());
			stmt.setObject(1, toParameter(propertyValue));

			ResultSet rs = stmt.executeQuery();

			// COUNT yields one row, so this reads that single value; result stays 0 when the table
			// was just created or another syntax error was logged.
			while (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (SQLSyntaxErrorException e) {
			if ((e.getSQLState().equals("42Y07") || e.getSQLState().equals("42X05")) && e.getErrorCode() == 30000) {
				// table does not exist
				try {
					log.fine("create table ...");
					(new CreateStatement<T>()).execute(conn, clazz);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if ("42X04".equalsIgnoreCase(e.getSQLState()) && e.getErrorCode() == 30000) {
				// column does not exist
				log.fine("alter table ...");

				(new AlterStatement<T>()).execute(conn, clazz);

				return executeCountByProperty(conn, clazz, propertyName, propertyValue);
			} else {
				log.severe(e.getMessage());
			}
		} finally {
			conn.close();
		}
		return result;
	}

	/**
	 * Matches all entries of props, joined with AND.
	 */
	protected List<T> executeSelectByProperties(Connection conn, Class<T> clazz, Map<String, Object> props) throws SQLException {

		StringBuilder sb = new StringBuilder();
		sb.append(getSelectClause(clazz));
		sb.append(getFromClause(clazz));
		sb.append(getWhereClause(clazz, props.keySet()));

		log.fine(sb.toString());

		List<T> result = Collections.emptyList();

		try {
			PreparedStatement stmt = conn.prepareStatement(sb.toString());
			// Placeholders are numbered from 1 in the iteration order of props.keySet(), the same
			// set getWhereClause walked, so the map must not change between building and binding.
			// Example: {name=Ann, age=30} in that order binds "Ann" to 1 and 30 to 2.
			int pamaIndex = 1;

			Set<String> properties = props.keySet();
			for (String property : properties) {
				stmt.setObject(pamaIndex, toParameter(props.get(property)));
				pamaIndex++;
			}

			result = getResultList(conn, clazz, stmt);
		} catch (SQLSyntaxErrorException e) {
			if ((e.getSQLState().equals("42Y07") || e.getSQLState().equals("42X05")) && e.getErrorCode() == 30000) {
				// table does not exist
				try {
					log.fine("create table ...");
					(new CreateStatement<T>()).execute(conn, clazz);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if ("42X04".equalsIgnoreCase(e.getSQLState()) && e.getErrorCode() == 30000) {
				// column does not exist
				log.fine("alter table ...");

				(new AlterStatement<T>()).execute(conn, clazz);

				return executeSelectByProperties(conn, clazz, props);
			} else {

				log.severe(e.getMessage());
			}
		} finally {
			conn.close();
		}
		return result;
	}

	/**
	 * Counting counterpart of executeSelectByProperties, binding the map values in the same key
	 * order.
	 */
	protected long executeCountByProperties(Connection conn, Class<T> clazz, Map<String, Object> props) throws SQLException {

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT COUNT (*) ");
		sb.append(getFromClause(clazz));
		sb.append(getWhereClause(clazz, props.keySet()));

		log.fine(sb.toString());

		long result = 0;

		try {
			PreparedStatement stmt = conn.prepareStatement(sb.toString());
			int pamaIndex = 1;

			Set<String> properties = props.keySet();
			for (String property : properties) {
				stmt.setObject(pamaIndex, toParameter(props.get(property)));
				pamaIndex++;
			}

			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (SQLSyntaxErrorException e) {
			if ((e.getSQLState().equals("42Y07") || e.getSQLState().equals("42X05")) && e.getErrorCode() == 30000) {
				// table does not exist
				try {
					log.fine("create table ...");
					(new CreateStatement<T>()).execute(conn, clazz);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if ("42X04".equalsIgnoreCase(e.getSQLState()) && e.getErrorCode() == 30000) {
				// column does not exist
				log.fine("alter table ...");

				(new AlterStatement<T>()).execute(conn, clazz);

				return executeCountByProperties(conn, clazz, props);
			} else {

				log.severe(e.getMessage());
			}
		} finally {
			conn.close();
		}
		return result;
	}

	private String getSelectClause(Class<T> clazz) {

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");

		// Only fields declared directly on the class are mapped; inherited fields are not read.
		Field[] fields = clazz.getDeclaredFields();

		for (Field field : fields) {
			if (field.isAnnotationPresent(TableColumn.class)) {

				sb.append(field.getAnnotation(TableColumn.class).name()).append(",");
			} else if (field.isAnnotationPresent(TableKeyColumn.class)) {
				sb.append(field.getAnnotation(TableKeyColumn.class).name()).append(",");
			}
		}

		// Deleting the latest comma:
		sb.deleteCharAt(sb.lastIndexOf(","));
		// Example: fields mapped to ID and NAME give "SELECT ID,NAME ". At least one annotated
		// field is required, since lastIndexOf returns -1 otherwise and deleteCharAt rejects that
		// index.
		sb.append(" ");

		return sb.toString();
	}

	private String getFromClause(Class<T> clazz) {
		StringBuilder sb = new StringBuilder();
		// The class must carry a Table annotation; the text is padded on both sides, e.g. " FROM
		// PERSON ".
		sb.append(" FROM ").append(clazz.getAnnotation(Table.class).name());
		sb.append(" ");
		return sb.toString();
	}

	private String getWhereClause(Class<T> clazz, String propertyName) {
		StringBuilder sb = new StringBuilder();

		String dbFieldName = findDBFieldName(clazz, propertyName);
		// An unmapped property name yields an empty clause; a field "name" mapped to NAME gives
		// "WHERE NAME = ?".
		if (!"".equals(dbFieldName)) {
			sb.append("WHERE ");
			sb.append(dbFieldName).append(" = ?");
		}

		return sb.toString();
	}

	private String getWhereClause(Class<T> clazz, Set<String> propertyNames) {
		StringBuilder sb = new StringBuilder();

		sb.append("WHERE ");		

		for (String propertyName : propertyNames) {
			String dbFieldName = findDBFieldName(clazz, propertyName);
			if (!"".equals(dbFieldName)) {
				// Example: names {name, age} mapped to NAME and AGE build "WHERE NAME = ? AND AGE
				// = ? AND ", and cutting from the last "AND" leaves "WHERE NAME = ? AND AGE = ? ".
				sb.append(dbFieldName).append(" = ? AND ");
			}
		}

		// If no name maps to a column there is no "AND", and the whole clause is cut, so an empty
		// map selects every row.
		sb.delete(Math.max(sb.lastIndexOf("AND"), 0), sb.length());

		return sb.toString();

	}

	/**
	 * Returns the TableColumn or TableKeyColumn name of the declared field whose Java name equals
	 * propertyName, or "" when no field matches or the matching field has neither annotation.
	 */
	private String findDBFieldName(Class<T> clazz, String propertyName) {
		String dbFieldName = "";

		for (Field field : clazz.getDeclaredFields()) {

			if (field.getName().equals(propertyName)) {
				if (field.getAnnotation(TableColumn.class) != null) {
					dbFieldName = field.getAnnotation(TableColumn.class).name();
				} else if (field.getAnnotation(TableKeyColumn.class) != null) {
					dbFieldName = field.getAnnotation(TableKeyColumn.class).name();
				}
			}
		}
		return dbFieldName;
	}

	/**
	 * Builds one clazz instance per row, matching each column to a field by its annotation name
	 * and converting the value according to the getter's return type, then fills OneToMany fields
	 * from their join tables.
	 */
	private List<T> getResultList(Connection conn, Class<T> clazz, PreparedStatement stmt) throws SQLException {

		List<T> result = new ArrayList<T>();
		ResultSet rs = stmt.executeQuery();
		// Result-set column names must equal the annotation names exactly, because a missing entry
		// makes the lookup below return null.
		Map<String, Field> columnFields = new Hashtable<String, Field>();
		Map<Field, OneToMany> oneToManyFields = new Hashtable<Field, OneToMany>();

		for (Field field : clazz.getDeclaredFields()) {
			if (field.getAnnotation(TableColumn.class) != null) {

				columnFields.put(field.getAnnotation(TableColumn.class).name(), field);

			} else if (field.getAnnotation(TableKeyColumn.class) != null) {

				columnFields.put(field.getAnnotation(TableKeyColumn.class).name(), field);

			} else if (field.getAnnotation(OneToMany.class) != null) {

				oneToManyFields.put(field, field.getAnnotation(OneToMany.class));
			}
		}

		String columnName = "";
		String columnType = "";
		String fieldName = "";
		Object columnValue = null;

		while (rs.next()) {
			try {

				// Needs an accessible no-arg constructor; a reflection failure in a row is printed
				// by the catches below and that row is left out of the result.
				T element = clazz.newInstance();
				// Set only from a String-typed key column; it is the value the one-to-many lookups
				// match against, so an entity without one queries with "".
				String elementId = "";

				// Looping the columns of the current row:
				ResultSetMetaData meta = rs.getMetaData();
				for (int i = 0; i < meta.getColumnCount(); i++) {
					columnName = meta.getColumnName(i + 1);
					columnType = meta.getColumnClassName(i + 1);
					columnValue = rs.getObject(i + 1);

					// Accessor names come from the field name with its first letter upper-cased,
					// e.g. field firstName uses getFirstName and setFirstName.
					fieldName = columnFields.get(columnName).getName();
					// Capitalizing first letter:
					fieldName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1, fieldName.length());

					Method getter = clazz.getMethod("get" + fieldName);
					// The getter's return type, not the column type, selects the conversion below.
					Class<?> fieldType = getter.getReturnType();

					Object value = null;
					if (fieldType.isEnum()) {
						try {
							if (columnValue != null) {
								// Enums are stored as ordinals, so an Integer 2 picks the third
								// constant; a non-Integer value or an out-of-range index is
								// printed and leaves value null.
								value = fieldType.getEnumConstants()[((Integer) columnValue)];
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (fieldType.getName().equals("boolean") || fieldType.getName().equals("java.lang.Boolean")) {
						// Null reads as false and any nonzero Integer as true; other column types
						// leave value null.
						if (columnValue == null) {
							value = false;
						} else if (columnValue instanceof Integer) {
							value = new Boolean(((Integer) columnValue) != 0);
						}
					} else if (fieldType.getName().equals("java.util.Calendar")) {

						value = Calendar.getInstance();

						// A null or non-Timestamp column gives a Calendar at epoch millisecond 0
						// rather than null.
						if (columnValue instanceof Timestamp) {
							((Calendar) value).setTimeInMillis(((Timestamp) columnValue).getTime());

						} else {
							((Calendar) value).setTimeInMillis(0L);
						}

					} else if (fieldType.getName().equals("java.util.Date") && columnValue instanceof Timestamp) {

						value = new Date(((Timestamp) columnValue).getTime());
					} else if (fieldType.getName().equals("java.lang.String")) {

						if (columnValue == null) {
							value = "";
						} else {
							value = (String) columnValue;
						}
						if (columnFields.get(columnName).getAnnotation(TableKeyColumn.class) != null) {
							elementId = (String) value;
						}
					} else {
						if (columnValue == null) {
							value = 0;
						} else {
							// Other types are cast to the column class the driver reports; a null
							// column becomes Integer 0.
							value = Class.forName(columnType).cast(columnValue);
						}
					}
					Method setter = clazz.getMethod("set" + fieldName, fieldType);
					if (value == null) {
						// Only logged; the setter is still invoked with null.
						log.severe("Null pointer for field : " + columnName);
					}
					try {
						setter.invoke(element, value);
					} catch (Exception e) {
						// A failing setter is printed and the rest of the row's columns are still
						// set.
						e.printStackTrace();
					}
				}

				// Checking for one to many relationships:
				for (Field field : oneToManyFields.keySet()) {

					StringBuilder sb = new StringBuilder();
					// Example: an annotation with table ROLES, one PERSON_ID and many ROLE_ID
					// reads "SELECT ROLE_ID FROM ROLES WHERE PERSON_ID = ?".
					sb.append("SELECT ").append(oneToManyFields.get(field).many());
					sb.append(" FROM ").append(oneToManyFields.get(field).table());
					sb.append(" WHERE ").append(oneToManyFields.get(field).one()).append(" = ?");

					// Reassigning stmt leaves rs untouched, so the outer query keeps iterating.
					stmt = conn.prepareStatement(sb.toString());
					stmt.setObject(1, elementId);
					// Separate result set, so the outer row iteration is not disturbed
					ResultSet idRs = null;
					try {
						idRs = stmt.executeQuery();
					} catch (SQLException e) {
						// Other SQL errors are swallowed and leave idRs null, so the field is set
						// to an empty list.
						if ((e.getSQLState().equals("42Y07") || e.getSQLState().equals("42X05")) && e.getErrorCode() == 30000) {
							// table does not exist
							try {
								log.fine("create table ...");
								sb.delete(0, sb.length());
								sb.append("CREATE TABLE ").append(oneToManyFields.get(field).table());
								sb.append(" (").append(oneToManyFields.get(field).one());
								// Both join columns are VARCHAR(36) NOT NULL and together form the
								// primary key.
								sb.append(" ").append("VARCHAR(36) NOT NULL");
								sb.append(" , ").append(oneToManyFields.get(field).many());
								sb.append(" ").append("VARCHAR(36) NOT NULL").append(", ");
								sb.append(" PRIMARY KEY (").append(oneToManyFields.get(field).one());
								sb.append(" , ").append(oneToManyFields.get(field).many()).append(")");
								sb.append(")");
								log.fine(sb.toString());
								stmt = conn.prepareStatement(sb.toString());
								stmt.execute();
							} catch (SQLException ex) {

								throw ex;
							}
							// Returns only the elements finished in earlier rows; the current
							// element and the remaining rows are not added.
							return result;
						}
					}

					List<String> ids = new ArrayList<String>();
					while (idRs != null && idRs.next()) {
						// Each id is cast to String, so the many column must hold character data.
						ids.add((String) idRs.getObject(1));
					}
					fieldName = field.getName();
					fieldName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1, fieldName.length());

					Method getter = clazz.getMethod("get" + fieldName);
					Class<?> fieldType = getter.getReturnType();
					Method setter = clazz.getMethod("set" + fieldName, fieldType);

					// The setter must accept a List and receives the ids, not loaded entities.
					setter.invoke(element, ids);
				}

				result.add(element);

			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		log.fine("Found " + result.size() + " record(s)!");
		return result;
	}

	/**
	 * Calendar and Date values are bound as Timestamp so that they compare against timestamp
	 * columns written by UpdateStatement; enums as the ordinal they are stored as.
	 */
	private static Object toParameter(Object value) {
		if (value instanceof Calendar) {
			return new Timestamp(((Calendar) value).getTimeInMillis());
		} else if (value instanceof Date) {
			return new Timestamp(((Date) value).getTime());
		} else if (value instanceof Enum) {
			return Integer.valueOf(((Enum<?>) value).ordinal());
		}
		// Any other value, including null, is bound unchanged; an enum's first constant binds as
		// 0.
		return value;
	}
}
