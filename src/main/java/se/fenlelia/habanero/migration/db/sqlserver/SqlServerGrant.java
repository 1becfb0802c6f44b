/*
 * Models SQL Server grant statements. parseSave collects tokens until the father item signals a
 * boundary, and rephrase drops a leading grant keyword and sets the name. normalize either splits
 * a grant naming several privileges, objects or users into one new grant per combination and
 * removes the original, or it marks the tokens and sets an id from privilege and user. Generation
 * writes grant text into source scripts, and in alter scripts both grant and revoke statements.
 * The order chosen depends on the on clause, which isObjectGrant helps classify. dump rebuilds
 * grant text from the SQL Server permission catalog views.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Grant;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerGrant extends Grant
{

    public SqlServerGrant(final se.fenlelia.habanero.migration.db.Database theDb)
    {
        super(theDb);
    }

    @Override
    public String getGenAlterSort(DbItemParse<? extends DbItem> item, int order)
    {
        return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + "/" + item.getId();
    }

    @Override
    public boolean dependingObjectChanged(DbItemParse<? extends DbItem> item)
    {
        // A grant is regenerated only when its father is a table whose alter diff carries flag 16.
        if (item.getFather().getDbItem() instanceof Table && item.getFather().isAlterDiff(16))
            return true;
        return false;
    }

    @Override
    public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item)
    {
        // The early order 15 applies to a grant on one undotted, non-:: target.
        int order = 15;
        List<Token> tok = item.getTokenSource();
        // With no on clause iOn is negative, so the isObjectGrant calls below inspect index 0.
        int iOn = Token.find(tok, 0, Tokenizer.TOK_ON);
        // Grants without an on clause, or whose on target matches token TOK_POINT two positions
        // after it, or whose target is the object form checked by isObjectGrant, get the late
        // order so they run after the objects they need.
        if (iOn < 0 || (iOn + 2 < tok.size() && tok.get(iOn + 2).getToken() == Tokenizer.TOK_POINT)
                || isObjectGrant(tok, iOn + 1, 16777223))
            order = 1342177304;

        if (isObjectGrant(tok, iOn + 1, 16777223) || isObjectGrant(tok, iOn + 1, 292))
            order = 1342177304;
        // Alter flag 6 emits a use statement and then the grant, both at the same order.
        if (item.isAlterDiff(6))
        {
            ((GenAlter) gen).writeUse(gen, item, order, "0");
            gen.write(item, order, null, "grant " + item.getSource() + "\n" + gen.getRunDelimiter(), "2", 0);
        }
        // Revoke uses bit 0x20000000 of the order so it sorts apart from the grant at the same
        // base order; the "to" keyword (TOK_TO) is replaced by keyword TOK_FROM in a copy so the item's
        // own tokens stay unchanged.
        // A #needed grant (marked dropped by the compare) is required, never revoked.
        if (item.isAlterDiff(3) && item.getGenerated() != GENERATED_NEEDED)
        {
            ((GenAlter) gen).writeUse(gen, item, order | 0x20000000, "0");
            Tokenizer tk = item.getTokenizer();
            List<Token> src = new ArrayList<Token>(item.getTokenSource());
            // This assumes the grant source contains a to keyword.
            int i = Token.find(src, 0, Tokenizer.TOK_TO);
            src.set(i, tk.setTokenFromKeyword(Tokenizer.TOK_FROM));
            gen.write(item, order | 0x20000000, null, "revoke " + tk.toString(src) + "\n" + gen.getRunDelimiter(), "2", 0);
        }
    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item)
    {
        // This mirrors the alter classification. A grant with an on clause whose target has no dot
        // two tokens on and is not the 16777223 :: form gets 134217736; every other grant gets
        // 268435517.
        List<Token> tok = item.getTokenSource();
        int iOn = Token.find(tok, 0, Tokenizer.TOK_ON);
        if (iOn >= 0 && (iOn + 2 >= tok.size() || tok.get(iOn + 2).getToken() != Tokenizer.TOK_POINT) && !isObjectGrant(tok, iOn + 1, 16777223))
            return 134217736;

        return 268435517;
    }

    @Override
    public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item)
    {
        // Nothing is written when alter flag 1 is set.
        if (!item.isAlterDiff(1))
        {
            int order = getGenSrcOrder(item);
            // Source grants end with a semicolon and have no sort key or part.
            gen.write(item, order, null, "grant " + item.getSource() + ";", null, 0);
        }
    }

    @Override
    public String getGenXmlSort(DbItemParse<? extends DbItem> item, int order)
    {
        // Grants directly under the database are sorted with order 3 before the base sort applies.
        if (item.getFather().getDbItem() instanceof se.fenlelia.habanero.migration.db.Database)
            order = 3;

        return super.getGenXmlSort(item, order);
    }

    @Override
    public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException
    {
        ResultSet rs = null;
        try
        {
            String schemaName = database.getSchemaName();
            String dbName = database.getDatabaseName();
            StringBuilder sql = new StringBuilder();
            // The six selected columns are object name, grantee, permission, state, schema name
            // and class, and the loop reads them by position.
            sql.append("select c.name,b.name,a.permission_name,a.state,d.name, a.class_desc");
            sql.append(" from ").append(dbName).append(".sys.database_permissions a");
            sql.append("  join ").append(dbName).append(".sys.database_principals b on (a.grantee_principal_id = b.principal_id)");
            sql.append("  left outer join ").append(dbName)
                    .append(".sys.objects c on (a.major_id = c.object_id and a.class_desc not in ('SCHEMA', 'DATABASE'))");
            sql.append("  left outer join ").append(dbName)
                    .append(".sys.schemas d on (a.major_id = d.schema_id and a.class_desc in ('SCHEMA'))");
            // The first parameter, schemaName, picks the schema row e that object permissions are
            // matched against.
            sql.append("  join ").append(dbName).append(".sys.schemas e on (? = e.name)");
            sql.append(" where 1 = 1");
            // A row is kept if it is an object in that schema and in the requested object list,
            // any schema-class permission, a non-object permission granted to the principal named
            // by the third-to-last parameter, or a grantee whose default schema is schemaName.
            sql.append("  and ((c.type is not null and c.schema_id = e.schema_id");
            sql.append("    and ").append(DbItem.getSqlDumpObjects("c.name", object)).append(')');
            sql.append("  or (d.name is not null)");
            sql.append("  or (c.type is null and b.name = ?)");
            sql.append("  or (b.default_schema_name = ?))");

            c.prepareStatement(sql.toString());
            c.setString(1, schemaName);
            int i = 2;
            // setArg binds the object-list placeholders starting at index 2 and returns the next
            // free index for the two remaining parameters.
            i = DbItem.setArg(c, object, i);
            // The principal name is "dzodba_" followed by dbName, "_" and schemaName.
            c.setString(i++, "dzodba_" + dbName + "_" + schemaName);
            c.setString(i++, schemaName);
            rs = c.execute();
            while (rs.next())
            {
                String table = rs.getString(1);
                String priv = rs.getString(3);
                String grantee = rs.getString(2);
                // In sys.database_permissions a state of "W" means the grant was made with grant
                // option.
                String grantopt = rs.getString(4);
                String schema = rs.getString(5);
                String objtype = rs.getString(6);
                // For example, the row (t1, bob, SELECT, G, null, OBJECT_OR_COLUMN) gives "2:grant
                // SELECT on t1 to bob;". Schema and database clauses appear only for schema rows
                // or DATABASE class.
                res.add("2:grant " + priv + (table == null ? "" : " on " + table) + (schema == null ? "" : " on schema::" + schema)
                        + (!"DATABASE".equals(objtype) ? "" : " on database::" + dbName) + " to " + grantee
                        + ("W".equals(grantopt) ? " with grant option" : "") + ";");
            }

            return;

        }
        catch (SQLException e)
        {
            // A SQL error is printed and dump returns with whatever rows it already added, but
            // closing the result set in finally can still throw.
            e.printStackTrace(System.err);
        }
        finally
        {
            if (rs != null)
            {
                rs.close();
            }
        }
    }

    @Override
    public boolean rephrase(DbItemParse<? extends DbItem> ip)
    {
        List<Token> tok = ip.getTokenSource();
        // Once the leading grant keyword is removed, index 0 is the first privilege token.
        if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_GRANT)
            tok.remove(0);
        ip.setName(tok, 1, 1);
        return true;
    }

    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems)
    {
        List<Token> tok = ip.getTokenSource();
        Tokenizer tk = ip.getTokenizer();
        List<Token> privs = new ArrayList<Token>();
        List<Token> objects = new ArrayList<Token>();
        List<Token> users = new ArrayList<Token>();
        // The result decides whether the with grant option tokens are appended to each split grant
        // and to the id tokens.
        boolean grantOption = eatGrantOption(tok);
        List<Token> grantOptionTok = new ArrayList<Token>();
        if (grantOption)
        {
            grantOptionTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_WITH));
            grantOptionTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_GRANT));
            grantOptionTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_OPTION));
        }
        splitGrant(tok, privs, objects, users);
        // A non-null element at index 1 of any of the three groups means there is more than one
        // entry, which triggers the split.
        List<Token> p = Grant.get(privs, 1);
        List<Token> o = Grant.get(objects, 1);
        List<Token> u = Grant.get(users, 1);
        DbItemParse<? extends DbItem> father = ip.getFather();
        if (p != null || o != null || u != null)
        {
            // split a grant with several privileges, objects or users into one grant per combination
            Token grant = tk.setTokenFromKeyword(Tokenizer.TOK_GRANT);
            Token on = tk.setTokenFromKeyword(Tokenizer.TOK_ON);
            Token to = tk.setTokenFromKeyword(Tokenizer.TOK_TO);
            o = Grant.get(objects, 0);
            // The condition i == 0 makes the outer loop run once even with no objects, so a grant
            // without an on clause still splits by user and privilege. For example, 2 privileges,
            // 1 object and 3 users create 6 grants.
            for (int i = 0, ii = 0, iii = 0; (i == 0 || o != null); i++, o = Grant.get(objects, i))
            {
                for (ii = 0, u = Grant.get(users, ii); u != null; ii++, u = Grant.get(users, ii))
                {
                    for (iii = 0, p = Grant.get(privs, iii); p != null; iii++, p = Grant.get(privs, iii))
                    {
                        DbItemParse<? extends DbItem> g = ip.getDatabase().getDbItem().getDbItemClass("GRANT")
                                .createDbItemParse(ip.getDatabase());
                        g.addSource(grant);
                        g.addSource(p);
                        if (o != null && o.size() > 0)
                        {
                            g.addSource(on);
                            g.addSource(o);
                        }
                        g.addSource(to);
                        g.addSource(u);
                        g.addSource(grantOptionTok);
                    }
                }
            }
            // The original multi-target grant is removed once all of its single grants exist.
            ip.remove();
            return;
        }
        p = Grant.get(privs, 0);
        o = Grant.get(objects, 0);
        if (o == null)
            o = new ArrayList<Token>();
        u = Grant.get(users, 0);
        int markUser = 67108866;
        DbItemParse<? extends DbItem> obj = null;

        // At database level, a single object token that tk.isVar accepts makes a processed TAB
        // item carrying that id, and the grant is moved under it.
        if (father.getDbItem() instanceof se.fenlelia.habanero.migration.db.Database && o.size() == 1 && tk.isVar(o.get(0).getValue()))
        {
            obj = se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(ip.getDatabase().getDatabaseItem().getDbItemClass("TAB"), father);
            obj.setIsProcessed();
            obj.setId(o, 0, 1);
            ip.moveTo(obj);
        }
        int mark = 0;
        // The three tokens of a :: target get mark 67108867 or 67108865 depending on which leading
        // token matched.
        if (isObjectGrant(o, 0, 16777223))
            mark = 67108867;
        else if (isObjectGrant(o, 0, 292))
            mark = 67108865;
        if (mark != 0)
            Token.mark(mark, o, 3);
        List<Token> idTok = new ArrayList<Token>();
        Token sc = tk.setTokenFromKeyword(Tokenizer.TOK_SEMICOLON);
        idTok.addAll(p);
        idTok.add(sc);
        idTok.addAll(o);
        idTok.add(sc);
        Token.mark(markUser, u, 0);
        idTok.addAll(u);

        idTok.addAll(grantOptionTok);

        StringBuilder sb = new StringBuilder();
        sb.append(tk.toString(p)).append(';').append(tk.toString(u));
        // The id is the privilege text, a semicolon, then the user text, so "select" and "bob"
        // give "select;bob". The object is not part of the id.
        ip.setId(sb.toString());
        ip.setOutputFormat(520);
    }

    private boolean isObjectGrant(List<Token> tok, int i, int token)
    {

        // This matches the given token followed by two colon tokens, the :: form, and is false
        // when fewer than three tokens remain from i.
        if (tok.size() >= i + 3)
        {
            return (tok.get(i).getToken() == token && tok.get(i + 1).getToken() == Tokenizer.TOK_COLON && tok.get(i + 2).getToken() == Tokenizer.TOK_COLON);
        }
        return false;
    }

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected)
    {
        // A grant starts only on a single grant token; -2 rejects anything else.
        if (p.size() == 1 && p.get(0).getToken() == Tokenizer.TOK_GRANT)
            return 0;
        return -2;
    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException
    {
        // The start token's parenthesis level is passed to the father's parseMatchInside for each
        // token. Collection stops at the first non-zero answer or at the end of the tokens.
        int parLev = dip.getParseStartToken().getParLevel();
        int starti = i;
        Token t = p.getToken(i);
        while (t != null && dip.getFather().getDbItem().parseMatchInside(parLev, dip, p, i, this) == 0)
        {
            i++;
            t = p.getToken(i);
        }

        dip.addSource(p.toList(starti, i));
        // The stop index is returned negated, the same convention the other parseSave methods here
        // use.
        return -(i);
    }

}
