/*
 * Administers an embedded Derby database named after the user name. Each public method opens its
 * own connection through getConnection and closes it in a finally block, so no connection is
 * shared between calls. exportTable writes a table to a <table>.dat file, and importTable loads
 * such a file back into the table named by the file. protectDB turns on built-in authentication
 * for the stored user.
 */
package com.alrilix.DBAUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class DataBaseAdministrator {

	private String dbPassword;
	private String dbUserName;

	public DataBaseAdministrator(String dbUserName, String dbPassword) {
		this.dbUserName = dbUserName;
		this.dbPassword = dbPassword;
	}

	/**
	 * Only rows with TABLETYPE 'T' (user tables) are returned, so system tables and views are left
	 * out.
	 */
	public List<String> enumerateTables() throws SQLException {
		List<String> tableNames = new ArrayList<>();
		Connection conn = null;
		try {
			conn = getConnection();
			// get a result set

			PreparedStatement stat = conn
					.prepareStatement("SELECT TABLENAME FROM SYS.SYSTABLES WHERE TABLETYPE='T'");
			ResultSet rs = stat.executeQuery();
			// get the table names
			while (rs.next())
				tableNames.add(rs.getString(1));
			return tableNames;
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	public void exportTable(String tableName, String tempDir)
			throws SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement ps = conn
					.prepareStatement("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE (?,?,?,?,?,?)");
			ps.setString(1, null);
			ps.setString(2, tableName);
			// For table ORDERS and directory /tmp this gives /tmp/ORDERS.dat, which importTable
			// strips back to ORDERS.
			ps.setString(3,
					tempDir + File.separator + tableName + ".dat");
			ps.setString(4, "%");
			ps.setString(5, null);
			ps.setString(6, "UTF-8");
			ps.execute();
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	public void importTable(File dataFile) throws SQLException {
		// data file is named after the corresponding table
		String tableName = dataFile.getName().replaceAll("\\.dat$", "");
		String dataFilePath = dataFile.getAbsolutePath();
		Connection conn = null;
		try {
			conn = getConnection();
			// Autocommit is off so the DELETE and the import form one transaction; the rollback in
			// finally undoes the DELETE if the import throws.
			conn.setAutoCommit(false);
			PreparedStatement ps = conn.prepareStatement("DELETE FROM "
					+ quoteIdentifier(tableName));
			ps.execute();
			ps = conn
					.prepareStatement("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE (? , ? , ? , ? , ? , ? , ?)");
			ps.setString(1, null);
			ps.setString(2, tableName);
			ps.setString(3, dataFilePath);
			ps.setString(4, "%");
			ps.setString(5, null);
			ps.setString(6, "UTF-8");
			ps.setInt(7, 0);
			ps.execute();
			conn.commit();
		} finally {
			if (conn != null) {
				conn.rollback();
				conn.close();
			}
		}
	}

	public void protectDB() throws SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement ps = conn
					.prepareStatement("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.authentication.provider','BUILTIN')");
			ps.execute();
			ps = conn
					.prepareStatement("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.connection.requireAuthentication','true')");
			ps.execute();
			ps = conn
					.prepareStatement("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)");
			ps.setString(1, "derby.user." + dbUserName);
			ps.setString(2, dbPassword);
			ps.execute();
			ps = conn
					.prepareStatement("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.fullAccessUsers', ?)");
			ps.setString(1, dbUserName);
			ps.execute();
			ps = conn
					.prepareStatement("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.defaultConnectionMode','noAccess')");
			ps.execute();
		} finally {
			if (conn != null)
				conn.close();
		}

	}

	/**
	 * Doubles any inner quote and wraps the result, so my"tab becomes "my""tab".
	 */
	private static String quoteIdentifier(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	private Connection getConnection() throws SQLException {
		Connection conn;
		// create=true makes Derby create the database on first connection.
		conn = DriverManager.getConnection("jdbc:derby:" + this.dbUserName
				+ ";create=true", this.dbUserName, this.dbPassword);
		return conn;
	}
}
