/*
 * Splits HSQLDB SQL text into tokens and normalizes their values. createToken picks a token type
 * from the first one or two characters: quoted identifier, string literal, line or block comment,
 * identifier, number, whitespace, or other. continueToken then measures how many characters that
 * token spans. setToken stores a normalized value, for example unquoted string content or an
 * upper-cased identifier. The constructor registers the HSQLDB keywords, and isVar and separator
 * reuse the same character sets as the scanner.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class HsqldbTokenizer extends Tokenizer {
	/**
	 * Characters that may begin an unquoted identifier; isVar, separator and the identifier scan
	 * in continueToken also accept digits after the first character.
	 */
	private static final String itsVarStartChar = "_$#abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String itsDigit = "0123456789"; // legal in var after the first one and also start of number
	private static final String itsVarNextChar = "0123456789";
	/**
	 * A number may begin with '.' only when a digit follows (see createToken), and once a number
	 * has started continueToken keeps taking '.', digits and 'E'/'e', so "1.5e3" is one token of
	 * length 5, while a sign after the 'e' is not taken.
	 */
	private static final String itsNumberStartChar = ".";
	private static final String itsNumberNextChar = "Ee";
	/**
	 * Only space, tab and newline count as whitespace, so a carriage return falls through to
	 * TOKEN_OTHER and is consumed one character at a time.
	 */
	private static final String itsWhitespace = " \t\n";

	
	/**
	 * Keyword codes are consecutive offsets from TOK_INT; offsets 13 and 14 have no constant.
	 */
	public final static int TOK_INT = 0x1000001;
	public final static int TOK_SCHEMA = TOK_INT + 1;
	public final static int TOK_SEQUENCE = TOK_INT + 2;
	public final static int TOK_START = TOK_INT + 3;
	public final static int TOK_INCREMENT = TOK_INT + 4;
	public final static int TOK_MINVALUE = TOK_INT + 5;
	public final static int TOK_MAXVALUE = TOK_INT + 6;
	public final static int TOK_NO = TOK_INT + 7;
	public final static int TOK_CYCLE = TOK_INT + 8;
	public final static int TOK_BIGINT = TOK_INT + 9;
	public final static int TOK_OUT = TOK_INT + 10;
	public final static int TOK_INOUT = TOK_INT + 11;
	public final static int TOK_LANGUAGE = TOK_INT + 12;
	// 13
	// 14
	public final static int TOK_SPECIFIC = TOK_INT + 15;
	public final static int TOK_DETERMINISTIC = TOK_INT + 16;
	public final static int TOK_SQL = TOK_INT + 17;
	public final static int TOK_READS = TOK_INT + 18;
	public final static int TOK_MODIFIES = TOK_INT + 19;
	public final static int TOK_CONTAINS = TOK_INT + 20;
	public final static int TOK_DATA = TOK_INT + 21;
	public final static int TOK_INPUT = TOK_INT + 22;
	public final static int TOK_CALLED = TOK_INT + 23;

	public final static int TOK_OLD = TOK_INT + 24;
	public final static int TOK_NEW = TOK_INT + 25;

	public final static int TOK_SAVEPOINT = TOK_INT + 26;
	public final static int TOK_LEVEL = TOK_INT + 27;

	public HsqldbTokenizer() {
		addKeyword("int", TOK_INT);
		// "integer" is registered with 0x40000000 added to TOK_INT, so its code differs from the
		// one for "int"; "character" carries the same added value.
		addKeyword("integer", TOK_INT + 0x40000000);
		addKeyword("character", 0x2000 + 0x40000000);
		addKeyword("schema", TOK_SCHEMA);
		addKeyword("sequence", TOK_SEQUENCE);
		addKeyword("start", TOK_START);
		addKeyword("increment", TOK_INCREMENT);
		addKeyword("minvalue", TOK_MINVALUE);
		addKeyword("maxvalue", TOK_MAXVALUE);
		addKeyword("no", TOK_NO);
		addKeyword("cycle", TOK_CYCLE);
		addKeyword("bigint", TOK_BIGINT);
		addKeyword("out", TOK_OUT);
		addKeyword("inout", TOK_INOUT);
		addKeyword("language", TOK_LANGUAGE);

		addKeyword("specific", TOK_SPECIFIC);
		addKeyword("deterministic", TOK_DETERMINISTIC);
		addKeyword("sql", TOK_SQL);
		addKeyword("reads", TOK_READS);
		addKeyword("modifies", TOK_MODIFIES);
		addKeyword("contains", TOK_CONTAINS);
		addKeyword("data", TOK_DATA);
		addKeyword("input", TOK_INPUT);
		addKeyword("called", TOK_CALLED);

		addKeyword("old", TOK_OLD);
		addKeyword("new", TOK_NEW);

		addKeyword("savepoint", TOK_SAVEPOINT);
		addKeyword("level", TOK_LEVEL);
	}

	@Override
	public Token createToken() {
		return new HsqldbToken();
	}

	@Override
	public Token createToken(StringBuilder t) {
		// The token starts as TOKEN_OTHER and keeps that value when no case below matches, for
		// example a lone '-' or '/'.
		Token tok = createToken();
		tok.setToken(TOKEN_OTHER);
		lbl: {
			// Classification looks only at the first one or two characters, so t must hold at
			// least one character.
			switch (t.charAt(0)) {
			case '"':
				tok.setToken(TOKEN_VAR);
				// The quote is stored as both prefix and suffix; continueToken uses a non-null
				// suffix to find the closing quote, and setToken strips it.
				tok.setFix("\"", "\"");
				break lbl;
			case '\'':
				tok.setToken(TOKEN_STRING);
				tok.setFix("'", "'");
				break lbl;
			case '-':
				if (t.length() > 1 && t.charAt(1) == '-') {
					tok.setToken(TOKEN_COMMENT);
					// A null suffix marks a line comment; continueToken tells the two comment
					// kinds apart by the "--" prefix.
					tok.setFix("--", null);
				}
				break lbl;
			case '/':
				if (t.length() > 1 && t.charAt(1) == '*') {
					tok.setToken(TOKEN_COMMENT);
					tok.setFix("/*", "*/");
				}
				break lbl;
			default:
				if (itsVarStartChar.indexOf(t.charAt(0)) >= 0) {
					tok.setToken(TOKEN_VAR);
				} else {
					// A digit starts a number, and so does '.' followed by a digit or 'E'/'e';
					// ".5" passes this test and becomes a number.
					if (itsDigit.indexOf(t.charAt(0)) >= 0 || (itsNumberStartChar.indexOf(t.charAt(0)) >= 0 && t.length() > 1 //
							&& (itsDigit.indexOf(t.charAt(1)) >= 0 || itsNumberNextChar.indexOf(t.charAt(1)) >= 0))) {
						String s = t.toString();

						// ".E" and ".e" are excluded here and stay TOKEN_OTHER, so a number may
						// begin with a dot only when a digit follows it.
						if (!s.startsWith(".E") && !s.startsWith(".e")) {
							tok.setToken(TOKEN_NUMBER);
						}
					} else {
						// Only characters in itsWhitespace qualify; anything else that reaches
						// here, such as ',' or '(', stays TOKEN_OTHER.
						if (itsWhitespace.indexOf(t.charAt(0)) >= 0) {
							tok.setToken(TOKEN_WHITESPACE);
						} else {
							break lbl;
						}
					}
				}
			}
		}
		return tok;
	}

	/**
	 * Returns how many characters of s, which begins at the token's first character, belong to the
	 * token; 0 means a comment, string or quoted identifier is not closed within s.
	 */
	@Override
	public int continueToken(Token tok, StringBuilder s) {
		int sz;
		switch (tok.getToken()) {
		case TOKEN_COMMENT:
			if (tok.getPrefix().equals("--")) {
				// A "--" comment runs up to but not including the newline, or to the end of s.
				int inl = s.indexOf("\n");
				if (inl < 0) inl = s.length();
				sz = inl;
			} else {
				sz = indexOfCommentEnd(tok, s);
				if (sz < 0) {
					sz = 0;
				} else {
					sz += 2;
				}
			}
			break;
		case TOKEN_WHITESPACE:
			for (sz = 1; sz < s.length() && itsWhitespace.indexOf(s.charAt(sz)) >= 0; sz++) {
				// skip
			}
			break;
		case TOKEN_STRING:
			boolean ended = false;
			// Scanning starts after the opening quote; a doubled quote is skipped as one escaped
			// quote, and a single one closes the string and is counted in the size, so 'it''s'
			// gives 7.
			for (sz = 1; sz < s.length(); sz++) {
				if (s.charAt(sz) == '\'') {
					if (!(sz + 1 < s.length()) || !(s.charAt(sz + 1) == '\'')) {
						sz++;
						ended = true;
						break;
					} else {
						sz++;
					}
				}
			}
			if (!ended) {
				sz = 0;
			}
			break;
		case TOKEN_VAR:

			// A null suffix means an unquoted identifier, which runs over letters, '_', '$', '#'
			// and digits; a quoted identifier ends at the first matching quote character.
			if (tok.getSuffix() == null) {
				for (sz = 1; sz < s.length()
						&& (itsVarStartChar.indexOf(s.charAt(sz)) >= 0 || itsDigit.indexOf(s.charAt(sz)) >= 0); sz++) {
					// skip
				}
			} else {
				char suffix = tok.getSuffix().charAt(0);
				for (sz = 1; sz < s.length(); sz++) {
					if (s.charAt(sz) == suffix) {
						break;
					}
				}
				// When the closing quote is missing, the size is 0, so the token goes on in the next
				// line.
				sz = sz < s.length() ? sz + 1 : 0;
			}
			break;
		case TOKEN_NUMBER:
			for (sz = 1; sz < s.length() && (itsNumberStartChar.indexOf(s.charAt(sz)) >= 0
					|| itsDigit.indexOf(s.charAt(sz)) >= 0 || itsNumberNextChar.indexOf(s.charAt(sz)) >= 0); sz++) {
				// skip
			}
			break;
		case TOKEN_OTHER:
			// Any other character forms a token of its own.
			sz = 1;
			break;
		default:
			// Keyword codes and any other type not handled above end up here.
			throw new RuntimeException("Wrong tokenType " + tok.getToken());
		}
		return sz;
	}

	/**
	 * Keyword tokens are left untouched, strings lose their quotes, identifiers are upper-cased,
	 * and every other type keeps its text as the normalized value.
	 */
	@Override
	public void setToken(Token tok, String s) {
		assert tok != null;
		assert s != null;
		if (tok.isKeyword()) {
			return;
		}
		String r = s;
		lbl: {
			switch (tok.getToken()) {
			case TOKEN_STRING:
				StringBuilder sb = new StringBuilder();
				char pref = tok.getPrefix().charAt(0);
				// Skips the first and last characters, which are the quotes, and turns each
				// doubled quote into one, so 'it''s' becomes it's.
				for (int i = 1; i < r.length() - 1; i++) {
					char ch = r.charAt(i);
					if (ch == pref) {
						if (i + 1 < r.length() && r.charAt(i + 1) == ch)
							i++;
						sb.append(ch);
					} else {
						sb.append(ch);
					}
				}
				r = sb.toString();
				break lbl;
			case TOKEN_VAR:
				if (s.charAt(0) == '"') {
					String ss = s.substring(1, s.length() - 1);
					// A quoted name is unquoted only when it is a plain identifier already all in
					// upper case: "ABC" becomes ABC with prefix and suffix cleared, while "abc"
					// keeps its quotes and case.
					if (isVar(ss) && ss.equals(ss.toUpperCase())) {
						tok.setFix(null, null);
						r = ss.toUpperCase();
					}
				} else {
					// Unquoted identifiers are upper-cased, so abc becomes ABC.
					r = s.toUpperCase();
				}
				break lbl;
			default:
				break lbl;
			}
		}
		tok.setNormalizedValue(r);
	}

	/**
	 * A space is returned when start can begin an identifier and end is an identifier character or
	 * digit, for example between "select" and "a"; every other pair is left to the base class.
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
	 * The first character must be in itsVarStartChar, and later ones may also be digits: "A1"
	 * gives true, "1A" false, and an empty string true.
	 */
	@Override
	public boolean isVar(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (itsVarStartChar.indexOf(c) < 0) {
				if (i <= 0)
					return false;
				if (itsDigit.indexOf(c) < 0)
					return false;
			}
		}
		return true;
	}
}
