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
    private final Matcher itsMatcher;

    public MySqlTableAttrib(se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb, "TABATTRIB", "TableAttribute");
        log.fine("create");
        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] {
                    16777246
                });
        itsMatcher.addTokens(1, new int[] {
                    16777254
                });
        itsMatcher.addTokens(2, new int[] {
                    16777218
                });
        itsMatcher.addTokens(3, new int[] {
                    16777239
                });
        itsMatcher.addTokens(4, new int[] {
                    16777241
                });
        itsMatcher.addTokens(5, new int[] {
                    16777243
                });
        itsMatcher.addTokens(6, new int[] {
                    16777236, 16777245
                });
        itsMatcher.addTokens(7, new int[] {
                    16777244
                });
        itsMatcher.addTokens(8, new int[] {
                    270, 16777245
                });
        itsMatcher.addTokens(9, new int[] {
                    16777253
                });
        itsMatcher.addTokens(10, new int[] {
                    16777247
                });
        itsMatcher.addTokens(11, new int[] {
                    16777248
                });
        itsMatcher.addTokens(12, new int[] {
                    16777249
                });
        itsMatcher.addTokens(13, new int[] {
                    16777250
                });
        itsMatcher.addTokens(14, new int[] {
                    16777251
                });
        itsMatcher.addTokens(15, new int[] {
                    16777255
                });
    }

    @Override
    public String getGenAlterSort(DbItemParse<? extends DbItem> item, int order) {
        // Attributes are ordered under their table by id.
        return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + "/" + item.getId();
    }

    @Override
    public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
        DbItemParse<? extends DbItem> father = item.getFather();
        if (father.getGenerated() == '9') {
            return;
        }
        // A table that is being created gets its attributes added to the create statement itself.
        if (father.isAlterDiff(4)) {
            gen.write(father, 3, null, item.getSource(),
                    "8", 1);
        }
        // Changed attributes are altered only when the table itself is not flagged 5; token
        // 16777218 attributes never produce an alter.
        if (!father.isAlterDiff(5)) {
            if (item.isAlterDiff(6)) {
                if (((Token) item.getTokenSource().get(0)).getToken() != 16777218) {
                    gen.write(item, 3, null,
                            "alter table " + father.getName() + " " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
                }
            }
        }
    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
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
            case 260:
                starti++;
                i++;
                break;
            default:
                break;
        }
        // Synonyms are rewritten to one canonical keyword sequence so equal attributes compare the
        // same regardless of spelling.
        switch (p.getToken(starti).getToken()) {
            case 16777238:
                dip.addSource(tk.setTokenFromKeyword(16777240));
                dip.addSource(tk.setTokenFromKeyword(16777252));
                starti++;
                break;
            case 16777254:
                dip.addSource(tk.setTokenFromKeyword(16777246));
                starti++;
                break;
            default:
                break;
        }
        // now collect matched set
        i += itsMatcher.get(matchedId).length;
        dip.addSource(p.toList(starti, i));
        // Unless the attribute starts with 16777240 or 16777242, a canonical 134217732 token is
        // added, and any one in the input is skipped, so sources look the same whether or not it
        // was written.
        switch (((Token) dip.getTokenSource().get(0)).getToken()) {
            case 16777240:
            case 16777242:
                break;
            default:
                dip.addSource(tk.setTokenFromKeyword(134217732));
                break;
        }
        Token t = p.getToken(i);
        if (t != null && t.getToken() == 134217732) {
            i++;
            t = p.getToken(i);
        }
        // One token after the keyword is taken as the value.
        if (t != null) {
            dip.addSource(t);
            i++;
        }
        // This attribute may list more values, each as a 134217729 token and a value, two tokens
        // per step.
        if (p.getToken(starti).getToken() == 16777255) {
            t = p.getToken(i);
            while (t != null && t.getToken() == 134217729) {
                dip.addSource(p.toList(i, i + 2));
                i += 2;
                t = p.getToken(i);
            }
        }
        return -i;
    }

    public static void docTable(PrintWriter wr) {
        wr.println("<section>");
        wr.println("<screen><![CDATA[");
        Database db = new Database();
        MySqlTableAttrib ta = new MySqlTableAttrib(db);
        Tokenizer tk = db.getTokenizer();
        // Prints one grammar alternative per matcher entry, separated by "|", for documentation
        // output.
        int max = ta.itsMatcher.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < max; i++) {
            sb.setLength(0);
            int[] toka = ta.itsMatcher.get(i);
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
