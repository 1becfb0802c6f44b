/*
 * Parses foreign key constraints and decides when they must be rebuilt. parseMatchStart skips
 * constraint wrappers and matches FOREIGN KEY under a table or REFERENCES under a column.
 * parseSave gathers tokens until the father reports the item's end or the nesting level drops.
 * With generateItems set, normalize adds a generated table entry for the referenced table and
 * hangs an XREF_FK copy of the constraint under it. dependingObjectChanged reports a change when
 * the referenced table is deleted, a referenced column is updated, or the matching primary or
 * unique key is altered.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public abstract class ForeignKey extends DbItem {
	private static final Matcher itsMatcherTable = new Matcher();
	static {
		itsMatcherTable.addTokens(0, new int[] { Tokenizer.TOK_FOREIGN, Tokenizer.TOK_KEY });
	}
	private static final Matcher itsMatcherColumn = new Matcher();
	static {
		itsMatcherColumn.addTokens(0, new int[] { Tokenizer.TOK_REFERENCES });
	}

	public ForeignKey(Database theDb) {
		super(theDb, "CONSTR_FK", "ConstraintForeignKey");
	}

	@Override
	public int getSort() {
		return 3;
	}

	@Override
	public boolean dependingObjectChanged(DbItemParse<? extends DbItem> item) {
		DatabaseParse db = item.getDatabase();
		List<Token> tok = item.getTokenSource();
		// The referenced table name is taken two tokens before the group found by findParent, and
		// the text around that group is compared with the key ids of that table.
		int[] ref = Token.findParent(tok, 1);
		if (ref != null) {
			String refTable = tok.get(ref[0] - 2).getValue();
			if (db.isReferenceDelete(refTable))
				return true;
			List<String> cols = Token.getColumns(item, 1);
			for (String col : cols) {
				if (db.isReferenceUpdateColumn(refTable, col))
					return true;
			}
			Tokenizer tk = item.getTokenizer();
			String rid = tk.toStringAll(tok, ref[0] - 1, ref[1] + 1, 512);
			DbItemParse<? extends DbItem> table = db.findDownId(Table.class, refTable, 1);
			if (table != null) {
				DbItemParse<? extends DbItem>[] constrPks = table.findDown(PrimaryKey.class, 1);
				for (DbItemParse<? extends DbItem> constr : constrPks) {
					if (constr.getId().equals(rid)) {
						// Only the first key whose id equals the referenced text decides: its
						// alter-diff flag gives the answer and the search stops there either way.
						if (constr.isAlterDiff(536870912))
							return true;
						else
							break;
					}
				}
				DbItemParse<? extends DbItem>[] constrUqs = table.findDown(Unique.class, 1);
				for (DbItemParse<? extends DbItem> constr : constrUqs) {
					if (constr.getId().equals(rid)) {
						if (constr.isAlterDiff(536870912))
							return true;
						else
							break;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) throws ParseException {
		if (generateItems) {
			List<Token> tok = ip.getTokenSource();
			int[] par = Token.findParent(tok, 1);
			if (par != null) {
				// The generated table is marked '9' and processed, and both its id and name are
				// the referenced table name.
				DbItemParse<? extends DbItem> tab = Database.createItem(ip.getDatabase(), "TAB", ip.getDatabase());
				tab.setGenerated('9');
				tab.setId(tok.get(par[0] - 2).getValue());
				tab.setName(tab.getId());
				tab.setIsProcessed();
				DbItemParse<? extends DbItem> xref = Database.createItem(ip.getDatabase(), "XREF_FK");
				// The XREF_FK item copies the constraint's tokens, id and name, so the referenced
				// table holds an entry for each foreign key that points at it.
				xref.moveTo(tab);
				xref.setGenerated('9');
				xref.addSource(ip.getTokenSource());
				xref.setId(ip.getId());
				xref.setName(ip.getName());
			}
		}
	}

	@Override
	public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
		// Constraint and status wrappers are skipped, so the match depends on the table or column
		// that really owns the key.
		while (father.getDbItem() instanceof Constraint || father.getDbItem() instanceof ConstraintStatus)
			father = father.getFather();
		if (father.getDbItem() instanceof Table)
			return itsMatcherTable.match(p, theExpected);
		else if (father.getDbItem() instanceof Column)
			return itsMatcherColumn.match(p, theExpected);
		else
			return -2;
	}

	@Override
	public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
		int starti = i;
		// Skips the optional leading TOK_FOREIGN token along with the start token.
		if (p.getToken(i).getToken() == Tokenizer.TOK_FOREIGN)
			++i;
		++i;
		int parLev = dip.getParseStartToken().getParLevel();
		Token t = p.getToken(i);
		int match = 0;
		// Stops at the end of input or at a token whose parenthesis level is lower than the start
		// token's.
		while (t != null && parLev <= t.getParLevel()) {
			if (i > starti) {
				match = dip.getFather().getDbItem().parseMatchInside(parLev, dip.getFather(), p, i, this);
				if (match != 0) { // found the end of this item
					break;
				}
			}
			++i;
			t = p.getToken(i);
		}
		// The source runs from the start token up to, but not including, the token that ended the
		// item, and -i hands that index back.
		dip.addSource(p.toList(starti, i));
		return -i;
	}

}
