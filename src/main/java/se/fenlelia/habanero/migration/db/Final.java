/*
 * Holds last-stage work for alter script generation. It is never matched from source, because
 * parseMatchStart returns -2, and it writes no XML. genDiffAlter walks the reference-data items
 * under the database and groups adjacent CONVERT rows flagged "1" that share a table and row id.
 * Each group becomes one temporary CONVERT item under a temporary table, which is handed to that
 * item's own genDiffAlter. It then writes one --ChangesUser line per user counted by the
 * generator.
 */
package se.fenlelia.habanero.migration.db;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class Final extends DbItem {
	public Final(Database theDb) {
		super(theDb, "FINAL", "Final");
	}

	@Override
	public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
	}

	@Override
	public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
		ip.setId(ip.getTokenSource(), 0, 0);
	}

	@Override
	public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
		return 2 << 24;
	}

	@Override
	public String getGenAlterSort(DbItemParse<? extends DbItem> item, int order) {
		// Drops the leading digit of 100 + order, so order 2 gives "02" and orders below 100 give
		// two-digit keys in numeric order.
		return Integer.toString(100 + order).substring(1);
	}

	@Override
	public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> item) {
		Tokenizer tk = item.getTokenizer();
		String tinfos = getDatabase().COLUMN_INFO;
		DbItemParse<? extends DbItem>[] refdata = item.getDatabase().findDown(ReferenceData.class, 2);
		for (int i = 0; i < refdata.length;) {
			DbItemParse<? extends DbItem> ref = refdata[i];
			List<Token> tok = ref.getTokenSource();
			// Rows are read by position: 0 for the kind, 4 for the table, 6 for the row id and 8
			// for the flag.
			if (tok.size() > 0 && tok.get(0).getValue().equals("CONVERT") && "1".equals(tok.get(8).getValue())) {
				// combine multiple lines with same table/row in one call
				String oldTab = tok.get(4).getValue();
				String oldId = tok.get(6).getValue();
				DbItemParse<? extends DbItem> tab = item.getDatabaseItem().getDbItemClass("TAB").createDbItemParse(item.getDatabase());
				tab.setName(oldTab);
				DbItemParse<? extends DbItem> convert = item.getDatabaseItem().getDbItemClass("CONVERT").createDbItemParse(tab);
				// The group's diff bits 4, 2 and 1 are copied from its first row only.
				int diff = refdata[i].isAlterDiff(4) ? 4 : 0;
				diff |= refdata[i].isAlterDiff(2) ? 2 : 0;
				diff |= refdata[i].isAlterDiff(1) ? 1 : 0;
				convert.setDiff(diff);
				convert.setName(oldId);
				// Grouping needs adjacent rows: the inner loop stops at the first row with another
				// table or id, and the outer loop picks that row up next.
				while (i < refdata.length && tok.get(0).getValue().equals("CONVERT") && oldTab.equals(tok.get(4).getValue()) && oldId.equals(tok.get(6).getValue())) {
					DbItemParse<? extends DbItem> infoCol = ref.findDown(ReferenceColumn.class, tinfos, 1);
					// A newline separates each row's text from the one before, so three rows give
					// three lines in one CONVERT source.
					String prefix = convert.getTokenSource().size() > 0 ? "\n" : "";
					List<Token> nyTok = Parser.parse(tk, prefix + infoCol.getTokenSource().get(0).getValue());
					convert.addSource(nyTok);
					++i;
					if (i < refdata.length) {
						ref = refdata[i];
						tok = ref.getTokenSource();
					}
				}
				Token.reParent(convert.getTokenSource());
				convert.getDbItem().genDiffAlter(gen, convert);
			} else {
				++i;
			}
		}
		Map<String, int[]> count = gen.getChangesCount();
		Iterator<String> userIter = count.keySet().iterator();
		while (userIter.hasNext()) {
			String user = userIter.next();
			item.setName(user);
			int[] ant = count.get(user);
			// The item's name is set to the user before each write, and only ant[0] of that user's
			// counts is written.
			gen.write(item, 2, null, "--ChangesUser:0:" + user + ": " + java.lang.Integer.toString(ant[0]), "0", 0);
		}
	}

	@Override
	public void genDiffXml(GenXml gen, DbItemParse<? extends DbItem> item) {
	}

	@Override
	public int getSort() {
		return 9;
	}

	@Override
	public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
		return -2;
	}
}
