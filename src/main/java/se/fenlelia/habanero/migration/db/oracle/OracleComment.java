/*
 * Handles Oracle COMMENT ON TABLE and COMMENT ON COLUMN statements: matching them while parsing,
 * reading them from the dictionary, and writing them back in alter and source scripts. While
 * parsing, parseMatchStart spots the statement and parseSave collects its tokens. rephrase then
 * strips the leading keywords and moves the comment under a table item, or under a column item
 * beneath that table. When generating, the comment's father decides whether a table or a column
 * comment is written.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Comment;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleComment extends Comment {

    /**
     * Pattern 0 matches COMMENT ON TABLE name IS 'text'; pattern 1 matches COMMENT ON COLUMN
     * table.column IS 'text'.
     */
    private final Matcher itsMatcher;

    public OracleComment(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] { OracleTokenizer.TOK_COMMENT, Tokenizer.TOK_ON, Tokenizer.TOK_TABLE, Tokenizer.TOKEN_VAR, Tokenizer.TOK_IS, Tokenizer.TOKEN_STRING });
        itsMatcher.addTokens(1, new int[] { OracleTokenizer.TOK_COMMENT, Tokenizer.TOK_ON, OracleTokenizer.TOK_COLUMN, Tokenizer.TOKEN_VAR, Tokenizer.TOK_POINT, Tokenizer.TOKEN_VAR, Tokenizer.TOK_IS, Tokenizer.TOKEN_STRING });
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> father = item.getFather();
        final DbItemParse<? extends DbItem> baseObject;
        // For a column comment, the flags checked are those of the table two levels up, not those
        // of the column.
        if (father.getDbItem() instanceof Column) {
            baseObject = father.getFather();
        } else {
            baseObject = father;
        }
        int order = 13;
        final String comment;
        // Flag 1 writes an empty string literal as the comment, with order 13 plus bit 0x20000000
        // instead of plain 13.
        if (item.isAlterDiff(1)) {
            comment = "''";
            order |= 0x20000000;
        } else if (item.isAlterDiff(6) || baseObject.isAlterDiff(2) || baseObject.isAlterDiff(16)) {
            // a rebuilt table (flag 16) gets its comments again
            comment = item.getSource();
        } else {
            // When none of these flags is set on the comment or its table, nothing is written.
            return;
        }
        if (father.getDbItem() instanceof Column) {
            // A column comment names both the table and the column, and passes 2 where a table
            // comment passes 1.
            gen.write(item, order, null, "comment on column " + father.getFather().getName() + "." + father.getName() + " is " + comment + "\n"
                    + gen.getRunDelimiter(), "2", 0);
        } else {
            gen.write(item, order, null, "comment on table " + father.getName() + " is " + comment + "\n" + gen.getRunDelimiter(), "1", 0);
        }

    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // Every comment gets this fixed order in source scripts.
        return 134217748;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> father = item.getFather();
        if (father.getDbItem() instanceof Column) {
            // A column comment is written against the table item rather than the column, so it
            // lands with the table's source.
            gen.write(father.getFather(), getGenSrcOrder(item), null, "comment on column " + father.getFather().getName() + "." + father.getName() + " is "
                    + item.getSource() + ";", "2", 0);
        } else {
            gen.write(father, getGenSrcOrder(item), null, "comment on table " + father.getName() + " is " + item.getSource() + ";", "1", 0);
        }
    }

    @Override
    public void genDiffXml(final GenXml gen, final DbItemParse<? extends DbItem> item) {
        // A comment whose father reports itself as generated is left out of the XML output.
        if (!item.getFather().isGenerated())
            super.genDiffXml(gen, item);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object,
            final List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
            // The union reads table comments, which have a null column, and column comments in one
            // pass. Names starting with BIN$ are excluded.
            c.prepareStatement(//
                    "select"
                            + //
                            " a.table_name"
                            + //
                            ", null"
                            + //
                            ", a.comments"
                            + //
                            " from all_tab_comments a "
                            + //
                            "where a.table_name not like 'BIN$%' "
                            + //
                            "and a.owner = ? "
                            + //
                            "and "
                            + DbItem.getSqlDumpObjects("a.table_name", object)
                            + //
                            " union "
                            + //
                            "select b.table_name"
                            + //
                            ", b.column_name"
                            + //
                            ", b.comments"
                            + //
                            " from all_col_comments b"
                            + //
                            " where b.table_name not like 'BIN$%'"
                            + //
                            " and b.owner = ?"
                            + //
                            " and "
                            + DbItem.getSqlDumpObjects("b.table_name", object));
            c.setString(1, database.getSchemaName());
            // setArg returns the next free index. The schema for the second half is therefore
            // bound right after the first half's object arguments, and those arguments are bound a
            // second time after it.
            int i = DbItem.setArg(c, object, 2);
            c.setString(i, database.getSchemaName());
            i++;
            i = DbItem.setArg(c, object, i);
            rs = c.execute();
            while (rs.next()) {
                final String tab = rs.getString(1);
                final String col = rs.getString(2);
                // A null column marks a table-comment row.
                final boolean colNull = rs.wasNull();
                final String comment = rs.getString(3);
                // Rows with a null comment are skipped.
                if (!rs.wasNull()) {
                    if (colNull)
                        res.add("6/" + tab + "/010" + ":" + "comment on table " + tab + " is '" + comment.replace("'", "''") + "';");
                    else
                        res.add("6/" + tab + "/010" + ":" + "comment on column " + tab + "." + col + " is '" + comment.replace("'", "''") + "';");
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
        // Expects the tokens of a matched statement, with the string literal as the last token.
        final List<Token> tok = ip.getTokenSource();
        // Token 3 is the table name. Token 2 tells apart TABLE (TOK_TABLE) and COLUMN.
        tok.get(3).setIsIdentifier(true);
        final String tabName = tok.get(3).getNormalizedValue();

        // Makes a table item with the parsed name under the comment's current father and marks it
        // processed.
        final DbItemParse<? extends DbItem> tab = se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(ip.getDatabase().getDbItem()
                .getDbItemClass("TAB"), ip.getFather());
        tab.setIsProcessed();
        tab.setId(tabName);
        tab.setName(tabName);
        if (tok.get(2).getToken() == Tokenizer.TOK_TABLE) {
            // A table comment moves straight under the table item.
            ip.moveTo(tab);
        } else {
            tok.get(5).setIsIdentifier(true);
            final String colName = tok.get(5).getNormalizedValue();
            // A column comment gets a generated column item under the table, whose source is the
            // column name plus a filler token; the comment then moves under it.
            final DbItemParse<? extends DbItem> col = se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(ip.getDatabase().getDbItem()
                    .getDbItemClass("COL"), tab);
            col.setGenerated('9');
            col.setId(colName);
            col.setName(colName);
            col.addSource(ip.getTokenizer().setTokenFromVar(colName));
            col.addSource(ip.getTokenizer().setToken("dont_bother"));
            ip.moveTo(col);
            // The column form has two more leading tokens than the table form, so two extra are
            // removed first.
            tok.remove(0);
            tok.remove(0);
        }
        // Five more leading tokens are removed, leaving only the string literal as source: 6
        // tokens become 1 for a table comment, and 8 become 1 for a column comment.
        tok.remove(0);
        tok.remove(0);
        tok.remove(0);
        tok.remove(0);
        tok.remove(0);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        // Every comment gets the same empty id, whatever its text.
        ip.setId("");
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        // Returns whatever the matcher reports for patterns 0 and 1 against the tokens.
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        // Tokens are taken from the start index until the father's parseMatchInside reports a
        // match at the paren level where this item began, or until the tokens run out.
        final int parLev = dip.getParseStartToken().getParLevel();
        final int starti = i;
        Token t = p.getToken(i);
        for (; t != null; t = p.getToken(i)) {
            if (dip.getFather().getDbItem().parseMatchInside(parLev, dip, p, i, this) != 0) {
                break;
            }
            i++;
        }
        dip.addSource(p.toList(starti, i));
        // The end index is returned negated.
        return -i;
    }

}
