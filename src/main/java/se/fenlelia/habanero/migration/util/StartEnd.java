package se.fenlelia.habanero.migration.util;

/** StartEnd packs start and end into one long: end is kept in the low
 * STARTEND_BITS_START bits, start in the bits above them.
 */

public final class StartEnd {
    public static final long STARTEND_BITS_START = 24l;
    public static final long STARTEND_AND_END = (1l << STARTEND_BITS_START) - 1l;

    public static final long makeStartEnd(int start, int end) {
	long r;

	// Example: start 3, end 5 packs to (3 << 24) + 5 = 50331653. End must stay within 0..16777215
	// and not be negative, or it spills into the start bits.
	r = ((long) start << STARTEND_BITS_START) + end;
	return r;
    }

    public static final int getStart(long startEnd) {
	int r;
	// An arithmetic shift, so a negative packed value gives back a negative start.
	r = (int) (startEnd >> STARTEND_BITS_START);
	return r;
    }

    public static final int getEnd(long startEnd) {
	int r;
	r = (int) (startEnd & STARTEND_AND_END);
	return r;
    }

}
