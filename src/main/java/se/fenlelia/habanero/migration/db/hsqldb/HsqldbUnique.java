/*
 * Handles HSQLDB unique constraints. rephrase moves a column-level constraint up to its table with
 * a one-column list, names it from a short MD5 sum of the column list when it has no name, and
 * adds a generated unique index item. normalize uses that column list as the id. genDiffAlter
 * writes add and drop constraint statements, and genDiffSrc appends the constraint to the parent
 * table's source.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Unique;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class HsqldbUnique extends Unique {

	public HsqldbUnique(se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb);
	}

	/**
	 * For order 3 or -3 the sort key comes from the parent item, so the constraint sorts with its
	 * table; every other order uses the base class.
	 */
	public String getGenAlterSort(DbItemParse<? extends DbItem> item,int order) {
		switch(Math.abs(order)) {
		case 3:
			return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order);
			default:
				return super.getGenAlterSort(item, order);
		}
	}
	@Override
	public boolean dependingObjectChanged(DbItemParse<? extends DbItem> item) {
		// a rebuilt table (flag 16) gets it again, as HsqldbPrimaryKey does
		return item.getFather().isAlterDiff(16) || super.dependingObjectChanged(item);
	}

	/**
	 * The new and drop flags are checked separately, so an item with both flags set gets both
	 * statements.
	 */
	public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> item) {
		DbItemParse<? extends DbItem> tab = item.getFather();
		if (tab.isAlterDiff(1)) { // table dropped
			return;
		}
		if (item.isAlterDiff(4)) { // new
			gen.write(item, 11, null, "alter table " + tab.getName() + " add constraint " + item.getName() + ' ' + item.getSource() + '\n' + gen.getRunDelimiter(), null, 0);
		}
		if (item.isAlterDiff(1)) { // drop
			gen.write(item, 536870923, null, "alter table " + tab.getName() + " drop constraint " + item.getName() + '\n' + gen.getRunDelimiter(), null, 0);
		}
	}

	public  int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
		return 134217891;
	}
	
	public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
		// The source is written under the parent item with a leading comma, so the constraint is
		// emitted as one more element of the table definition.
		gen.write(item.getFather(), getGenSrcOrder(item), null, "," + item.getSource(), null, 1);
	}

	public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
	}

	public boolean rephrase(DbItemParse<? extends DbItem> ip) {
		List<Token> tok = ip.getTokenSource();
		Tokenizer tk = ip.getTokenizer();
		DbItemParse<? extends DbItem> father = ip.getFather();
		if (father.getDbItem() instanceof Column) {
			// column level constraint: move to the table and add the column list
			ip.moveTo(father.getFather());
			tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
			tok.add(tk.setTokenFromVar(father.getName()));
			tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
			// After the column name is appended in parentheses, Token.reParent is run over the
			// list again.
			Token.reParent(tok);
		}
		// The range from p[0] - 1 to p[1] + 1 around the first parenthesized group serves as the
		// column list for both the generated name and the index.
		int p[] = Token.findParent(tok, 0);
		if(p == null) for(int i = 0; i < tok.size(); i++) System.err.println("tok:" + i + " " + tok.get(i).getValue());
		
		String name = ip.getName();
		if(name == null) {
			// An unnamed constraint gets the parent's name, "__UK" and a short MD5 sum of the
			// column-list text, so the same columns on the same table give the same name.
			String colList = tk.toString(tok, p[0] - 1, p[1] + 1);
			String md5 = MD5Sum.getShortSum(colList, true, 5);
			name = ip.getFather().getName() + "__UK" + md5;
		}
		ip.setName(name);

		// generated unique index for the constraint
		DbItemParse<? extends DbItem> ind = ip.getDatabase().getDbItem().getDbItemClass("INDEX").createDbItemParse(ip.getDatabase());
		List<Token> indTok = ind.getTokenSource();
		indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_CREATE));
		indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_UNIQUE));
		indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_INDEX));
		indTok.add(tk.setTokenFromVar(name));
		indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_ON));
		indTok.add(tk.setTokenFromVar(ip.getFather().getName()));
		// addAll copies the Token references, so the index and the constraint share the same Token
		// objects.
		indTok.addAll(tok.subList(p[0] - 1, p[1] + 1));
		
		ind.setGenerated('9');
		ind.setLineCol(ip);

		return true;
	}


	
	public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
		List<Token> tok = ip.getTokenSource();
		int p[] = Token.findParent(tok, 0);
		// The id is the column-list text, so it does not depend on the constraint's name.
		String id = ip.getTokenizer().toStringAll(tok, p[0] - 1, p[1] + 1, 512);
		ip.setId(id);		
	}

	public int parseSave(DbItemParse<? extends DbItem> dip,Parser p, int i, int matchedId,PrintWriter error) throws IOException, ParseException {
		int j = super.parseSave(dip,p, i, matchedId,error);
		return j;
	}
	


}
