/*
 * Runs JDBC calls on behalf of remote clients over HTTP, keeping the live JDBC objects on the
 * server and handing out string ids for them. A POST body is read as UTF-8 JSON into a
 * DriverRequest. A request for the Driver type opens an H2 in-memory connection. Any other request
 * names a stored object by id and has one of its methods invoked by reflection. Results that are
 * statements, result sets or metadata are stored under new ids, and other values are sent back as
 * they are. Clients must first obtain a connection id before they can call anything.
 */
package se.fenlelia.habanero.driver.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class DriverServlet extends HttpServlet {

    static final long serialVersionUID = -6378265914792870778L;
    /**
     * Insertion order is kept and matters: PreparedStatement is checked before Statement, so a
     * prepared statement, which is also a Statement, is reported as PreparedStatement.
     */
    static final Set<Class<?>> proxyTypes = new LinkedHashSet<>();

    static {
        proxyTypes.add(PreparedStatement.class);
        proxyTypes.add(Statement.class);
        proxyTypes.add(ResultSet.class);
        proxyTypes.add(DatabaseMetaData.class);
        proxyTypes.add(ResultSetMetaData.class);
    }

    /**
     * The first registered type the object is an instance of wins; null means the value is not
     * kept on the server and is returned directly.
     */
    static Class<?> findProxyType(final Object object) {
        for (final Class<?> proxyType : proxyTypes) {
            if (proxyType.isInstance(object)) {
                return proxyType;
            }
        }
        return null;
    }

    /**
     * Shared by all requests, hence synchronized. Keys are the random UUID strings made in
     * createNewObjectResponse, and an entry leaves only when its close method is invoked.
     */
    final Map<String, Object> objectMap = Collections.synchronizedMap(new HashMap<String, Object>());

    @Override
    public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        resp.getOutputStream().write("Say hi to Habanero Driver".getBytes());
    }

    @Override
    public void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        final DriverRequest driverRequest = getDriverRequest(req);
        final Class<?> proxyType = driverRequest.findProxyType();
        final String objectId = driverRequest.objectId;
        // A Driver request needs no stored object. When the id is unknown and the type is not
        // Driver, nothing is written to the response body.
        if (proxyType == Driver.class) {
            final Class<?> newProxyType = Connection.class;
            final Object newObject = createConnection();
            sendResponse(resp, createNewObjectResponse(objectId, proxyType, newProxyType, newObject));
        } else if (objectMap.containsKey(objectId)) {
            final Object invokeResult = invokeMethod(driverRequest);
            sendResponse(resp, createResponse(driverRequest, proxyType, invokeResult));
        }
    }

    Object invokeMethod(final DriverRequest request) throws ServletException {
        try {
            final Object object = objectMap.get(request.objectId);
            final Method method = request.findMethod(object);
            // The entry is removed before the call, so it is gone even if close then throws.
            if (method.getName().equals("close")) {
                objectMap.remove(request.objectId);
            }
            return method.invoke(object, request.findInvokeArguments());
        } catch (final IllegalAccessException e) {
            throw new ServletException(e);
        } catch (final IllegalArgumentException e) {
            System.out.println(request.findInvokeArguments());
            throw new ServletException(e);
        } catch (final InvocationTargetException e) {
            throw new ServletException(e);
        }
    }

    DriverRequest getDriverRequest(final HttpServletRequest req) throws IOException {
        ServletInputStream inputStream = null;
        try {
            final StringWriter writer = new StringWriter();
            inputStream = req.getInputStream();
            // The body is decoded as UTF-8, matching the encoding used when the response is
            // written.
            IOUtils.copy(inputStream, writer, "UTF-8");
            final String request = writer.toString();
            final DriverRequest driverRequest = DriverRequest.applyJson(request);
            return driverRequest;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * For example, executeQuery returns a ResultSet, which is stored and answered with a new id.
     * getInt returns an Integer, which is sent as a value with Integer as its type. A null result,
     * including a void method, is reported with void.class.
     */
    DriverResponse createResponse(final DriverRequest driverRequest, final Class<?> proxyType, Object invokeResult) throws IOException {
        if (invokeResult != null) {
            final Class<?> newProxyType = findProxyType(invokeResult);
            if (newProxyType != null) {
                return createNewObjectResponse(driverRequest.objectId, proxyType, newProxyType, invokeResult);
            } else {
                return new DriverResponse(driverRequest.objectId, proxyType, invokeResult.getClass(), invokeResult);
            }
        } else {
            return new DriverResponse(driverRequest.objectId, proxyType, void.class, null);
        }
    }

    DriverResponse createNewObjectResponse(final String objectId, final Class<?> proxyType, final Class<?> newProxyType, final Object newObject) throws IOException {
        // Each stored result gets a fresh UUID, so the same object returned twice ends up under
        // two ids.
        final String newObjectId = UUID.randomUUID().toString();
        objectMap.put(newObjectId, newObject);
        return new DriverResponse(objectId, proxyType, newProxyType, newObjectId);
    }

    void sendResponse(final HttpServletResponse resp, final DriverResponse driverResponse) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = resp.getOutputStream();
            IOUtils.copy(new StringReader(driverResponse.toJson()), outputStream, "UTF-8");
        } finally {
            // Closing the stream ends the response once the JSON is written.
            IOUtils.closeQuietly(outputStream);
        }
    }

    Connection createConnection() {
        try {
            DriverManager.registerDriver(new org.h2.Driver());
            // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after its connections
            // close, so every connection made here sees the same data.
            return DriverManager.getConnection("jdbc:h2:mem:y80;DB_CLOSE_DELAY=-1", "sa", null);
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
