/*
 * Splits SQL Server source text into tokens and gives each token its normalized value. createToken
 * classifies a token by its first one or two characters and sets its prefix and suffix.
 * continueToken then returns how many characters of the remaining text belong to that token: 0
 * when a string, bracketed name or block comment is still open at the end of the text. setToken
 * strips quotes and brackets to give the normalized value. separator chooses what goes between two
 * tokens when text is joined, and isVar tests whether a name can stand without brackets.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerTokenizer extends Tokenizer {
    /**
     * Characters that can start an identifier. Later characters may also be digits
     * (itsVarNextChar). '#' is included so temporary table names such as #tmp form one token.
     */
    private static final String itsVarStartChar = "_#abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String itsDigit = "0123456789";
    private static final String itsVarNextChar = itsDigit;
    /**
     * A '.' may start a number, and 'E' or 'e' may continue one, so "12.5E3" is read as one token.
     */
    private static final String itsNumberStartChar = ".";
    private static final String itsNumberNextChar = "Ee";
    private static final String itsWhitespace = " \t\n";

    /**
     * Token codes for SQL Server keywords, each bound to its text in the constructor.
     */
    public final static int TOK_USING = 16777217;
    public final static int TOK_CLUSTERED = 16777218;
    public final static int TOK_INT = 16777219;
    public final static int TOK_NOCHECK = 16777220;
    public final static int TOK_GO = 16777221;
    public final static int TOK_SYNONYM = 16777222;
    public final static int TOK_SCHEMA = 16777223;
    public final static int TOK_LOGIN = 16777224;
    public final static int TOK_WITHOUT = 16777225;
    public final static int TOK_PASSWORD = 16777226;
    public final static int TOK_DEFAULT_SCHEMA = 16777227;
    public final static int TOK_IDENTITY = 16777228;
    public final static int TOK_DATETIME = 16777229;
    public final static int TOK_HASHED = 16777230;
    public final static int TOK_IMAGE = 16777231;
    public final static int TOK_TEXT = 16777232;
    public final static int TOK_NUMERIC = 16777233;
    public final static int TOK_DOUBLE = 16777234;
    public final static int TOK_PRECISION = 16777235;
    public final static int TOK_FLOAT = 16777236;

    public final static int MARK_LOGIN = 68157441;

    public final static String MARK_LOGIN_TEXT = "LOGIN";

    public SqlServerTokenizer() {
        addKeyword("using", TOK_USING);
        addKeyword("clustered", TOK_CLUSTERED);
        addKeyword("int", TOK_INT);
        addKeyword("nocheck", TOK_NOCHECK);
        addKeyword("go", TOK_GO);
        addKeyword("synonym", TOK_SYNONYM);
        addKeyword("schema", TOK_SCHEMA);
        addKeyword("login", TOK_LOGIN);
        addKeyword("without", TOK_WITHOUT);
        addKeyword("password", TOK_PASSWORD);
        addKeyword("default_schema", TOK_DEFAULT_SCHEMA);
        addKeyword("identity", TOK_IDENTITY);
        addKeyword("datetime", TOK_DATETIME);

        addKeyword("hashed", TOK_HASHED);
        addKeyword("image", TOK_IMAGE);
        addKeyword("text", TOK_TEXT);
        addKeyword("numeric", TOK_NUMERIC);
        addKeyword("double", TOK_DOUBLE);
        addKeyword("precision", TOK_PRECISION);
        addKeyword("float", TOK_FLOAT);

        // The '!' prefix keeps this mark's text apart from the keyword "login", which is
        // registered as TOK_LOGIN.
        addKeyword('!' + MARK_LOGIN_TEXT, MARK_LOGIN);
    }

    @Override
    public Token createToken() {
        // Returns SqlServerToken so that keywords used as names keep their original text when
        // normalized.
        return new SqlServerToken();
    }

    @Override
    public Token createToken(StringBuilder t) {
        // A token stays TOKEN_OTHER unless its first character is recognized below, and
        // continueToken gives such tokens length 1. For example, "(" and "," become
        // single-character tokens.
        Token tok = createToken();
        tok.setToken(Tokenizer.TOKEN_OTHER);    // general
        switch (t.charAt(0)) {
            case '\'':
                tok.setToken(Tokenizer.TOKEN_STRING);    // string
                tok.setFix("'", "'");
                break;
            case '"':
                tok.setToken(Tokenizer.TOKEN_STRING2);    // quoted identifier
                tok.setFix("\"", "\"");
                break;
            case '[':
                tok.setToken(Tokenizer.TOKEN_VAR);    // identifier
                tok.setFix("[", "]");
                break;
            case '/':
                if (t.length() > 1 && t.charAt(1) == '*') {
                    tok.setToken(Tokenizer.TOKEN_COMMENT);    // comment
                    tok.setFix("/*", "*/");
                }
                break;
            case '-':
                if (t.length() > 1 && t.charAt(1) == '-') {
                    tok.setToken(Tokenizer.TOKEN_COMMENT);    // comment
                    tok.setFix("--", null);           // Endofline
                }
                break;
            default:
                // A digit, or '.' followed by a digit or E/e, starts a number. For example, ".5"
                // is a number.
                if (itsVarStartChar.indexOf(t.charAt(0)) >= 0) {
                    tok.setToken(Tokenizer.TOKEN_VAR);    // identifier
                } else if (itsDigit.indexOf(t.charAt(0)) >= 0 ||
                        (itsNumberStartChar.indexOf(t.charAt(0)) >= 0 &&
                                t.length() > 1 && (itsDigit.indexOf(t.charAt(1)) >= 0 || itsNumberNextChar.indexOf(t.charAt(1)) >= 0))) {
                    // En siffra
                    String s = t.toString();
                    // In "a.Email" the '.' followed by 'E' would otherwise start a number; instead
                    // it stays a one-character TOKEN_OTHER separator.
                    if (!(s.startsWith(".E") || s.startsWith(".e"))) {   // .E är inte ett tal
                        tok.setToken(Tokenizer.TOKEN_NUMBER);    // number
                    }
                } else if (itsWhitespace.indexOf(t.charAt(0)) >= 0) {
                    tok.setToken(Tokenizer.TOKEN_WHITESPACE);    // whitespace
                }
                break;
        }
        return tok;
    }

    @Override
    public int continueToken(Token tok, StringBuilder s) {
        switch (tok.getToken()) {
            case Tokenizer.TOKEN_STRING:    // string
                boolean ended = false;
                // A doubled quote is an escaped quote and does not end the string. For "'it''s'
                // x", the scan ends at index 7 and returns 7, the length of "'it''s'".
                int sz = 1;
                while (sz < s.length()) {
                    if (s.charAt(sz) == '\'') {
                        if (sz + 1 < s.length() && s.charAt(sz + 1) == '\'') {
                            sz++;
                        } else {
                            sz++;
                            ended = true;
                            break;
                        }
                    }
                    sz++;
                }
                if (!ended) {
                    return 0;
                }
                return sz;
            case Tokenizer.TOKEN_STRING2: {    // quoted identifier, up to the closing quote
                // When no closing quote is found, q equals s.length() and the whole remaining text
                // is taken.
                int q = 1;
                while (q < s.length()) {
                    if (s.charAt(q) == '"') {
                        return q + 1;
                    }
                    q++;
                }
                return q;
            }
            case Tokenizer.TOKEN_VAR:       // if [..]
                // A plain identifier runs over letters, '_', '#' and digits. For example, "col1,
                // x" gives 4.
                if (tok.getSuffix() == null) {   // not if '['
                    int inz = 1;
                    while (inz < s.length() &&
                            (itsVarStartChar.indexOf(s.charAt(inz)) >= 0 || itsDigit.indexOf(s.charAt(inz)) >= 0)) {
                        inz++;
                    }
                    return inz;
                }
                // The suffix is ']' as set by createToken for a bracketed name.
                char suffix = tok.getSuffix().charAt(0);
                int in = 1;
                while (in < s.length() && !(s.charAt(in) == suffix)) {
                    in++;
                }
                // The length includes the closing bracket; if none is found it is 0, so the token
                // goes on in the next line.
                return in < s.length() ? in + 1 : 0;
            case Tokenizer.TOKEN_WHITESPACE:    // whitespace
                in = 1;
                while (in < s.length() && itsWhitespace.indexOf(s.charAt(in)) >= 0) {
                    in++;
                }
                return in;
            case Tokenizer.TOKEN_COMMENT:    // comment
                // A line comment stops before the newline, so the newline becomes a whitespace
                // token; with no newline it takes the rest of the text.
                if (tok.getPrefix().equals("--")) {
                    int inl = s.indexOf("\n");
                    if (inl < 0) {
                        inl = s.length();
                    }
                    return inl;
                }
                int i = indexOfCommentEnd(tok, s);
                if (i < 0) {
                    return 0;
                }
                return i + 2;
            case Tokenizer.TOKEN_NUMBER:    // number
                in = 1;
                // Digits, '.' and E/e are accepted in any order once a number has started.
                while (in < s.length() && (itsNumberStartChar.indexOf(s.charAt(in)) >= 0 ||
                        itsDigit.indexOf(s.charAt(in)) >= 0 || itsNumberNextChar.indexOf(s.charAt(in)) >= 0)) {
                    in++;
                }
                return in;
            case Tokenizer.TOKEN_OTHER:    // general
                return 1;
            default:
                // createToken assigns only the types handled above, so any other type here means
                // the token was built elsewhere.
                throw new RuntimeException("Wrong tokenType " + tok.getToken());
        }
    }

    @Override
    public void setToken(Token tok, String s) {
        if (s == null) {
            RuntimeException e = new IllegalArgumentException("Null");
            e.printStackTrace();
        }
        // Keywords keep the normalized value they already have.
        if (tok.isKeyword()) {
            return;
        }
        String r = s;
        switch (tok.getToken()) {
            case Tokenizer.TOKEN_STRING: {    // string
                StringBuilder sb = new StringBuilder();
                char pref = tok.getPrefix().charAt(0);
                // The surrounding quotes are skipped and each doubled quote becomes one. For
                // example, "'it''s'" normalizes to "it's".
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
            case Tokenizer.TOKEN_STRING2:    // quoted identifier
                // Removes the surrounding quotes: "\"Order\"" becomes "Order".
                r = r.substring(1, r.length() - 1);
                break;
            case Tokenizer.TOKEN_VAR: {    // identifier
                // "[my col]" normalizes to "my col" and keeps its brackets. "[Orders]" normalizes
                // to "Orders" and has its prefix and suffix cleared, since isVar accepts it as a
                // plain name.
                if (s.length() > 0 && s.charAt(0) == '[') {
                    String rr = s.substring(1, s.length() - 1);
                    r = rr;
                    if (isVar(rr)) {
                        tok.setFix(null, null);
                    }
                }
            }
            break;
        }
        tok.setNormalizedValue(r);
    }

    @Override
    public char separator(char end, char start) {
        // Example: "from" followed by "@p" gives ' ', so the text joins as "from @p". A ')'
        // followed by "x" is left to the base rule.
        boolean eVar = itsVarStartChar.indexOf(end) >= 0 || itsVarNextChar.indexOf(end) >= 0;
        boolean sVar = itsVarStartChar.indexOf(start) >= 0 || start == '@';
        // Two word characters next to each other need a space, or they would merge into one token;
        // '@' starts a variable or parameter name.
        if (eVar && sVar) {
            return ' ';
        }
        if (start == ':') {
            return (char) 0;   // no separator before ':'
        }
        return super.separator(end, start);
    }

    @Override
    public boolean isVar(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (itsVarStartChar.indexOf(c) < 0) {
                if (i <= 0 || itsVarNextChar.indexOf(c) < 0) {
                    return false;
                }
            }
        }
        return true;
    }

}
