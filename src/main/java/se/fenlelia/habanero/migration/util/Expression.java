/*
 * Parses and evaluates a small expression language over a prepared token list by recursive
 * descent. The levels run from or/and through comparison, additive, multiplicative, unary,
 * function-call and dotted-name parsing down to literals and parenthesised groups. All levels
 * share one cursor into the tokens. Operators and functions are dispatched by reflection to public
 * oper_ and func_ methods, chosen by the operands' runtime classes, with java.lang.Math and static
 * members of named classes as fallbacks. While parsing, a normalised text of the expression is
 * built beside the result, and a false eval flag lets branches be parsed and skipped without being
 * computed.
 */
package se.fenlelia.habanero.migration.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Subclasses extend the language by adding public methods named oper_<suffix> or func_<UPPERCASE
 * NAME>. Lookups use getClass().getMethod with exact parameter classes, so a new overload must
 * declare the exact classes the operands have at run time, for example Long rather than Number.
 */
public abstract class Expression {
    private static final Logger log = Logger.getLogger(Expression.class
	    .getName());
    /**
     * Maps an operator's source text to the suffix of the oper_ method that implements it, so "<>"
     * leads to oper_notEqual.
     */
    private static final Map<String, String> operators = new HashMap<String, String>();

    /**
     * Returns the method suffix when the current token spells the requested operator, else null
     * with the cursor untouched. "<" followed by ">" or "=", and ">" followed by "=", are joined
     * into one operator. Tested against tokens "<" "=", "<" therefore fails because the joined
     * text is "<="; testing "<=" matches, consumes both tokens and returns "lessThanEqual".
     */
    private String testOper(String oper) throws ExpressionException {
	String tok = null;
	boolean consumeToken = false;
	Token t = getCurrent();
	if (t != null) {
	    String testOper = null;
	    if ("<".equals(t.getValue())) {
		Token t2 = getCurrent(1);
		if (">".equals(t2.getValue())) {
		    testOper = "<>";
		    consumeToken = true;
		} else if ("=".equals(t2.getValue())) {
		    testOper = "<=";
		    consumeToken = true;
		}
	    } else if (">".equals(t.getValue())) {
		Token t2 = getCurrent(1);
		if ("=".equals(t2.getValue())) {
		    testOper = ">=";
		    consumeToken = true;
		}
	    }

	    if (testOper == null) {
		testOper = t.getValue().toLowerCase();
	    }

	    if (oper.equals(testOper)) {
		// Word operators need surrounding spaces in the rendered text, or "a and b" would read
		// "aandb"; symbols are appended bare.
		final boolean sp = Character.isLetter(testOper.charAt(0));
		if (sp)
		    itsExpression.append(' ');
		itsExpression.append(testOper);
		if (sp)
		    itsExpression.append(' ');
		tok = operators.get(testOper);
		// The first token is always consumed; a second one only for a joined two-character
		// operator.
		privateConsumeToken();
		if (consumeToken)
		    privateConsumeToken();
	    }
	}
	return tok;
    }
    /**
     * Read only through getCurrent; never modified here.
     */
    private List<Token> itsTokens;
    /**
     * Position of the expression's first token; every evaluation restarts from here.
     */
    private final int itsStartIndex;
    /**
     * Cursor into itsTokens, advanced as tokens are consumed; getIndex exposes where parsing
     * stopped.
     */
    private int itsIndex;
    /**
     * Normalised text of what has been parsed, appended in parse order by testOper,
     * primaryExpression, dotExpression, functionExpression and evaluateArguments.
     */
    private StringBuilder itsExpression = new StringBuilder();

    static {
	// Word operators are stored in lower case because testOper lower-cases the token text before
	// comparing, so OR and And also match.
	operators.put("or", "or");
	operators.put("and", "and");
	operators.put("not", "not");
	operators.put("like", "like");
	operators.put("=", "equal");
	operators.put("<>", "notEqual");
	operators.put("<", "lessThan");
	operators.put("<=", "lessThanEqual");
	operators.put(">", "greaterThan");
	operators.put(">=", "greaterThanEqual");
	operators.put("+", "plus");
	operators.put("-", "minus");
	operators.put("*", "star");
	operators.put("/", "slash");
	operators.put("%", "modulo");
	operators.put(".", "dot");
    }

    /**
     * No tokens are read until expression is called.
     */
    protected Expression(final List<Token> tok, final int i) {
	itsTokens = tok;
	itsStartIndex = i;
	log.fine("created");
    }

    public String getExpression() {
	return itsExpression.toString();
    }

    public Object expression() throws ExpressionException {
	return expression(true);
    }

    /**
     * Rewinding the cursor lets the same instance be evaluated again; the rendered text in
     * itsExpression is not cleared by this.
     */
    public Object expression(boolean eval) throws ExpressionException {
	itsIndex = itsStartIndex;
	return internalExpression(eval);
    }

    /**
     * Used for the top level, for parenthesised groups and for each function argument.
     */
    private Object internalExpression(boolean eval) throws ExpressionException {
	Object expr = logicOrExpression(eval);
	return expr;
    }

    /**
     * Reached from dotExpression for a bare name that is neither part of a dotted name nor a
     * function name. The base version always throws; being public and non-final, it is where a
     * subclass can give such names a value.
     */
    public Object unknownToken(boolean eval) throws ExpressionException {
	Token t = getCurrent();
	throw new ExpressionException("Dont handle token " + t.getOrgValue()
		+ " at column " + t.getColumn());
    }

    public int getIndex() {
	return itsIndex;
    }

    protected Token getCurrent() throws ExpressionException {
	return getCurrent(0);
    }

    /**
     * Looks i tokens ahead of the cursor, or behind for negative i. Any position outside the list
     * gives null rather than an exception, which is how callers detect the end of input.
     */
    protected Token getCurrent(int i) throws ExpressionException {
	int ii = itsIndex + i;
	if (ii >= 0 && ii < itsTokens.size()) {
	    return itsTokens.get(ii);
	}
	return null;
    }

    /**
     * Advances without touching the rendered text; callers append their own rendering first.
     */
    private void privateConsumeToken() {
	itsIndex++;
    }

    /**
     * Unlike privateConsumeToken, this copies the token's value into the rendered text before
     * advancing.
     */
    public void consumeToken() throws ExpressionException {
	itsExpression.append(getCurrent().getValue());
	privateConsumeToken();
    }

    /**
     * Looks up oper_<oper> with the operand's runtime class, using String when it is null, so -x
     * with x a Long calls oper_minus(Long). With eval false it returns null before any lookup,
     * which is how skipped branches avoid calling operators. Failures, including exceptions thrown
     * by the operator, are rethrown wrapped in RuntimeException.
     */
    protected Object do_oper(String oper, Object l, boolean eval) {
	Exception ex = null;
	if (!eval)
	    return null;
	try {
	    Class<?> ca[] = { (l == null ? String.class : l.getClass()) };
	    Object[] arg = { l };
	    Method m = getClass().getMethod("oper_" + oper, ca);
	    Object res = m.invoke(this, arg);
	    return res;
	} catch (NoSuchMethodException e) {
	    ex = e;
	} catch (InvocationTargetException e) {
	    ex = e;
	} catch (IllegalAccessException e) {
	    ex = e;
	}
	throw new RuntimeException(ex);
    }

    /**
     * Widens a Long to Double when the other side is a Double, so 2 + 1.5 becomes oper_plus(2.0,
     * 1.5) = 3.5. The partner must then be a Long, or the cast throws ClassCastException. Operands
     * of the same class, or with a null side, pass through unchanged.
     */
    protected Object do_operWithTypecast(String oper, Object l, Object r,
	    boolean eval) {
	if (l != null && r != null) {
	    if (l.getClass() != r.getClass()) {
		if (l instanceof Double) {
		    r = (double) (Long) r;
		} else if (r instanceof Double) {
		    l = (double) (Long) l;
		}
	    }
	}
	return do_oper(oper, l, r, eval);
    }

    /**
     * A null side borrows the other side's class, and two nulls fall back to String, so null = 'x'
     * resolves to oper_equal(String, String) and yields false. This is also what lets or/and run
     * after a skipped right side: true or <skipped> calls oper_or(Boolean, Boolean) with a null
     * right operand, which || never unboxes.
     */
    protected Object do_oper(String oper, Object l, Object r, boolean eval) {
	if (!eval)
	    return null;
	Exception ex = null;
	try {
	    Class<?> c = null;
	    if (l != null) {
		c = l.getClass();
	    } else if (r != null) {
		c = r.getClass();
	    } else {
		c = String.class;
	    }
	    Class<?> ca[] = { (l == null ? c : l.getClass()),
		    (r == null ? c : r.getClass()) };
	    Object[] arg = { l, r };
	    Method m = getClass().getMethod("oper_" + oper, ca);
	    Object res = m.invoke(this, arg);
	    return res;
	} catch (NoSuchMethodException e) {
	    ex = e;
	} catch (InvocationTargetException e) {
	    ex = e;
	} catch (IllegalAccessException e) {
	    ex = e;
	}
	throw new RuntimeException(ex);
    }

    /**
     * Tries three steps: first func_<name> with the exact argument classes (null counts as
     * Object), then func_<name>(Object) with all arguments packed into one Object[], then a static
     * java.lang.Math method named in lower case with Long and Double mapped to long and double.
     * SQRT(16.0) ends in Math.sqrt(double) and gives 4.0. MAX(1, 2.0) finds no Math.max(long,
     * double) and throws "Cannot find function MAX with argument(s) long,double".
     */
    protected Object do_function(final String oper, Object[] arg)
	    throws ExpressionException {
	Exception ex = null;
	Class<?> ca[] = null;
	try {
	    ca = new Class[arg.length];
	    for (int i = 0; i < arg.length; i++) {
		ca[i] = arg[i] == null ? Object.class : arg[i].getClass();
	    }
	    final String funcName = "func_" + oper;
	    Method m = null;
	    try {
		m = getClass().getMethod(funcName, ca);
	    } catch (NoSuchMethodException e) {
		// try for packed arguments
		m = getClass().getMethod(funcName, Object.class);
		// The original array becomes the single argument, so func_IF and func_CASE receive it as
		// an Object[] and pick element 0.
		arg = new Object[] { arg };
	    }
	    return m.invoke(this, arg);

	} catch (NoSuchMethodException e) {
	    // Reached only when both func_ lookups failed; arg is still unpacked here, because the
	    // packing line runs only after a successful lookup.
	    try {
		for (int i = 0; i < ca.length; i++) {
		    Class<?> cl = ca[i];
		    if (cl == Double.class) {
			cl = double.class;
		    } else if (cl == Long.class) {
			cl = long.class;
		    }
		    ca[i] = cl;
		}
		Method m = Math.class.getMethod(oper.toLowerCase(), ca);
		return m.invoke(null, arg);
	    } catch (NoSuchMethodException eee) {
		final StringBuilder sb = new StringBuilder();
		for (Class<?> c : ca) {
		    if (sb.length() > 0)
			sb.append(',');
		    sb.append(c.getName());
		}
		throw new ExpressionException("Cannot find function " + oper
			+ " with argument(s) " + sb.toString());
	    } catch (InvocationTargetException ee) {
		ex = ee;
	    } catch (IllegalAccessException ee) {
		ex = ee;
	    }
	} catch (InvocationTargetException ee) {
	    ex = ee;
	} catch (IllegalAccessException ee) {
	    ex = ee;
	}
	// Invocation failures from either path end here, with the reflective exception as cause.
	throw new ExpressionException(ex);
    }

    /**
     * Parses the text with the yyyy-MM-dd pattern in the default time zone.
     */
    public Object func_DATE(String s) throws ExpressionException {
	return new ExprDate(s, DateType.Date);
    }

    /**
     * Declared final; the clock is changed by overriding getCurrentTime.
     */
    public final Object func_DATE() throws ExpressionException {
	return new ExprDate(this, DateType.Date);
    }

    public Object func_DATETIME(String s) throws ExpressionException {
	return new ExprDate(s, DateType.DateTime);
    }

    public final Object func_DATETIME() throws ExpressionException {
	return new ExprDate(this, DateType.DateTime);
    }

    /**
     * Parses HH:mm:ss text as a DateTimeDiff duration, after processDate has added the zone for
     * the pattern's Z field.
     */
    public Object func_TIME_DIFF(String s) throws ExpressionException {
	return new ExprDate(s, DateType.DateTimeDiff);
    }

    /**
     * The current time, reduced by DateType.Time.fix to the time of day.
     */
    public final Object func_TIME() throws ExpressionException {
	return new ExprDate(this, DateType.Time);
    }

    public Object func_TIME(String s) throws ExpressionException {
	return new ExprDate(s, DateType.Time);
    }

    /**
     * Clock hook used by every argument-less date function through ExprDate; overriding it fixes
     * "now" for all of them.
     */
    public long getCurrentTime() throws ExpressionException {
	return System.currentTimeMillis();
    }

    /**
     * Remainder of the raw millisecond count with no time zone involved: 5,400,123 gives 123.
     */
    public Object func_MILLI(ExprDate d) {
	return d.get() % 1000;
    }

    /**
     * Also computed arithmetically: 5,430,000 / 1000 = 5430, and 5430 % 60 = 30.
     */
    public Object func_SECOND(ExprDate d) {
	return d.get() / 1000 % 60;
    }

    /**
     * Durations are read in UTC, so a DateTimeDiff of 5,400,000 ms gives minute 30 (and hour 1)
     * whatever the local zone; other types use the default zone's wall clock.
     */
    public Object func_MINUTE(ExprDate d) {
	TimeZone tz;
	if (d.getType() == DateType.DateTimeDiff) {
	    tz = TimeZone.getTimeZone("UTC");
	} else {
	    tz = TimeZone.getDefault();
	}
	Calendar c = Calendar.getInstance(tz);
	c.setTimeInMillis(d.get());
	return (long) c.get(Calendar.MINUTE);
    }

    /**
     * Same zone choice as func_MINUTE; HOUR_OF_DAY runs from 0 to 23.
     */
    public Object func_HOUR(ExprDate d) {
	TimeZone tz;
	if (d.getType() == DateType.DateTimeDiff) {
	    tz = TimeZone.getTimeZone("UTC");
	} else {
	    tz = TimeZone.getDefault();
	}
	Calendar c = Calendar.getInstance(tz);
	c.setTimeInMillis(d.get());
	return (long) c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Day of month in the default zone for every DateType, durations included.
     */
    public Object func_DAY(ExprDate d) {
	Calendar c = Calendar.getInstance();
	c.setTimeInMillis(d.get());
	return (long) c.get(Calendar.DAY_OF_MONTH);
    }

    public Object func_YEARDAY(ExprDate d) {
	Calendar c = Calendar.getInstance();
	c.setTimeInMillis(d.get());
	return (long) c.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Calendar.MONTH counts from 0, so adding 1 turns January into 1 and December into 12.
     */
    public Object func_MONTH(ExprDate d) {
	Calendar c = Calendar.getInstance();
	c.setTimeInMillis(d.get());
	return (long) (1 + c.get(Calendar.MONTH));
    }

    public Object func_YEAR(ExprDate d) {
	Calendar c = Calendar.getInstance();
	c.setTimeInMillis(d.get());
	return (long) (c.get(Calendar.YEAR));
    }

    /**
     * Calendar.roll on YEAR in the default zone; the count is cast to int.
     */
    public Object func_ADD_YEARS(ExprDate date, Long y) {
	return date.add(Calendar.YEAR, y);
    }

    /**
     * Calendar.add on MONTH, so the day is adjusted to fit the target month's length.
     */
    public Object func_ADD_MONTHS(ExprDate date, Long y) {
	return date.add(Calendar.MONTH, y);
    }

    /**
     * Days are added as fixed multiples of 24 hours, not calendar days, so across a
     * daylight-saving change the wall-clock time shifts.
     */
    public Object func_ADD_DAYS(ExprDate date, Long y) {
	return date.add(Calendar.DAY_OF_YEAR, y);
    }

    /**
     * The Calendar.HOUR argument is not used by ExprDate.add(int, ExprDate); its sign and type
     * rules decide between adding a duration and taking a difference.
     */
    public Object func_ADD(ExprDate date, ExprDate addDate)
	    throws ExpressionException {
	return date.add(Calendar.HOUR, addDate);
    }

    /**
     * Returns the single value evaluateArguments kept for IF, from the Object[] that do_function
     * packed around it.
     */
    public Object func_IF(Object a) {
	return ((Object[]) a)[0];
    }

    public Object func_IF() {
	return null;
    }

    /**
     * As func_IF, for the value chosen by CASE.
     */
    public Object func_CASE(Object a) {
	return ((Object[]) a)[0];
    }

    public Object func_CASE() {
	return null;
    }

    /**
     * Rounds toward negative infinity: -1.5 becomes -2, and 1.9 becomes 1.
     */
    public Object func_TO_LONG(Double a) {
	return (long) Math.floor(a);
    }

    public Object func_TO_LONG(Long a) {
	return a;
    }

    /**
     * Text that is not a whole number makes parseLong throw, which do_function reports as an
     * ExpressionException.
     */
    public Object func_TO_LONG(String a) {
	return Long.parseLong(a);
    }

    public Object func_TO_DOUBLE(Double a) {
	return a;
    }

    public Object func_TO_DOUBLE(Long a) {
	return (double) a;
    }

    public Object func_TO_DOUBLE(String a) {
	return Double.parseDouble(a);
    }

    public Object func_TO_STRING(Double a) {
	return a.toString();
    }

    public Object func_TO_STRING(Long a) {
	return a.toString();
    }

    public Object func_TO_STRING(String a) {
	return a;
    }

    /**
     * Keeps the milliseconds but retypes them as a duration, so HOUR, MINUTE and toString then
     * read the value in UTC.
     */
    public Object func_TO_TIME(ExprDate a) {
	return new ExprDate(a.get(), DateType.DateTimeDiff);
    }

    /**
     * Comparisons give false when either side is null, and so do the negated forms below, because
     * their null check comes before the negation.
     */
    public Object oper_equal(Long l, Long r) {
	if (l != null && r != null) {
	    return (l.longValue() == r.longValue());
	}
	return false;
    }

    public Object oper_equal(Double l, Double r) {
	if (l != null && r != null) {
	    return (l.doubleValue() == r.doubleValue());
	}
	return false;
    }

    public Object oper_equal(String l, String r) {
	if (l != null && r != null) {
	    return l.equals(r);
	}
	return false;
    }

    /**
     * ExprDate.equals compares milliseconds only and ignores the DateType.
     */
    public Object oper_equal(ExprDate l, ExprDate r) {
	if (l != null && r != null) {
	    return (l.equals(r));
	}
	return false;
    }

    public Object oper_greaterThan(Long l, Long r) {
	if (l != null && r != null) {
	    return (l > r);
	}
	return false;
    }

    public Object oper_greaterThan(Double l, Double r) {
	if (l != null && r != null) {
	    return (l > r);
	}
	return false;
    }

    public Object oper_greaterThan(ExprDate l, ExprDate r) {
	if (l != null && r != null) {
	    return (l.get() > r.get());
	}
	return false;
    }

    /**
     * Defined as the negation of lessThan.
     */
    public Object oper_greaterThanEqual(Long l, Long r) {
	if (l != null && r != null) {
	    return (Boolean) oper_lessThan(l, r) ? Boolean.FALSE : Boolean.TRUE;
	}
	return false;
    }

    public Object oper_greaterThanEqual(Double l, Double r) {
	if (l != null && r != null) {
	    return (Boolean) oper_lessThan(l, r) ? Boolean.FALSE : Boolean.TRUE;
	}
	return false;
    }

    public Object oper_greaterThanEqual(ExprDate l, ExprDate r) {
	if (l != null && r != null) {
	    return (Boolean) oper_lessThan(l, r) ? Boolean.FALSE : Boolean.TRUE;
	}
	return false;
    }

    public Object oper_lessThan(Long l, Long r) {
	if (l != null && r != null) {
	    return (l < r);
	}
	return false;
    }

    public Object oper_lessThan(Double l, Double r) {
	if (l != null && r != null) {
	    return (l < r);
	}
	return false;
    }

    public Object oper_lessThan(ExprDate l, ExprDate r) {
	if (l != null && r != null) {
	    return (l.get() < r.get());
	}
	return false;
    }

    /**
     * Defined as the negation of greaterThan.
     */
    public Object oper_lessThanEqual(Long l, Long r) {
	if (l != null && r != null) {
	    return (Boolean) oper_greaterThan(l, r) ? Boolean.FALSE
		    : Boolean.TRUE;
	}
	return false;
    }

    public Object oper_lessThanEqual(Double l, Double r) {
	if (l != null && r != null) {
	    return (Boolean) oper_greaterThan(l, r) ? Boolean.FALSE
		    : Boolean.TRUE;
	}
	return false;
    }

    public Object oper_lessThanEqual(ExprDate l, ExprDate r) {
	if (l != null && r != null) {
	    return (Boolean) oper_greaterThan(l, r) ? Boolean.FALSE
		    : Boolean.TRUE;
	}
	return false;
    }

    public Object oper_notEqual(Long l, Long r) {
	if (l != null && r != null) {
	    return (Boolean) oper_equal(l, r) ? Boolean.FALSE : Boolean.TRUE;
	}
	return false;
    }

    public Object oper_notEqual(Double l, Double r) {
	if (l != null && r != null) {
	    return (Boolean) oper_equal(l, r) ? Boolean.FALSE : Boolean.TRUE;
	}
	return false;
    }

    public Object oper_notEqual(ExprDate l, ExprDate r) {
	if (l != null && r != null) {
	    return (Boolean) oper_equal(l, r) ? Boolean.FALSE : Boolean.TRUE;
	}
	return false;
    }

    public Object oper_notEqual(String l, String r) {
	if (l != null && r != null) {
	    return (Boolean) oper_equal(l, r) ? Boolean.FALSE : Boolean.TRUE;
	}
	return false;
    }

    /**
     * When the left side decides the result, the right operand is not unboxed and may be the null
     * of a skipped branch.
     */
    public Object oper_or(Boolean l, Boolean r) {
	return (l || r);
    }

    public Object oper_and(Boolean l, Boolean r) {
	return (l && r);
    }

    public Object oper_plus(Long l) {
	return (l);
    }

    public Object oper_plus(Double l) {
	return (l);
    }

    public Object oper_plus(Long l, Long r) {
	return (l + r);
    }

    public Object oper_plus(Long l, Double r) {
	return (l + r);
    }

    public Object oper_plus(Double l, Long r) {
	return (l + r);
    }

    public Object oper_plus(Double l, Double r) {
	return (l + r);
    }

    /**
     * The Null overloads below let an absent IF or CASE result act as an empty side, so IF(false,
     * 'x') + 'y' gives 'y'.
     */
    public Object oper_plus(String l, String r) {
	return (l + r);
    }

    public Object oper_plus(Null l, String r) {
	return r;
    }

    public Object oper_plus(String l, Null r) {
	return l;
    }

    public Object oper_not(Boolean l) {
	return !l;
    }

    public Object oper_minus(Long l) {
	return -l;
    }

    /**
     * Negation keeps the DateType, producing the negative operand that ExprDate.add treats as a
     * subtraction.
     */
    public Object oper_minus(ExprDate l) {
	return new ExprDate(-l.get(), l.getType());
    }

    public Object oper_minus(Double l) {
	return -l;
    }

    public Object oper_minus(Long l, Long r) {
	return l - r;
    }

    public Object oper_minus(Long l, Double r) {
	return l - r;
    }

    public Object oper_minus(Double l, Long r) {
	return l - r;
    }

    public Object oper_minus(Double l, Double r) {
	return l - r;
    }

    public Object oper_star(Long l, Long r) {
	return l * r;
    }

    public Object oper_star(Long l, Double r) {
	return l * r;
    }

    public Object oper_star(Double l, Long r) {
	return l * r;
    }

    public Object oper_star(Double l, Double r) {
	return l * r;
    }

    /**
     * Long division truncates toward zero: 7 / 2 gives 3, and -7 / 2 gives -3. A zero divisor
     * throws ArithmeticException, which reaches the caller wrapped by do_oper.
     */
    public Object oper_slash(Long l, Long r) {
	return l / r;
    }

    public Object oper_slash(Long l, Double r) {
	return l / r;
    }

    public Object oper_slash(Double l, Long r) {
	return l / r;
    }

    /**
     * Double division follows IEEE rules: 1.0 / 0 is widened to 1.0 / 0.0 and gives Infinity.
     */
    public Object oper_slash(Double l, Double r) {
	return l / r;
    }

    /**
     * Only Long operands have a modulo; 7 % 2.0 is widened to Double, finds no method and fails in
     * do_oper.
     */
    public Object oper_modulo(Long l, Long r) {
	return l % r;
    }

    /**
     * Joins two parts of a dotted name and reads them as Class.Field: the text before the last dot
     * is loaded as a class, and the rest must be a public static field. For java.lang.Math.PI the
     * right-recursive dotExpression calls this innermost-first. "Math.PI" and "lang.Math.PI" fail
     * and come back as ConcatenatedDotValues; then "java.lang.Math.PI" loads java.lang.Math and
     * returns PI.
     */
    public Object oper_dot(ConcatenatedDotValues l, ConcatenatedDotValues r)
	    throws ExpressionException {
	final String cl = l.getName() + '.' + r.getName();
	try {
	    final int i = cl.lastIndexOf('.');
	    Class<?> c = Class.forName(cl.substring(0, i));
	    final Field f = c.getField(cl.substring(i + 1));
	    if ((f.getModifiers() & Modifier.STATIC) == 0) {
		throw new ExpressionException("Field " + l.getName()
			+ " in class " + r.getName() + " must be static");
	    }
	    return f.get(null);
	} catch (ClassNotFoundException e) {

	} catch (SecurityException e) {
	} catch (NoSuchFieldException e) {
	} catch (IllegalArgumentException e) {
	} catch (IllegalAccessException e) {
	}
	// A failed lookup is not an error; the joined name is passed up for the next outer dot or a
	// following call.
	return new ConcatenatedDotValues(cl);
    }

    /**
     * SQL-style matching: % becomes .*, _ becomes ., and the listed metacharacters are escaped.
     * Pattern.matches needs the whole left string to match, so 'abc' like 'a%' is true and 'abc'
     * like 'b%' is false.
     */
    public Boolean oper_like(String l, String r) {
	// convert r to regexp
	final StringBuilder sb = new StringBuilder();
	for (int i = 0; i < r.length(); i++) {
	    switch (r.charAt(i)) {
	    case '%':
		sb.append('.');
		sb.append('*');
		break;
	    case '_':
		sb.append('.');
		break;
	    case '*':
	    case '.':
	    case '[':
	    case '+':
		sb.append('\\');
		sb.append(r.charAt(i));
		break;
	    default:
		sb.append(r.charAt(i));
		break;
	    }
	}
	return Pattern.matches(sb.toString(), l);
    }

    /**
     * Right-recursive, so a or b or c groups as a or (b or c). The right side is evaluated only
     * when the left is Boolean.FALSE; otherwise it is parsed with eval false and yields null. The
     * identity test works because autoboxed booleans are the Boolean.TRUE and Boolean.FALSE
     * constants.
     */
    public Object logicOrExpression(boolean eval) throws ExpressionException {
	Object left = logicAndExpression(eval);
	final String oper = testOper("or");
	if (oper != null) {
	    Object right = logicOrExpression(left == Boolean.FALSE);
	    left = do_oper(oper, left, right, eval);
	}
	return left;
    }

    /**
     * Same shape as or: in a and b, b is evaluated only when a is Boolean.TRUE.
     */
    public Object logicAndExpression(boolean eval) throws ExpressionException {
	Object left = compareExpression(eval);
	final String oper = testOper("and");
	if (oper != null) {
	    Object right = logicAndExpression(left == Boolean.TRUE);
	    left = do_oper(oper, left, right, eval);
	}
	return left;
    }

    /**
     * Tries each comparison operator in turn, and a match recurses on the right, so a = b = c
     * compares a with the result of b = c. Operands go through do_operWithTypecast, so 1 = 1.0
     * compares 1.0 with 1.0 and is true.
     */
    public Object compareExpression(boolean eval) throws ExpressionException {
	Object left = addExpression(eval);
	String oper = testOper("=");
	if (oper != null) {
	    Object right = compareExpression(eval);
	    left = do_operWithTypecast(oper, left, right, eval);
	} else {
	    if ((oper = testOper("<>")) != null) {
		Object right = compareExpression(eval);
		left = do_operWithTypecast(oper, left, right, eval);
	    } else {
		if ((oper = testOper("<")) != null) {
		    Object right = compareExpression(eval);
		    left = do_operWithTypecast(oper, left, right, eval);
		} else {
		    if ((oper = testOper("<=")) != null) {
			Object right = compareExpression(eval);
			left = do_operWithTypecast(oper, left, right, eval);
		    } else {
			if ((oper = testOper(">")) != null) {
			    Object right = compareExpression(eval);
			    left = do_operWithTypecast(oper, left, right, eval);
			} else {
			    if ((oper = testOper(">=")) != null) {
				Object right = compareExpression(eval);
				left = do_operWithTypecast(oper, left, right,
					eval);
			    } else {
				if ((oper = testOper("like")) != null) {
				    Object right = compareExpression(eval);
				    left = do_operWithTypecast(oper, left,
					    right, eval);
				}
			    }
			}
		    }
		}
	    }
	}
	return left;
    }

    /**
     * Loops instead of recursing, so + and - group to the left: 10 - 3 - 2 gives (10 - 3) - 2 = 5.
     * Each pass tests "+" first and "-" only when that fails.
     */
    public Object addExpression(boolean eval) throws ExpressionException {
	Object left = mulExpression(eval);
	String oper = testOper("+");
	while (oper != null || (oper = testOper("-")) != null) {
	    Object right = mulExpression(eval);
	    left = do_operWithTypecast(oper, left, right, eval);
	    oper = testOper("+");
	}
	return left;
    }

    /**
     * Same left-grouping loop for *, / and %: 8 / 4 * 2 gives 4.
     */
    public Object mulExpression(boolean eval) throws ExpressionException {
	Object left = unaryExpression(eval);
	String oper = testOper("*");
	while (oper != null || (oper = testOper("/")) != null
		|| (oper = testOper("%")) != null) {
	    Object right = unaryExpression(eval);
	    left = do_operWithTypecast(oper, left, right, eval);
	    oper = testOper("*");
	}
	return left;
    }

    /**
     * Prefix operators recurse on themselves, so - - 5 is 5 and not not true is true. Anything
     * else falls through to function calls and the levels below.
     */
    public Object unaryExpression(boolean eval) throws ExpressionException {
	Object ret = null;
	String oper = testOper("-");
	if (oper != null) {
	    ret = do_oper(oper, unaryExpression(eval), eval);
	} else {
	    if ((oper = testOper("+")) != null) {
		ret = do_oper(oper, unaryExpression(eval), eval);
	    } else {
		if ((oper = testOper("not")) != null) {
		    ret = do_oper(oper, unaryExpression(eval), eval);
		} else {
		    ret = functionExpression(eval);
		}
	    }
	}
	return ret;
    }

    /**
     * A null from dotExpression is tried as a function call: a name followed by "(" is
     * upper-cased, so sqrt(...) and SQRT(...) both look for func_SQRT. The name and "(" are
     * consumed here; evaluateArguments consumes through ")".
     */
    public Object functionExpression(boolean eval) throws ExpressionException {
	Object ret = dotExpression(eval);
	Token t;
	if (ret == null) {
	    t = getCurrent();
	    if (t != null) {
		// function call
		final String funcName = t.getValue().toUpperCase();
		t = getCurrent(1);
		// TOK_LPAREN is the left parenthesis token
		if (t != null && t.getToken() == Tokenizer.TOK_LPAREN) {
		    itsExpression.append(appendFunctionName(funcName));
		    itsExpression.append('(');
		    privateConsumeToken();
		    privateConsumeToken();
		    final List<Object> arg = evaluateArguments(funcName, eval);
		    itsExpression.append(')');

		    // In non-evaluating mode the arguments have still been parsed, so the cursor is past
		    // ")" for the caller.
		    if (!eval)
			return null;
		    ret = do_function(funcName, arg.toArray());
		}
	    }
	} else if (ret instanceof ConcatenatedDotValues) {
	    // HACK , call function where class name is xyz.xyx.abc
	    // and method is abc
	    t = getCurrent();
	    // A dotted name followed by "(" is a static method call: the text before the last dot
	    // names the class and the rest the method, with Long and Double matched as long and
	    // double. java.lang.Math.max(1, 2) calls Math.max(long, long) and gives 2. On any failure
	    // ret stays the unresolved name.
	    if (t != null && t.getToken() == Tokenizer.TOK_LPAREN) {
		final String cl = ((ConcatenatedDotValues) ret).getName();
		privateConsumeToken();
		final List<Object> arg = evaluateArguments(cl, eval);

		final int i = cl.lastIndexOf('.');
		try {
		    Class<?> c = Class.forName(cl.substring(0, i));
		    Class<?>[] types = new Class[arg.size()];
		    for (int ii = 0; ii < arg.size(); ii++) {
			Class<?> argcl = arg.get(ii).getClass();
			if (argcl == Long.class) {
			    argcl = long.class;
			} else if (argcl == Double.class) {
			    argcl = double.class;
			}
			types[ii] = argcl;
		    }
		    final Method m = c.getMethod(cl.substring(i + 1), types);
		    ret = m.invoke(null, arg.toArray(new Object[0]));
		} catch (ClassNotFoundException e) {
		} catch (SecurityException e) {
		    e.printStackTrace();
		} catch (NoSuchMethodException e) {
		    e.printStackTrace();
		} catch (IllegalArgumentException e) {
		    e.printStackTrace();
		} catch (IllegalAccessException e) {
		    e.printStackTrace();
		} catch (InvocationTargetException e) {
		    e.printStackTrace();
		}
	    }
	}
	return ret;
    }

    /**
     * Hook for how a function name appears in the rendered text; the base version keeps the
     * upper-cased name.
     */
    public String appendFunctionName(String f) {
	return f;
    }

    /**
     * Starts at the token after "(" and consumes through ")". Ordinary functions get one list
     * entry per argument. IF(c1, v1, ..., default) and CASE(x, m1, v1, ..., default) return one
     * value instead: the first value whose condition holds or whose match equals x, else the
     * default, else Null.itsNull. With eval false on entry nothing is collected.
     */
    private List<Object> evaluateArguments(final String funcName, boolean eval)
	    throws ExpressionException {
	boolean isIf = false;
	boolean isCase = false;
	boolean oneValue = false;
	if (eval) {
	    isIf = funcName.equalsIgnoreCase("if");
	    isCase = funcName.equalsIgnoreCase("case");
	    oneValue = isIf || isCase;
	}
	List<Object> args = Collections.EMPTY_LIST;
	if (eval)
	    args = new ArrayList<Object>();
	Object caseValue = null;
	Object lastRes = null;

	Token t = getCurrent();
	int argCount = 0;
	// TOK_RPAREN is the right parenthesis token, TOK_COMMA the comma
	while (t.getToken() != Tokenizer.TOK_RPAREN) {
	    // Only ordinary evaluated calls fill args inside the loop, so only they get this comma
	    // check.
	    if (args.size() > 0 && t.getToken() != Tokenizer.TOK_COMMA) {
		throw new ExpressionException(
			"Expected comma in argument-list, function " + funcName
				+ " got a " + t.getValue());
	    }
	    // From the second argument on, the current token is the separator; it is consumed here and
	    // rendered as a comma.
	    if (++argCount > 1) {
		privateConsumeToken();
		itsExpression.append(',');
	    }
	    Object arg = internalExpression(eval);
	    // For CASE the first argument is the value to match, not a condition.
	    if (isCase && caseValue == null) {
		caseValue = arg;
	    } else {
		if (!isIf && !isCase) {
		    if (eval)
			args.add(arg);
		} else {
		    t = getCurrent();
		    // An argument followed directly by ")" is the default result, so IF(false, 1, 7) gives
		    // 7.
		    if (t.getToken() == Tokenizer.TOK_RPAREN) {
			lastRes = arg;
		    } else {
			privateConsumeToken();
			boolean ifcond;
			if (isIf) {
			    // IF needs a Boolean condition. CASE tests equality through do_oper on the exact
			    // classes, with no widening.
			    ifcond = (Boolean) arg;
			} else {
			    ifcond = (Boolean) do_oper("equal", caseValue, arg,
				    true);
			}
			if (++argCount > 1) {
			    itsExpression.append(',');
			}
			// The paired value is computed only when its condition holds.
			Object narg = internalExpression(ifcond);
			if (ifcond) {
			    lastRes = narg;
			    // After the first hit, every later argument takes the ordinary path with eval
			    // false, so it is parsed but neither computed nor collected.
			    eval = false;
			    isIf = false;
			    isCase = false;
			}
		    }
		}
	    }
	    t = getCurrent();
	}
	if (oneValue) {
	    // Null.itsNull keeps the entry non-null, so the result has class Null and can reach
	    // overloads such as oper_plus(Null, String).
	    args.add(lastRes == null ? Null.itsNull : lastRes);
	}
	privateConsumeToken();
	return args;
    }

    /**
     * A name that is not a literal becomes part of a dotted name when a "." is directly before or
     * after it. A name followed by "(" is left null for functionExpression, and any other name
     * goes to unknownToken. A following "." recurses to the right, and the parts are joined
     * through oper_dot.
     */
    public Object dotExpression(boolean eval) throws ExpressionException {
	Object left = primaryExpression(eval);
	Token t = getCurrent();
	if (left == null) {
	    if (getCurrent(1) != null && ".".equals(getCurrent(1).getValue())
		    || (getCurrent(-1) != null && ".".equals(getCurrent(-1)
			    .getValue()))) {
		left = new ConcatenatedDotValues(t.getOrgValue());
		itsExpression.append(t.getOrgValue());
		privateConsumeToken();
		t = getCurrent();
	    } else if (getCurrent(1) == null
		    || !"(".equals(getCurrent(1).getValue())) {
		left = unknownToken(eval);
	    }
	}
	final String oper = testOper(".");
	if (oper != null) {
	    final Object right = dotExpression(eval);
	    left = do_oper(oper, left, right, eval);
	}
	return left;
    }

    /**
     * Handles true and false in any case, parenthesised groups, numbers and strings. A number is a
     * Double when its text contains '.', otherwise a Long, so 3 and 3.0 differ in type. Any other
     * token gives null and is not consumed.
     */
    public Object primaryExpression(boolean eval) throws ExpressionException {
	Object ret = null;
	Token t = getCurrent();
	String toAdd = null;
	if (t != null) {
	    if ("true".equalsIgnoreCase(t.getOrgValue())) {
		ret = true;
		privateConsumeToken();
	    } else if ("false".equalsIgnoreCase(t.getOrgValue())) {
		ret = false;
		privateConsumeToken();
	    } else {
		if (t.getToken() == Tokenizer.TOK_LPAREN) {
		    privateConsumeToken();
		    ret = internalExpression(eval);
		    t = getCurrent();
		    if (t.getToken() != Tokenizer.TOK_RPAREN) {
			throw new RuntimeException("Missing right paranthesis");
		    }
		    privateConsumeToken();
		} else {
		    // TOKEN_NUMBER is a number token, TOKEN_STRING a string token
		    if (t.getToken() == Tokenizer.TOKEN_NUMBER) {
			final String s = t.getValue();
			if (s.indexOf('.') >= 0) {
			    ret = Double.parseDouble(s);
			} else {
			    ret = Long.parseLong(s);
			}
			privateConsumeToken();
		    } else if (t.getToken() == Tokenizer.TOKEN_STRING) {
			// For strings the original token text is rendered while the token's value becomes the
			// result, so the two can differ.
			toAdd = t.getOrgValue();
			ret = t.getValue();
			privateConsumeToken();
		    }
		}
	    }
	}
	if (ret != null) {
	    if (toAdd == null)
		itsExpression.append(ret);
	    else
		itsExpression.append(toAdd);
	}
	return ret;
    }

    /**
     * Carries a dotted name not yet resolved to a static field; oper_dot extends it part by part,
     * and functionExpression can call it as a static method.
     */
    public static class ConcatenatedDotValues {
	final String itsPackageName;

	public ConcatenatedDotValues(final String s) {
	    itsPackageName = s;
	}

	public String getName() {
	    return itsPackageName;
	}
    }

    /**
     * Prints the package object, then loads java.lang.Math and prints its PI field, read
     * reflectively the same way oper_dot reads static fields.
     */
    public static void main(String arg[]) throws ClassNotFoundException,
	    SecurityException, NoSuchFieldException, IllegalArgumentException,
	    IllegalAccessException {
	Package p = Package.getPackage("se.fenlelia.habanero.migration.util");
	System.err.println("P:" + p);
	Class<?> c = Class.forName("java.lang.Math");
	System.err.println("c:" + c);
	Field f = c.getField("PI");
	System.err.println("f:" + f);
	System.err.println(f.getDouble(null));
    }

    /**
     * A point in time or a duration in milliseconds, tagged with the DateType that decides
     * parsing, printing and how two values combine; add methods return new instances.
     */
    protected static class ExprDate {
	protected static final long millisInDay = 1000L * 60L * 60L * 24L;
	private final DateType itsType;
	private final long itsDate;

	protected ExprDate(long millis, DateType type) {
	    itsType = type;
	    itsDate = millis;
	}

	/**
	 * Takes "now" from the expression's getCurrentTime hook and passes it through the type's fix.
	 */
	protected ExprDate(Expression expr, DateType type)
		throws ExpressionException {
	    itsType = type;
	    itsDate = type.fix(expr.getCurrentTime());
	}

	protected ExprDate(String date, DateType type)
		throws ExpressionException {
	    this(fromFormat(type, date), type);
	}

	protected static long fromFormat(DateType type, String date)
		throws ExpressionException {
	    final SimpleDateFormat format = type.fromParse();
	    try {
		final Date pdate = format.parse(type.processDate(date));
		return pdate.getTime();
	    } catch (java.text.ParseException e) {
		throw new ExpressionException(e);
	    }
	}

	/**
	 * The int cast keeps the low 32 bits of the milliseconds, which matches equals using only the
	 * milliseconds.
	 */
	@Override
	public int hashCode() {
	    return (int) get();
	}

	/**
	 * The type is ignored: a Date and a DateTime with equal milliseconds are equal.
	 */
	@Override
	public boolean equals(Object o) {
	    if (!(o instanceof ExprDate))
		return false;
	    return get() == ((ExprDate) o).get();
	}

	@Override
	public String toString() {
	    return itsType.toString(get());
	}

	public long get() {
	    return itsDate;
	}

	public DateType getType() {
	    return itsType;
	}

	/**
	 * A negative operand is a subtraction: a negative duration keeps this value's type, while a
	 * negated value of this same type yields the difference as a DateTimeDiff. A non-negative
	 * operand must be a duration and is added, keeping this type. For Date values d1 and d2,
	 * ADD(d1, -d2) gives d1 minus d2 as a DateTimeDiff.
	 */
	public ExprDate add(int unitType, ExprDate toAdd)
		throws ExpressionException {
	    if (toAdd.get() < 0) {
		if (toAdd.getType() == DateType.DateTimeDiff) {
		    return new ExprDate(get() + toAdd.get(), itsType);
		}
		if (getType() == toAdd.getType()) {
		    return new ExprDate(get() + toAdd.get(),
			    DateType.DateTimeDiff);
		}
		throw new ExpressionException("Cannot subtract a " + getType()
			+ " from " + toAdd.getType());
	    } else if (toAdd.getType() != DateType.DateTimeDiff) {
		throw new ExpressionException("Cannot add a " + getType()
			+ " to " + toAdd.getType());
	    }
	    return new ExprDate(get() + toAdd.get(), itsType);
	}

	/**
	 * Unit types that addIntern does not list leave the value unchanged.
	 */
	public ExprDate add(int unitType, long unit) {
	    return new ExprDate(addIntern(unitType, unit), itsType);
	}

	/**
	 * Year and month go through Calendar in the default zone; minutes, seconds, hours and days are
	 * fixed millisecond multiples, so adding 2 days adds 172,800,000 ms.
	 */
	public long addIntern(int unitType, long unit) {
	    switch (unitType) {
	    case Calendar.YEAR: {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(get());
		cal.roll(unitType, (int) unit);
		return cal.getTimeInMillis();
	    }
	    case Calendar.MINUTE:
		return get() + unit * 1000L * 60L;
	    case Calendar.SECOND:
		return get() + unit * 1000L;
	    case Calendar.HOUR:
		return get() + unit * 1000L * 60L * 60L;
	    case Calendar.DAY_OF_YEAR:
		return get() + unit * 1000L * 60L * 60L * 24L;
	    case Calendar.MONTH: {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(get());
		cal.add(unitType, (int) unit);
		return cal.getTimeInMillis();
	    }

	    default:
		return get();
	    }
	}
    }

    /**
     * Each type names its own SimpleDateFormat for parsing (fromParse) and printing (toParse), and
     * may override processDate, fix and toString.
     */
    protected static enum DateType {
	DateTime {
	    public SimpleDateFormat fromParse() {
		return formatDateTime;
	    }

	    public SimpleDateFormat toParse() {
		return formatDateTime;
	    }
	},
	Date {
	    public SimpleDateFormat fromParse() {
		return formatDate;
	    }

	    public SimpleDateFormat toParse() {
		return formatDate;
	    }
	},
	Time {
	    public SimpleDateFormat fromParse() {
		return formatTime;
	    }

	    public SimpleDateFormat toParse() {
		return formatTime;
	    }

	    // Keeps only the time of day. The date moves to January 1 of the same year in the default
	    // zone, keeping the clock fields, and the remainder modulo millisInDay counts from
	    // midnight UTC.
	    @Override
	    public long fix(long millis) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DATE, 1);
		return cal.getTimeInMillis() % ExprDate.millisInDay;
	    }
	},
	DateTimeDiff {
	    public SimpleDateFormat fromParse() {
		return formatDateTimeDiff;
	    }

	    public SimpleDateFormat toParse() {
		return formatDateTimeDiff;
	    }

	    // Adds zone text for the pattern's Z field, so a duration's text is read in UTC rather
	    // than the local zone.
	    @Override
	    public String processDate(String d) {
		return d + "UTC";
	    }

	    // Prints a signed duration as HH:mm:ss in UTC, preceded for spans over one day by elapsed
	    // years, months and days. Each field is padded by adding 10000 or 100 and dropping the
	    // first digit, so 90,061,000 ms prints as 0000-00-01 01:01:01.
	    @Override
	    public String toString(long l) {
		final StringBuilder sb = new StringBuilder();
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (l < 0)
		    sb.append('-');
		long ll = Math.abs(l);
		cal.setTimeInMillis(ll);
		if (ll > ExprDate.millisInDay) {
		    int d = cal.get(Calendar.YEAR) - 1970;
		    sb.append(Integer.toString(10000 + d).substring(1));
		    sb.append('-');
		    d = cal.get(Calendar.MONTH);
		    sb.append(Integer.toString(100 + d).substring(1));
		    sb.append('-');
		    // DAY_OF_MONTH starts at 1, so 1 is subtracted to count elapsed days; MONTH is already
		    // zero-based.
		    d = cal.get(Calendar.DAY_OF_MONTH) - 1;
		    sb.append(Integer.toString(100 + d).substring(1));
		    sb.append(' ');
		}
		int d = cal.get(Calendar.HOUR_OF_DAY);
		sb.append(Integer.toString(100 + d).substring(1));
		sb.append(':');
		d = cal.get(Calendar.MINUTE);
		sb.append(Integer.toString(100 + d).substring(1));
		sb.append(':');
		d = cal.get(Calendar.SECOND);
		sb.append(Integer.toString(100 + d).substring(1));
		return sb.toString();
	    }
	};

	/**
	 * Shared by all constants and all expressions.
	 */
	private final static SimpleDateFormat formatDate;
	private final static SimpleDateFormat formatDateTime;
	private final static SimpleDateFormat formatTime;
	private final static SimpleDateFormat formatDateTimeDiff;

	static {
	    formatDate = new SimpleDateFormat("yyyy-MM-dd");
	    formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    formatTime = new SimpleDateFormat("HH:mm:ss");
	    formatDateTimeDiff = new SimpleDateFormat("HH:mm:ssZ");
	}

	public abstract SimpleDateFormat fromParse();

	public abstract SimpleDateFormat toParse();

	/**
	 * Applied to the text before parsing; only DateTimeDiff changes it.
	 */
	public String processDate(String d) {
	    return d;
	}

	/**
	 * Applied to current-time values; only Time changes them.
	 */
	public long fix(long millis) {
	    return millis;
	}

	/**
	 * Formats with the type's own pattern in the default zone.
	 */
	public String toString(long l) {
	    return toParse().format(new Date(l));
	}
    }

    /**
     * Marks an IF or CASE with no chosen value; as a distinct class it lets reflection pick
     * overloads such as oper_plus(Null, String).
     */
    public static class Null {
	protected static final Null itsNull = new Null();
    }

}
