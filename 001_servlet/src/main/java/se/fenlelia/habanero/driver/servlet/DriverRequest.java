package se.fenlelia.habanero.driver.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DriverRequest {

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
		try {
			return Class.forName(proxyType);
		}
		catch (final ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	Method findMethod(final Object object) {
		try {
			final List<Class<?>> paramList = new ArrayList<>();
			for (final Argument argument : arguments) {
				if (argument.type.equals("boolean")) {
					paramList.add(Boolean.TYPE);
				}
				else if (argument.type.equals("int")) {
					paramList.add(Integer.TYPE);
				}
				else {
					paramList.add(Class.forName(argument.type));
				}
			}
			final Class<?>[] parameterTypes = paramList.toArray(new Class[0]);
			return object.getClass().getMethod(method, parameterTypes);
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
		for (final Argument argument : arguments) {
			if (argument.type.equals("[Ljava.lang.String;")) {
				@SuppressWarnings("unchecked")
				final List<String> strList = (List<String>) argument.value;
				list.add(strList.toArray(new String[0]));
			}
			else {
				list.add(argument.value);
			}
		}
		return list.toArray();
	}
}
