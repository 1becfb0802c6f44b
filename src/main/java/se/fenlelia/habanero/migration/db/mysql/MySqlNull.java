/*
 * Represents a MySQL column NULL or NOT NULL constraint. Its source text is written unchanged with
 * a fixed order value of 2, it sorts with its column through Column.getSrcSort, and dump writes
 * nothing.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Null;
import se.fenlelia.habanero.migration.gen.GenSrc;

public class MySqlNull extends Null {
  public MySqlNull(se.fenlelia.habanero.migration.db.Database theDb) {
    super(theDb);
  }

  @Override
  public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
    return 2;
  }

  @Override
  public String getGenSrcSort(DbItemParse<? extends DbItem> item, int order) {
    return Column.getSrcSort(item, order);

  }

  @Override
  public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
    if (item.isGenerated())
      return;
    gen.write(item, getGenSrcOrder(item), null, item.getSource(), null, 2);
  }

  /**
   * The order passed in is ignored, and the base XML sort key is always built with 61.
   */
  @Override
  public String getGenXmlSort(DbItemParse<? extends DbItem> item, int order) {
    return super.getGenXmlSort(item, 61);
  }

  @Override
  public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {

  }
}
