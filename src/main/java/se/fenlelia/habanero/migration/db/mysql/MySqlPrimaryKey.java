/*
 * Handles a MySQL primary key. rephrase turns a column-level PRIMARY KEY into a table-level key
 * with a column list and a name, and normalize sets the id from that column list and can add NOT
 * NULL constraints to the key's columns. genDiffSrc writes the key inside the table's source,
 * while genDiffAlter writes ALTER TABLE statements. Sorting defers to the father table, so the
 * key's output stays with its table.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Null;
import se.fenlelia.habanero.migration.db.PrimaryKey;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlPrimaryKey extends PrimaryKey {
  public MySqlPrimaryKey(se.fenlelia.habanero.migration.db.Database theDb) {
    super(theDb);
  }

  /**
   * Nothing is written when the father table itself has alter difference 1. Otherwise difference 4
   * writes "add constraint" with the key's name, and difference 1 writes "drop primary key", which
   * needs no name because a MySQL table has at most one primary key.
   */
  @Override
  public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
    DbItemParse<? extends DbItem> tab = item.getFather();
    if (tab.isAlterDiff(1))
      return;
    if (item.isAlterDiff(4)) {
      gen.write(item, 11, null, "alter table " + tab.getName() + " add constraint "+item.getName()+" "+item.getSource()+"\n" + gen.getRunDelimiter(), null,
          0);
    }

    if (item.isAlterDiff(1)) {
      gen.write(item, 536870923, null, "alter table " + tab.getName() + " drop primary key" + "\n" + gen.getRunDelimiter(), null,
          0);
    }
  }

  @Override
  public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
    return 134217889;
  }

    @Override
    public String getGenSrcSort(DbItemParse<? extends DbItem> item,int order) {
      return item.getFather().getDbItem().getGenSrcSort(item.getFather(),order);
    }

  @Override
  public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
    // The leading comma appends the constraint to the table's column list in its create statement.
    gen.write(item, getGenSrcOrder(item), null, ",constraint " + item.getName() + " " + item.getSource(), null, 1);

  }

  @Override
  public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {

  }

  /**
   * For a column father such as id in table users, the item moves to users and "( id )" is
   * appended. For a table father, a token at index 2 that is not "(" is taken as the name and
   * removed. When there is no name, it defaults to the table name plus "_pk", for example
   * users_pk.
   */
  @Override
  public boolean rephrase(DbItemParse<? extends DbItem> ip) {
    List<Token> tok = ip.getTokenSource();
    Tokenizer tk = ip.getTokenizer();
    DbItemParse<? extends DbItem> father = ip.getFather();
    if (father.getDbItem() instanceof Column) {
      ip.moveTo(father.getFather());
      tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
      tok.add(tk.setTokenFromVar(father.getName()));
      tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
    } else if (tok.get(2).getToken() != Tokenizer.TOK_LPAREN) {
      ip.setName(tok.get(2).getNormalizedValue());
      tok.remove(2);
    }

    String name = ip.getName();
    if (name == null) {
      name = ip.getFather().getName() + "_pk";
    }
    // The name is inserted briefly as token 0 so that setName can read it from a token range, and
    // is then removed so the source carries no name.
    tok.add(0, tk.setTokenFromVar(name));
    ip.setName(tok, 0, 1);
    tok.remove(0);// remove name
    return true;
  }

  @Override
  public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
    List<Token> tok = ip.getTokenSource();
    int[] p = Token.findParent(tok, 0);
    ip.setId(tok, p[0] - 1, p[1] + 1);
    if (generateItems) {
      for (int i = p[0]; i < p[1]; i++) {
        DbItemParse<Column> col = (DbItemParse<Column>) ip.getFather().findDown(MySqlColumn.class, tok.get(i).getValue(), 1);
        if (col != null) {
          DbItemParse<? extends DbItem>[] dbiNull = col.findDown(Null.class, 1);
          if (dbiNull.length == 0) {
            Tokenizer tk = ip.getTokenizer();
            DbItemParse<? extends DbItem> nn = ip.getDatabase().getDbItem().getDbItemClass("CONSTR_NULL").createDbItemParse(col);
            List<Token> sqlNull = nn.getTokenSource();
            sqlNull.add(tk.setTokenFromKeyword(Tokenizer.TOK_NOT));
            sqlNull.add(tk.setTokenFromKeyword(Tokenizer.TOK_NULL));
            nn.setGenerated('9');
            nn.setLineCol(ip);
          }
        }
      }
    }
  }

  @Override
  public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
    // A single TOK_PRIMARY token is a primary key written on a column.
    if (p.size() == 1 && p.get(0).getToken() == Tokenizer.TOK_PRIMARY)
      return 0; // PK on column
    return -2;
  }
}
