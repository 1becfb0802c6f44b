package se.fenlelia.habanero.j.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;

import org.junit.jupiter.api.Test;

import se.fenlelia.habanero.j.TypeAdaptor;

class EnumTypeAdaptorTest {

	final TypeAdaptor adaptor = new EnumTypeAdaptor();

	@Test
	void mapsEnumToNameAndBack() {
		assertEquals("MONDAY", adaptor.toJdbcValue(DayOfWeek.MONDAY));
		assertEquals(DayOfWeek.MONDAY, adaptor.toTypeValue(DayOfWeek.class, "MONDAY"));
		assertNull(adaptor.toJdbcValue(null));
		assertNull(adaptor.toTypeValue(DayOfWeek.class, null));
		assertTrue(adaptor.supports(DayOfWeek.class));
		assertFalse(adaptor.supports(String.class));
		// Names are matched with their case, so a lower-case name is refused with
		// IllegalArgumentException rather than found.
		assertThrows(IllegalArgumentException.class, () -> adaptor.toTypeValue(DayOfWeek.class, "monday"));
		// toJdbcValue accepts only enum values: a String is refused with IllegalStateException
		// even when it holds a valid constant name.
		assertThrows(IllegalStateException.class, () -> adaptor.toJdbcValue("MONDAY"));
	}
}
