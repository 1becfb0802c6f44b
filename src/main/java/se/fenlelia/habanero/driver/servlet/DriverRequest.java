/*
 * Describes one call on a JDBC object as JSON-ready data: an object id, an interface name, a
 * method name and typed arguments. The package-private constructors build a request from a Method
 * and its arguments, and toJson writes it out. On the receiving side, applyJson reads it back.
 * findMethod then resolves the interface and method from the argument type names, and
 * findInvokeArguments converts the values to match. Both rely on the same arguments list in the
 * same order.
 */
package se.fenlelia.habanero.driver.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriverRequest {

	/**
	 * Class.forName cannot load names such as "int", so primitive parameter types are looked up
	 * here first.
	 */
	static final Map<String, Class<?>> primitiveTypes = new HashMap<>();
	static {
		for (final Class<?> c : new Class<?>[] {boolean.class, byte.class, short.class, int.class, long.class, float.class, double.class, char.class}) {
			primitiveTypes.put(c.getName(), c);
		}
	}

	/** The types that a request may name: the driver, and the JDBC types that the servlet hands out. */
	static final List<Class<?>> requestTypes = Arrays.asList(Driver.class, Connection.class, PreparedStatement.class,
			Statement.class, ResultSet.class, DatabaseMetaData.class, ResultSetMetaData.class);

	public static class Argument {
		public String type;
		public Object value;

		public Argument() {
		}

		Argument(final Class<?> type, final Object value) {
			this.type = type.getName();
			this.value = value;
		}

		@Override
		public String toString() {
			return "Argument [type=" + type + ", value=" + value + "]";
		}
	}

	public String objectId;

	public String proxyType;

	public String method;

	public List<Argument> arguments = new ArrayList<DriverRequest.Argument>();

	public DriverRequest() {
	}

	DriverRequest(final String objectId, final Class<?> proxyType, final Method method,
			final Object[] args) {
		this.objectId = objectId;
		this.proxyType = proxyType.getName();
		this.method = method.getName();
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				// Each argument records the declared parameter type, not the value's runtime
				// class, so the receiver picks the same overload. For example, the second argument
				// of setLong(int, long) is stored as "long" even though the value is boxed.
				arguments.add(new Argument(method.getParameterTypes()[i], args[i]));
			}
		}
	}

	DriverRequest(final Class<java.sql.Driver> proxyType) {
		this.proxyType = proxyType.getName();
	}

	@Override
	public String toString() {
		return "DriverRequest [objectId=" + objectId + ", proxyType=" + proxyType + ", method="
				+ method + ", arguments=" + arguments + "]";
	}

	String toJson() throws IOException {
		final ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(this);
	}

	static DriverRequest applyJson(final String json) throws IOException {
		final ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(json, DriverRequest.class);
	}

	Class<?> findProxyType() {
		for (final Class<?> type : requestTypes) {
			if (type.getName().equals(proxyType)) {
				return type;
			}
		}
		// A name outside requestTypes fails here, so no other class can be reached by name.
		throw new RuntimeException(new ClassNotFoundException(proxyType));
	}

	Method findMethod(final Object object) {
		try {
			final List<Class<?>> paramList = new ArrayList<>();
			for (final Argument argument : arguments) {
				paramList.add(findType(argument.type));
			}
			final Class<?>[] parameterTypes = paramList.toArray(new Class[0]);
			// Only a method of the type named, or one that every object has, is run.
			try {
				// The lookup needs an exact match of parameter types. If the named interface lacks
				// the method, Object's public methods such as toString are tried. If both lookups
				// fail, the NoSuchMethodException is wrapped in a RuntimeException.
				return findProxyType().getMethod(method, parameterTypes);
			}
			catch (final NoSuchMethodException e) {
				return Object.class.getMethod(method, parameterTypes);
			}
		}
		catch (final SecurityException e) {
			throw new RuntimeException(e);
		}
		catch (final NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
		catch (final ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	Object[] findInvokeArguments() {
		final ArrayList<Object> list = new ArrayList<>();
		try {
			for (final Argument argument : arguments) {
				// Converting to the named type turns a JSON Integer into a Long when the type is
				// "long", so the values fit the method found by findMethod.
				list.add(toType(argument.value, argument.type));
			}
		}
		catch (final ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		return list.toArray();
	}

	/** The class of a type name, primitive types included, loaded without running its initializers. */
	static Class<?> findType(final String type) throws ClassNotFoundException {
		final Class<?> primitive = primitiveTypes.get(type);
		// Passing false leaves static initializers of the named class unrun while only its type is
		// needed.
		return primitive != null ? primitive : Class.forName(type, false, DriverRequest.class.getClassLoader());
	}

	/**
	 * A value read from JSON as the type named: JSON gives a list for an array and the smallest
	 * number class for a number, e.g. an Integer for a small long. Null stays null.
	 */
	static Object toType(final Object value, final String type) throws ClassNotFoundException {
		return value == null ? null : new ObjectMapper().convertValue(value, findType(type));
	}
}
