package com.alrilix.simpleorm;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * The Class DAO.
 *
 * @param <T> the generic type
 */
public class DAO<T> implements IGenericDAO<T> {

	/** The connection. */
	private Connection conn;

	/**
	 * Instantiates a new dao.
	 *
	 * @param conn the conn
	 */
	public DAO(Connection conn) {
		// save and delete close this connection when they finish. After either of them, take a new
		// DAO from the factory before making further calls.
		this.conn = conn;
	}

	/**
	 * Save.
	 *
	 * @param clazz   the clazz
	 * @param element the element
	 * @throws SQLException the SQL exception
	 */
	@Override
	public void save(Class<T> clazz, T element) throws SQLException {
		InsertStatement<T> stat = new InsertStatement<T>();
		stat.execute(conn, element, clazz);

	}

	/**
	 * Find by primary key.
	 *
	 * @param clazz the clazz
	 * @param id    the id
	 * @return the t
	 * @throws SQLException the SQL exception
	 */
	@Override
	public T findByPrimaryKey(Class<T> clazz, String id) throws SQLException {
		// Only the first TableKeyColumn field is used. Lookup goes by the Java field name, not the
		// column name.
		for (Field field : clazz.getDeclaredFields()) {
			if (field.isAnnotationPresent(TableKeyColumn.class)) {
				String primaryKeyPropertyName = field.getName();

				List<T> result = findByProperty(clazz, primaryKeyPropertyName, id);

				// A null or empty result gives null. More than one row for a key is reported as an
				// SQLException.
				if (result != null && result.size() != 0) {
					if (result.size() > 1)
						throw new SQLException("unexpected error: duplicate primary key:" + id);
					else
						return result.get(0);
				} else
					return null;

			}
		}
		// A class with no key field always gives null.
		return null;
	}

	/**
	 * Find all.
	 *
	 * @param clazz the clazz
	 * @return the list
	 * @throws SQLException the SQL exception
	 */
	@Override
	public List<T> findAll(Class<T> clazz) throws SQLException {
		// A new statement object is built for each call, so no query state is kept between calls.
		SelectStatement<T> action = new SelectStatement<T>();
		List<T> result = action.executeSelectAll(conn, clazz);
		return result;
	}

	/**
	 * Delete.
	 *
	 * @param element the element
	 * @throws SQLException the SQL exception
	 */
	@Override
	public void delete(T element) throws SQLException {
		DeleteStatement.execute(conn, element);
	}

	/**
	 * Find by property.
	 *
	 * @param clazz        the clazz
	 * @param propertyName the property name
	 * @param value        the value
	 * @return the list
	 * @throws SQLException the SQL exception
	 */
	@Override
	public List<T> findByProperty(Class<T> clazz, String propertyName, Object value) throws SQLException {
		SelectStatement<T> action = new SelectStatement<T>();
		List<T> result = action.executeSelectByProperty(conn, clazz, propertyName, value);
		return result;
	}

	/**
	 * Count by property.
	 *
	 * @param clazz        the clazz
	 * @param propertyName the property name
	 * @param value        the value
	 * @return the long
	 * @throws SQLException the SQL exception
	 */
	@Override
	public long countByProperty(Class<T> clazz, String propertyName, Object value) throws SQLException {
		SelectStatement<T> action = new SelectStatement<T>();
		long result = action.executeCountByProperty(conn, clazz, propertyName, value);
		return result;
	}

	/**
	 * Find by properties.
	 *
	 * @param clazz the clazz
	 * @param props the props
	 * @return the list
	 * @throws SQLException the SQL exception
	 */
	@Override
	public List<T> findByProperties(Class<T> clazz, Map<String, Object> props) throws SQLException {
		SelectStatement<T> action = new SelectStatement<T>();
		List<T> result = action.executeSelectByProperties(conn, clazz, props);
		return result;
	}

	/**
	 * Update.
	 *
	 * @param element the element
	 * @throws SQLException the SQL exception
	 */
	@Override
	public void update(T element) throws SQLException {
		UpdateStatement stat = new UpdateStatement();
		stat.execute(conn, element);
	}

	/**
	 * Count by properties.
	 *
	 * @param clazz the clazz
	 * @param props the props
	 * @return the long
	 * @throws SQLException the SQL exception
	 */
	@Override
	public long countByProperties(Class<T> clazz, Map<String, Object> props) throws SQLException {
		SelectStatement<T> action = new SelectStatement<T>();
		long result = action.executeCountByProperties(conn, clazz, props);
		return result;
	}

}
