/*
 * Presents remote server-side objects as local dynamic proxies. Each method call on a proxy
 * becomes a DriverRequest posted through the shared RestClient. The reply is then either converted
 * to a simple value or wrapped in a new proxy for another remote object id. I/O, class-lookup and
 * runtime failures reach the caller as SQLException.
 */
package se.fenlelia.habanero.driver.servlet;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

class RemoteObjectProxy implements InvocationHandler {
	/**
	 * Names of return types that come back by value instead of as a remote reference. They are
	 * matched by Class.getName, so void is stored as "void".
	 */
	static Set<String> primitiveClassSet = new HashSet<String>();
	static {
		final Class<?> list[] = {void.class, Boolean.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, String.class, BigDecimal.class, Date.class, Time.class, Timestamp.class};
		for (final Class<?> c : list) {
			addPrimitiveClass(c);
		}
	}
	static void addPrimitiveClass(final Class<?> primitiveClass) {
		primitiveClassSet.add(primitiveClass.getName());
	}

	final String objectId;
	final RestClient restClient;
	final Class<?> proxyType;

	/**
	 * Reads returnValue as the remote object's id and returnType as the type to implement.
	 * Proxy.newProxyInstance requires that type to be an interface visible from this class's
	 * loader; otherwise it throws IllegalArgumentException, which is not converted here.
	 */
	@SuppressWarnings("unchecked")
	static <T> T apply(final DriverResponse response, final RestClient restClient)
			throws SQLException {
		try {
			final String objectId = (String) response.returnValue;
			final Class<?> proxyType = Class.forName(response.returnType);
			final Class<?>[] interfaces = {proxyType};
			final InvocationHandler handler = new RemoteObjectProxy(objectId, proxyType, restClient);
			final ClassLoader classLoader = RemoteObjectProxy.class.getClassLoader();
			return (T) Proxy.newProxyInstance(classLoader, interfaces, handler);
		}
		catch (final ClassNotFoundException e) {
			throw new SQLException(e);
		}
	}

	RemoteObjectProxy(final String objectId, final Class<?> proxyType,
			final RestClient restClient) {
		this.objectId = objectId;
		this.restClient = restClient;
		this.proxyType = proxyType;
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args)
			throws SQLException {
		try {
			final DriverRequest request = new DriverRequest(objectId, proxyType, method, args);
			final DriverResponse response = restClient.post(request);
			// Example: a returnType of java.lang.Integer is converted locally, while any name not
			// in the set is wrapped in a nested proxy that shares this RestClient.
			if (primitiveClassSet.contains(response.returnType)) {
				return DriverRequest.toType(response.returnValue, response.returnType);
			}
			return apply(response, restClient);
		}
		catch (final IOException | ClassNotFoundException e) {
			throw new SQLException(e);
		}
		catch (final RuntimeException e) {
			throw new SQLException(e);
		}
	}
}
