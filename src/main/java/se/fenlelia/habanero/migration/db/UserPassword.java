/*
 * Abstract base for user password items; it passes "USER_PASS" and "Password" to DbItem and
 * reports sort value 5. It also holds one shared Matcher for the token pair TOK_IDENTIFIED,
 * TOK_BY, which other code obtains through getMatcherIdentified. Every call returns that same
 * instance.
 */
package se.fenlelia.habanero.migration.db;

import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * Password of a user
 */
public abstract class UserPassword extends DbItem
{
    private static final Matcher itsIdentifiedBy = new Matcher();
    static {
        // Matches the two-token sequence TOK_IDENTIFIED, TOK_BY.
        itsIdentifiedBy.addTokens(0, new int[] { Tokenizer.TOK_IDENTIFIED, Tokenizer.TOK_BY });
    }

    public UserPassword(Database theDb)
    {
        super(theDb, "USER_PASS", "Password");
    }

    public int getSort()
    {
        return 5;
    }

    public static Matcher getMatcherIdentified()
    {
        return itsIdentifiedBy;
    }
}
