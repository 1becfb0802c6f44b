/*
 * Models one sequence for the sequence diff tool: parsing a create statement and its attributes,
 * reading existing sequences from the schema, and writing source or alter scripts. parseSave
 * consumes the statement head, then hands each following attribute to the SEQATTR parser in
 * itsSubItems. rephrase removes the leading CREATE token, normalize names the item from the token
 * after it, and, when asked, adds generated default attributes. genDiffAlter and genDiffSrc put
 * the "create " prefix back and add the attribute sources.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Sequence;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class HsqldbSequence extends Sequence {
	/**
	 * Pattern 0 is CREATE followed by token 16777219; parseSave uses this pattern's length to work
	 * out how many head tokens to take.
	 */
	private final static Matcher itsMatcher = new Matcher();

	static {
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, 16777219 });
	}

	/**
	 * Parser kinds for the attributes after the sequence name, filled by the constructor with the
	 * SEQATTR kind.
	 */
	private final List<DbItem> itsSubItems = new ArrayList<DbItem>();

	public HsqldbSequence(final Database theDb) {
		super(theDb);
		addParseDbItem(itsSubItems, "SEQATTR");
	}

	@Override
	public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
		final DbItemParse<? extends DbItem>[] attr = item.findDown(HsqldbSequenceAttrib.class, 1);
		DbItemParse<? extends DbItem> attrAs = null;
		DbItemParse<? extends DbItem> attrStart = null;
		// The first pass only finds the AS attribute and the one led by token 16777220, so the
		// second pass can test the AS attribute whatever order the attributes appear in.
		for (final DbItemParse<? extends DbItem> attrItem : attr) {
			switch (attrItem.getTokenSource().get(0).getToken()) {
			case Tokenizer.TOK_AS:
				attrAs = attrItem;
				break;
			case 16777220:
				attrStart = attrItem;
				break;
			}
		}
		for (final DbItemParse<? extends DbItem> attrItem : attr) {
			switch (attrItem.getTokenSource().get(0).getToken()) {
			case Tokenizer.TOK_AS:
				break;
			case 16777220:
				// A change to the AS attribute (flag 2) also rewrites this attribute, because the
				// sequence is then dropped and created again below.
				if (attrItem.isAlterDiff(4) || attrAs.isAlterDiff(2)) {
					// Takes the diff counterpart's source when one exists and falls back to this
					// attribute's own source when it doesn't.
					final DbItemParse<? extends DbItem> attrVal = attrStart.getDiffItem() == null ? attrStart : attrStart.getDiffItem();
					gen.write(item, 3, null, "alter sequence " + item.getName() + ' ' + attrVal.getSource() + "\n" + gen.getRunDelimiter(),
							"5" + attrItem.getId(), 0);
				}
				break;
			default:
				// Generated default attributes are skipped on a sequence-level or AS change unless
				// the attribute itself carries flag 2.
				if ((attrItem.isAlterDiff(4) || attrAs.isAlterDiff(2)) && !attrItem.isGenerated() || attrItem.isAlterDiff(2))
					gen.write(item, 3, null, "alter sequence " + item.getName() + ' ' + attrItem.getSource() + "\n" + gen.getRunDelimiter(), "5" + attrItem.getId(),
							0);
			}
		}
		// The create statement includes the AS text only when that attribute was written in the
		// source and not generated.
		if (item.isAlterDiff(4) || attrAs.isAlterDiff(2))
			gen.write(item, 3, null, "create " + item.getSource() + (attrAs.isGenerated() ? "" : ' ' + attrAs.getSource()) + "\n" + gen.getRunDelimiter(), "0",
					0);
		// The drop is written under order 536870915, while the create and the alters use order 3.
		if (item.isAlterDiff(1) || attrAs.isAlterDiff(2))
			gen.write(item, 536870915, null, "drop sequence " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		return 134217848;
	}

	@Override
	public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
		// The item source no longer starts with CREATE after rephrase, so "create " is added here,
		// and getAttrib adds only the attributes that were written in the source.
		gen.write(item, getGenSrcOrder(item), null, "create " + item.getSource() + HsqldbSequenceAttrib.getAttrib(item) + ";", null, 0);
	}

	@Override
	public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
		ResultSet rs = null;
		try {
			StringBuilder sb = null;
			final String dumpUser = database.getSchemaName();
			// next_value is written out as the start value, so a dumped sequence restarts at its
			// current next value and not at its first one.
			c.prepareStatement("select a.sequence_name, a.increment, a.data_type, a.cycle_option, a.next_value, a.minimum_value, a.maximum_value from information_schema.sequences a where a.sequence_schema = ?");
			c.setString(1, dumpUser);
			rs = c.execute();
			while (rs.next()) {
				final String aSeq = rs.getString(1);
				final int increment = rs.getInt(2);
				final String datatype = rs.getString(3);
				final String cycle = rs.getString(4);
				final String start = rs.getString(5);
				final String minValue = rs.getString(6);
				final String maxValue = rs.getString(7);
				// One builder is reused for every row and cleared with setLength(0) each time.
				if (sb == null)
					sb = new StringBuilder();
				else
					sb.setLength(0);
				sb.append(aSeq);
				sb.append(":create sequence ");
				sb.append(aSeq);
				sb.append(" start with ");
				sb.append(start);
				sb.append(" as ");
				sb.append(datatype);
				// An increment of 1 is left out of the text, so it matches the generated default
				// increment of "1".
				if (increment != 1) {
					sb.append(" increment by ");
					sb.append(increment);
				}
				// Only a cycle_option that starts with 'Y' adds " cycle"; a null or empty value
				// adds nothing.
				if (cycle != null && cycle.length() > 0 && cycle.charAt(0) == 'Y')
					sb.append(" cycle");
				sb.append(" minvalue ");
				sb.append(minValue);
				sb.append(" maxvalue ");
				sb.append(maxValue);
				sb.append(';');
				res.add(sb.toString());
			}
		} finally {
			if (rs != null)
				rs.close();
		}
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
		final List<Token> tok = ip.getTokenSource();
		// Removes CREATE so that the first token is 16777219 and the name sits at index 1 when
		// normalize reads it.
		if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE)
			tok.remove(0);
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
		final List<Token> tok = ip.getTokenSource();
		// Marking the token as an identifier lets HsqldbToken upper-case a name that is also a
		// keyword.
		tok.get(1).setIsIdentifier(true);
		ip.setName(tok.get(1).getNormalizedValue());
		ip.setId(ip.getName());
		if (generateItems)
			HsqldbSequenceAttrib.createGens(ip);
	}

	@Override
	public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error) throws IOException, ParseException {
		// For pattern 0, which has 2 tokens, sz is 3: CREATE, token 16777219 and the sequence
		// name.
		final int sz = itsMatcher.get(matchedId).length + 1;
		final int parLev = dip.getParseStartToken().getParLevel();
		dip.addSource(p.toList(i, i + sz));
		i += sz;
		Parser.MatchInfo m = null;
		Token t = p.getToken(i);
		while (t != null) {
			// The loop stops when the parent item reports 2 from parseMatchInside or when no
			// attribute pattern matches at position i.
			if (dip.getFather().getDbItem().parseMatchInside(parLev, dip, p, i, this) == 2)
				break;
			m = p.parseMatchStart(i, dip, itsSubItems, null);
			if (m.itsClass == null)
				break;
			i = p.parse(i, dip, itsSubItems, error);
			t = p.getToken(i);
		}
		return -i;
	}
}
