package se.fenlelia.habanero.driver.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The client's JDBC driver: a url "jdbc:habanero:" followed by the servlet's HTTP address opens
 * a connection whose calls are run by the DriverServlet there.
 */
public class HabaneroDriver implements Driver {

	static final String PREFIX = "jdbc:habanero:";

	static {
		try {
			// Registering in the static initializer lets loading this class be enough for
			// DriverManager to find the driver.
			DriverManager.registerDriver(new HabaneroDriver());
		}
		catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Connection connect(final String url, final Properties info) throws SQLException {
		// Following the Driver contract, null for a foreign URL lets DriverManager try its other
		// drivers.
		if (!acceptsURL(url)) {
			return null;
		}
		// Everything after the prefix is used as the HTTP URL that is posted to. The Properties,
		// user and password included, are not sent.
		final RestClient restClient = new RestClient(url.substring(PREFIX.length()));
		try {
			// The server answers a Driver request with the new Connection's id, and the proxy
			// wraps that id.
			return RemoteObjectProxy.apply(restClient.post(new DriverRequest(Driver.class)), restClient);
		}
		catch (final IOException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public boolean acceptsURL(final String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
