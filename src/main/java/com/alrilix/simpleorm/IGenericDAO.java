package com.alrilix.simpleorm;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * The Interface IGenericDAO.
 *
 * @param <T> the generic type
 */
public interface IGenericDAO<T> {

	/**
	 * Save.
	 *
	 * @param clazz   the clazz
	 * @param element the element
	 * @throws SQLException the SQL exception
	 */
	void save(Class<T> clazz, T element) throws SQLException;

	/**
	 * Find by primary key.
	 *
	 * @param clazz the clazz
	 * @param id    the id
	 * @return the t
	 * @throws SQLException the SQL exception
	 */
	T findByPrimaryKey(Class<T> clazz, String id) throws SQLException;

	/**
	 * Find all.
	 *
	 * @param clazz the clazz
	 * @return the list
	 * @throws SQLException the SQL exception
	 */
	List<T> findAll(Class<T> clazz) throws SQLException;

	/**
	 * Delete.
	 *
	 * @param element the element
	 * @throws SQLException the SQL exception
	 */
	void delete(T element) throws SQLException;

	/**
	 * Find by property.
	 *
	 * @param clazz        the clazz
	 * @param propertyName the property name
	 * @param value        the value
	 * @return the list
	 * @throws SQLException the SQL exception
	 */
	List<T> findByProperty(Class<T> clazz, String propertyName, Object value) throws SQLException;

	/**
	 * Count by property.
	 *
	 * @param clazz        the clazz
	 * @param propertyName the property name
	 * @param value        the value
	 * @return the long
	 * @throws SQLException the SQL exception
	 */
	long countByProperty(Class<T> clazz, String propertyName, Object value) throws SQLException;

	/**
	 * Find by properties.
	 *
	 * @param clazz the clazz
	 * @param props the props
	 * @return the list
	 * @throws SQLException the SQL exception
	 */
	List<T> findByProperties(Class<T> clazz, Map<String, Object> props) throws SQLException;

	/**
	 * Update.
	 *
	 * @param element the element
	 * @throws SQLException the SQL exception
	 */
	void update(T element) throws SQLException;

	/**
	 * Count by properties.
	 *
	 * @param clazz the clazz
	 * @param props the props
	 * @return the long
	 * @throws SQLException the SQL exception
	 */
	long countByProperties(Class<T> clazz, Map<String, Object> props) throws SQLException;

}
