/*
 * Holds the Oracle parse state. It treats a semicolon as a statement end, keeps column ids keyed
 * by "table.column", and stores the schema name found while parsing.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.util.HashMap;
import java.util.Map;

import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class DatabaseParse extends se.fenlelia.habanero.migration.db.DatabaseParse {

    private String itsParsedSchemaName;

    /**
     * Created on the first setColumnId call; a column must be set before getColumnId reads it.
     */
    private Map<String, Long> itsColumnIds = null;

    public DatabaseParse(final se.fenlelia.habanero.migration.db.Database item, final DbItemParse<? extends DbItem> theFather) {
        super(item, theFather);
    }

    @Override
    public boolean isExecute(final Token tok) {
        // Token TOK_SEMICOLON always ends a statement here, in addition to the base terminators.
        if (tok.getToken() == Tokenizer.TOK_SEMICOLON) return true;
        return super.isExecute(tok);
    }

    public void setColumnId(final String table, final String colName, final long colId) {
        if (itsColumnIds == null) itsColumnIds = new HashMap<String, Long>();
        // Table EMP with column ID gives the key "EMP.ID"; setting the same pair again replaces
        // the earlier id.
        itsColumnIds.put(table + "." + colName, colId);
    }

    public long getColumnId(final String table, final String colName) {
        return itsColumnIds.get(table + "." + colName).longValue();
    }

    public void setParsedSchemaName(final String schemaName) {
        itsParsedSchemaName = schemaName;
    }

    public String getParsedSchemaName() {
        return itsParsedSchemaName;
    }

}
