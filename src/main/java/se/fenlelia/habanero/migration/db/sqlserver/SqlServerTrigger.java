/*
 * Handles SQL Server triggers. The matcher recognizes "create trigger", parseSave hands the
 * statement to SqlServerCode, and the body is parsed as a CODE item. rephrase reads the table
 * after ON and moves the trigger under a generated table item with that id, so the trigger has a
 * father. dependingObjectChanged reports a change when that father carries flag 16, the flag
 * SqlServerTable.compareFinal sets for a rebuilt table. Source scripts write "create" plus the
 * source, then "go".
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Trigger;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerTrigger extends Trigger {

    private final Matcher itsMatcher;
    /**
     * The only child item kind is CODE, which holds the trigger body.
     */
    private final List<DbItem> itsTriggerItems = new ArrayList<DbItem>();
    public SqlServerTrigger(Database theDb) {
        super(theDb);
        itsTriggerItems.add(theDb.getDbItemClass("CODE"));

        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_TRIGGER });
    }

    @Override
    public boolean dependingObjectChanged(DbItemParse<? extends DbItem> item) {
        // Relies on rephrase having given the trigger a table father. A rebuilt table is renamed
        // away and dropped, and dropping a table drops its triggers, so they must be created
        // again.
        if (item.getFather().isAlterDiff(16)) {
            return true;
        }
        return false;
    }

    @Override
    public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> item) {
        // The alter script comes from the shared SqlServerCode.diffCode with the object word
        // "trigger".
        SqlServerCode.diffCode(gen, item, 14, "trigger");
    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
        // Every trigger gets the same fixed order value, and genDiffSrc writes both of its
        // statements under it.
        return 134217768;
    }

    @Override
    public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
        int order = getGenSrcOrder(item);
        String sort = getGenSrcSort(item, order);
        gen.write(item, order, sort, "create " + item.getSource(), "1", 0);
        // CREATE TRIGGER must be the first statement in its batch, so "go" closes the batch after
        // it.
        gen.write(item, order, sort, "go", "9", 0);
    }

    @Override
    public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
    }

    @Override
    public boolean rephrase(DbItemParse<? extends DbItem> ip) throws ParseException {
        List<Token> tok = ip.getTokenSource();
        // The table after "on" becomes the trigger's father
        int ion = Token.find(tok, 0, Tokenizer.TOK_ON);
        if (ion >= 0) {
            DatabaseParse db = ip.getDatabase();
            // Assumes a token follows ON. Marking it as an identifier keeps the original text of a
            // table name that is also a keyword.
            tok.get(ion + 1).setIsIdentifier(true);
            String tabName = tok.get(ion + 1).getNormalizedValue();
            DbItemParse<? extends DbItem> tab = getDatabase().getDbItemClass("TAB").createDbItemParse(db);
            // The mark '9' is the one SqlServerTable.genDiffAlter skips, so this father writes no
            // table script.
            tab.setGenerated('9');
            tab.setId(tabName);
            tab.setIsProcessed();
            // The trigger is moved under the new table item, which later checks reach through
            // getFather().
            ip.moveTo(tab);
        }
        return true;
    }

    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        // Normalize assumes at least two tokens remain after the optional leading token TOK_CREATE is
        // removed.
        if (tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
            tok.remove(0); /* create */
        }
        // After CREATE is removed, token 0 is TRIGGER and token 1 is the name. For example,
        // "create trigger trg_upd on t ..." gives the id and name "trg_upd".
        tok.get(1).setIsIdentifier(true);
        ip.setId(tok.get(1).getNormalizedValue()); /* triggernamne */
        ip.setName(ip.getId()); /* triggernamne */
    }

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip) {
        return itsTriggerItems;
    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
         // Uses the same saving routine as other SQL Server code objects.
         return SqlServerCode.parseSaveBaseObject(dip, p, i, matchedId, error);
    }

    @Override
    public boolean parseUseDefaultEnd() {
        return false;
    }
}
