/*
 * Stands for the database file's header item of kind DBFILE, which carries the database version.
 * normalize either reads the version from two string tokens or rebuilds the tokens from the
 * father's class name and the known version. The generators then write a fixed header line, a
 * "--DB:" source line and an XML declaration for it.
 */
package se.fenlelia.habanero.migration.db;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class DbFile extends DbItem {

	public DbFile(Database theDb) {
		super(theDb, "DBFILE", "Database");
	}

	@Override
	public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
	}

	@Override
	public void normalize(DbItemParse<?> ip, boolean generateItems) {
		List<Token> tok = ip.getTokenSource();
		// Two tokens of the same kind: the second one holds the database version
		if (tok.size() == 2 && tok.get(0).getToken() == Tokenizer.TOKEN_STRING && tok.get(1).getToken() == Tokenizer.TOKEN_STRING) {
			ip.getDatabase().setDatabaseVersion(tok.get(1).getValue());
		} else {
			Tokenizer tk = ip.getTokenizer();
			tok.clear();
			tok.add(tk.setTokenFromString(ip.getFather().getDbItem().getClass().getName()));

			String version = ip.getDatabase().getDatabaseVersion();
			if (version != null)
				tok.add(tk.setTokenFromString(version));
		}
		ip.setName(tok, 0, 0);
		ip.setFullSort("0");
	}

	@Override
	public int getSort() {
		return 0;
	}

	@Override
	public String getGenAlterSort(DbItemParse<?> item, int order) {
		return Integer.toString(100 + order).substring(1);
	}

	@Override
	public void genDiffAlter(GenAlter gen, DbItemParse<?> item) {
		gen.write(item, 0, null, "--Head:0:", "0", 0);
	}

	@Override
	public int getGenSrcOrder(DbItemParse<?> item) {
		return 1073741825;
	}

	@Override
	public void genDiffSrc(GenSrc gen, DbItemParse<?> item) {
		List<Token> tok = item.getTokenSource();
		gen.write(item.getFather(), getGenSrcOrder(item), null, "--DB:" + tok.get(0).getValue(), null, 0);
	}

	@Override
	public void genDiffXml(GenXml gen, DbItemParse<?> item) {
		// The XML declaration is always put in; generated items stop there, while others also
		// write their full token text.
		gen.putInside(item, 0, "0", "<?xml version=\"1.0\" encoding=\"utf-8\"?>", "0");
		if (item.isGenerated())
			return;

		gen.writeXml(item, "5", item.getTokenizer().toStringAll(item.getTokenSource(), 256));
	}

	@Override
	public int parseMatchStart(List<Token> p, DbItemParse<?> father, Map<Integer, Object> theExpected) {
		return -2;
	}
}
