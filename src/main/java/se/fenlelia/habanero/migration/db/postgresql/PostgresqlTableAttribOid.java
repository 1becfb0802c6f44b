/*
 * Models an oid clause attached to a table or another parent item. The matcher accepts TOK_WITH or
 * keyword 16777227 followed by 16777229, parseSave copies those two tokens into the source, and
 * normalize uses the first token as both name and id. It writes no alter statements and dumps
 * nothing. Its alter sort key and source order come from its parent, and genDiffSrc writes its
 * source under the parent item.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlTableAttribOid extends DbItem {

	private static final Matcher itsMatcher = new Matcher();

	static {
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_WITH, 16777229 });
		itsMatcher.addTokens(1, new int[] { 16777227, 16777229 });
	}

	public PostgresqlTableAttribOid(final se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb, "TABATTRIB_OID", "TableAttributeOid");
	}

	@Override
	public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database,
			final DatabaseConnection c, final String[] object,
			final List<String> res) throws SQLException {
	}

	@Override
	public String getGenAlterSort(
			final DbItemParse<? extends DbItem> item,
			final int order) {
		// The sort key is the parent's own key plus "/" and this item's id, giving "<parent
		// key>/<id>".
		return item.getFather().getDbItem()
				.getGenAlterSort(item.getFather(), order)
				+ '/' + item.getId();
	}

	@Override
	public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen,
			final DbItemParse<? extends DbItem> item) {
	}

	@Override
	public int getGenSrcOrder(
			final DbItemParse<? extends DbItem> item) {
		// Under a Table the order is fixed; under any other parent it is the parent's own order.
		if (item.getFather().getDbItem() instanceof Table)
			return 0x080000B9;
		return item.getFather().getDbItem()
				.getGenSrcOrder(item.getFather());
	}

	@Override
	public void genDiffSrc(GenSrc gen,
			DbItemParse<? extends DbItem> item) {
		// The source is always written under the parent item; only for a non-table parent is the
		// extra argument "5" passed.
		if (item.getFather().getDbItem() instanceof Table)
			gen.write(item.getFather(), getGenSrcOrder(item), null, item
					.getSource(), null, 0);
		else
			gen.write(item.getFather(), getGenSrcOrder(item), null, item
					.getSource(), "5", 0);
	}

	@Override
	public void normalize(
			final DbItemParse<? extends DbItem> ip,
			final boolean generateItems) {
		final List<Token> tok = ip.getTokenSource();
		// Both name and id are just the first token, so TOK_WITH and 16777227 forms are distinct
		// attributes.
		ip.setName(tok, 0, 0);
		ip.setId(tok, 0, 0);
	}

	@Override
	public int getSort() {
		return 1;
	}

	@Override
	public int parseMatchStart(final List<Token> p,
			final DbItemParse<? extends DbItem> father,
			final Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip,
			final Parser p, final int i, final int matchedId,
			final PrintWriter error) throws IOException, ParseException {
		final int starti = i;
		int ii = i;
		// Both patterns are two tokens long, so the clause spans i to i+2 and the method returns
		// -(i+2).
		final int sz = itsMatcher.get(matchedId).length;
		ii += sz;
		dip.addSource(p.toList(starti, ii));
		return -ii;
	}
}
