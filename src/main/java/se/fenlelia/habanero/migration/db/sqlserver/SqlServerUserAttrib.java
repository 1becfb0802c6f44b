/*
 * Handles a SQL Server user's default-schema attribute, the child item that SqlServerUser.rephrase
 * creates with the tokens with 16777227 = <schema>. The static matcher holds that one four-token
 * pattern; parseSave copies exactly those four tokens. Sort key and source order come from the
 * owning user item. genDiffAlter writes an alter user statement that joins the owner's name with
 * this item's source.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.UserAttrib;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerUserAttrib extends UserAttrib {
    private static Matcher itsMatcher;

    public SqlServerUserAttrib(final Database theDb) {
        super(theDb);
    }

    static {
        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[]{Tokenizer.TOK_WITH,
                                          16777227, Tokenizer.TOK_EQUALS, Tokenizer.TOKEN_VAR});
    }

    @Override
    public String getGenAlterSort(final DbItemParse<? extends DbItem> item, final int order) {
        // With owner sort key k and item name n, the key is k/n, which groups the attribute with
        // its user.
        return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + '/' +
               item.getName();
    }

    //ALTER USER CouchDb WITH DEFAULT_SCHEMA = community;
    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        // The variable named schema holds the owning user item, whose name follows alter user.
        final DbItemParse<? extends DbItem> schema = item.getFather();
        if (item.isAlterDiff(6)) {
            // Written against the owner with tag "2". For example, user app with source with
            // default_schema = sch gives alter user app with default_schema = sch.
            gen.write(item.getFather(), 1073741846, null,
                      "alter user " + schema.getName() + ' ' + item.getSource() +
                      '\n' + gen.getRunDelimiter(), "2", 0);
        }

    }


    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // Takes the owner's order, so the attribute is written with its user.
        return item.getFather().getDbItem().getGenSrcOrder(item);
    }


    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        // Appended to the owner's output with tag "5", while SqlServerUser.genDiffSrc writes tags
        // "1" and "9".
        gen.write(item.getFather(), getGenSrcOrder(item), null, item.getSource(), "5",
                  1);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object,
                     final List<String> res) throws SQLException {
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        ip.setDoClean();
        // Name and id both come from tokens 1 to 2, the keyword after with; token 3, the value, is
        // marked as a schema.
        ip.setName(tok, 1, 2);
        ip.setId(tok, 1, 2);
        Token.mark(Tokenizer.MARK_SCHEMA, tok, 3);
        ip.setOutputFormat(520);
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
                               final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }


    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i,
                         final int matchedId,
                         final PrintWriter error) throws IOException, ParseException {
        int theIdx = i;
        final int sz = itsMatcher.get(matchedId).length;
        dip.addSource(p.toList(theIdx, theIdx + sz));
        // Example: i = 20 saves tokens 20 up to 24 and returns -24. Unlike
        // SqlServerUser.parseSave, it adds no +1 and does no further parsing.
        theIdx += sz;
        return -(theIdx);
    }


}
