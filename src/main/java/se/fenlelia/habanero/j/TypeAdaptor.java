package se.fenlelia.habanero.j;

/**
 * Maps values of a Java type to and from the values that JDBC reads and writes.
 */
public interface TypeAdaptor {

	/**
	 * The value of the given type for a value read from JDBC.
	 */
	@SuppressWarnings("rawtypes")
	Object toTypeValue(Class type, Object jdbcValue);

	/**
	 * The value to hand to JDBC for a value of a supported type.
	 */
	Object toJdbcValue(Object value);

	/**
	 * True when this adaptor maps values of the given type.
	 */
	boolean supports(Class<?> type);
}
