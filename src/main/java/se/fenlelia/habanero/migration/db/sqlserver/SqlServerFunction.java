/*
 * Models a SQL Server function definition. The constructor builds a matcher for the function's
 * opening tokens, which parseMatchStart uses to recognise a definition, and parseSave hands body
 * capture to SqlServerCode. normalize then takes the name and id from the token after the function
 * keyword. In source scripts the function becomes a create statement followed by a go batch. In
 * alter scripts, create or alter stubs whose body only returns null come before
 * SqlServerCode.diffCode emits the real code. parseItems returns the list holding the CODE item
 * class, which is looked up once per instance.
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
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Function;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerFunction extends Function
{
    /**
     * Built once in the constructor and only read by parseMatchStart.
     */
    final private Matcher          itsMatcher;
    /**
     * parseItems returns this same list instance on every call, so callers share it.
     */
    final private List<DbItem> itsFuncItems = new ArrayList<DbItem>();

    public SqlServerFunction(se.fenlelia.habanero.migration.db.Database theDb)
    {
        super(theDb);
        itsFuncItems.add(theDb.getDbItemClass("CODE"));
        itsMatcher = new Matcher();
        // The function pattern is either token TOK_CREATE followed by TOK_FUNCTION, or TOK_FUNCTION alone; normalize relies
        // on this by dropping a leading 256.
        itsMatcher.addTokens(0, new int[]
        { Tokenizer.TOK_CREATE, Tokenizer.TOK_FUNCTION });
    }

    @Override
    public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item)
    {
        // Alter flag 4 writes a create stub and flag 2 an alter stub. Both stubs only return null
        // and are written at order 3, while diffCode is passed 13 for the real body.
        if (item.isAlterDiff(4))
        {
            gen.write(item, 3, null, "create " + item.getSource()
                    + "\nbegin\n\treturn null;\nend;\n" + gen.getRunDelimiter(), "1", 0);
        }
        if (item.isAlterDiff(2))
        {
            gen.write(item, 3, null, "alter " + item.getSource()
                    + "\nbegin\n\treturn null;\nend;\n" + gen.getRunDelimiter(), "1", 0);
        }
        SqlServerCode.diffCode(gen, item, 13, "function");
    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item)
    {
        // The order is fixed for every function, whatever the item.
        return 134217848;
    }

    @Override
    public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item)
    {
        int order = getGenSrcOrder(item);
        String sort = getGenSrcSort(item, order);
        // The statement and its go terminator share the same order and sort key and differ only in
        // the part argument, "1" against "9".
        gen.write(item, order, sort, "create " + item.getSource(), "1", 0);
        gen.write(item, order, sort, "go", "9", 0);
    }

    @Override
    public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException
    {
    }

    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems)
    {
        List<Token> tok = ip.getTokenSource();
        if (tok == null)
        {
            return;
        }
        // After removing a leading create, index 0 holds the function keyword and index 1 the
        // name, so at least two tokens must remain.
        if (tok.get(0).getToken() == Tokenizer.TOK_CREATE)
        {
            tok.remove(0);
        }
        // The token is flagged as an identifier before its normalized value is read, and that
        // value serves as both name and id.
        tok.get(1).setIsIdentifier(true);
        ip.setName(tok.get(1).getNormalizedValue());
        ip.setId(ip.getName());
    }

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected)
    {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip)
    {
        return itsFuncItems;
    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException
    {
        return SqlServerCode.parseSaveBaseObject(dip, p, i, matchedId, error);
    }

    @Override
    public boolean parseUseDefaultEnd()
    {
        // Returning false means the default end rule is not applied, so where the item ends is
        // left to parseSave.
        return false;
    }

}
