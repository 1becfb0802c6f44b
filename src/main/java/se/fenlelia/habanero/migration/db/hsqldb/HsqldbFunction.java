package se.fenlelia.habanero.migration.db.hsqldb;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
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
import se.fenlelia.habanero.migration.db.Function;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * HSQLDB functions: "create function name(args) returns type", its characteristics
 * (HsqldbFunctionAttrib) and its body (HsqldbCode).
 */
public class HsqldbFunction extends Function {
    /**
     * Matches statements that start with "create function".
     */
    private static final Matcher itsMatcher = new Matcher();
    static {
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_FUNCTION });
    }

    private final List<DbItem> itsFuncItems = new ArrayList<DbItem>();

    public HsqldbFunction(final Database theDb) {
        super(theDb);
        // This order is the parse search order: body before characteristics.
        itsFuncItems.add(theDb.getDbItemClass("CODE"));
        itsFuncItems.add(theDb.getDbItemClass("FUNCATTR"));
    }

    @Override
    public boolean subObjectChanged(final DbItemParse<? extends DbItem> item) {
        return HsqldbCode.codeDependingObjectChanged(item);
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        // A new function is first created with a body that only returns null, so that others can
        // refer to it; diffCode writes the real one.
        if (item.isAlterDiff(6)) {
            gen.write(item, 3, null, "create " + item.getSource() + " return null", "1", 0);
            gen.write(item, 3, null, gen.getRunDelimiter(), "9", 0);
        }
        // The body is written at order 13, after the placeholder creation at order 3.
        HsqldbCode.diffCode(gen, item, 13, "function");
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217848;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final int order = getGenSrcOrder(item);
        final String sort = getGenSrcSort(item, order);
        gen.write(item, order, sort, "create " + item.getSource(), "1", 0);
        // after the code, which HsqldbCode writes at its own order
        gen.write(item, 134217918, null, ";", "9", 0);
    }

    /**
     * Writes each function and procedure of the schema from information_schema.routines, whose
     * routine_definition holds the whole create statement; the schema qualifiers are left out.
     * HsqldbProcedure leaves its dump to this one.
     */
    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res)
            throws SQLException {
        ResultSet rs = null;
        try {
            final String schema = database.getSchemaName();
            // Keyed by specific_name, not routine_name, so overloads sharing one routine name dump
            // as separate entries.
            c.prepareStatement("select a.specific_name, a.routine_definition from information_schema.routines a where a.routine_schema = ? and "
                    + DbItem.getSqlDumpObjects("a.routine_name", object));
            c.setString(1, schema);
            DbItem.setArg(c, object, 2);
            rs = c.execute();
            while (rs.next()) {
                final String name = rs.getString(1);
                // With schema S, "S.F(x)" becomes "F(x)"; the replace is plain text, anywhere in
                // the definition. A null routine_definition throws NullPointerException here.
                final String[] lines = rs.getString(2).replace(schema + ".", "").split("\n");
                for (int i = 0; i < lines.length; i++)
                    res.add("4/" + name + "/" + (1000 + i) + ":" + lines[i]);
                res.add("4/" + name + "/9999:;");
            }
        } finally {
            if (rs != null)
                rs.close();
        }
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        normalizeRoutine(ip, generateItems, true);
    }

    /**
     * A function's or procedure's name and id: its name with the argument types, which tell
     * overloads apart; "in" is left out of the arguments.
     */
    static void normalizeRoutine(final DbItemParse<? extends DbItem> ip, final boolean generateItems, final boolean function) {
        final List<Token> tok = ip.getTokenSource();
        // With create removed, token 0 is the routine keyword and token 1 the name, which the id
        // below uses.
        if (tok.get(0).getToken() == Tokenizer.TOK_CREATE)
            tok.remove(0);
        final Tokenizer tk = ip.getTokenizer();
        final int[] par = Token.findParent(tok, 0);
        // par holds the bounds of the first parenthesis. Removing "in" shifts the rest left, so i
        // and the end bound both step back one.
        for (int i = par[0]; i < par[1]; i++) {
            if (tok.get(i).getToken() == Tokenizer.TOK_IN) {
                tok.remove(i);
                i--;
                par[1]--;
            } else {
                HsqldbColumn.normalizeDatatype(tk, tok, i);
            }
        }
        // Example: "function f(in a int, b varchar(10))" gets f with the types int and varchar(10)
        // in parentheses as id and name, so f(int) and f(varchar(10)) are separate items.
        final List<Token> arg = extractArgumentTypes(tok);
        arg.add(0, tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
        arg.add(0, tok.get(1));
        arg.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
        final String args = tk.toStringAll(arg, 512);
        ip.setId(args);
        ip.setName(args);
        if (generateItems)
            HsqldbFunctionAttrib.createGens(ip, function);
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        return itsFuncItems;
    }

    @Override
    public int parseMatchInside(final int startParLevel, final DbItemParse<? extends DbItem> dip, final Parser p, final int i,
            final DbItem matchedItem) throws IOException, ParseException {
        // Returning 2 ends the loop in parseSave. A ";" ends the function only for items that use
        // the default end.
        if (matchedItem.parseUseDefaultEnd() && p.getToken(i).getToken() == Tokenizer.TOK_SEMICOLON)
            return 2;
        return 0;
    }

    /**
     * Saves the header up to and with the return type, then parses the characteristics and the
     * body.
     */
    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        final int parLev = dip.getParseStartToken().getParLevel();
        final int starti = i;
        Token t = p.getToken(i);
        // Parentheses inside argument types are at a deeper level, so only the closing one at
        // level 1 ends the list.
        while (t != null && (t.getToken() != Tokenizer.TOK_RPAREN || t.getParLevel() > 1)) {
            t = p.getToken(++i);
        }
        if (t == null)
            throw new ParseException("Missing function parenthesis");
        i++;
        t = p.getToken(i);
        // "returns" and the type, with its size in parentheses
        if (t != null && t.getToken() == Tokenizer.TOK_RETURNS) {
            // Skips "returns" and the type name; a size in parentheses after the type is taken
            // too, as in "returns varchar(20)".
            i += 2;
            t = p.getToken(i);
            if (t != null && t.getToken() == Tokenizer.TOK_LPAREN) {
                // Stops at the first ")", so a nested parenthesis inside the size is not followed.
                while (t != null && t.getToken() != Tokenizer.TOK_RPAREN)
                    t = p.getToken(++i);
                i++;
            }
        }
        dip.addSource(p.toList(starti, i));
        // Characteristics and body are parsed into this item until parseMatchInside reports the
        // end.
        while (parseMatchInside(parLev, dip, p, i, this) != 2) {
            i = p.parse(i, dip, error);
        }
        return -i;
    }

    /**
     * The argument types of the argument list, with their commas and out/inout modes, in a new
     * list: argument names and defaults are left out.
     */
    public static List<Token> extractArgumentTypes(final List<Token> tok) {
        final List<Token> res = new ArrayList<Token>();
        // Example: "(a int, out b varchar(10) default 'x')" gives "int , out varchar(10)". A list
        // with no "(" throws, and one with no closing ")" runs past the end and throws
        // IndexOutOfBoundsException.
        final int starti = Token.find(tok, 0, Tokenizer.TOK_LPAREN);
        if (starti < 0)
            throw new RuntimeException("Missing '(' in function");
        int i = starti + 1;
        while (true) {
            Token t = tok.get(i);
            if (t.getToken() == Tokenizer.TOK_RPAREN && t.getParLevel() <= 1)
                return res;
            // the comma or the parenthesis that ends this argument
            int endArg = i;
            while ((t.getToken() != Tokenizer.TOK_RPAREN || t.getParLevel() > 1) && t.getToken() != Tokenizer.TOK_COMMA)
                t = tok.get(++endArg);
            t = tok.get(i);
            if (t.getToken() == HsqldbTokenizer.TOK_OUT || t.getToken() == HsqldbTokenizer.TOK_INOUT) {
                res.add(t);
                i++;
            }
            // a default ends the type
            int def = i;
            while (def < endArg && tok.get(def).getToken() != Tokenizer.TOK_DEFAULT)
                def++;
            // the first token left is the argument's name
            if (def - i > 1)
                i++;
            // A single token before any default is kept as the type; only with two or more tokens
            // is the first dropped as the name.
            res.addAll(tok.subList(i, def));
            // The comma is kept and stepped over, so the next argument starts after it. A ")" is
            // left for the end check.
            if (tok.get(endArg).getToken() == Tokenizer.TOK_COMMA)
                res.add(tok.get(endArg++));
            i = endArg;
        }
    }
}
