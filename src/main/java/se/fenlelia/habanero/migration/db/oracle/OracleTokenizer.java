/*
 * Splits Oracle SQL text into tokens and normalizes them. createToken picks a token type from the
 * first characters of the remaining text, continueToken returns how many characters that token
 * spans, and setToken stores the normalized value used for comparisons. The constructor binds each
 * keyword's lower-case spelling to its numeric code, and separator and isVar answer identifier
 * questions for other code.
 */
package se.fenlelia.habanero.migration.db.oracle;

import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleTokenizer extends Tokenizer {

    /**
     * Characters that may open an unquoted identifier; itsVarNextChar adds only digits, which may
     * follow but never start one.
     */
    private static final String itsVarStartChar = "_$#abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String itsDigit = "0123456789";

    private static final String itsVarNextChar = itsDigit;

    /**
     * A number may also open with "." (e.g. ".5"); a leading digit is checked separately against
     * itsDigit.
     */
    private static final String itsNumberStartChar = ".";
    /**
     * Exponent letters, allowed inside a number such as 1E3.
     */
    private static final String itsNumberNextChar = "Ee";

    private static final String itsWhitespace = " \t\n";

    //All tokens defined here below:
    public static final int TOK_ENABLE = 16777217;
    public static final int TOK_DISABLE = 16777218;
    public static final int TOK_REPLACE = 16777219;

    public static final int TOK_PACKAGE = 16777220;
    public static final int TOK_BODY = 16777221;
    public static final int TOK_BITMAP = 16777222;
    public static final int TOK_TABLESPACE = 16777223;
    public static final int TOK_TEMPORARY = 16777224;

    public static final int TOK_SYNONYM = 16777225;
    public static final int TOK_FOR = 16777226;

    public static final int TOK_DECLARE = 16777227;

    public static final int TOK_SCHEMA = 16777228;
    public static final int TOK_SEQUENCE = 16777229;
    public static final int TOK_START = 16777230;
    public static final int TOK_CACHE = 16777231;
    public static final int TOK_NOCACHE = 16777232;
    public static final int TOK_CYCLE = 16777233;
    public static final int TOK_NOCYCLE = 16777234;
    public static final int TOK_INCREMENT = 16777235;
    public static final int TOK_NOORDER = 16777236;
    public static final int TOK_MINVALUE = 16777237;
    public static final int TOK_MAXVALUE = 16777238;
    
    public static final int TOK_COMPRESS = 16777239;
    public static final int TOK_NOCOMPRESS = 16777240;
    public static final int TOK_LOGGING = 16777241;
    public static final int TOK_NOLOGGING = 16777242;
    public static final int TOK_ORGANIZATION = 16777243;
    public static final int TOK_COMMIT = 16777244;
    public static final int TOK_HEAP = 16777245;
    public static final int TOK_PRESERVE = 16777246;
    public static final int TOK_ROWS = 16777247;
    
    public static final int TOK_SORT = 16777248;
    public static final int TOK_NOSORT = 16777249;
    public static final int TOK_REVERSE = 16777250;

    public static final int TOK_USING = 16777251;
    public static final int TOK_TIMESTAMP = 16777252;
    
    public static final int TOK_COMMENT = 16777253;
    public static final int TOK_COLUMN = 16777254;

    public static final int TOK_INT = 16777255;

    public static final int TOK_EXEC = 16777256;
    public static final int TOK_DBMS_RLS = 16777257;
    public static final int TOK_ADD_POLICY = 16777258;

    public static final int TOK_CONTEXT = 16777259;

    public static final int TOK_FLOAT = 16777260;
    public static final int TOK_NUMERIC = 16777261;
    public static final int TOK_DOUBLE = 16777262;
    public static final int TOK_PRECISION = 16777263;

    public OracleTokenizer() {
        addKeyword("number", 8194);
        addKeyword("varchar2", 1073750019);

        addKeyword("enable",TOK_ENABLE);
        addKeyword("disable",TOK_DISABLE);
        addKeyword("replace",TOK_REPLACE);

        addKeyword("package",TOK_PACKAGE);
        addKeyword("body", TOK_BODY);

        addKeyword("bitmap", TOK_BITMAP);
        addKeyword("tablespace", TOK_TABLESPACE);
        addKeyword("temporary", TOK_TEMPORARY);

        addKeyword("synonym", TOK_SYNONYM);       
        addKeyword("for", TOK_FOR);

        addKeyword("declare", TOK_DECLARE);


        addKeyword("schema",TOK_SCHEMA);
        addKeyword("sequence",TOK_SEQUENCE);
        addKeyword("start", TOK_START);
        addKeyword("cache", TOK_CACHE);
        addKeyword("nocache", TOK_NOCACHE);
        addKeyword("cycle", TOK_CYCLE);
        addKeyword("nocycle", TOK_NOCYCLE);
        addKeyword("increment", TOK_INCREMENT);
        addKeyword("noorder", TOK_NOORDER);
        addKeyword("minvalue", TOK_MINVALUE);
        addKeyword("maxvalue", TOK_MAXVALUE);

        addKeyword("compress",TOK_COMPRESS);
        addKeyword("nocompress",TOK_NOCOMPRESS);
        addKeyword("logging",TOK_LOGGING);
        addKeyword("nologging",TOK_NOLOGGING);
        addKeyword("organization",TOK_ORGANIZATION);
        addKeyword("commit",TOK_COMMIT);
        addKeyword("heap", TOK_HEAP);
        addKeyword("preserve", TOK_PRESERVE);
        addKeyword("rows", TOK_ROWS);
        addKeyword("sort", TOK_SORT);
        addKeyword("nosort", TOK_NOSORT);
        addKeyword("reverse", TOK_REVERSE);
        addKeyword("using", TOK_USING);
        addKeyword("timestamp", TOK_TIMESTAMP);

        addKeyword("comment", TOK_COMMENT);
        addKeyword("column", TOK_COLUMN);

        addKeyword("int", TOK_INT);

        addKeyword("exec", TOK_EXEC);
        addKeyword("dbms_rls", TOK_DBMS_RLS);
        addKeyword("add_policy", TOK_ADD_POLICY);

        addKeyword("context", TOK_CONTEXT);

        addKeyword("float", TOK_FLOAT);
        addKeyword("numeric", TOK_NUMERIC);
        addKeyword("double", TOK_DOUBLE);
        addKeyword("precision", TOK_PRECISION);
    }
    
    /**
     * Makes every token this tokenizer produces an OracleToken, so keywords flagged as identifiers
     * upper-case their original text.
     */
    public Token createToken() {
        return new OracleToken();
    }

    public Token createToken(final StringBuilder t) {
        final Token tok = createToken();
        // Anything not recognized below stays TOKEN_OTHER and is one character long, e.g. a lone
        // "-" or "(".
        tok.setToken(Tokenizer.TOKEN_OTHER);
        switch(t.charAt(0)) {
        case '\'':
            tok.setToken(Tokenizer.TOKEN_STRING);
            // The quote characters become prefix and suffix, so continueToken can find the closing
            // character and setToken can strip it.
            tok.setFix("'", "'");
            break;
        case '"':
            tok.setToken(Tokenizer.TOKEN_VAR);
            tok.setFix("\"", "\"");
            break;
        case '-':
            if(t.length()>1 && t.charAt(1) == '-') {
                tok.setToken(Tokenizer.TOKEN_COMMENT);
                // A line comment has no suffix; continueToken ends it at the newline instead.
                tok.setFix("--", null);
            }
            break;
        case '/':
            if(t.length()>1 && t.charAt(1) == '*') {
                tok.setToken(Tokenizer.TOKEN_COMMENT);
                tok.setFix("/*", "*/");
            }
            break;
        default:
            if(itsVarStartChar.indexOf(t.charAt(0))>=0) {
                tok.setToken(Tokenizer.TOKEN_VAR);
            } else {
                // Numbers start with a digit, or with "." followed by a digit or an exponent
                // letter.
                if(itsNumberStartChar.indexOf(t.charAt(0))>=0 && (itsDigit.indexOf(t.charAt(1))>=0 || itsNumberNextChar.indexOf(t.charAt(1))>=0) || itsDigit.indexOf(t.charAt(0))>=0) {
                    final String s = t.toString();
                    // A "." followed directly by an exponent letter (".e") is not a number and
                    // stays TOKEN_OTHER.
                    if(!s.startsWith(".E") && !s.startsWith(".e")) {
                        tok.setToken(Tokenizer.TOKEN_NUMBER);
                    }
                } else if(itsWhitespace.indexOf(t.charAt(0))>=0) {
                    tok.setToken(Tokenizer.TOKEN_WHITESPACE);
                }
            }
            break;
        }

        return tok;
    }
    
    /**
     * Returns the token's length in characters, counted from the start of s.
     */
    public int continueToken(final Token tok, final StringBuilder s) {
        int sz; 
        switch(tok.getToken()) {
        case Tokenizer.TOKEN_NUMBER: {
            // Digits, "." and E/e are accepted in any mix, e.g. "1.5e3" spans 5.
            for(sz = 1;sz<s.length() && (itsNumberStartChar.indexOf(s.charAt(sz))>=0 || itsDigit.indexOf(s.charAt(sz))>=0 || (itsNumberNextChar.indexOf(s.charAt(sz))>=0));sz++);
        } break;
        case Tokenizer.TOKEN_WHITESPACE: {
            for(sz = 1;sz<s.length() && (itsWhitespace.indexOf(s.charAt(sz))>=0);sz++);
        } break;
        case Tokenizer.TOKEN_VAR: {
            final String fix = tok.getSuffix();
            if(fix == null) {
                for(sz = 1;sz<s.length() && (itsVarStartChar.indexOf(s.charAt(sz))>=0 || itsDigit.indexOf(s.charAt(sz))>=0);sz++);
            } else {
                final char ch = tok.getSuffix().charAt(0);
                // For a quoted identifier the suffix's first character marks the end, and the
                // returned length includes that closing quote.
                for(sz = 1;sz<s.length() && s.charAt(sz) != ch;sz++);
                sz = sz<s.length() ? sz+1 : 0; //No size increase when unterminated
            }
        } break;

        case Tokenizer.TOKEN_STRING: {
            //Handle '         ''         '
            boolean ended = false;
            // A doubled quote is part of the string, not its end: 'it''s' spans all 7 characters.
            for(sz = 1;sz<s.length();sz++) {
                if(s.charAt(sz) == '\'') {
                    if(sz+1<s.length() && s.charAt(sz+1) == '\'') {
                        sz++;
                    } else {
                        sz++;
                        ended = true;
                        break;
                    }
                }
            }
            if(!ended)
                sz = 0; //No size increase
        } break;

        case Tokenizer.TOKEN_COMMENT: {
            if(tok.getPrefix().equals("--")) {
                // A line comment stops before the newline, or at the end of the text when none
                // follows.
                int inl = s.indexOf("\n");
                if(inl<0)
                    inl = s.length();
                sz = inl;
            } else {
                sz = indexOfCommentEnd(tok, s);
                if (sz < 0)
                    sz = 0; //No size increase
                else
                    sz += 2;
            }
        } break;
        case Tokenizer.TOKEN_OTHER: {
            sz = 1;
        } break;
        default: throw new RuntimeException("Wrong tokenType " + tok.getToken());
        }
        return sz;
    }


    public void setToken(final Token tok, final String s) {
        assert tok != null;
        assert s != null;
        // Keywords already carry their value, so they are left untouched.
        if(tok.isKeyword()) {
            return;
        }
        String r = s;
        switch(tok.getToken()) {
        case Tokenizer.TOKEN_STRING:
            final StringBuilder sb = new StringBuilder();
            final char pref = tok.getPrefix().charAt(0);
            // Drops the surrounding quotes and collapses each doubled quote to one: 'it''s'
            // becomes it's.
            for(int i=1;i<r.length()-1;i++) {
                final char ch = r.charAt(i);
                if(ch == pref) {
                    if(i+1<r.length() && r.charAt(i+1) == ch)
                        i++;
                    sb.append(ch);
                } else
                    sb.append(ch);
            }
            r = sb.toString();
            break;
        case Tokenizer.TOKEN_VAR:
            //quoted identifier.
            if(s.charAt(0) == '"') {
                final String ss = s.substring(1,s.length()-1);
                // A quoted name that is a plain identifier and already upper case loses its
                // quotes, so "PARAM" normalizes the same as unquoted param; "Param" keeps its
                // quotes.
                if(isVar(ss) && ss.equals(ss.toUpperCase())) {
                    tok.setFix(null, null);
                    r = ss.toUpperCase();
                }
                //Other cases leaves the tok as is.
            } else
                r = s.toUpperCase();
            break;
        default: break;
        }
        tok.setNormalizedValue(r);
    }

    /**
     * Two identifier characters would merge into one token, so "move" and "tablespace" need a
     * space between them; an identifier may end in a digit but not start with one.
     */
    public char separator(final char end, final char start) {
        final boolean sVar = itsVarStartChar.indexOf(start)>=0;
        final boolean eVar = itsVarStartChar.indexOf(end)>=0 || itsVarNextChar.indexOf(end)>=0;
        if(sVar && eVar) {
            return ' ';
        } else
            return super.separator(end, start);
    }
    
    /**
     * Example: "A1" and "_X" pass, "1A" fails on its first character.
     */
    public boolean isVar(final String s) {
        for(int i=0;i<s.length();i++) {
            final char c = s.charAt(i);
            if(!(itsVarStartChar.indexOf(c)>=0)) {
                if(i<=0)
                    return false;
                if(!(itsVarNextChar.indexOf(c)>=0))
                    return false;
            }
        }
        return true;
    }
}
