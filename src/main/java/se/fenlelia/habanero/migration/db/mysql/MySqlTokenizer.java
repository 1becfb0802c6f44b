/*
 * Splits MySQL source text into tokens and turns finished tokens into normalized values.
 * createToken picks a type from the first one or two characters, continueToken then measures how
 * much of the remaining text that token takes, and setToken strips quotes and escapes from the
 * result. A result of 0 from continueToken means a quoted token or block comment is not closed
 * yet. The scanning code, isVar and separator all use the same identifier character sets.
 */
package se.fenlelia.habanero.migration.db.mysql;

import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlTokenizer extends Tokenizer {

	private static final String itsVarStartChar = "_$abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String itsDigit = "0123456789";
	/**
	 * Only digits; after the first character an identifier may hold these as well as
	 * itsVarStartChar characters.
	 */
	private static final String itsVarNextChar = itsDigit;
	private static final String itsNumberStartChar = ".";
	/**
	 * Exponent letters belong to a number's run, but a sign after them does not, so 1e-5 scans as
	 * 1e, then -, then 5.
	 */
	private static final String itsNumberNextChar = "Ee";
	/**
	 * Carriage return is not listed, so it becomes a one-character TOKEN_OTHER.
	 */
	private static final String itsWhitespace = " \t\n";

	// Special identifiers for this class
	public static final int TOK_USING = 16777217;
	public static final int TOK_AUTO_INCREMENT = 16777218;
	public static final int TOK__LATIN1 = 16777219;

	public static final int TOK_ALL = 16777221;
	public static final int TOK_PRIVILEGES = 16777222;
	public static final int TOK_USAGE = 16777223;
	public static final int TOK_EXECUTE = 16777224;

	public static final int TOK_DEFINER = 16777225;
	public static final int TOK_ALGORITHM = 16777226;
	public static final int TOK_SQL = 16777227;
	public static final int TOK_SECURITY = 16777228;
	public static final int TOK_INVOKER = 16777229;
	public static final int TOK_COMMENT = 16777230;
	public static final int TOK_CONTAINS = 16777231;
	public static final int TOK_DETERMINISTIC = 16777232;
	public static final int TOK_LANGUAGE = 16777233;
	public static final int TOK_MODIFIES = 16777234;
	public static final int TOK_READS = 16777235;
	public static final int TOK_DATA = 16777236;

	public static final int TOK_NO = 16777237;

	public static final int TOK_CHARSET = 16777238;
	public static final int TOK_AVG_ROW_LENGTH = 16777239;
	public static final int TOK_CHARACTER = 16777240;
	public static final int TOK_CHECKSUM = 16777241;
	public static final int TOK_COLLATE = 16777242;
	public static final int TOK_CONNECTION = 16777243;
	public static final int TOK_DELAY_KEY_WRITE = 16777244;
	public static final int TOK_DIRECTORY = 16777245;
	public static final int TOK_ENGINE = 16777246;
	public static final int TOK_MAX_ROWS = 16777247;
	public static final int TOK_MIN_ROWS = 16777248;
	public static final int TOK_PACK_KEYS = 16777249;
	public static final int TOK_PASSWORD = 16777250;
	public static final int TOK_ROW_FORMAT = 16777251;
	public static final int TOK_SET = 16777252;
	public static final int TOK_INSERT_METHOD = 16777253;
	public static final int TOK_TYPE = 16777254;
	public static final int TOK_UNION = 16777255;

	public static final int TOK_MYISAM = 16777256;
	public static final int TOK_INNODB = 16777257;
	public static final int TOK_MEMORY = 16777258;
	public static final int TOK_MERGE = 16777259;
	public static final int TOK_BDB = 16777260;
	public static final int TOK_NDBCLUSTER = 16777261;
	public static final int TOK_ARCHIVE = 16777262;
	public static final int TOK_CSV = 16777263;
	public static final int TOK_FEDERATED = 16777264;
	public static final int TOK_BLACKHOLE = 16777265;
	public static final int TOK_FIXED = 16777266;

	public static final int TOK_TEXT = 16777267;
	public static final int TOK_CURRENT_TIMESTAMP = 16777268;
	public static final int TOK_TINYINT = 16777269;
	public static final int TOK_SMALLINT = 16777270;
	public static final int TOK_MEDIUMINT = 16777271;
	public static final int TOK_BIGINT = 16777272;
	public static final int TOK_TIMESTAMP = 16777274;
	public static final int TOK_BIT = 16777275;
	public static final int TOK_INTEGER = 16777276;
	public static final int TOK_REAL = 16777277;
	public static final int TOK_DOUBLE = 16777278;
	public static final int TOK_NUMERIC = 16777279;
	public static final int TOK_YEAR = 16777280;
	public static final int TOK_BOOL = 16777281;
	public static final int TOK_TRUE = 16777282;
	public static final int TOK_FALSE = 16777283;
	public static final int TOK_BOOLEAN = 16777284;
	public static final int TOK_INT = 16777285;
	public static final int TOK_PRECISION = 16777286;

	/**
	 * The word method is registered as TOK_INSERT_METHOD, and number gets a code that has no
	 * constant in this class.
	 */
	public MySqlTokenizer() {		
		addKeyword("int", TOK_INT);
		addKeyword("number", 8194);

		addKeyword("using", TOK_USING);
		addKeyword("auto_increment", TOK_AUTO_INCREMENT);
		addKeyword("_latin1", TOK__LATIN1);
		addKeyword("all", TOK_ALL);
		addKeyword("privileges", TOK_PRIVILEGES);
		addKeyword("usage", TOK_USAGE);
		addKeyword("execute", TOK_EXECUTE);
		addKeyword("definer", TOK_DEFINER);
		addKeyword("algorithm", TOK_ALGORITHM);
		addKeyword("sql", TOK_SQL);
		addKeyword("security", TOK_SECURITY);
		addKeyword("invoker", TOK_INVOKER);
		addKeyword("comment", TOK_COMMENT);
		addKeyword("contains", TOK_CONTAINS);
		addKeyword("deterministic", TOK_DETERMINISTIC);
		addKeyword("language", TOK_LANGUAGE);
		addKeyword("modifies", TOK_MODIFIES);
		addKeyword("reads", TOK_READS);
		addKeyword("data", TOK_DATA);
		addKeyword("no", TOK_NO);
		addKeyword("charset", TOK_CHARSET);
		addKeyword("avg_row_length", TOK_AVG_ROW_LENGTH);
		addKeyword("character", TOK_CHARACTER);
		addKeyword("checksum", TOK_CHECKSUM);
		addKeyword("collate", TOK_COLLATE);
		addKeyword("connection", TOK_CONNECTION);
		addKeyword("delay_key_write", TOK_DELAY_KEY_WRITE);
		addKeyword("directory", TOK_DIRECTORY);
		addKeyword("engine", TOK_ENGINE);
		addKeyword("max_rows", TOK_MAX_ROWS);
		addKeyword("min_rows", TOK_MIN_ROWS);
		addKeyword("pack_keys", TOK_PACK_KEYS);
		addKeyword("password", TOK_PASSWORD);
		addKeyword("row_format", TOK_ROW_FORMAT);
		addKeyword("set", TOK_SET);
		addKeyword("method", TOK_INSERT_METHOD);
		addKeyword("type", TOK_TYPE);
		addKeyword("union", TOK_UNION);
		addKeyword("MyIsam", TOK_MYISAM);
		addKeyword("InnoDB", TOK_INNODB);
		addKeyword("MEMORY", TOK_MEMORY);
		addKeyword("MERGE", TOK_MERGE);
		addKeyword("BDB", TOK_BDB);
		addKeyword("NDBCLUSTER", TOK_NDBCLUSTER);
		addKeyword("ARCHIVE", TOK_ARCHIVE);
		addKeyword("CSV", TOK_CSV);
		addKeyword("FEDERATED", TOK_FEDERATED);
		addKeyword("BLACKHOLE", TOK_BLACKHOLE);
		addKeyword("fixed", TOK_FIXED);
		addKeyword("text", TOK_TEXT);
		addKeyword("current_timestamp", TOK_CURRENT_TIMESTAMP);
		addKeyword("tinyint", TOK_TINYINT);
		addKeyword("smallint", TOK_SMALLINT);
		addKeyword("mediumint", TOK_MEDIUMINT);
		addKeyword("bigint", TOK_BIGINT);
		addKeyword("timestamp", TOK_TIMESTAMP);
		addKeyword("bit", TOK_BIT);
		addKeyword("integer", TOK_INTEGER);
		addKeyword("real", TOK_REAL);
		addKeyword("double", TOK_DOUBLE);
		addKeyword("numeric", TOK_NUMERIC);
		addKeyword("year", TOK_YEAR);
		addKeyword("bool", TOK_BOOL);
		addKeyword("true", TOK_TRUE);
		addKeyword("false", TOK_FALSE);
		addKeyword("boolean", TOK_BOOLEAN);
		addKeyword("precision", TOK_PRECISION);
	}

	@Override
	public Token createToken() {
		return new MySqlToken();
	}

	/**
	 * t must not be empty, since charAt(0) is read first. Input that matches no case stays
	 * TOKEN_OTHER, including a lone slash or dash. Quoted forms record their opening and closing
	 * text as prefix and suffix, which continueToken and setToken read later.
	 */
	@Override
	public Token createToken(StringBuilder t) {
		Token tok = createToken();
		tok.setToken(Tokenizer.TOKEN_OTHER);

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
		case '"':
			tok.setToken(Tokenizer.TOKEN_STRING2);
			tok.setFix("\"", "\"");
			break;
		case '`':
			tok.setToken(Tokenizer.TOKEN_VAR);
			tok.setFix("`", "`");
			break;
		case '\'':
			tok.setToken(Tokenizer.TOKEN_STRING);
			tok.setFix("'", "'");
			break;

		default:
			// Unlike the backquoted case, no fix is set for a plain identifier.
			if (itsVarStartChar.indexOf(t.charAt(0)) >= 0) {
				tok.setToken(Tokenizer.TOKEN_VAR);
				break;
			}

			// A number starts with a digit, or with a dot followed by a digit or exponent letter.
			// So .5 is a number, but .e3 is turned back below and stays TOKEN_OTHER.
			if (itsDigit.indexOf(t.charAt(0)) >= 0 || (itsNumberStartChar.indexOf(t.charAt(0)) >= 0
					&& t.length() > 1 && (itsDigit.indexOf(t.charAt(1)) >= 0 || itsNumberNextChar.indexOf(t.charAt(1)) >= 0))) {
				String s = t.toString();
					if (s.startsWith(".E") || s.startsWith(".e")) {
						break;
					}
				tok.setToken(Tokenizer.TOKEN_NUMBER);
				break;
			}

			if (itsWhitespace.indexOf(t.charAt(0)) >= 0) {
				tok.setToken(Tokenizer.TOKEN_WHITESPACE);
				break;
			}
		}

		return tok;
	}

	/**
	 * Returns the length of the token at the start of s. It gives 0 when a single-quoted string,
	 * backquoted name or block comment is not closed within s. An unclosed double-quoted string
	 * instead takes all of s.
	 */
	@Override
	public int continueToken(Token tok, StringBuilder s) {
		int sz;

		switch (tok.getToken()) {
		case Tokenizer.TOKEN_COMMENT: // comment
			// A line comment runs up to, but not including, the newline, or to the end of s.
			if (tok.getPrefix().equals("--")) {
				sz = s.indexOf("\n");
				if (sz < 0)
					sz = s.length();
				break;
			}

			// OK, "/*"
			sz = indexOfCommentEnd(tok, s);
			if (sz < 0) // Probably wrong...
				sz = 0;
			else
				sz += 2;
			break;

		case Tokenizer.TOKEN_STRING: // single-quoted string
			boolean ended = false;
			// Doubled quotes stay inside the string. For 'it''s' x the pair at 3 and 4 is skipped,
			// and the quote at 6 is followed by a space, so sz becomes 7, the length of 'it''s'.
			for (sz = 1; sz < s.length(); ++sz) {
				if (s.charAt(sz) == '\'') {
					if ((sz + 1) >= s.length() || s.charAt(sz + 1) != '\'') {
						++sz;
						ended = true;
						break;
					}
					++sz; // '' inside '' ? Ok, just skip one.
				}
			}
			if (!ended)
				sz = 0;
			break;

		case Tokenizer.TOKEN_STRING2: // double-quoted string
			for (sz = 1; sz < s.length(); ++sz) {
				if (s.charAt(sz) == '"') {
					++sz;
					return sz;
				}
			}
			return sz;

		case Tokenizer.TOKEN_VAR: // identifier
			if (tok.getSuffix() == null) {
				for (sz = 1; sz < s.length(); ++sz)
					if (itsVarNextChar.indexOf(s.charAt(sz)) < 0 && itsVarStartChar.indexOf(s.charAt(sz)) < 0)
						break;
				break;
			}
			char suffix = tok.getSuffix().charAt(0);
			// A missing closing backquote gives 0, so the token goes on in the next line.
			for (sz = 1; sz < s.length() && s.charAt(sz) != suffix; ++sz)
				;
			sz = sz < s.length() ? sz + 1 : 0;
			break;

		case Tokenizer.TOKEN_NUMBER: // number
			// Dots, digits and exponent letters are taken in any order, so 1.2.3 is one number
			// token.
			for (sz = 1; sz < s.length()
					&& (itsNumberStartChar.indexOf(s.charAt(sz)) >= 0 || itsDigit.indexOf(s.charAt(sz)) >= 0
							|| itsNumberNextChar.indexOf(s.charAt(sz)) >= 0); ++sz)
				;
			break;

		case Tokenizer.TOKEN_OTHER: // unknown
			sz = 1;
			break;

		case Tokenizer.TOKEN_WHITESPACE: // whitespace
			for (sz = 1; sz < s.length() && itsWhitespace.indexOf(s.charAt(sz)) >= 0; ++sz)
				;
			break;

		default:
			// createToken yields only the seven types handled above, so any other type ends here.
			throw new RuntimeException("Wrong tokenType " + tok.getToken());
		}

		return sz;
	}

	/**
	 * Keywords get no normalized value. For single-quoted strings the loop skips the outer quotes
	 * and collapses each doubled quote, so 'it''s' becomes it's. Double-quoted strings only lose
	 * their quotes.
	 */
	@Override
	public void setToken(Token tok, String s) {
		if (tok.isKeyword())
			return;
		String r = s;
		switch (tok.getToken()) {
		case Tokenizer.TOKEN_STRING:
			StringBuilder sb = new StringBuilder();
			char pref = tok.getPrefix().charAt(0);
			for (int i = 1; i < r.length() - 1; ++i) {
				char ch = r.charAt(i);
				if (ch == pref) {
					if ((i + 1) < r.length() && r.charAt(i + 1) == ch)
						++i;
					sb.append(ch);
				} else
					sb.append(ch);
			}
			r = sb.toString();
			break;

		case Tokenizer.TOKEN_STRING2:
			r = r.substring(1, r.length() - 1);
			break;

		case Tokenizer.TOKEN_VAR:
			// A backquoted name that passes isVar, such as `col1`, becomes col1 and its fix is
			// cleared. One like `my col` keeps its fix, and its value is stored without
			// backquotes.
			if (s.charAt(0) == '`') {
				final String rr = s.substring(1, s.length() - 1);
				r = rr;
				if (isVar(rr)) {
					tok.setFix(null, null);
				}
			} else if (!isVar(r)) {
				r = "`" + r + "`";
			}
			break;

		default:
			r = s;
		}
		tok.setNormalizedValue(r);
	}

	/**
	 * Gives a space when end is an identifier character or digit and start can begin an
	 * identifier; all other pairs are decided by the superclass.
	 */
	@Override
	public char separator(char end, char start) {
		boolean sVar = itsVarStartChar.indexOf(start) >= 0;
		boolean eVar = itsVarStartChar.indexOf(end) >= 0 || itsDigit.indexOf(end) >= 0;

		if (sVar && eVar)
			return ' ';

		return super.separator(end, start);
	}

	/**
	 * The first character must be able to start an identifier, and later ones may also be digits,
	 * so a1 passes and 1a fails. An empty string returns true because the loop never runs.
	 */
	@Override
	public boolean isVar(String s) {
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (itsVarStartChar.indexOf(c) < 0) {
				if (i > 0 && itsVarNextChar.indexOf(c) >= 0)
					continue;
				return false;
			}
		}
		return true;
	}
}
