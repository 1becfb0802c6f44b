/*
 * Turns a file revision line into reference data. parseMatchStart accepts a column-1 line that
 * starts with a code token followed by a string, and parseSave keeps every token on that source
 * line. rephrase names the item after its file (or "-") and drops the tokens before the first
 * string. normalize stores a name/value pair through ReferenceMetadata.insertIntoZdzo and removes
 * the item from the tree. For output, genRefdataSrc rebuilds a #revision line from the stored row,
 * and genRefdataXml builds a temporary item from it and emits XML.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.IReferenceData;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

// a special class as a child to database
public class FileRevision extends DbItem implements IReferenceData {
	private static final Matcher itsMatcher = new Matcher();
	static {
		itsMatcher.addTokens(0, new int[] { 0x18001002, Tokenizer.TOKEN_STRING });
	}

	public FileRevision(Database theDb) {
		super(theDb, "REVISION", "Revision");
	}

	@Override
	public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
	}

	@Override
	public boolean rephrase(DbItemParse<? extends DbItem> ip) {
		List<Token> tok = ip.getTokenSource();
		ip.setLineCol();
		ip.setName(ip.getFilename() == null ? "-" : ip.getFilename());
		while (tok.size() > 0 && tok.get(0).getToken() != Tokenizer.TOKEN_STRING) {
			tok.remove(0);
		}
		return true;
	}

	@Override
	public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
		List<Token> tok = ip.getTokenSource();
		String name;
		String value;
		// With two strings, the first is the name and the second the value. With one string, the
		// file name set in rephrase is the name, so a lone 'x' in f.sql stores name f.sql and
		// value x.
		if (tok.size() > 1) {
			name = tok.get(0).getValue();
			value = tok.get(1).getValue();
		} else {
			name = ip.getName();
			value = tok.get(0).getValue();
		}
		ReferenceMetadata.insertIntoZdzo(ip, getDbType(), null, name, null, value, true);
		// Once its pair is in the reference metadata, the item leaves the tree and the stored row
		// is what later generation works from.
		ip.remove();
	}

	@Override
	public int getSort() {
		return 1;
	}

	@Override
	public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
		throw new RuntimeException("Should not happen " + getClass());
	}

	@Override
	public void genRefdataSrc(GenSrc gen, DbItemParse<? extends DbItem> refData, DbItemParse<? extends DbItem> info) {
		DbItemParse<? extends DbItem> db = refData.getDatabase();
		Tokenizer tk = db.getTokenizer();
		DbItemParse<? extends DbItem> rev = Database.Factory.createDbItemParse(this, db);
		rev.setName("");
		// Token 4 of the stored row is used as the name here and in genRefdataXml. The info tokens
		// form the value, or '' when there is no info.
		gen.write(rev, 0x10 << 24 | 0x14, null, "#revision " + refData.getTokenSource().get(4).getNormalizedValue() + " " + (info == null ? "''" : tk.toString(info.getTokenSource())), "0", 0);
	}

	@Override
	public String getGenXmlSort(DbItemParse<? extends DbItem> item, int order) {
		// Extends the father's XML sort key with '#' and this item's name: father key K and name
		// f.sql give K#f.sql.
		return item.getFather().getDbItem().getGenXmlSort(item.getFather(), order) + "#" + item.getName();
	}

	@Override
	public void genRefdataXml(GenXml gen, DbItemParse<? extends DbItem> refData, DbItemParse<? extends DbItem> info) {
		DbItemParse<? extends DbItem> dir = Database.Factory.createDbItemParse(this, refData.getFather());
		if (info != null)
			dir.addSource(info.getTokenSource());
		dir.setId(refData.getTokenSource(), 0, 0);
		dir.setName(refData.getTokenSource().get(4).getValue());
		dir.getDbItem().genDiffXml(gen, dir);
	}

	@Override
	public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
		if (p.get(0).getColumn() != 1)
			return -2;
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
		int line = p.getToken(i).getLine();
		int ii = i;
		// Collects tokens until the line number changes or input ends, then returns the negated
		// index of the first token not taken.
		while (p.getToken(ii) != null && p.getToken(ii).getLine() == line) {
			dip.addSource(p.getToken(ii));
			++ii;
		}
		return -ii;
	}
}
