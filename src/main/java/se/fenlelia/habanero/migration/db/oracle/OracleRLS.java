/*
 * Handles Oracle row level security policies written as "exec dbms_rls.add_policy(...)" calls.
 * Parsing captures the call tokens until the enclosing item reports a match. rephrase then
 * attaches the policy to a generated table item named after the table argument, and normalize
 * rewrites the statement-types argument into a canonical list so equivalent lists compare equal.
 * dump rebuilds the same call text from the all_policies view, genDiffSrc writes it back as an
 * exec statement, and genDiffAlter emits a drop_policy block, an add_policy block or both. The
 * private Operations enum converts between the comma list and a set.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleRLS extends DbItem {

    private final Matcher itsMatcher; 
    
    public OracleRLS(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb, "RLS", "RowLevelSecurity");
        itsMatcher = new Matcher();
        // Matches the five-token prefix exec, dbms_rls, '.', add_policy, '('.
        itsMatcher.addTokens(0, new int[]{
                OracleTokenizer.TOK_EXEC, 
                OracleTokenizer.TOK_DBMS_RLS,
                Tokenizer.TOK_POINT,
                OracleTokenizer.TOK_ADD_POLICY,
                Tokenizer.TOK_LPAREN
        });
    }
    
    public int getSort() {
        return 4;
    }

    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> parseDiff) {
        // Flags 3 and 6 are tested independently, so one item can produce both a drop at order
        // 536870923 and an add at order 11. The drop passes null as schema, the father's name as
        // object and this item's name as policy.
        if (parseDiff.isAlterDiff(3)) {
            // drop_policy
            String plain = "begin dbms_rls.drop_policy(null, '" + parseDiff.getFather().getName() + "', '" + parseDiff.getName() + "'"
                + "); end;\n" + gen.getRunDelimiter();
            gen.write(parseDiff, 536870923, null, plain, null, 0);
        }
        if (parseDiff.isAlterDiff(6)) {
            // add_policy
            String plain = "begin " + parseDiff.getSource() + "; end;\n" + gen.getRunDelimiter();
            gen.write(parseDiff, 11, null, plain, null, 0);
        }
    }

    public int getGenSrcOrder(final DbItemParse<? extends DbItem> parseDiff) {
        return 134217804;
    }

    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> parseDiff) {
        String plain = "exec " + parseDiff.getSource() + ";";
        gen.write(parseDiff, getGenSrcOrder(parseDiff), null, plain, null, 0);
    }

    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] what, final List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
            final String dumpUser = database.getSchemaName();
            // nvl replaces missing flag columns with 'NO' or 'N', so the charAt(0) tests below
            // read a non-null string. The object filter comes from getSqlDumpObjects, and its
            // values are bound from parameter 2 onward.
            c.prepareStatement("select a.object_name, a.policy_name, a.pf_owner, a.package, a.function, "
                    + "nvl(a.chk_option, 'NO'), nvl(a.enable, 'N'), "
                    + "nvl(a.sel, 'NO'), nvl(a.ins, 'NO'), nvl(a.upd, 'NO'), nvl(a.del, 'NO') "
                    + "from all_policies a where a.object_owner = ? and " + DbItem.getSqlDumpObjects("a.object_name", what));
            c.setString(1, dumpUser);
            DbItem.setArg(c, what, 2);
            rs = c.execute();
            final StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                // A fresh set is created per row. EnumSet iterates in declaration order, so
                // typeToString lists select, insert, update and delete in that order whatever
                // order the columns come in.
                final EnumSet<Operations> opers = EnumSet.noneOf(Operations.class); 
                final String objName = rs.getString(1); 
                final String policyName = rs.getString(2);
                final String pfOwner = rs.getString(3);
                final String pack = rs.getString(4);
                final String objFunc = rs.getString(5);
                final boolean isChk = rs.getString(6).charAt(0) == 'Y';
                final boolean isEnable = rs.getString(7).charAt(0) == 'Y';
                if (rs.getString(8).charAt(0) == 'Y') {
                    opers.add(Operations.SELECT);
                }
                if (rs.getString(9).charAt(0) == 'Y') {
                    opers.add(Operations.INSERT);
                }
                if (rs.getString(10).charAt(0) == 'Y') {
                    opers.add(Operations.UPDATE);
                }
                if (rs.getString(11).charAt(0) == 'Y') {
                    opers.add(Operations.DELETE);
                }
                // The builder is reused across rows and cleared here. Each line starts with
                // "6/<object>:" ahead of the call text.
                sb.setLength(0);
                sb.append("6/");
                sb.append(objName);
                sb.append(':');
                sb.append("exec dbms_rls.add_policy(null, '");
                sb.append(objName);
                sb.append('\'');
                sb.append(',');
                sb.append('\'');
                sb.append(policyName);
                sb.append('\'');
                sb.append(',');
                // The function owner is written as null when it equals the dumped schema, ignoring
                // case; otherwise it is quoted.
                if (pfOwner.equalsIgnoreCase(dumpUser)) {
                    sb.append("null");
                } else {
                    sb.append('\'');
                    sb.append(pfOwner);
                    sb.append('\'');
                }
                sb.append(',');
                sb.append('\'');
                // Package PK with function F gives 'PK.F', while a null package gives just 'F'.
                if (pack != null) {
                    sb.append(pack);
                    sb.append('.');
                }
                sb.append(objFunc);
                sb.append('\'');
                sb.append(',');
                sb.append('\'');
                sb.append(Operations.typeToString(opers));
                sb.append('\'');
                sb.append(',');
                // Worked example: table T, policy P, own function PK.F, sel and upd 'Y', chk 'N'
                // and enable 'Y' yield "6/T:exec dbms_rls.add_policy(null,
                // 'T','P',null,'PK.F','select,update',false,true);".
                sb.append(Boolean.toString(isChk));
                sb.append(',');
                sb.append(Boolean.toString(isEnable));
                sb.append(')');
                sb.append(';');
                res.add(sb.toString());
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }
    
    /**
     * Token positions inside the call once EXEC is removed: 0 dbms_rls, 1 '.', 2 add_policy, 3
     * '(', then the eight arguments at even indices 4 to 18, separated by commas. That places the
     * table at 6, the policy at 8 and the statement types at 14.
     */
    private static final int ARG_TABLE = 6;
    private static final int ARG_POLICY = 8;
    private static final int ARG_STATEMENT_TYPES = 14;
    
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) throws ParseException {
        List<Token> tok = ip.getTokenSource();
        Tokenizer tk = ip.getTokenizer();
        se.fenlelia.habanero.migration.db.DatabaseParse db = ip.getDatabase();
        if (tok.size() > 0 && tok.get(0).getToken() == OracleTokenizer.TOK_EXEC) {
            tok.remove(0);
        }
        // The eight arguments plus the closing parenthesis end at index 19, so a list shorter than
        // 20 tokens (14 + 6) cannot hold them all.
        if (tok.size() < ARG_STATEMENT_TYPES + 6) {
            throw new ParseException("dbms_rls.add_policy must have 8 arguments", ip);
        }
        // Builds a table item whose id is the table argument and whose source is "table <id>",
        // marks it generated with '9', and calls moveTo on it. genDiffAlter later reads the table
        // name through getFather.
        final DbItemParse<? extends DbItem> tab = se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(db.getDbItem().getDbItemClass("TAB"), db);
        tab.setId(tok.get(ARG_TABLE).getValue());
        tab.setGenerated('9');
        tab.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_TABLE));
        tab.addSource(tk.setTokenFromVar(tab.getId()));
        ip.moveTo(tab);
        ip.setName(tok.get(ARG_POLICY).getValue());
        return true;
    }
    
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean doGlobalscope) {
        List<Token> tok = ip.getTokenSource();
        Tokenizer tk = ip.getTokenizer();
        ip.setId(ip.getName());
        // Example: the value "UPDATE, select, update" parses to {SELECT, UPDATE} and is replaced
        // by a string token "select,update"; unknown words are dropped.
        EnumSet<Operations> stmtTypes = Operations.parse(tok.get(ARG_STATEMENT_TYPES).getValue());
        Token newStmtTypes = tk.setTokenFromString(Operations.typeToString(stmtTypes));
        tok.set(ARG_STATEMENT_TYPES, newStmtTypes);
    }
    
    /**
     * Statement types accepted by add_policy, declared in the fixed order used for output.
     */
    private enum Operations {
        SELECT("select"),
        INSERT("insert"),
        UPDATE("update"),
        DELETE("delete");
        
        private final String itsText;
        
        private Operations(final String s) {
            itsText = s;
        }
        
        public String getOper() {
            return itsText;
        }
        
        /**
         * Splits on commas, trims each part and matches it case-insensitively against the texts.
         * Duplicates collapse in the set, and empty or unmatched input yields an empty set.
         */
        public static EnumSet<Operations> parse(final String s) {
            EnumSet<Operations> es = EnumSet.noneOf(Operations.class);
            String[] parts = s.split(",");
            for (String op : parts) {
                op = op.trim();
                for (Operations sop : Operations.values()) {
                    if (sop.itsText.equalsIgnoreCase(op)) {
                        es.add(sop);
                        break;
                    }
                }
            }
            return es;
        }
        
        /**
         * Joins the texts with commas and no spaces; an empty set gives an empty string.
         */
        public static String typeToString(final EnumSet<Operations> opers) {
            StringBuilder sb = new StringBuilder();
            for (Operations oper : opers) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(oper.getOper());
            }
            return sb.toString();
        }
    }
    

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser aParser, int thisToken, final int matchCookie, final PrintWriter error) throws IOException, ParseException {
        // The parenthesis level of the start token is passed to the father's parseMatchInside at
        // each position.
        final int parLev = dip.getParseStartToken().getParLevel();
        final int starti = thisToken;
        Token t = aParser.getToken(thisToken);
        // Advances one token at a time until the father returns 2 for the current position or the
        // input ends. The stopping token is left out of the source, and its position is returned
        // negated.
        while (t != null) {
            if (dip.getFather().getDbItem().parseMatchInside(parLev, dip, aParser, thisToken, this)
                    == 2) {
                break;
            }
            thisToken++;
            t = aParser.getToken(thisToken);
        }
        dip.addSource(aParser.toList(starti, thisToken));
        return -thisToken;
    }
}
