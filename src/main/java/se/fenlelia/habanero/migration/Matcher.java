package se.fenlelia.habanero.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.util.Token;

/**
 * Matches a list of tokens against stored token type lists, each stored at
 * an id.
 * <p>
 * A successful match returns the id (>= 0) of the matching token type list.
 * Negative results:
 * <p>
 * MATCH_MAYBE  - more text is needed when match against 'text'.<br>
 * MATCH_FALSE  - no match.<br>
 *
 **/
public class Matcher
{
    /**
     * Both codes are negative so they never collide with a list id, which is always >= 0.
     */
    public static final int MATCH_MAYBE = -1;
    public static final int MATCH_FALSE = -2;
    private List<int[]>     itsTokens           = new ArrayList<int[]>();

    /**
     * Create a token type list. Insert the 'toks' token type list to the 'id'
     * position in the list.
     */
    public void addTokens(int id, int[] toks)
    {
        // Pads with nulls up to 'id'; every gap must be filled before matching, because a null
        // list throws.
        while (id >= itsTokens.size())
            itsTokens.add(null);
        itsTokens.set(id, toks);
    }

    /**
     * Find out if the tokens from 'start' match one of the token type lists.
     *
     * @param tokens
     *            'text' that is parsed
     * @param start
     *            position in 'text' that is analyzed
     * @return >= 0 is the id of the matching list, -2 is no match, -1 is a
     *         possible match but more text is needed
     */
    public int matchEqual(List<Token> tokens, int start)
    {
        return match(tokens, start, true, null);
    }

    /**
     * Match the tokens from the beginning. Returns the id of the matching
     * list, MATCH_MAYBE or MATCH_FALSE.
     */
    public int match(List<Token> tokens, Map<Integer, Object> theExpected)
    {
        return match(tokens, 0, false, theExpected);
    }

    /**
     * Lists are tried in id order and the first full match wins, so a shorter list stored earlier
     * hides a longer one with the same start. A MAYBE is returned at once, without trying later
     * lists.
     */
    public int match(List<Token> tokens, int start, boolean acceptRest,
            Map<Integer, Object> theExpected)
    {
        for (int tokenIndex = 0; tokenIndex < itsTokens.size(); tokenIndex++)
        {
            int[] tok = itsTokens.get(tokenIndex);
            if (tok == null)
                throw new RuntimeException("Matcher with null-item "
                        + tokenIndex);
            int pos = start;
            int tokPos = 0;
            // Match tokens
            while (pos < tokens.size() && tokPos < tok.length)
            {
                int expectedType = tok[tokPos];
                Token token = tokens.get(pos);
                if (token == null) return MATCH_FALSE;
                if (token.getToken() == expectedType)
                {
                    pos++;
                    tokPos++;
                    continue;
                }
                // On a mismatch at the last available token, the expected token type is recorded
                // for use in error messages.
                if (theExpected != null
                        && tokens.size() == pos + 1)
                        theExpected.put(tok[tokPos], null);
                break;
            }
            // A list that consumed every remaining token matches; with acceptRest, so does a list
            // that ends before the tokens do.
            if (acceptRest && tokPos >= tok.length) return tokenIndex;
            if (pos >= tokens.size())
            {
                if (tokPos >= tok.length) return tokenIndex;
                return MATCH_MAYBE;
            }
        }
        return MATCH_FALSE;
    }

    public int size()
    {
        return itsTokens.size();
    }

    public int[] get(int index)
    {
        return itsTokens.get(index);
    }

}
