/*
 * Splits PostgreSQL source text into tokens for the migration parser and gives each token a
 * normalized value. The constructor registers PostgreSQL-specific keywords with the base
 * Tokenizer. createToken picks a token type from the first one or two characters, and
 * continueToken measures how far that token runs in the remaining text. setToken then strips
 * quotes, collapses doubled quotes and lower-cases plain identifiers. separator and isVar use the
 * same identifier character sets as the scanner, so a name read unquoted is one isVar accepts and
 * one separator keeps apart from a neighbouring name with a space.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlTokenizer extends Tokenizer {

    private static final String itsVarStartChar = "_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String itsDigit = "0123456789";
    /**
     * Holds only digits, but every continuation check tests it together with itsVarStartChar, so
     * after the first character a name may use letters, underscore and digits.
     */
    private static final String itsVarNextChar = "0123456789";
    /**
     * A number may start with '.' only when a digit follows: '.' before E or e passes the first
     * test in createToken but is refused there, so ".e" stays TOKEN_OTHER.
     */
    private static final String itsNumberStartChar = ".";
    private static final String itsNumberNextChar = "Ee";
    /**
     * Only space, tab and newline count as whitespace; a carriage return becomes a one-character
     * TOKEN_OTHER.
     */
    private static final String itsWhitespace = " \t\n";

    /**
     * Keyword codes bound to lower-case words in the constructor; parser classes compare token
     * codes with them, as PostgresqlTrigger does with TOK_STATEMENT and TOK_EXECUTE.
     */
    public final static int TOK_SCHEMA = 0x01000001;
    public final static int TOK_USING = 0x01000002;
    public final static int TOK_INTEGER = 0x01000003;
    public final static int TOK_INT = 0x01000004;
    public final static int TOK_INT4 = 0x01000005;
    public final static int TOK_CHARACTER = 0x01000006;
    public final static int TOK_VARYING = 0x01000007;
    public final static int TOK_TIME = 0x01000008;
    public final static int TOK_TIMESTAMP = 0x01000009;
    public final static int TOK_WITHOUT = 0x0100000B;
    public final static int TOK_ZONE = 0x0100000C;
    public final static int TOK_OIDS = 0x0100000D;
    public final static int TOK_REPLACE = 0x0100000F;
    public final static int TOK_LANGUAGE = 0x01000010;
    public final static int TOK_IN = 0x01000011;
    public final static int TOK_OUT = 0x01000012;
    public final static int TOK_INOUT = 0x01000013;
    public final static int TOK_VARIADIC = 0x01000014;
    public final static int TOK_BPCHAR = 0x01000015;
    public final static int TOK_FLOAT8 = 0x01000016;
    public final static int TOK_FLOAT4 = 0x01000017;
    public final static int TOK_INT8 = 0x01000018;
    public final static int TOK_BIGINT = 0x01000019;
    public final static int TOK_INT2 = 0x0100001A;
    public final static int TOK_SMALLINT = 0x0100001B;
    public final static int TOK_DOUBLE = 0x0100001C;
    public final static int TOK_PRECISION = 0x0100001D;
    public final static int TOK_REAL = 0x0100001E;
    public final static int TOK_STATEMENT = 0x0100001F;
    public final static int TOK_EXECUTE = 0x01000020;
    public final static int TOK_NUMERIC = 0x01000021;
    public final static int TOK_SEQUENCE = 0x01000022;
    public final static int TOK_START = 0x01000023;
    public final static int TOK_INCREMENT = 0x01000024;
    public final static int TOK_CACHE = 0x01000025;
    public final static int TOK_MINVALUE = 0x01000026;
    public final static int TOK_MAXVALUE = 0x01000027;
    public final static int TOK_CYCLE = 0x01000028;
    public final static int TOK_NO = 0x01000029;

    public final static int MARK_LOGIN = 0x04100001;

    public PostgresqlTokenizer() {
        super();
        addKeyword("schema", TOK_SCHEMA);
        addKeyword("using", TOK_USING);
        addKeyword("integer", TOK_INTEGER);
        addKeyword("int", TOK_INT);
        addKeyword("int4", TOK_INT4);
        addKeyword("character", TOK_CHARACTER);
        addKeyword("varying", TOK_VARYING);
        addKeyword("time", TOK_TIME);
        addKeyword("timestamp", TOK_TIMESTAMP);
        addKeyword("without", TOK_WITHOUT);
        addKeyword("zone", TOK_ZONE);
        addKeyword("oids", TOK_OIDS);
        addKeyword("replace", TOK_REPLACE);
        addKeyword("language", TOK_LANGUAGE);
        addKeyword("in", TOK_IN);
        addKeyword("out", TOK_OUT);
        addKeyword("inout", TOK_INOUT);
        addKeyword("variadic", TOK_VARIADIC);
        addKeyword("bpchar", TOK_BPCHAR);
        addKeyword("float8", TOK_FLOAT8);
        addKeyword("float4", TOK_FLOAT4);
        addKeyword("int8", TOK_INT8);
        addKeyword("int2", TOK_INT2);
        addKeyword("double", TOK_DOUBLE);
        addKeyword("precision", TOK_PRECISION);
        addKeyword("smallint", TOK_SMALLINT);
        addKeyword("bigint", TOK_BIGINT);
        addKeyword("real", TOK_REAL);
        addKeyword("statement", TOK_STATEMENT);
        addKeyword("execute", TOK_EXECUTE);
        addKeyword("numeric", TOK_NUMERIC);
        addKeyword("sequence", TOK_SEQUENCE);
        addKeyword("start", TOK_START);
        addKeyword("increment", TOK_INCREMENT);
        addKeyword("cache", TOK_CACHE);
        addKeyword("minvalue", TOK_MINVALUE);
        addKeyword("maxvalue", TOK_MAXVALUE);
        addKeyword("cycle", TOK_CYCLE);
        addKeyword("no", TOK_NO);

        addKeyword("!LOGIN", MARK_LOGIN);
    }

    @Override
    public Token createToken() {
        return new PostgresqlToken();
    }

    @Override
    public Token createToken(StringBuilder t) {
        // Chooses only the type from the start of t, which must hold at least one character;
        // continueToken measures the length. A lone '/' or '-' stays TOKEN_OTHER, a double-quoted
        // name is a TOKEN_VAR that keeps its quotes as prefix and suffix, and both "7" and ".5"
        // start a TOKEN_NUMBER.
        Token tok = createToken();
        tok.setToken(Tokenizer.TOKEN_OTHER); // Default
        switch (t.charAt(0)) {
        case '/':
            if (t.length() > 1 && t.charAt(1) == '*') {
                tok.setToken(Tokenizer.TOKEN_COMMENT);
                tok.setFix("/*", "*/");
            }
            break;
        case '-':
            if (t.length() > 1 && t.charAt(1) == '-') {
                tok.setToken(Tokenizer.TOKEN_COMMENT);
                tok.setFix("--", null);
            }
            break;
        case '\'':
            tok.setToken(Tokenizer.TOKEN_STRING);
            tok.setFix("'", "'");
            break;
        case '"':
            tok.setToken(Tokenizer.TOKEN_VAR);
            tok.setFix("\"", "\"");
            break;
        default:
            if (itsVarStartChar.indexOf(t.charAt(0)) >= 0) {
                tok.setToken(Tokenizer.TOKEN_VAR);
            } else if (itsDigit.indexOf(t.charAt(0)) >= 0 || (itsNumberStartChar.indexOf(t.charAt(0)) >= 0 && (t.length() > 1 && (itsDigit.indexOf(t.charAt(1)) >= 0 || itsNumberNextChar.indexOf(t.charAt(1)) >= 0)))) {
                String s = t.toString();
                if (!s.startsWith(".E") && !s.startsWith(".e")) {
                    tok.setToken(Tokenizer.TOKEN_NUMBER);
                }
            } else if (itsWhitespace.indexOf(t.charAt(0)) >= 0) {
                tok.setToken(Tokenizer.TOKEN_WHITESPACE);
            }
            break;
        }
        return tok;
    }

    @Override
    public int continueToken(Token tok, StringBuilder s) {
        // Returns how many characters of s, counted from its start, the token takes; 0 comes back
        // when a quoted string, a quoted name or a block comment has no end in s.
        int sz = 0;
        switch (tok.getToken()) {
        case Tokenizer.TOKEN_OTHER:
            sz = 1;
            break;
        case Tokenizer.TOKEN_COMMENT:
            // A line comment ends before the newline, which then starts its own whitespace token;
            // with no newline it runs to the end of s.
            if (tok.getPrefix().equals("--")) {
                int inl = s.indexOf("\n");
                if (inl < 0) {
                    inl = s.length();
                }
                sz = inl;
            } else {
                sz = indexOfCommentEnd(tok, s);
                if (sz < 0) {
                    sz = 0;
                } else {
                    // Adds the two characters of the closing marker to the index found, so the
                    // token takes in the marker.
                    sz += 2;
                }
            }
            break;
        case Tokenizer.TOKEN_WHITESPACE:
            for (sz = 1; sz < s.length() && itsWhitespace.indexOf(s.charAt(sz)) >= 0; sz++) {
            }
            break;
        case Tokenizer.TOKEN_STRING: {
            boolean ended = false;
            for (sz = 1; sz < s.length(); sz++) {
                if (s.charAt(sz) == '\'') {
                    // A quote followed by another quote is an escaped quote, and both are skipped.
                    // For 'a''b' x the quotes at 2 and 3 are passed over, the quote at 5 ends the
                    // string and the length is 6.
                    if (sz + 1 >= s.length() || s.charAt(sz + 1) != '\'') {
                        ended = true;
                        sz++;
                        break;
                    }
                    sz++;
                }
            }
            if (!ended) {
                sz = 0;
            }
            break;
        }
        // Runs up to and including the next double quote, or to the end of s when none follows.
        case Tokenizer.TOKEN_STRING2:
            for (sz = 1; sz < s.length(); sz++) {
                if (s.charAt(sz) == '"') {
                    sz++;
                    return sz;
                }
            }
            return sz;
        case Tokenizer.TOKEN_VAR:
            // A quoted name ends at the first character equal to its suffix, so a doubled quote
            // inside it is not treated as an escape.
            if (tok.getSuffix() != null) {
                char suffix = tok.getSuffix().charAt(0);
                for (sz = 1; sz < s.length() && s.charAt(sz) != suffix; sz++) {
                }
                sz = sz < s.length() ? sz + 1 : 0;
            } else {
                for (sz = 1; sz < s.length() && (itsVarNextChar.indexOf(s.charAt(sz)) >= 0 || itsVarStartChar.indexOf(s.charAt(sz)) >= 0); sz++) {
                }
            }
            break;
        case Tokenizer.TOKEN_NUMBER:
            // Digits, '.', E and e all extend a number, so 12.5e3 is one token of length 6, while
            // a sign after the exponent starts a new token.
            for (sz = 1; sz < s.length() && (itsNumberStartChar.indexOf(s.charAt(sz)) >= 0 || itsDigit.indexOf(s.charAt(sz)) >= 0 || itsNumberNextChar.indexOf(s.charAt(sz)) >= 0); sz++) {
            }
            break;
        default:
            throw new RuntimeException("Wrong tokenType " + tok.getToken());
        }
        return sz;
    }

    @Override
    public void setToken(Token tok, String s) {
        if (s == null) {
            RuntimeException e = new IllegalArgumentException("Null");
            e.printStackTrace();
        }
        // No normalized value is set for keywords.
        if (tok.isKeyword()) {
            return;
        }
        String r = s;
        switch (tok.getToken()) {
        case Tokenizer.TOKEN_STRING: {
            StringBuilder sb = new StringBuilder();
            char pref = tok.getPrefix().charAt(0);
            // Drops the opening and closing quote and turns each doubled quote into one, so
            // 'it''s' becomes it's.
            for (int i = 1; i < r.length() - 1; i++) {
                char ch = r.charAt(i);
                if (ch == pref) {
                    if (i + 1 < r.length() && r.charAt(i + 1) == ch) {
                        i++;
                    }
                    sb.append(ch);
                } else {
                    sb.append(ch);
                }
            }
            r = sb.toString();
            break;
        }
        case Tokenizer.TOKEN_STRING2:
            r = r.substring(1, r.length() - 1);
            break;
        case Tokenizer.TOKEN_VAR:
            if (s.length() > 0 && s.charAt(0) == '\"') {
                String rr = s.substring(1, s.length() - 1);
                r = rr;
                // A quoted name that is also a plain identifier has its quote prefix and suffix
                // cleared but keeps its case: "Abc" normalizes to Abc, while unquoted Abc becomes
                // abc.
                if (isVar(rr)) {
                    tok.setFix(null, null);
                }
            } else {
                r = r.toLowerCase();
            }
            break;
        default:
            break;
        }
        tok.setNormalizedValue(r);
    }

    @Override
    public char separator(char end, char start) {
        boolean sVar = itsVarStartChar.indexOf(start) >= 0;
        boolean eVar = (itsVarStartChar.indexOf(end) >= 0 || itsVarNextChar.indexOf(end) >= 0);
        // Two adjacent identifier characters need a space, or "select" and "x" would run together
        // into one name. A token starting with ':' gets char 0, and every other pair is left to
        // the base rule.
        if (sVar && eVar) {
            return ' ';
        } else if (start == ':') {
            return 0;
        }
        return super.separator(end, start);
    }

    @Override
    public boolean isVar(String s) {
        // Accepts a string whose first character is a letter or underscore and whose later
        // characters are letters, underscore or digits: "a1" passes, and "1a" fails at index 0.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (itsVarStartChar.indexOf(c) < 0) {
                if (i <= 0) {
                    return false;
                }
                if (!(itsVarNextChar.indexOf(c) >= 0)) {
                    return false;
                }
            }
        }
        return true;
    }

}
