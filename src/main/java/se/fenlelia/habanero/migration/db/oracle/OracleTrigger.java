/*
 * Handles CREATE [OR REPLACE] TRIGGER statements. parseSave keeps the header up to DECLARE or
 * BEGIN as source and hands the body to the parser, whose items are CODE children. rephrase
 * removes CREATE and, when ON names a table, moves the trigger under a table item built for that
 * name, so the trigger's father is that table. normalize takes the id and name from the token
 * after TRIGGER, and genDiffSrc adds back the "create " that rephrase removed.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Trigger;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleTrigger extends Trigger {
    private final Matcher itsMatcher;
    /**
     * The children a trigger body may contain; parseItems returns this shared list to the parser.
     */
    private final List<DbItem> itsTriggerItems = new ArrayList<DbItem>();

    public OracleTrigger(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);        
        itsTriggerItems.add(theDb.getDbItemClass("CODE"));
        itsMatcher = new Matcher();
        // Both forms end in the trigger name; form 1 also accepts OR REPLACE.
        itsMatcher.addTokens(0, new int[]{Tokenizer.TOK_CREATE, Tokenizer.TOK_TRIGGER, Tokenizer.TOKEN_VAR});
        itsMatcher.addTokens(1, new int[]{Tokenizer.TOK_CREATE, Tokenizer.TOK_OR, OracleTokenizer.TOK_REPLACE, Tokenizer.TOK_TRIGGER, Tokenizer.TOKEN_VAR});

    }

    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
        // Triggers count as changed when their father carries alter-diff flag 16, the value
        // OracleTableAttrib sets after a tablespace move.
        if(item.getFather().isAlterDiff(16))
            return true;
        return false;
    }


    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        OracleCode.diffCode(gen, item, 14, "trigger");
    }
    
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217768;
    }
    
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final int ord = getGenSrcOrder(item);
        gen.write(item, ord, null, "create " + item.getSource(), "1", 0);
        // The "/" on its own line ends the PL/SQL block when the script runs.
        gen.write(item, ord, null, "/", "9", 0);
    }

    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object,final List<String> res) throws SQLException {
    }

    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        Database.eatOrReplace(tok, 1);

        // --Handle [CREATE [OR REPLACE]] TRIGGER SCHEMA.id ON SCHEMA.table
        // --Handle [CREATE [OR REPLACE]] TRIGGER id ON SCHEMA.table

        if(tok.get(0).getToken() == Tokenizer.TOK_CREATE)
            tok.remove(0);
        final int iOn = Token.find(tok, 0, Tokenizer.TOK_ON);
        // Without ON the token layout is left unchanged.
        if (iOn < 0) return true;

        switch (tok.get(iOn+1).getToken()) {
        case OracleTokenizer.TOK_SCHEMA:
        // Schema- and database-level triggers stay where they are; only table triggers are moved.
        case Tokenizer.TOK_DATABASE:
            break;
        default: {

            //Generate a dummy table marked as isProcessed
            final DbItemParse<? extends DbItem> tab = se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(ip.getDatabase().getDbItem().getDbItemClass("TAB"), ip.getDatabase());
            tab.setIsProcessed();
            // The table name is flagged as an identifier so it normalizes like a name and the
            // placeholder table's id can match the real table.
            tok.get(iOn+1).setIsIdentifier(true);
            tab.setId(tok, iOn+1, iOn+2);
            ip.moveTo(tab);
        }
        }
        return true;
    }

    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();

        //Generate Name
        tok.get(1).setIsIdentifier(true);
        ip.setId(tok, 1, 2);
        ip.setName(tok, 1, 2);
    }

    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }
    
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        // Synchronized because the list is shared by every trigger parsed; the CODE class is added
        // again if the list is empty.
        synchronized(itsTriggerItems) {
            if(itsTriggerItems.size() == 0)
                itsTriggerItems.add(ip.getDatabaseItem().getDbItemClass("CODE"));
        }
        return itsTriggerItems;
    }
    
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error) throws IOException, ParseException {
        //Read ahead until DECLARE or BEGIN, then parse the body as CODE
        final int starti = i;
        Token t = p.getToken(i);
        // Stops at the first DECLARE or BEGIN, or at the end of input when getToken returns null;
        // that token starts the body and is not part of the header.
        while(t!=null && t.getToken() != OracleTokenizer.TOK_DECLARE && t.getToken() != Tokenizer.TOK_BEGIN) {
            i++;
            t = p.getToken(i);
        }
        dip.addSource(p.toList(starti, i));
        // The body is parsed into dip's children, and the position after it is returned negated.
        i = p.parse(i, dip, error);
        return -i;
    }

    public boolean parseUseDefaultEnd() { return false; }
}
