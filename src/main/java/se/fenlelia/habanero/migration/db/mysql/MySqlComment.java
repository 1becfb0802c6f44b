/*
 * Parses a MySQL COMMENT clause (keyword, optional equals sign, then a string) into an item whose
 * source keeps only the keyword and the string. It also turns that item into output for its
 * parent. parseMatchStart picks the clause, parseSave stores its tokens, and normalize derives
 * name and id from them. genDiffAlter writes it as an alter table statement, and genDiffSrc writes
 * it as source text whose order and indent depend on whether the parent is a table, a column or
 * something else.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Comment;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlComment extends Comment {

    /**
     * Holds the two accepted openings: pattern 0 is the keyword followed by a string, and pattern
     * 1 puts an equals sign between them.
     */
    private final Matcher itsMatcher;

    public MySqlComment(final Database theDb) {
        super(theDb);
        itsMatcher = new Matcher();
        // token ids as produced by the tokenizer
        itsMatcher.addTokens(0, new int[] { MySqlTokenizer.TOK_COMMENT, Tokenizer.TOKEN_STRING });
        itsMatcher.addTokens(1, new int[] { MySqlTokenizer.TOK_COMMENT, Tokenizer.TOK_EQUALS, Tokenizer.TOKEN_STRING });
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        // After parseSave the source holds exactly the keyword and the string, so the name uses
        // token range 0..0 and the id range 0..1, which spans the comment text; comment = 'x' and
        // comment 'x' therefore give the same tokens here.
        ip.setName(tok, 0, 0);
        ip.setId(tok, 0, 1);
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        // Only the keyword and the string go into the source; an equals sign is stepped over and
        // never stored. For comment = 'x' starting at index 5, tokens 5 and 7 are stored and -8 is
        // returned.
        dip.addSource(p.toList(i, i + 1));
        i++;
        if (p.getToken(i).getToken() == Tokenizer.TOK_EQUALS)
            i++;
        dip.addSource(p.toList(i, i + 1));
        i++;
        return -i;
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> father = item.getFather();
        if (father.getDbItem() instanceof Table) {
            // Within a table, a comment item for which isAlterDiff(6) holds is written as its own
            // alter table statement, followed by the run delimiter.
            if (item.isAlterDiff(6))
                gen.write(father, 13, null, "alter table " + father.getName() + " " + item.getSource() + "\n"
                        + gen.getRunDelimiter(), "5", 0);
            // When the comment item reports isAlterDiff(1) but its table does not, the table
            // comment is set to an empty string.
            if (!father.isAlterDiff(1) && item.isAlterDiff(1))
                gen.write(father, 13, null, "alter table " + father.getName() + " comment ''\n"
                        + gen.getRunDelimiter(), "5", 0);
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> father = item.getFather();
        // A table comment gets one fixed order value and a column comment gets 6; any other
        // comment sorts two places after its parent's order.
        if (father.getDbItem() instanceof Table)
            return 134217914;
        if (father.getDbItem() instanceof Column)
            return 6;
        return father.getDbItem().getGenSrcOrder(father) + 2;
    }

    @Override
    public String getGenSrcSort(final DbItemParse<? extends DbItem> item, final int order) {
        final DbItemParse<? extends DbItem> father = item.getFather();
        // Comments inside a column sort together with that column's other parts.
        if (father.getDbItem() instanceof Column)
            return Column.getSrcSort(item, order);
        return super.getGenSrcSort(item, order);
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        // Indent is 2 inside a column, 0 for a table and 1 for any other parent.
        int indent = 1;
        if (item.getFather().getDbItem() instanceof Column)
            indent = 2;
        else if (item.getFather().getDbItem() instanceof Table)
            indent = 0;
        gen.write(item, getGenSrcOrder(item), null, item.getSource(), null, indent);
    }

}
