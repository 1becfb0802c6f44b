/*
 * Unchecked exception carrying a message and, optionally, the exception that caused it.
 */
package se.fenlelia.habanero.migration.util;

public class ArgumentException extends RuntimeException {

    public static final long serialVersionUID = 1665283107L;

    public ArgumentException(String s, Exception e) {
        super(s, e);
    }

    public ArgumentException(String s) {
        super(s);
    }
}
