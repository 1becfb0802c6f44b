/*
 * Handles PostgreSQL grant statements from parsing through script generation. At parse time a lone
 * GRANT token starts an item, parseSave collects tokens up to the next item, and rephrase drops
 * the leading GRANT. normalize splits a grant that lists several privileges, objects or users into
 * one item per combination, and gives each single grant an id made of privilege and user. The
 * generators write grant and revoke statements from the alter-diff flags, with the object form
 * after ON choosing the order. aclsToGrant turns a PostgreSQL ACL array into grant commands.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Grant;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlGrant extends Grant {

    public PostgresqlGrant(final Database theDb) {
        super(theDb);
    }

    @Override
    public String getGenAlterSort(final DbItemParse<? extends DbItem> item, final int order) {
        // The sort key is the father's alter sort key, then "/" and this grant's id, so grants
        // sort directly under the object they belong to.
        return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + "/"
                + item.getId();
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        // The default order is 15. If there is no ON, or the token two places after ON is a point
        // (a dotted object name), the order becomes 1342177304.
        int order = (15);
        List<Token> tok = item.getTokenSource();
        int iOn = Token.find(tok, 0, (Tokenizer.TOK_ON));
        if (iOn < 0 || (iOn + 2 < tok.size() && tok.get(iOn + 2).getToken() == Tokenizer.TOK_POINT)) {
            order = 1342177304;
        }

        // && binds tighter than ||. A grant is written when this item is not generated '9' but its
        // diff counterpart is, or whenever alter diff 6 is set.
        if (item.getGenerated() != '9' && item.getDiffItem() != null && item.getDiffItem().getGenerated() == '9' || item.isAlterDiff(6))
            gen.write(item, order, null, "grant " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);

        // A generated '9' grant whose father has alter diff 4 gets a revoke at the fixed order 4.
        if (item.getGenerated() == '9') {
            DbItemParse<? extends DbItem> obj = item.getFather();
            if (obj.isAlterDiff(4)) {
                Tokenizer tk = item.getTokenizer();
                // The source is copied because makeRevoke rewrites the list in place; without the
                // copy, the item's own grant text would be changed.
                List<Token> src = new ArrayList<Token>(item.getTokenSource());
                makeRevoke(tk, src);
                gen.write(item, 4, null, "revoke " + tk.toString(src) + "\n" + gen.getRunDelimiter(), null, 0);
            }
        }
        // This is the reverse of the grant case: the item is generated '9' and its counterpart is
        // not, or alter diff 3 is set. The order has bit 0x20000000 added, so the default 15
        // becomes 536870927.
        if (item.getGenerated() == '9' && item.getDiffItem() != null && item.getDiffItem().getGenerated() != '9'
                || item.isAlterDiff(3)) {

            Tokenizer tk = item.getTokenizer();
            List<Token> src = new ArrayList<Token>(item.getTokenSource());
            makeRevoke(tk, src);
            gen.write(item, order | 0x20000000, null, "revoke " + tk.toString(src) + "\n" + gen.getRunDelimiter(), null, 0);
        }
    }

    /**
     * Replaces the first TO token in place with keyword 282. The list must contain a TO token,
     * because the index returned by find is used without a check.
     */
    static public void makeRevoke(Tokenizer tk, List<Token> tok) {
        int i = Token.find(tok, 0, (Tokenizer.TOK_TO));
        tok.set(i, tk.setTokenFromKeyword((282)));
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // This is the opposite test to genDiffAlter. With an ON followed by a name that is not
        // dotted, or with too few tokens to check, the order is 134217736. Otherwise, including
        // when there is no ON, it is 268435517.
        int order = 268435517;
        List<Token> tok = item.getTokenSource();
        int iOn = Token.find(tok, 0, (Tokenizer.TOK_ON));
        if (iOn >= 0 && (iOn + 2 >= tok.size() || tok.get(iOn + 2).getToken() != Tokenizer.TOK_POINT)) {
            order = 134217736;
        }
        return order;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        // Items with alter diff 1 write no source. Others write "grant <source>;".
        if (!item.isAlterDiff(1)) {
            int order = getGenSrcOrder(item);
            gen.write(item, order, null, "grant " + item.getSource() + ";", null, 0);
        }
    }

    @Override
    public String getGenXmlSort(DbItemParse<? extends DbItem> item, int order) {
        //xmldiff sort: grants directly on the database get order 3
        if (item.getFather().getDbItem() instanceof Database)
            order = 3;
        return super.getGenXmlSort(item, order);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String object[], final List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
        } finally {
            if (rs != null)
                rs.close();
        }
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        // Only a leading GRANT token is removed, so source without one is kept as it is. The name
        // is then taken from the list after the removal.
        List<Token> tok = ip.getTokenSource();
        if (tok.size() > 0 && tok.get(0).getToken() == (Tokenizer.TOK_GRANT))
            tok.remove(0);
        ip.setName(tok, 1, 1);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        Tokenizer tk = ip.getTokenizer();
        List<Token> privs = new ArrayList<Token>();
        List<Token> objects = new ArrayList<Token>();
        List<Token> users = new ArrayList<Token>();
        // grantOption records whether eatGrantOption reported a grant-option clause. If so,
        // keywords 287, 271 and 288 are rebuilt as tokens and appended to every grant made below.
        boolean grantOption = eatGrantOption(tok);
        List<Token> grantOptionTok = new ArrayList<Token>();
        if (grantOption) {
            grantOptionTok.add(tk.setTokenFromKeyword((287)));
            grantOptionTok.add(tk.setTokenFromKeyword((271)));
            grantOptionTok.add(tk.setTokenFromKeyword((288)));
        }
        // splitGrant fills the three lists. The loops below show that Grant.get returns null past
        // the last entry, so a non-null entry at index 1 means the list has a second entry.
        splitGrant(tok, privs, objects, users);
        List<Token> p = Grant.get(privs, 1), o = Grant.get(objects, 1), u = Grant.get(users, 1);
        {
            DbItemParse<? extends DbItem> father = ip.getFather();
            // Any list with a second entry causes a split. For example, privileges select and
            // insert, one object and users a and b give 2 × 1 × 2 = 4 new grant items, and the
            // original item is removed.
            if (p != null || o != null || u != null) {
                //split into one grant per object, user and privilege
                Token grant = tk.setTokenFromKeyword((271));
                Token on = tk.setTokenFromKeyword((272));
                Token to = tk.setTokenFromKeyword((273));
                int i = 0;
                // The i == 0 test makes the object loop run once even when there is no object
                // part, so grants without ON are still split by user and privilege.
                for (o = Grant.get(objects, i); i == 0 || o != null; o = Grant.get(objects, ++i)) {
                    int ii = 0;
                    for (u = Grant.get(users, ii); u != null; u = Grant.get(users, ++ii)) {
                        int iii = 0;
                        for (p = Grant.get(privs, iii); p != null; p = Grant.get(privs, ++iii)) {
                            // Each combination becomes a new GRANT item of the same database,
                            // carrying this item's generated flag.
                            DbItemParse<? extends DbItem> g = ip.getDatabase().getDbItem().getDbItemClass("GRANT")
                                    .createDbItemParse(ip.getDatabase());
                            g.setGenerated(ip.getGenerated());
                            g.addSource(grant);
                            g.addSource(p);
                            // ON and the object are added only when the object part is non-empty,
                            // so a grant without ON stays without one.
                            if (o != null && o.size() > 0) {
                                g.addSource(on);
                                g.addSource(o);
                            }
                            g.addSource(to);
                            g.addSource(u);
                            g.addSource(grantOptionTok);
                        }
                    }
                }
                ip.remove();
                return;
            }
            p = Grant.get(privs, 0);
            o = Grant.get(objects, 0);
            if (o == null)
                o = new ArrayList<Token>();
            u = Grant.get(users, 0);
            // Reached only with a single entry in each list. A grant without an object part has an
            // empty object list here.
            if (o.size() > 0)
                switch (o.get(0).getToken()) {
                // A leading FUNCTION keyword is dropped, so only the object name remains.
                case (Tokenizer.TOK_FUNCTION):
                    o.remove(0);
                }
            // User tokens are marked MARK_OTHERSCHEMA when the grant has an object, and
            // MARK_SCHEMA when it has none.
            int markUser = o.size() > 0 ? Tokenizer.MARK_OTHERSCHEMA : Tokenizer.MARK_SCHEMA;
            DbItemParse<? extends DbItem> obj = father;
            // A grant at database level on an object whose first token is a variable is moved
            // under a new, already-processed table item whose id is the object tokens.
            if (father.getDbItem() instanceof Database) {
                if (o.size() > 0 && tk.isVar(o.get(0).getValue())) {

                    obj = Database.Factory.createDbItemParse(ip.getDatabase().getDatabaseItem().getDbItemClass("TAB"), father);
                    obj.setIsProcessed();
                    obj.setId(o, 0, o.size());
                    ip.moveTo(obj);//set table father
                }
            }
            List<Token> idTok = new ArrayList<Token>();
            Token sc = tk.setTokenFromKeyword(Tokenizer.TOK_SEMICOLON);
            idTok.addAll(p);
            idTok.add(sc);
            idTok.addAll(o);
            idTok.add(sc);
            // Token.mark is applied to the user tokens from index 0, before those tokens are
            // printed into the id.
            Token.mark(markUser, u, 0);
            idTok.addAll(u);
            idTok.addAll(grantOptionTok);
            // The id is the privilege text, ";" and the user text, for example "select;alice".
            // Grants that differ only in object share an id.
            StringBuilder sb = new StringBuilder();
            sb.append(tk.toString(p));
            sb.append(';');
            sb.append(tk.toString(u));
            ip.setId(sb.toString());
            // The output format is 512 | 8, which is 520.
            ip.setOutputFormat((512 | 8));
        }
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
            final Map<Integer, Object> theExpected) {
        // Returns 0 only for a one-token GRANT list, and -2 for anything else.
        if (p.size() == 1 && p.get(0).getToken() == (Tokenizer.TOK_GRANT)) {
            return 0;
        }
        return -2;
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId,
            final PrintWriter error) //4/7/9/GRANT;P:2:private~tab
            throws IOException, ParseException {
        // Tokens are taken from i until the father's parseMatchInside, called at the start token's
        // paren level, reports a new item. They become this item's source, and -i is the index of
        // the first token not taken.
        int parLev = dip.getParseStartToken().getParLevel();
        int starti = i;
        Token t = p.getToken(i);
        for (; t != null; ++i, t = p.getToken(i))
            if (dip.getFather().getDbItem().parseMatchInside(parLev, dip, p, i, this) != 0)
                break; //save anything until new item
        dip.addSource(p.toList(starti, i));
        return -i;
    }

    /** Returns a list of grant commands that represent the given acl array
     * @param acls Acl array as in PostgreSQL e.g. {user1=arw,=r}
     * @param obj Object name e.g. voff
     * @param excludeUser Exclude this user from the list
     * @return list of grant commands
     * */
    public static String[] aclsToGrant(final String acls, final String obj, final String excludeUser) {
        List<String> res = new ArrayList<String>();
        if (acls != null) {
            String s = acls;
            // The first and last characters (the braces) are removed before splitting on commas.
            // For example, "{user1=arw,=r}" becomes the entries "user1=arw" and "=r". Entries that
            // give null are dropped.
            s = s.substring(1, s.length() - 1);
            String[] acl = s.split(",");
            for (String a : acl) {
                String r = aclToGrant(a, obj, excludeUser);
                if (r != null)
                    res.add(r);
            }
        }
        return res.toArray(new String[0]);
    }

    private static String aclToGrant(String acl, final String obj, final String excludeUser) {
        // The user is the text before '='. When '=' is first or missing, i is 0 or -1 and the user
        // becomes "public".
        int i = acl.indexOf('=');
        boolean grantOption = false;
        String user;
        if (i > 0)
            user = acl.substring(0, i);
        else
            //before i start to use this, investigate priv. public
            user = "public";
        // An entry for excludeUser produces no grant. With a null excludeUser, no entry is
        // excluded.
        if (user.equals(excludeUser))
            return null;
        StringBuilder sb = new StringBuilder();
        // Letters are read from just after '=' up to a '/', so the grantor after the '/' is
        // ignored. With no '=', i starts at 0 and the whole entry is read as letters.
        for (i++; i < acl.length() && acl.charAt(i) != '/'; i++) {
            String priv = null;
            char c = acl.charAt(i);
            switch (c) {
            // '*' applies the grant option to the whole entry, not to the privilege letter before
            // it.
            case '*':
                grantOption = true;
                break;
            case 'U':
                priv = "usage";
                break;
            case 'r':
                priv = "select";
                break;
            case 'a':
                priv = "insert";
                break;
            case 'w':
                priv = "update";
                break;
            case 'd':
                priv = "delete";
                break;
            case 'x':
                priv = "references";
                break;
            case 't':
                priv = "trigger";
                break;
            case 'X':
                priv = "execute";
                break;
            case 'D':
                priv = "truncate";
                break;
            default:
                // Unknown letters are kept as "unknown_<letter>". For example, "viff=qas" gives
                // "grant unknown_q,insert,unknown_s on voff to viff".
                priv = "unknown_" + acl.charAt(i);
            }
            if (priv != null) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(priv);
            }
        }
        if (sb.length() > 0) {
            sb.insert(0, "grant ");
            sb.append(" on ");
            sb.append(obj);
            sb.append(" to ");
            sb.append(user);
            if (grantOption)
                sb.append(" with grant option");
            return sb.toString();
        }
        return null;
    }

    public static void main(String[] arg) {
        // Prints the commands for a sample ACL containing an empty entry, a grant-option entry
        // with a grantor, and unknown letters.
        aclTest("{=,user1=ar*/user1,viff=qas}");
    }

    private static void aclTest(String s) {
        String[] res = aclsToGrant(s, "voff", null);
        System.out.println("Acl:" + s);
        for (String ss : res)
            System.out.println(ss);
    }

}
