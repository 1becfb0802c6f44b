/*
 * Implements DataSource on top of DriverManager. The static apply factories take a URL and,
 * optionally, a driver or driver class name and credentials. The first instance built with a given
 * driver class registers that driver with DriverManager. Each getConnection call opens a new
 * connection from the stored URL and properties. The logging, timeout and wrapper methods do
 * nothing and return null, 0 or false.
 */
package se.fenlelia.habanero.migration;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class JdbcDataSource implements DataSource {

    /**
     * Connection properties that hold "user" and "password" only when each is non-null, so a
     * missing credential leaves the key absent rather than set to null.
     */
    private static class ConnectionProperties extends Properties {

        private static final long serialVersionUID = -5007968527703291905L;

        public ConnectionProperties(final String username, final String password) {
            init(username, password);
        }

        /**
         * The given properties become the defaults behind the new entries, so the credentials
         * added here take precedence without changing the base set.
         */
        public ConnectionProperties(final Properties properties, final String username, final String password) {
            super(properties);
            init(username, password);
        }

        private void init(final String username, final String password) {
            if (username != null) put("user", username);
            if (password != null) put("password", password);
        }

    }

    // Shared so each driver class is registered only once
    private static final Set<Class<?>> driverClassSet = new HashSet<Class<?>>();
    private final String url;
    private Properties properties = new Properties();

    private JdbcDataSource(final Driver driver, final String url, final Properties info) throws SQLException {
        // Registration is keyed by driver class, not instance. A null driver skips registration,
        // and connections then rely on drivers DriverManager already knows.
        if (driver != null && !driverClassSet.contains(driver.getClass())) {
            DriverManager.registerDriver(driver);
            driverClassSet.add(driver.getClass());
        }
        this.url = url;
        this.properties = info;
    }

    public static JdbcDataSource apply(final Driver driver, final String url, final String username, final String password)
            throws SQLException {
        return new JdbcDataSource(driver, url, new ConnectionProperties(username, password));
    }

    public static JdbcDataSource apply(final String driverClass, final String url, final String username, final String password)
            throws SQLException {
        try {
            // The class must have an accessible no-argument constructor. Load, access and
            // instantiation failures are rethrown as SQLException with the original cause, so
            // callers handle only one exception type.
            final Driver driver = (Driver) Class.forName(driverClass).newInstance();
            return new JdbcDataSource(driver, url, new ConnectionProperties(username, password));
        } catch (final InstantiationException e) {
            throw new SQLException(e);
        } catch (final IllegalAccessException e) {
            throw new SQLException(e);
        } catch (final ClassNotFoundException e) {
            throw new SQLException(e);
        }
    }

    public static JdbcDataSource apply(final String url, final String username, final String password) throws SQLException {
        return new JdbcDataSource(null, url, new ConnectionProperties(username, password));
    }

    public static JdbcDataSource apply(final String url, final String username) throws SQLException {
        return new JdbcDataSource(null, url, new ConnectionProperties(username, null));
    }

    public static JdbcDataSource apply(final String url) throws SQLException {
        return new JdbcDataSource(null, url, new ConnectionProperties(null, null));
    }

    /**
     * Logging and login timeout are not supported: setters ignore their argument and getters
     * return null or 0.
     */
    public PrintWriter getLogWriter() throws SQLException {
        return null;
    }

    public void setLogWriter(final PrintWriter out) throws SQLException {
    }

    public void setLoginTimeout(final int seconds) throws SQLException {
    }

    public int getLoginTimeout() throws SQLException {
        return 0;
    }

    public Logger getParentLogger() {
        return null;
    }

    public <T> T unwrap(final Class<T> iface) throws SQLException {
        return null;
    }

    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return false;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, properties);
    }

    public Connection getConnection(final String username, final String password) throws SQLException {
        // Credentials given here apply to this connection only; the stored properties stay as they
        // were.
        return DriverManager.getConnection(url, new ConnectionProperties(properties, username, password));
    }

}
