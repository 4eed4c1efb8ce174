package standin.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the remote export database and its driver (the database that FileEntity.dumpFilestoOracle
 * and DatabaseGeneralError.dumpToOracle send their stored-procedure calls to, which can't be had here).
 * URL: jdbc:procedurecalls:<JDBC URL of a database here>, for example jdbc:procedurecalls:jdbc:h2:/dir/export.
 * Each call "begin pkg.proc(name => ?, ...); end;" becomes a row of the table pkg_proc in that database,
 * one text column per named value (the table is made on first use); other SQL goes to it as it is.
 * Like the driver it stands in for, closing a connection commits its open transaction.
 */
public class ProcedureCallDriver implements Driver
{
	private static final String PREFIX = "jdbc:procedurecalls:";
	private static final Pattern CALL = Pattern.compile("(?is)\\s*begin\\s+([\\w.$]+)\\s*\\((.*)\\)\\s*;\\s*end\\s*;?\\s*");
	private static final Pattern NAMED = Pattern.compile("(\\w+)\\s*=>\\s*\\?");

	static {
		try {
			DriverManager.registerDriver(new ProcedureCallDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, java.util.Properties info) throws SQLException
	{
		if (!acceptsURL(url)) {
			return null;
		}
		final Connection target = DriverManager.getConnection(url.substring(PREFIX.length()), info);
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
					{
						if (m.getName().equals("prepareStatement") && args.length == 1) {
							Matcher call = CALL.matcher((String) args[0]);
							if (call.matches()) {
								return procedureCall(target, call.group(1), call.group(2));
							}
						}
						if (m.getName().equals("close") && !target.isClosed() && !target.getAutoCommit()) {
							target.commit();
						}
						return forward(m, target, args);
					}
				});
	}

	/** An INSERT into the procedure's table, every value bound as text. */
	private static PreparedStatement procedureCall(Connection target, String procedure, String params) throws SQLException
	{
		List<String> names = new ArrayList<String>();
		Matcher named = NAMED.matcher(params);
		while (named.find()) {
			names.add(named.group(1));
		}
		String table = procedure.replace('.', '_');
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String name : names) {
			columns.append(columns.length() == 0 ? "" : ", ").append(name);
			marks.append(marks.length() == 0 ? "?" : ", ?");
		}
		try (Statement create = target.createStatement()) {
			create.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + columns.toString().replace(",", " VARCHAR,") + " VARCHAR)");
		}
		final PreparedStatement insert = target.prepareStatement("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")");
		return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(),
				new Class<?>[] { PreparedStatement.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
					{
						if (m.getName().startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
							int index = (Integer) args[0];
							if (m.getName().equals("setNull") || args[1] == null) {
								insert.setNull(index, Types.VARCHAR);
							} else {
								insert.setString(index, args[1].toString());
							}
							return null;
						}
						return forward(m, insert, args);
					}
				});
	}

	private static Object forward(Method m, Object target, Object[] args) throws Throwable
	{
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, java.util.Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
