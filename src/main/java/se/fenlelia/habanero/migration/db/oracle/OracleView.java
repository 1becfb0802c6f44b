/*
 * Handles Oracle views: parsing, hashing, alter script output and reading back from the data
 * dictionary. parseSave keeps the tokens from VIEW to the statement's end. rephrase strips CREATE
 * and OR REPLACE, moves the tokens into a new CODE child and replaces the view's own tokens with
 * the header from fixView. normalizeFinal stores an MD5 of the code text in an MD5 child and, when
 * the zdzo table exists, in a metadata row. genDiffAlter writes a placeholder view at order 3 and
 * the full definition at order 12; postAlter re-reads an altered view and returns an update that
 * records its new checksum.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Code;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.ReferenceMetadata;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.CollectionReader;
import se.fenlelia.habanero.migration.util.CollectionWriter;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleView extends View {

    private static Logger log = Logger.getLogger(OracleView.class.getName());
    /**
     * Static and built once in the static block, so every OracleView instance shares the two start
     * patterns CREATE VIEW and CREATE OR REPLACE VIEW.
     */
    private static Matcher itsMatcher;

    static {
        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_VIEW });
        itsMatcher.addTokens(1, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_OR, OracleTokenizer.TOK_REPLACE, Tokenizer.TOK_VIEW });
    }

    public OracleView(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb, 2);
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        // code[0] is read without a length check, so the view must already have a Code child, as
        // rephrase creates.
        DbItemParse<? extends DbItem>[] code = item.findDown(Code.class, 1);
        boolean changed = item.isAlterDiff(2) || code[0].isAlterDiff(2);
        if (changed) {
            changed = false;
            // A view with no matched item counts as changed; otherwise the stored MD5 decides
            // whether the flagged change is real.
            if (item.getDiffItem() == null) {
                changed = true;
            } else {
                changed = MD5.diffMd5Sum(item, "VIEW", item.getName(), null);
            }
        }
        if (changed || item.isAlterDiff(4)) {
            int[] colsPos = Token.findParent(item.getTokenSource(), 0);
            // One "null" is emitted per comma-separated entry in the first parenthesised group of
            // the header. Example: view V (A, B, C) gives "select null,null,null from dual".
            List<Long> cols = Token.splitComma(colsPos[0], colsPos[1], item.getTokenSource());
            StringBuilder sb = new StringBuilder("select ");
            for (int i = 0; i < cols.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append("null");
            }
            sb.append(" from dual");
            gen.write(item, 3, null, "create or replace " + item.getSource() + "\n" + sb.toString() + "\n" + gen.getRunDelimiter(), null, 0);

            Tokenizer tk = item.getTokenizer();
            List<Token> tok = item.getTokenSource();
            String sort = item.getDbItem().getGenAlterSort(item, 12);
            // Header, run delimiter and code text share order 12 and one sort key, tagged "2", "8"
            // and "5".
            gen.write(item, 12, sort, "create or replace " + tk.toStringAll(tok, 259), "2", 0, 28);
            gen.write(item, 12, sort, gen.getRunDelimiter(), "8", 0);
            gen.write(code[0], 12, sort, code[0].getTokenizer().toStringAll(code[0].getTokenSource(), 259), "5", 0);
        }
        if (item.isAlterDiff(1)) {
            gen.write(item, 536870924, null, "drop view " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
        }
    }

    @Override
    public String postAlter(final DatabaseConnection c, final se.fenlelia.habanero.migration.db.DatabaseParse theDb, final String[] item, final PrintWriter error) throws SQLException {
        // The view name is the last element of the item path.
        String viewName = item[item.length - 1];
        Database db = (Database) getDatabase();
        Parser p = new Parser(db);
        DbItem tab = db.getDbItemClass("VIEW");
        List<String> res = new ArrayList<String>();
        // The view is dumped back from the database through the VIEW item class, then stripped and
        // parsed into theDb as if read from a script.
        tab.dump(theDb, c, new String[]{viewName}, res);
        CollectionReader rdr = new CollectionReader(res.iterator());
        try {
            List<String> stripped = new ArrayList<String>();
            PrintWriter pr = new PrintWriter(new CollectionWriter(stripped));
            se.fenlelia.habanero.migration.process.Process.strip(new BufferedReader(rdr), pr, 1, false, null);
            pr.flush();
            rdr = new CollectionReader(stripped.iterator());
            p.setStream(new BufferedReader(rdr), null);
            db.parseStatement(theDb, p, null, false, null, error, false);
        } catch (IOException e) {
        } catch (ParseException e) {
            // A parse failure is rethrown unchecked.
            throw new RuntimeException(e);
        }
        DbItemParse<? extends DbItem> view = theDb.findDownId(View.class, viewName, 1);
        String sql = null;
        if (view != null) {
            DbItemParse<? extends DbItem>[] md5 = view.findDown(MD5.class, 1);
            if (md5.length > 0) {
                // Single quotes in the view name are doubled for the SQL literal; the checksum is
                // inserted as the MD5 token's original value.
                sql = "update zdzo set extrainfo = " + md5[0].getTokenSource().get(0).getOrgValue() + " where type = 'VIEW' and baseobject = '" + viewName.replace("'", "''") + "' and subobject is null";
            } else {
                error.println("no md5 " + viewName);
            }
        } else {
            // When no view or no MD5 child is found, the message goes to error and null is
            // returned.
            error.println("no view " + viewName);
        }
        // Runs whether or not the view was found, after the checksum has been read.
        theDb.clear(true);
        return sql;
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217848;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        int ord = getGenSrcOrder(item);
        gen.write(item, ord, null, "create " + item.getSource(), null, 0);
        // The semicolon goes at order ord + 9 so it follows the create text.
        gen.write(item, ord + 9, null, ";", null, 0);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
            // Parameter 1 is the schema owner; the requested view names are bound from parameter 2
            // on.
            c.prepareStatement("select view_name, text from all_views a where a.owner = ? and " + DbItem.getSqlDumpObjects("a.view_name", object));
            c.setString(1, database.getSchemaName());
            DbItem.setArg(c, object, 2);
            rs = c.execute();
            while (rs.next()) {
                String view = rs.getString(1);
                String text = rs.getString(2);
                int lineno = 1;
                // Each view yields a header line keyed 0, body lines keyed 10000 plus the line
                // number, and a terminator keyed 9.
                res.add("5/" + view + "/0:create view " + view + " as");
                // one output line per line of the view text
                int i, j = -1;
                i = text.indexOf('\n');
                while (true) {
                    String line;
                    if (i < 0) {
                        line = text.substring(j + 1);
                    } else {
                        line = text.substring(j + 1, i);
                    }
                    res.add("5/" + view + "/" + Integer.toString(10000 + lineno) + ":" + line);
                    if (i < 0) {
                        res.add("5/" + view + "/9:;");
                        break;
                    }
                    lineno++;
                    j = i;
                    i = text.indexOf('\n', j + 1);
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        List<Token> tok = ip.getTokenSource();
        log.fine(ip.getTokenizer().toString(tok));
        // After these two steps the token list starts at VIEW.
        Database.eatOrReplace(tok, 1);
        if (tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
            tok.remove(0);
        }
        DbItemParse<? extends DbItem> code = ip.getDatabase().getDbItem().getDbItemClass("CODE").createDbItemParse(ip);
        // fixView runs on the full token list before the list is handed to the code child and
        // emptied; its result becomes the view's only tokens.
        List<Token> createTok = fixView(ip, tok);

        code.addSource(tok);
        tok.clear();
        tok.addAll(createTok);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        // After rephrase the tokens read "VIEW name ...", so index 1 is the view name.
        tok.get(1).setIsIdentifier(true);
        ip.setName(tok.get(1).getNormalizedValue());
        ip.setId(ip.getName());
    }

    @Override
    public void normalizeFinal(final DbItemParse<? extends DbItem> ip) {
        DbItemParse<? extends DbItem> md5;
        DbItemParse<? extends DbItem>[] md5a = ip.findDown(MD5.class, 1);
        // An existing MD5 child is reused only when there is exactly one; otherwise a new
        // generated one is made.
        if (md5a.length == 1) {
            md5 = md5a[0];
        } else {
            md5 = se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(ip.getDatabase().getDbItem().getDbItemClass("MD5SUM"), ip);
            md5.setGenerated('9');
        }
        MD5Sum md5sum = new MD5Sum();
        DbItemParse<? extends DbItem>[] code = ip.findDown(Code.class, 1);
        // With no Code child the sum covers no input at all.
        if (code.length > 0) {
            md5sum.append(code[0].getSource());
        }
        String md5txt = md5sum.getMD5();
        md5.addSource(ip.getTokenizer().setTokenFromString(md5txt));
        // The metadata row is inserted only when this database parse defines the zdzo table.
        DbItemParse<? extends DbItem> zdzoTab = ip.getDatabase().findDownId(Table.class, getDatabase().TABLE_ZDZO, 1);
        if (zdzoTab != null) {
            DbItemParse<? extends DbItem> viewMd = ReferenceMetadata.insertIntoZdzo(ip, "VIEW", null, ip.getName(), null, md5txt, false);
            viewMd.setGenerated('9');
        }
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error) throws IOException, ParseException {
        // parseMatchInside judges the end at the nesting level of the statement's first token.
        int parLev = dip.getParseStartToken().getParLevel();
        Token t = p.getToken(i);
        // The statement's first token is saved on its own before the scan to VIEW skips the tokens
        // between.
        dip.addSource(t);
        // Skips to the TOK_VIEW token; everything from there until parseMatchInside returns 2 at the
        // start nesting level is kept as the view text.
        while (t != null && t.getToken() != Tokenizer.TOK_VIEW) {
            i++;
            t = p.getToken(i);
        }
        int starti = i;
        t = p.getToken(i);
        while (t != null && parseMatchInside(parLev, dip, p, i, this) != 2) {
            i++;
            t = p.getToken(i);
        }
        dip.addSource(p.toList(starti, i));
        // The end position is returned negated, as in the other parseSave methods here.
        return -i;
    }

    public static void doc(final PrintWriter wr) {
        // Uses the Oracle database name and null for the remaining argument.
        doc(wr, Databases.ORACLE.getName(), null);
    }
}
