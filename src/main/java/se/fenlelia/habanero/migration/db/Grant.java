/*
 * Base for grant statements: it strips a trailing WITH GRANT OPTION from a token list, splits a
 * statement into privilege, object and user groups separated by null entries, and lets get pull
 * one group back out by position. splitGrant writes into lists the caller supplies, and get walks
 * such a list by counting nulls. isDbaGrant decides from token positions in the parsed source
 * whether the grant has no ON part or a dotted object.
 */
package se.fenlelia.habanero.migration.db;

import java.util.List;

import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public abstract class Grant extends DbItem {
	/**
	 * Built once per instance with a single pattern, id 0, for the three tokens WITH GRANT OPTION.
	 */
	private final Matcher itsGrantOption = new Matcher();

	public Grant(final Database theDb) {
		super(theDb, "GRANT", "Grant");
		itsGrantOption.addTokens(0, new int[] { Tokenizer.TOK_WITH, Tokenizer.TOK_GRANT, Tokenizer.TOK_OPTION });
	}

	@Override
	public int getSort() {
		return 8;
	}

	public final boolean eatGrantOption(final List<Token> tok) {
		final int i = tok.size() - 3;
		// Only the last three tokens are tried, so the option is removed only at the end of the
		// statement; with fewer than three tokens i is negative and nothing is matched.
		if (i >= 0 && itsGrantOption.match(tok.subList(i, i + 3), null) >= 0) {
			// Each remove shifts the rest left, so removing at the same index three times drops
			// all three tokens.
			tok.remove(i);
			tok.remove(i);
			tok.remove(i);
			return true;
		}
		return false;
	}

	/**
	 * Returns group i of a null-separated list as a view: for [a, b, null, c] index 0 gives [a,
	 * b], index 1 gives [c] and index 2 gives null.
	 */
	public static List<Token> get(final List<Token> tok, final int i) {
		int istart = 0;
		int iend = -1;
		for (int ii = 0; ii <= i; ii++) {
			istart = iend + 1;
			iend += 1;
			while (iend < tok.size() && tok.get(iend) != null)
				iend++;
		}
		if (iend > tok.size()) {
			return null;
		}
		return tok.subList(istart, iend);
	}

	/**
	 * Splits a grant token list into privileges, objects and users, with null closing each group;
	 * whitespace-like tokens TOK_COMMA are skipped.
	 */
	public static void splitGrant(final List<Token> tok, final List<Token> privs, final List<Token> objects, final List<Token> users) {
		int i = 0;
		Token t = null;
		// Privileges get a lowercased normalized value; a comma closes the current group with a
		// null, but the group still open when ON or TO is reached gets no null, which get handles
		// because it also stops at the list end.
		priv: while (i < tok.size()) {
			while (i < tok.size()) {
				t = tok.get(i);
				switch (t.getToken()) {
				case Tokenizer.TOK_ON:
				case Tokenizer.TOK_TO:
					break priv;
				case Tokenizer.TOK_COMMA:
					i++;
					break;
				default:
					t.setNormalizedValue(t.getValue().toLowerCase());
					privs.add(t);
					i++;
					continue;
				}
				break;
			}
			privs.add(null);
		}
		// t still holds the token that stopped the privilege loop, so objects are collected only
		// when that token was ON.
		if (t.getToken() == Tokenizer.TOK_ON) {
			i++;
			objects: while (i < tok.size()) {
				while (i < tok.size()) {
					t = tok.get(i);
					switch (t.getToken()) {
					case Tokenizer.TOK_TO:
						break objects;
					case Tokenizer.TOK_COMMA:
						// Only commas at or above the nesting depth of the first token separate
						// objects.
						if (t.getParLevel() <= tok.get(0).getParLevel()) {
							i++;
							break;
						}
						// a comma inside parentheses, as between a function's argument types, stays
						// in its object
					default:
						objects.add(t);
						i++;
						continue;
					}
					break;
				}
				objects.add(null);
			}
		}
		// Skips the TO token; when there is no TO, the earlier loops run to the end, users stay
		// empty and the exception below is thrown.
		i++;
		while (i < tok.size()) {
			while (i < tok.size()) {
				t = tok.get(i);
				switch (t.getToken()) {
				case Tokenizer.TOK_COMMA:
					i++;
					break;
				default:
					users.add(t);
					i++;
					continue;
				}
				break;
			}
			users.add(null);
		}
		// Every user group, including the last, was closed with a null, so only the final one is
		// dropped here.
		if (users.size() > 0) {
			users.remove(users.size() - 1);
		} else {
			throw new RuntimeException("Missing to in grant");
		}
	}

	/**
	 * True when the grant has no TOK_ON part, or a TOK_POINT token comes after it but before TOK_TO.
	 */
	public boolean isDbaGrant(final DbItemParse<? extends DbItem> dip) {
		final List<Token> tok = dip.getTokenSource();
		final int iOn = Token.find(tok, 0, Tokenizer.TOK_ON);
		if (iOn < 0) {
			return true;
		}
		final int iTo = Token.find(tok, iOn + 1, Tokenizer.TOK_TO);
		final int iPoint = Token.find(tok, iOn + 1, Tokenizer.TOK_POINT);
		// When no TO follows ON, iTo is -1 and this test fails for any dot, so the result is
		// false.
		if (iPoint >= 0 && iPoint < iTo) {
			return true;
		}
		return false;
	}
}
