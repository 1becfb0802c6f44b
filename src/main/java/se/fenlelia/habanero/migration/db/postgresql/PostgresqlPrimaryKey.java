/*
 * Models a PostgreSQL primary key constraint inside the parsed item tree. Parsing starts only on a
 * lone PRIMARY token. rephrase lifts a column-level key up to its table as a parenthesised column
 * list and gives the key a name. normalize then sets the key's id from that list and, when items
 * are generated, adds NOT NULL items to the listed columns and a unique index named after the key.
 * Diff output writes add or drop constraint statements, and source output appends the constraint
 * to the parent table's definition, sorted with that table.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Null;
import se.fenlelia.habanero.migration.db.PrimaryKey;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlPrimaryKey extends PrimaryKey {

	public PostgresqlPrimaryKey(final Database theDb) {
		super(theDb);
	}

	@Override
	public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
		// a rebuilt father table (flag 16) gets the key again, as PostgresqlCheck does
		return item.getFather().isAlterDiff(16) || super.dependingObjectChanged(item);
	}

	@Override
	public void genDiffAlter(final GenAlter theGen, final DbItemParse<? extends DbItem> theItem) {
		final DbItemParse<? extends DbItem> tab = theItem.getFather();
		// The add statement uses the key's stored source, so after rephrase it reads like "alter
		// table t add constraint t_pk primary key ( id )".
		if (theItem.isAlterDiff(6)) {
			theGen.write(theItem, 11, null, "alter table " + tab.getName() + " add constraint " + theItem.getName() + " " + theItem.getSource() + '\n' + theGen.getRunDelimiter(),
					null, 0);
		}
		// The drop is written only when the table itself has no alter diff 1, so a key on a table
		// in that state gets no separate drop constraint statement.
		if (!tab.isAlterDiff(1) && theItem.isAlterDiff(3)) {
			theGen.write(theItem, 536870923, null, "alter table " + tab.getName() + " drop  constraint " + theItem.getName() + '\n' + theGen.getRunDelimiter(), null, 0);
		}
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> theItem) {
		return 134217889;
	}

	@Override
	public String getGenSrcSort(final DbItemParse<? extends DbItem> theItem, final int theGenSrcOrder) {
		// The key takes its sort string from its table's item class, so its source line sorts
		// together with the table's create statement.
		return theItem.getFather().getDbItem().getGenSrcSort(theItem.getFather(), theGenSrcOrder);
	}

	@Override
	public void genDiffSrc(final GenSrc theGen, final DbItemParse<? extends DbItem> theItem) {
		// The leading comma lets the constraint follow the column definitions inside the table's
		// create statement.
		theGen.write(theItem, getGenSrcOrder(theItem), null, "," + "constraint " + theItem.getName() + " " + theItem.getSource(), null, 1);
	}

	@Override
	public void dump(final DatabaseParse theDb, final DatabaseConnection theC, final String[] theObject, final List<String> theRes) throws SQLException {
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> theIP) {
		final List<Token> tok = theIP.getTokenSource();
		final Tokenizer tk = theIP.getTokenizer();
		final DbItemParse<? extends DbItem> father = theIP.getFather();
		// For a column-level key, the item moves to the table and the column name is appended in
		// parentheses, so "id int primary key" becomes the table-level form "primary key ( id )".
		if (father.getDbItem() instanceof Column) {
			theIP.moveTo(father.getFather());
			tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
			tok.add(tk.setTokenFromVar(father.getName()));
			tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
		}
		else if (tok.get(2).getToken() != Tokenizer.TOK_LPAREN) {
			theIP.setName(tok.get(2).getNormalizedValue());
			tok.remove(2);
		}
		String name = theIP.getName();
		// An unnamed key on table orders is named orders_pk.
		if (name == null) {
			name = theIP.getFather().getName() + "_pk";
		}
		// The name is pushed to the front only so setName can read it from the token list. It is
		// removed again right after, which leaves the source as it was.
		tok.add(0, tk.setTokenFromVar(name));
		theIP.setName(tok, 0, 1);
		tok.remove(0);
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> theIP, final boolean theGenerateItems) {
		final List<Token> tok = theIP.getTokenSource();
		// Going by the loop and the subList below, parent[0] is the first token inside the
		// parentheses and parent[1] is the closing one. The id therefore spans the column list
		// together with both parentheses.
		final int[] parent = Token.findParent(tok, 0);
		theIP.setId(tok, parent[0] - 1, parent[1] + 1);
		if (theGenerateItems) {
			for (int i = parent[0]; i < parent[1]; i++) {
				//create not null
				@SuppressWarnings("unchecked")
				final DbItemParse<Column> col = (DbItemParse<Column>) theIP.getFather().findDown(Column.class, tok.get(i).getValue(), 1);
				if (col != null) {
					final DbItemParse<? extends DbItem>[] dbiNull = col.findDown(Null.class, 1);
					// A NOT NULL item is generated only for a column that has no Null item yet, so
					// an explicit NULL or NOT NULL on that column is left alone.
					if (dbiNull.length == 0) {
						final Tokenizer tk = theIP.getTokenizer();
						final DbItemParse<? extends DbItem> nn = theIP.getDatabase().getDbItem().getDbItemClass("CONSTR_NULL").createDbItemParse(col);
						final List<Token> sqlNull = nn.getTokenSource();
						sqlNull.add(tk.setTokenFromKeyword(Tokenizer.TOK_NOT));
						sqlNull.add(tk.setTokenFromKeyword(Tokenizer.TOK_NULL));
						nn.setGenerated('9');
						nn.setLineCol(theIP);
					}
				}
			}
			//create index
			final Tokenizer tk = theIP.getTokenizer();
			final DbItemParse<? extends DbItem> ind = theIP.getDatabase().getDbItem().getDbItemClass("INDEX").createDbItemParse(theIP.getDatabase());
			final String indxName = theIP.getName();
			final List<Token> indTok = ind.getTokenSource();
			indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_CREATE));
			indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_UNIQUE));
			indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_INDEX));
			indTok.add(tk.setTokenFromVar(indxName));
			indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_ON));
			indTok.add(tk.setTokenFromVar(theIP.getFather().getName()));
			// The index reuses the key's parenthesised column list, which gives "create unique
			// index t_pk on t ( id )".
			indTok.addAll(tok.subList(parent[0] - 1, parent[1] + 1));
			ind.setGenerated('9');
			ind.setLineCol(theIP);
		}
	}

	@Override
	public int parseMatchStart(final List<Token> theTokens, final DbItemParse<? extends DbItem> theFather, final Map<Integer, Object> theExpected) {
		if (theTokens.size() == 1 && theTokens.get(0).getToken() == Tokenizer.TOK_PRIMARY) {
			return 0;
		}
		return -2;
	}

}
