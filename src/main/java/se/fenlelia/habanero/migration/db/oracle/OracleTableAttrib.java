/*
 * Parses and regenerates Oracle storage attributes that follow a table or index definition:
 * TABLESPACE with a value, ON COMMIT DELETE/PRESERVE ROWS, ORGANIZATION HEAP/INDEX, and the single
 * keywords COMPRESS, CACHE, LOGGING, SORT, REVERSE and their NO forms. The static matcher
 * recognizes where an attribute starts, parseSave stores its tokens as the item's source, and
 * normalize gives it an id that lets positive and negative forms be compared. The generator
 * methods then write the attribute either inside its owner's text or as its own ALTER TABLE
 * statement. doc prints the accepted patterns as a grammar.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Index;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleTableAttrib extends DbItem {
    
    /**
     * Pattern ids 0 to 13 double as indexes for itsMatcher.get, which parseSave uses to find how
     * many tokens matched and doc uses to walk every pattern in order.
     */
    private static final Matcher itsMatcher = new Matcher();
    static {
        // TOKEN_VAR matches any identifier, so "tablespace PARAMLARGE" becomes one two-token
        // attribute.
        itsMatcher.addTokens(0, new int[]{OracleTokenizer.TOK_TABLESPACE,Tokenizer.TOKEN_VAR});
        itsMatcher.addTokens(1, new int[]{Tokenizer.TOK_ON,OracleTokenizer.TOK_COMMIT,Tokenizer.TOK_DELETE,OracleTokenizer.TOK_ROWS});
        itsMatcher.addTokens(2, new int[]{Tokenizer.TOK_ON,OracleTokenizer.TOK_COMMIT,OracleTokenizer.TOK_PRESERVE,OracleTokenizer.TOK_ROWS});
        itsMatcher.addTokens(3, new int[]{OracleTokenizer.TOK_ORGANIZATION,OracleTokenizer.TOK_HEAP});
        itsMatcher.addTokens(4, new int[]{OracleTokenizer.TOK_ORGANIZATION,Tokenizer.TOK_INDEX});        
        
        itsMatcher.addTokens(5, new int[]{OracleTokenizer.TOK_COMPRESS});
        itsMatcher.addTokens(6, new int[]{OracleTokenizer.TOK_NOCOMPRESS});
        itsMatcher.addTokens(7, new int[]{OracleTokenizer.TOK_CACHE});
        itsMatcher.addTokens(8, new int[]{OracleTokenizer.TOK_NOCACHE});
        itsMatcher.addTokens(9, new int[]{OracleTokenizer.TOK_LOGGING});
        itsMatcher.addTokens(10, new int[]{OracleTokenizer.TOK_NOLOGGING});
        itsMatcher.addTokens(11, new int[]{OracleTokenizer.TOK_SORT});
        itsMatcher.addTokens(12, new int[]{OracleTokenizer.TOK_NOSORT});
        itsMatcher.addTokens(13, new int[]{OracleTokenizer.TOK_REVERSE});
    }

    public OracleTableAttrib(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb, "TABATTRIB", "TableAttribute");
    }

    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }
    
    /**
     * Appends "/" and this attribute's id to the owner's sort key, so an attribute's alter
     * statement sorts directly after its table or index.
     */
    public String getGenAlterSort(final DbItemParse<? extends DbItem> item, final int order) {
        return item.getFather().getDbItem().getGenAlterSort(item.getFather(),order) + "/" + item.getId();
    }

    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> father = item.getFather();
        // Only attributes owned by an OracleTable produce alter statements; those under an
        // OracleIndex produce nothing here.
        if(father.getDbItem() instanceof OracleTable) {
            if(father.getGenerated() == '9')
                return;
            // When the owning table carries alter-diff flag 4, the attribute text is written into
            // the table's statement instead of being issued as its own ALTER.
            if (father.isAlterDiff(4)) {
                gen.write(item.getFather(), 3, null, item.getSource(), "8", 0);
            } else if(item.isAlterDiff(6)) {
                //tablespace change: move the table, e.g. alter table "PARAM" move tablespace "PARAMLARGE";
                if(item.getTokenSource().get(0).getToken() == OracleTokenizer.TOK_TABLESPACE) {
                    gen.write(item, 3, null, "alter table " + item.getFather().getName() + " move " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0); 
                    // An Oracle table move leaves its indexes unusable, so each index one level
                    // below the table that does not already carry alter-diff flag 1 gets flag 16;
                    // OracleTrigger.dependingObjectChanged tests the same flag value on its
                    // father.
                    final DbItemParse<? extends DbItem>[] indx = father.findDown(Index.class, 1);
                    for(final DbItemParse<? extends DbItem> p : indx) {
                        if(!p.isAlterDiff(1))
                            p.setDiff(16);
                    }
                } else {
                    // Other attributes are altered in place, e.g. "alter table PARAM nologging"
                    // followed by the run delimiter.
                    gen.write(item, 3, null, "alter table " + item.getFather().getName() + " " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
                }
            }
        } else if(father.getDbItem() instanceof OracleIndex) {
        }
    }
    
    /**
     * Attributes under a table use a fixed order of their own; under anything else they take the
     * owner's order so their text lands together with it.
     */
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        if(item.getFather().getDbItem() instanceof Table)
            return 134217913;
        return item.getFather().getDbItem().getGenSrcOrder(item.getFather());
    }

    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        if(item.getFather().getDbItem() instanceof Table)
            gen.write(item.getFather(), getGenSrcOrder(item), null, item.getSource(), null, 0);
        else
            gen.write(item.getFather(), getGenSrcOrder(item), null, item.getSource(), "5", 0);
    }
    
    
    /**
     * The id decides which attribute of the old and new definition are compared against each
     * other.
     */
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();

        //Generate Name
        ip.setName(tok,0,0);

        switch(tok.get(0).getToken()) {
        case OracleTokenizer.TOK_NOCOMPRESS:
        case OracleTokenizer.TOK_NOCACHE:
        case OracleTokenizer.TOK_NOLOGGING:
            //"no" variants share the id of their positive keyword
            ip.setId(tok.get(0).getValue().substring(2));
            break;
        default:
            ip.setId(tok,0,1);
            break;
        }
    }

    public int getSort() {
        return 1;
    }

    /**
     * Returns the id of the pattern that matched at the start of p, which parseSave later receives
     * as matchedId.
     */
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }
    
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error) throws IOException, ParseException {
        final int starti = i;
        // Skips exactly as many tokens as the matched pattern has, e.g. 4 for ON COMMIT DELETE
        // ROWS.
        final int sz = itsMatcher.get(matchedId).length;
        i+=sz;


        //COMPRESS may be followed by a number
        if(p.getToken(starti).getToken() == OracleTokenizer.TOK_COMPRESS) {
            // Example: COMPRESS 2 consumes two tokens, a bare COMPRESS only one.
            if(p.getToken(i).getToken() == Tokenizer.TOKEN_NUMBER)
                i++;
        }
        dip.addSource(p.toList(starti, i));
        // Returns the position after the last consumed token, negated, the same convention as
        // OracleTrigger.parseSave.
        return -i;
    }
    
    public static void doc(final PrintWriter wr) {
        wr.println("<section>");
        wr.println("<screen><![CDATA[");
        //Assemble and print tokens
        final Database db = new Database();
        final Tokenizer tk = db.getTokenizer();
        final int max = itsMatcher.size();
        final StringBuilder sb = new StringBuilder();
        for(int i=0;i<max;i++) {
            sb.setLength(0);
            final int[] toka = itsMatcher.get(i);
            // The first alternative carries the rule name; later ones are indented by eight spaces
            // to line up under it.
            if(i==0)
                sb.append("oracle-table-attrib = ");
            else
                sb.append("        ");
            sb.append('"');
            for(int ii=0;ii<toka.length;ii++) {
                if(ii>0)
                    sb.append(' ');
                if(toka[ii] == Tokenizer.TOKEN_VAR)
                    sb.append("oracle-value");
                else {
                    final Token tok = tk.setTokenFromKeyword(toka[ii]);
                    sb.append(tok.getNormalizedValue());
                }
            }
            sb.append('"');
            // Every alternative but the last ends with " |", so the output reads as a single
            // grammar rule.
            if(i+1<max)
                sb.append(" |");
            wr.println(sb.toString());
        }
        wr.println("]]>");
        wr.println("</screen>");
        wr.println("</section>");
    }
}
