package oracle.rat.tfa.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Opens connections to the remote SQL database named by Properties.jdbcConUrl, through whatever
 * JDBC driver is on the class path.
 */
public class OracleJdbc {

	private OracleJdbc() {
	}

	/**
	 * Returns null when no connection can be made (no URL, no driver for it, or the database
	 * refuses); the reason is printed.
	 */
	public static Connection getConnection() {
		try {
			return DriverManager.getConnection(Properties.jdbcConUrl);
		} catch (SQLException e) {
			// The URL is not printed: it may carry credentials.
			Output.print("OracleJdbc : cannot connect to the database: " + e.getMessage());
			return null;
		}
	}
}
