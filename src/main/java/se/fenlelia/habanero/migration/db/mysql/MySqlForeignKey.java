/*
 * Handles MySQL foreign keys across parsing, comparison and script generation. rephrase turns a
 * column-level reference into a table-level key, and normalize then builds the key's id from its
 * column lists, names any unnamed key and can create a matching index. dependingObjectChanged and
 * sameSource decide whether an old and a new key differ. The genDiff methods emit either alter
 * statements or an inline constraint for the table body.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.ForeignKey;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.StartEnd;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlForeignKey extends ForeignKey {

	public MySqlForeignKey(final Database theDb) {
		super(theDb);
	}

	@Override
	public boolean dependingObjectChanged(DbItemParse<? extends DbItem> ip) {
		// A key counts as changed when its table does, when it was renamed against its diff item,
		// or when a character set under one of its own columns changed; otherwise the base class
		// decides.
		if (ip.getFather().isAlterDiff(16))
			return true;
		if (ip.getDiffItem() != null && !ip.getName().equals(ip.getDiffItem().getName()))
			return true;

		// Only the first parenthesized list is scanned, so the character sets of the referenced
		// columns are not checked here.
		List<DbItemParse<? extends Column>> cols = DbItem.getColumnsFromParenthes(ip, 0);

		for (DbItemParse<? extends Column> col : cols) {
			DbItemParse<? extends DbItem>[] charSets = col.findDown(MySqlCharacterSet.class, 1);
			for (DbItemParse<? extends DbItem> charSet : charSets) {
				if (charSet.isAlterDiff(2)) {
					return true;
				}
			}
		}

		return super.dependingObjectChanged(ip);
	}

	@Override
	public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> loop) {
		DbItemParse<? extends DbItem> tab = loop.getFather();
		// The two checks are independent, so one pass can write both an add of the new definition
		// and a drop.
		if (loop.isAlterDiff(6)) {
			gen.write(loop, 13, null, "alter table " + tab.getName() + " add constraint " + loop.getName() + " " + loop.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
		}
		if (loop.isAlterDiff(3)) {
			// The drop names the diff item, because the old constraint may carry a different name
			// from the new one.
			gen.write(loop, 536870925, null, "alter table " + tab.getName() + " drop foreign key " + loop.getDiffItem().getName() + "\n" + gen.getRunDelimiter(), null, 0);
		}
	}

	@Override
	public int getGenSrcOrder(DbItemParse<? extends DbItem> loop) {
		return 134217890;
	}

	@Override
	public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> loop) {
		// The leading comma lets the constraint follow earlier entries inside the create table
		// column list.
		gen.write(loop, getGenSrcOrder(loop), null, ",constraint " + loop.getName() + " " + loop.getSource(), "", 1);
	}

	@Override
	public String getGenXmlSort(DbItemParse<? extends DbItem> loop, int order) {
		// The caller's order is ignored and 69 is always used.
		return super.getGenXmlSort(loop, 69);
	}

	@Override
	public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
	}

	@Override
	public boolean rephrase(DbItemParse<? extends DbItem> ip) {
		List<Token> tok = ip.getTokenSource();
		DbItemParse<? extends DbItem> father = ip.getFather();
		Tokenizer tk = ip.getTokenizer();
		// A column-level reference becomes a table-level foreign key on that column
		if (father.getDbItem() instanceof Column) {
			// For a reference under column cust_id, the tokens FOREIGN KEY ( cust_id ) are put in
			// front of the existing source.
			tok.add(0, tk.setTokenFromKeyword(Tokenizer.TOK_FOREIGN));
			tok.add(1, tk.setTokenFromKeyword(Tokenizer.TOK_KEY));
			tok.add(2, tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
			tok.add(3, tk.setTokenFromVar(ip.getFather().getName()));
			tok.add(4, tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
			// After the rewrite the key is reparented from the column to that column's table.
			ip.moveTo(father.getFather());
		}
		return true;
	}

	@Override
	public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) throws ParseException {
		List<Token> tok = ip.getTokenSource();
		String name = ip.getName();
		Tokenizer tk = ip.getTokenizer();

		int fkSrc[];
		int fkTo[];

		// The id covers the first parenthesized list widened by one token on each side, plus the
		// second list reached back two tokens to include the referenced table name, as sameSource
		// also assumes.
		fkSrc = Token.findParent(tok, 0);
		fkTo = Token.findParent(tok, 1);

		List<Token> t2 = new ArrayList<Token>();
		int start1 = fkSrc[0] - 1;
		int end1 = fkSrc[1] + 1;
		int start2 = fkTo[0] - 2;
		int end2 = fkTo[1] + 1;

		t2.addAll(tok.subList(start1, end1));
		t2.addAll(tok.subList(start2, end2));
		ip.setId(t2, 0, t2.size());

		if (name == null) {
			// An unnamed key on table orders gets a name of the form orders_f followed by a short
			// MD5 sum of its id, so the same definition always yields the same name.
			name = ip.getFather().getName() + "_f" + MD5Sum.getShortSum(ip.getId(), false, 5);
		}

		if (generateItems) {
			// The generated index shares the key's name and reuses the same first-list token span,
			// giving INDEX name ON table ( cols ).
			DbItemParse<? extends DbItem> indx = ip.getDatabase().getDbItem().getDbItemClass("INDEX").createDbItemParse(ip.getDatabase());
			List<Token> itok = new ArrayList<Token>();
			indx.setGenerated('9');
			itok.add(tk.setTokenFromKeyword(Tokenizer.TOK_INDEX));
			itok.add(tk.setTokenFromVar(name));
			itok.add(tk.setTokenFromKeyword(Tokenizer.TOK_ON));
			itok.add(tk.setTokenFromVar(ip.getFather().getName()));
			itok.addAll(tok.subList(start1, end1));
			indx.addSource(itok);
			indx.setLineCol(ip);
		}
		// setName takes a token range, so the name is pushed as a temporary first token and then
		// removed to leave the source unchanged.
		tok.add(0, tk.setTokenFromVar(name));
		ip.setName(tok, 0, 1);
		tok.remove(0);

		super.normalize(ip, generateItems);
	}

	@Override
	public boolean sameSource(DbItemParse<? extends DbItem> di, DbItemParse<? extends DbItem> di2) {
		List<Token> tok = di2.getTokenSource();
		// Without both parenthesized lists there is nothing to align, and the base comparison is
		// used.
		int par0[] = Token.findParent(tok, 0);
		int par1[] = Token.findParent(tok, 1);
		if (par0 == null || par1 == null)
			return super.sameSource(di, di2);
		List<Long> l0 = Token.splitComma(par0[0], par0[1], tok);
		List<Long> l1 = Token.splitComma(par1[0], par1[1], tok);
		// For foreign key (a,b) references t(x,y) the array holds five start positions: a, b, the
		// table name t, x and y.
		int[] tabInd = new int[l0.size() + 1 + l1.size()];
		for (int i = 0; i < l0.size(); i++) {
			tabInd[i] = StartEnd.getStart(l0.get(i));
		}
		tabInd[l0.size()] = par1[0] - 2 /* tablename */;
		for (int i = 0; i < l1.size(); i++) {
			tabInd[l0.size() + 1 + i] = StartEnd.getStart(l1.get(i));
		}

		Boolean r = MySqlTable.compareSourceTableNameCaseInsensitive(di, di2, tabInd);
		// A null result means the case-insensitive check could not decide, so the base comparison
		// is used.
		if (r == null)
			return super.sameSource(di, di2);
		return r;
	}
}
