package com.alrilix.simpleorm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A factory for creating DAO objects.
 */
public class DAOFactory {

	/** The driver. */
	private String driver = "org.apache.derby.jdbc.EmbeddedDriver";

	/** The db user name. */
	private String dbUserName;

	/** The db password. */
	private String dbPassword;

	/**
	 * Creates a new DAOFactory object.
	 *
	 * @param dbUserName the db user name
	 * @param dbPassword the db password
	 * @param dbPath     the db path
	 */
	public DAOFactory(String dbUserName, String dbPassword, String dbPath) {
		try {
			// Derby reads derby.system.home when the embedded driver starts, so this must be set
			// before the driver loads; databases are then placed under dbPath.
			System.setProperty("derby.system.home", dbPath);

			this.dbUserName = dbUserName;
			this.dbPassword = dbPassword;

			// Loading the class registers the embedded driver with DriverManager.
			Class.forName(this.driver).newInstance();

		} catch (InstantiationException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		}

		// Opening and closing one connection creates the database when it is missing, because the
		// URL has create=true. A failure here is only logged.
		Connection conn = null;
		try {
			conn = getConnection();

		} catch (SQLException e) {
			Logger.getLogger(DAOFactory.class.getName()).severe(e.toString());
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
					Logger.getGlobal().log(Level.SEVERE, "{0}{1}", new Object[] { e.getMessage(), e.toString() });
				}
		}

	}

	/**
	 * Gets the connection.
	 *
	 * @return the connection
	 * @throws SQLException the SQL exception
	 */
	public Connection getConnection() throws SQLException {
		Connection conn = null;
		// The database name is the user name, so each user name maps to its own database under
		// derby.system.home.
		String url = "jdbc:derby:" + this.dbUserName + ";create=true";
		// Only SQLState 08004, an authentication failure, leads to another attempt; any other
		// error is thrown.
		try {
			conn = DriverManager.getConnection(url, this.dbUserName, this.dbPassword);

		} catch (SQLException e1) {
			// on authentication failure fall back to the other known passwords
			if (!"08004".equals(e1.getSQLState()))
				throw e1;
			else
				try {
					conn = DriverManager.getConnection(url, dbUserName, "CHANGE_ME");
				} catch (SQLException e2) {
					if (!"08004".equals(e1.getSQLState()))
						throw e1;
					else
						conn = DriverManager.getConnection(url, dbUserName, "password");
				}
		}

		return conn;
	}

	/**
	 * Sets the password.
	 *
	 * @param conn the conn
	 * @throws SQLException the SQL exception
	 */
	private void setPassword(Connection conn) throws SQLException {
		// Nothing is set unless both the user name and the password are given.
		if (this.dbUserName != null && this.dbPassword != null) {
			String query = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?,?)";
			PreparedStatement ps;

			ps = conn.prepareStatement(query);
			ps.setString(1, "derby.authentication.provider");
			ps.setString(2, "BUILTIN");
			ps.execute();

			ps = conn.prepareStatement(query);
			ps.setString(1, "derby.connection.requireAuthentication");
			ps.setString(2, "true");
			ps.execute();

			ps = conn.prepareStatement(query);
			ps.setString(1, "derby.user." + this.dbUserName);
			ps.setString(2, this.dbPassword);
			ps.execute();

			ps = conn.prepareStatement(query);
			ps.setString(1, "derby.database.fullAccessUsers");
			ps.setString(2, this.dbUserName);
			ps.execute();

			ps = conn.prepareStatement(query);
			// noAccess shuts out every user not listed in fullAccessUsers, so the user and
			// full-access entries must be set before this one.
			ps.setString(1, "derby.database.defaultConnectionMode");
			ps.setString(2, "noAccess");
			ps.execute();

		}
	}

	/**
	 * Gets the DAO.
	 *
	 * @param <T> the generic type
	 * @return the DAO
	 * @throws SQLException the SQL exception
	 */
	public <T> DAO<T> getDAO() throws SQLException {

		return new DAO<T>(getConnection());
	}

}
