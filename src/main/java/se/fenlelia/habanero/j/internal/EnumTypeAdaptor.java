/*
 * Converts enum constants to their names for JDBC and back, passing null through unchanged in both
 * directions.
 */
package se.fenlelia.habanero.j.internal;

import se.fenlelia.habanero.j.TypeAdaptor;

public class EnumTypeAdaptor implements TypeAdaptor {

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object toTypeValue(Class type, Object jdbcValue) {
		if (jdbcValue != null) {
			// Enum.valueOf needs an exact, case-sensitive constant name and throws
			// IllegalArgumentException otherwise.
			return Enum.valueOf(type, jdbcValue.toString());
		}
		return null;
	}

	@Override
	public Object toJdbcValue(Object value) {
		if (value != null) {
			if (value instanceof Enum<?>) {
				return ((Enum<?>) value).name();
			}
			throw new IllegalStateException();
		}
		return null;
	}

	@Override
	public boolean supports(Class<?> type) {
		return Enum.class.isAssignableFrom(type);
	}

}
