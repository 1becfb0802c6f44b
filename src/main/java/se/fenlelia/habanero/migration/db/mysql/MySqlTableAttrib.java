/*
 * Parses one MySQL table option, such as engine, row format or union, into a child item of a
 * table, in a canonical form, and writes it into create or alter output. The matcher maps ids 0 to
 * 15 to the keyword or keywords that start each option. parseSave rewrites aliases (charset
 * becomes character set, type becomes engine), inserts a canonical equals sign and takes one value
 * token, plus further comma-separated values for union. genDiffAlter attaches options to a new
 * table's create or emits an alter for changed ones, and docTable prints the matcher's keywords as
 * a grammar.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlTableAttrib extends DbItem {

    private static Logger log = Logger.getLogger(MySqlTableAttrib.class.getName());
    /**
     * Holds one entry per option, with ids 0 to 15; data directory and index directory each need
     * two keywords in a row. docTable reads it through size and get.
     */
    private final Matcher itsMatcher;

    public MySqlTableAttrib(se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb, "TABATTRIB", "TableAttribute");
        log.fine("create");
        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] {
                    MySqlTokenizer.TOK_ENGINE
                });
        itsMatcher.addTokens(1, new int[] {
                    MySqlTokenizer.TOK_TYPE
                });
        itsMatcher.addTokens(2, new int[] {
                    MySqlTokenizer.TOK_AUTO_INCREMENT
                });
        itsMatcher.addTokens(3, new int[] {
                    MySqlTokenizer.TOK_AVG_ROW_LENGTH
                });
        itsMatcher.addTokens(4, new int[] {
                    MySqlTokenizer.TOK_CHECKSUM
                });
        itsMatcher.addTokens(5, new int[] {
                    MySqlTokenizer.TOK_CONNECTION
                });
        itsMatcher.addTokens(6, new int[] {
                    MySqlTokenizer.TOK_DATA, MySqlTokenizer.TOK_DIRECTORY
                });
        itsMatcher.addTokens(7, new int[] {
                    MySqlTokenizer.TOK_DELAY_KEY_WRITE
                });
        itsMatcher.addTokens(8, new int[] {
                    Tokenizer.TOK_INDEX, MySqlTokenizer.TOK_DIRECTORY
                });
        itsMatcher.addTokens(9, new int[] {
                    MySqlTokenizer.TOK_INSERT_METHOD
                });
        itsMatcher.addTokens(10, new int[] {
                    MySqlTokenizer.TOK_MAX_ROWS
                });
        itsMatcher.addTokens(11, new int[] {
                    MySqlTokenizer.TOK_MIN_ROWS
                });
        itsMatcher.addTokens(12, new int[] {
                    MySqlTokenizer.TOK_PACK_KEYS
                });
        itsMatcher.addTokens(13, new int[] {
                    MySqlTokenizer.TOK_PASSWORD
                });
        itsMatcher.addTokens(14, new int[] {
                    MySqlTokenizer.TOK_ROW_FORMAT
                });
        itsMatcher.addTokens(15, new int[] {
                    MySqlTokenizer.TOK_UNION
                });
    }

    @Override
    public String getGenAlterSort(DbItemParse<? extends DbItem> item, int order) {
        // Unlike the table, the key ends with the item's id rather than its name.
        return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + "/" + item.getId();
    }

    @Override
    public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
        DbItemParse<? extends DbItem> father = item.getFather();
        if (father.getGenerated() == '9') {
            return;
        }
        if (father.isAlterDiff(4)) {
            // For a newly created table the option text is written on the table item at order 3,
            // the order the table's create uses, so it is attached to that statement instead of
            // becoming a separate alter.
            gen.write(father, 3, null, item.getSource(),
                    "8", 1);
        }
        // Changed attributes are altered only when the table itself is not flagged 5; token
        // TOK_AUTO_INCREMENT attributes never produce an alter.
        if (!father.isAlterDiff(5)) {
            if (item.isAlterDiff(6)) {
                if (item.getTokenSource().get(0).getToken() != MySqlTokenizer.TOK_AUTO_INCREMENT) {
                    // Example: an engine changed on table orders gives "alter table orders ENGINE
                    // = InnoDB" followed by the run delimiter.
                    gen.write(item, 3, null,
                            "alter table " + father.getName() + " " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
                }
            }
        }
    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
        // One fixed order for every option.
        return 134217913;
    }

    @Override
    public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
        gen.write(item, getGenSrcOrder(item), null, item.getSource(), null, 0);
    }

    @Override
    public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object,
            List<String> res) throws SQLException {
    }

    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        // Passes the range 0,0 for the name and 0,1 for the id, so the id also covers the token
        // after the keyword.
        ip.setName(tok, 0, 0);
        ip.setId(tok, 0, 1);
    }

    @Override
    public int getSort() {
        return 1;
    }

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father,
            Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error)
            throws IOException, ParseException {
        int starti = i;
        Tokenizer tk = dip.getTokenizer();
        // skip a leading keyword, then replace some keywords by their canonical form
        switch (p.getToken(i).getToken()) {
            // Both starti and i move past a leading default, so that keyword is neither copied to
            // the source nor counted in the matched length.
            case Tokenizer.TOK_DEFAULT:
                starti++;
                i++;
                break;
            default:
                break;
        }
        switch (p.getToken(starti).getToken()) {
            case MySqlTokenizer.TOK_CHARSET:
                dip.addSource(tk.setTokenFromKeyword(MySqlTokenizer.TOK_CHARACTER));
                dip.addSource(tk.setTokenFromKeyword(MySqlTokenizer.TOK_SET));
                starti++;
                break;
            case MySqlTokenizer.TOK_TYPE:
                dip.addSource(tk.setTokenFromKeyword(MySqlTokenizer.TOK_ENGINE));
                starti++;
                break;
            default:
                break;
        }
        // now collect matched set
        i += itsMatcher.get(matchedId).length;
        // Example: for "type=MyISAM", ENGINE has already been added and starti moved past type, so
        // this range is empty. Then "=" is added and the input "=" skipped, MyISAM is taken, and
        // the source reads ENGINE = MyISAM.
        dip.addSource(p.toList(starti, i));
        // Unless the attribute starts with TOK_CHARACTER or TOK_COLLATE, a canonical TOK_EQUALS token is
        // added, and any one in the input is skipped, so sources look the same whether or not it
        // was written.
        switch (dip.getTokenSource().get(0).getToken()) {
            case MySqlTokenizer.TOK_CHARACTER:
            case MySqlTokenizer.TOK_COLLATE:
                break;
            default:
                dip.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_EQUALS));
                break;
        }
        Token t = p.getToken(i);
        if (t != null && t.getToken() == Tokenizer.TOK_EQUALS) {
            i++;
            t = p.getToken(i);
        }
        // Exactly one value token is taken; if the input ends here, nothing is added.
        if (t != null) {
            dip.addSource(t);
            i++;
        }
        // This attribute may list more values, each as a TOK_COMMA token and a value, two tokens
        // per step.
        if (p.getToken(starti).getToken() == MySqlTokenizer.TOK_UNION) {
            t = p.getToken(i);
            while (t != null && t.getToken() == Tokenizer.TOK_COMMA) {
                dip.addSource(p.toList(i, i + 2));
                i += 2;
                t = p.getToken(i);
            }
        }
        // Returns the index after the option, negated, as MySqlSchema's parseSave does.
        return -i;
    }

    public static void docTable(PrintWriter wr) {
        wr.println("<section>");
        wr.println("<screen><![CDATA[");
        // A fresh database and option item are built only to read the matcher and turn each token
        // id back into its keyword text.
        Database db = new Database();
        MySqlTableAttrib ta = new MySqlTableAttrib(db);
        Tokenizer tk = db.getTokenizer();
        int max = ta.itsMatcher.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < max; i++) {
            sb.setLength(0);
            int[] toka = ta.itsMatcher.get(i);
            // The first alternative starts with "mysql-table-attrib = " and later ones are
            // indented by eight spaces. Every alternative except the last ends with " |", so the
            // lines read as one rule.
            if (i == 0) {
                sb.append("mysql-table-attrib = ");
            } else {
                sb.append("        ");
            }
            sb.append('"');
            for (int ii = 0; ii < toka.length; ii++) {
                if (ii > 0) {
                    sb.append(' ');
                }
                Token tok = tk.setTokenFromKeyword(toka[ii]);
                sb.append(tok.getNormalizedValue());
            }
            sb.append('"');
            sb.append(", [ \"=\" ], mysql-table-attrib-value");
            if (i + 1 < max) {
                sb.append(" |");
            }
            wr.println(sb.toString());
        }
        wr.println("mysql-table-attrib-value = ? a appropriate value ?");
        wr.println("]]>");
        wr.println("</screen>");
        wr.println("</section>");
    }
}
