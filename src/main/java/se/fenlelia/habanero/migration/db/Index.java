/*
 * Base for index items: it sorts at rank 6 and reports a unique index as affected when its parent
 * table takes reference inserts or any of its columns takes reference updates. Any TOK_UNIQUE
 * token anywhere in the source makes the index unique.
 */
package se.fenlelia.habanero.migration.db;

import java.util.List;

import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public abstract class Index extends DbItem {

    public Index(final Database theDb) {
        super(theDb, "INDEX", "Index");
    }

    @Override
    public int getSort() {
        return 6;
    }

    @Override
    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
        if (isUniqueIndex(item)) {
            final DatabaseParse db = item.getDatabase();
            final DbItemParse<? extends DbItem> table = item.getFather();
            final String tableName = table.getName();
            // A reference insert on the table is enough; the column check below runs only without
            // one, and stops at the first column that takes reference updates.
            if (db.isReferenceInsert(tableName)) {
                return true;
            }
            final List<String> cols = Token.getColumns(item, 0);
            for (final String col : cols) {
                if (db.isReferenceUpdateColumn(tableName, col)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isUniqueIndex(final DbItemParse<? extends DbItem> ip) {
        // Unique when token TOK_UNIQUE appears anywhere in the source.
        return Token.find(ip.getTokenSource(), 0, Tokenizer.TOK_UNIQUE) >= 0;
    }

}
