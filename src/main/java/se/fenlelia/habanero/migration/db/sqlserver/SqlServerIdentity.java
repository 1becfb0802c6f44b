/*
 * Represents a SQL Server identity clause on a column. parseMatchStart recognises it by token
 * 16777228, and parseSave captures that token together with an optional parenthesised list.
 * rephrase adds a generated not null constraint under the same father, and normalize takes the id
 * from the first token. Source generation writes the captured text at order 5, sorted with the
 * column's source sort.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerIdentity extends DbItem
{

    public SqlServerIdentity(final se.fenlelia.habanero.migration.db.Database theDb)
    {
        super(theDb, "IDENTITY", "Identity");
    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item)
    {
        return 5;
    }

    @Override
    public String getGenSrcSort(DbItemParse<? extends DbItem> item, int order)
    {
        return Column.getSrcSort(item, order);
    }

    @Override
    public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item)
    {
        gen.write(item, getGenSrcOrder(item), null, item.getSource(), null, 2);
    }

    @Override
    public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException
    {
    }

    /** an identity column implies a generated not null constraint on the column */
    @Override
    public boolean rephrase(DbItemParse<? extends DbItem> ip)
    {
        Tokenizer tk = ip.getTokenizer();
        // The constraint is created under the identity's father, so it sits beside the identity,
        // and generated flag '9' marks it as generated.
        DbItemParse<? extends DbItem> aNull = ip.getDatabaseItem().getDbItemClass("CONSTR_NULL").createDbItemParse(ip.getFather());
        aNull.setGenerated('9');
        aNull.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_NOT));
        aNull.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_NULL));
        return true;
    }

    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems)
    {
        List<Token> tok = ip.getTokenSource();
        ip.setId(tok, 0, 0);
    }

    @Override
    public int getSort()
    {
        // The sort value is fixed for every identity item.
        return 4;
    }

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected)
    {
        if (p.size() == 1 && p.get(0).getToken() == 16777228)
            return 0;
        return -2;
    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException
    {
        int starti = i;
        // This skips the identity token itself.
        i++;
        // optional parenthesized seed and increment
        if (p.getToken(i).getToken() == Tokenizer.TOK_LPAREN)
        {
            i++;
            // Scanning stops just past the first right parenthesis, so identity(1,1) ends after
            // ")". Without a closing parenthesis it runs to the end of the tokens.
            while (p.getToken(i) != null)
            {
                if (p.getToken(i).getToken() == Tokenizer.TOK_RPAREN)
                {
                    i++;
                    break;
                }
                i++;
            }
        }
        dip.addSource(p.toList(starti, i));
        // The next index is returned negated, as in the other parseSave methods.
        return -(i);
    }

}
