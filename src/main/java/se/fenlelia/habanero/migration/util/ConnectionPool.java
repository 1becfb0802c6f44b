/*
 * Hands out pooled JDBC connections keyed by url, user and password, through one default pool
 * created on first use. A request reuses an idle physical connection for its key or opens one with
 * DriverManager, then wraps it in a Conn whose dynamic proxy is what callers get. Calling close on
 * that proxy moves the physical connection back to the free list instead of closing it, and every
 * other call is forwarded. closeAll reports proxies never closed, with the trace of where each was
 * created, and closes the idle connections.
 */
package se.fenlelia.habanero.migration.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectionPool {

    private static ConnectionPool defaultConnectionPool;

    /**
     * Key to the wrappers handed out and not yet closed.
     */
    private Map<String, List<Conn>> itsConnections = new HashMap<String, List<Conn>>();
    /**
     * Key to open physical connections waiting for reuse.
     */
    private Map<String, List<Connection>> itsFreeConnections = new HashMap<String, List<Connection>>();
    /**
     * Wrapper to its key; free uses it to find the lists and to ignore wrappers already returned.
     */
    private Map<Conn, String> itsRefConnection = new HashMap<Conn, String>();

    private ConnectionPool() {
    }

    public static Connection getConnection(String url, String user, String pass) throws SQLException {
        if (defaultConnectionPool == null) {
            defaultConnectionPool = new ConnectionPool();
        }
        return defaultConnectionPool.getConnectionImpl(url, user, pass);
    }

    private synchronized Connection getConnectionImpl(String url, String user, String pass) throws SQLException {

        // The key joins url, user and password, so the same url with another user or password gets
        // separate lists.
        final String cs = url + ":" + user + ":" + pass;
        List<Connection> fconns = itsFreeConnections.get(cs);
        List<Conn> conns = itsConnections.get(cs);
        if (fconns == null) {
            fconns = new ArrayList<Connection>();
            itsFreeConnections.put(cs, fconns);
        }
        conns = itsConnections.get(cs);
        Connection newConn;
        if (fconns.size() <= 0) {
            // A free connection for a key can exist only after an earlier call created this list,
            // so the list is created on this branch alone.
            if (conns == null) {
                conns = new ArrayList<Conn>();
                itsConnections.put(cs, conns);
            }
            newConn = DriverManager.getConnection(url, user, pass);
        } else {
            newConn = fconns.get(0);
            fconns.remove(0);
        }
        // Each hand-out gets a fresh wrapper and proxy, even for a reused physical connection, so
        // closing one proxy does not affect the next borrower.
        final Conn c = new Conn(this, newConn);
        conns.add(c);
        itsRefConnection.put(c, cs);
        // The stack trace captured here is printed by closeAllImpl for unclosed wrappers and by
        // invoke on use after close.
        c.itsCreated = new Exception("connection created here");
        return c.getConnection();
    }

    /**
     * Moves the physical connection to the free list. It does nothing if c is not registered, for
     * example when closed twice.
     */
    public synchronized void free(Conn c) {
        String conn = itsRefConnection.get(c);
        if (conn == null) {
            return;
        }
        List<Connection> fconns = itsFreeConnections.get(conn);
        fconns.add(c.itsConnection);
        List<Conn> conns = itsConnections.get(conn);
        conns.remove(c);
        itsRefConnection.remove(c);
    }

    public static void closeAll() {
        if (defaultConnectionPool != null) {
            defaultConnectionPool.closeAllImpl();
        }
    }

    public void closeAllImpl() {
        // Wrappers still out are only reported with their creation trace; their physical
        // connections are left open.
        Set<String> set = itsConnections.keySet();
        Iterator<String> iter = set.iterator();
        while (iter.hasNext()) {
            String cs = iter.next();
            List<Conn> c = itsConnections.get(cs);
            for (int i = 0; i < c.size(); i++) {
                // the key holds the password, so it is not printed
                System.err.println("Not closed");
                c.get(i).getCreated().printStackTrace(System.err);
            }
        }
        set = itsFreeConnections.keySet();
        Iterator<String> iter1 = set.iterator();
        while (iter1.hasNext()) {
            String cs = iter1.next();
            List<Connection> c = itsFreeConnections.get(cs);
            // Free lists are emptied and each connection is closed, ignoring close errors; the
            // keys stay, so the pool can be used again.
            while (c.size() > 0) {
                try {
                    c.remove(0).close();
                } catch (SQLException e) {
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // closeAll works on the static default pool, not necessarily on this instance.
            closeAll();
        } finally {

            super.finalize();
        }
    }

    private static class Conn implements InvocationHandler {

        private static Class<Connection>[] ifaces;
        private static String closeMethod;
        private Exception itsCreated;
        private Exception itsClosed;
        private ConnectionPool itsPool;
        private Connection itsConnection;
        private Object itsProxy;

        static {
            try {
                // Only the method name is kept; a missing close() fails class initialisation with
                // a RuntimeException.
                closeMethod = Connection.class.getMethod("close", (Class[]) null).getName();
                ifaces = new Class[1];
                ifaces[0] = Connection.class;
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Cannot find Connection.close()", e);
            }
        }

        public Conn(ConnectionPool pool, Connection c) {

            itsPool = pool;
            itsConnection = c;
            // The proxy implements only Connection and routes every call to invoke.
            itsProxy = Proxy.newProxyInstance(getClass().getClassLoader(), ifaces, this);
        }

        public Connection getConnection() {
            return (Connection) itsProxy;
        }

        public Exception getCreated() {
            return itsCreated;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            // Matching is by name alone; a second close finds nothing registered in free and only
            // replaces itsClosed.
            if (m.getName().equals(closeMethod)) {
                itsPool.free(this);
                itsConnection = null;
                itsClosed = new Exception();
                return null;
            }
            try {
                // Use after close prints where the wrapper was created and closed, then throws
                // IllegalAccessException, which the outer catch wraps in a RuntimeException.
                if (itsConnection == null) {
                    System.err.println("Skapad");
                    itsCreated.printStackTrace(System.err);
                    System.err.println("Stängd");
                    itsClosed.printStackTrace(System.err);
                    throw new IllegalAccessException("Cannot use a closed connection");
                }
                try {
                    Object r = m.invoke(itsConnection, args);
                    return r;
                } catch (Exception e) {
                    // Method.invoke wraps the driver's exception in InvocationTargetException, so
                    // rethrowing the cause hands callers the original SQLException.
                    if (e.getCause() != null)
                        throw e.getCause();
                    throw e;
                }
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
