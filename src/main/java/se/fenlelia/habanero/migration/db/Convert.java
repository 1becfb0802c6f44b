/*
 * Handles "#convert T N" blocks of conversion SQL for a table. parseSave keeps the header line and
 * parses later lines as child Sql items, unless SQL follows on the header line. normalize stores
 * the header and the SQL as reference data and removes the item. genDiffAlter writes the SQL,
 * minus its header, ending it with the run delimiter. The genRefdata methods rebuild a temporary
 * table and convert pair from reference data tokens 4, 6 and 8 for source and XML output.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.IReferenceData;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class Convert extends DbItem implements IReferenceData
{
    private static final Logger log = Logger.getLogger(Convert.class.getName());
    
    /**
     * Shared by all instances and filled once by the static block with the #convert token.
     */
    private static final Matcher itsMatcher = new Matcher();
    /**
     * Allowed child items: only the database's SQL item class, added in the constructor.
     */
    private final List<DbItem> itsItems = new ArrayList<DbItem>();

    static {
        itsMatcher.addTokens(0,new int[]{Tokenizer.TOK_HASHCONVERT});
    }

    public Convert( Database theDb)
    {
        super( theDb, "CONVERT", "Convert");log.fine("create");
        itsItems.add( theDb.getDbItemClass("SQL"));
    }

    @Override
    public void dump( DatabaseParse database, DatabaseConnection c, String[] object, List<String> res)
    throws SQLException
    {
    }


    @Override
    public int getSort()
    {
        return 2;
    }

    @Override
    public void genDiffAlter( GenAlter gen, DbItemParse<? extends DbItem> item)
    {
        // Final hands on the conversion's source: the "#convert T N" line, then its SQL lines. A
        // new conversion runs that SQL once; "#sql" directive lines stay, so that the alter file
        // groups the statements as the block says. There a statement ends at the run delimiter or
        // at "#sql end".
        if (!item.isAlterDiff(4)) return;
        item.setOutputFormat( 263);
        String source = item.getSource();
        // Drops the header line. Source without a newline has no SQL below the header, so nothing
        // is written.
        int nl = source.indexOf('\n');
        if (nl < 0) return;
        String sql = source.substring( nl + 1);
        // lastIndexOf gives -1 for a single line, so +1 takes the whole text. Example: "UPDATE t
        // SET a=1" is neither delimiter nor directive, so the run delimiter is appended on a new
        // line.
        String last = sql.substring( sql.lastIndexOf('\n') + 1);
        if (!last.equals( gen.getRunDelimiter()) && !Sql.isSqlDirective( last)) {
            sql += "\n" + gen.getRunDelimiter();
        }
        gen.write( item, GenAlter.ALTER_CONVERT, null, sql, null, 0);
    }

    @Override
    public int getGenSrcOrder( DbItemParse<? extends DbItem> item)
    {
        return 0;
    }

    @Override
    public String getGenSrcSort( DbItemParse<? extends DbItem> item, int order)
    {
        // Example: father key "X", name "N" and id "2" give "X/N/2".
        return item.getFather().getDbItem().getGenSrcSort( item.getFather(), order)+"/"+item.getName()+"/"+item.getId();
    }

    @Override
    public void genRefdataSrc( GenSrc gen, DbItemParse<? extends DbItem> refData, DbItemParse<? extends DbItem> info)
    {
        DbItemParse<? extends DbItem> db = refData.getDatabase();
        // Builds a table named by reference token 4, with a convert under it named by token 6 and
        // given the id in token 8. The first token value of info is written as its source.
        DbItemParse<? extends DbItem> table = Database.Factory.createDbItemParse(db.getDatabaseItem().getDbItemClass("TAB"),db);
        table.setName(refData.getTokenSource().get(4).getValue());
        DbItemParse<? extends DbItem> convert = Database.Factory.createDbItemParse( this, table);
        convert.setName(refData.getTokenSource().get(6).getValue());
        convert.setId(refData.getTokenSource().get(8).getValue());
        gen.write( convert, 134217803, null, info.getTokenSource().get(0).getValue(),"0",0);
    }

    @Override
    public void genDiffXml( GenXml gen, DbItemParse<? extends DbItem> item)
    {
        // Only id "1" takes the generic path. Other ids are put inside with their source as text,
        // and "/5" plus the id is added to the sort key, so id "3" ends it with "/53".
        if (item.getId().equals("1")) {
            super.genDiffXml( gen, item);
        } else {
            String sort = getGenXmlSort( item, 5)+"/5"+item.getId();
            gen.putInside( item, 0, sort, GenXml.protectForXml(item.getSource()), "");
        }
    }

    @Override
    public void genRefdataXml( GenXml gen, DbItemParse<? extends DbItem> refData, DbItemParse<? extends DbItem> info)
    {
        DatabaseParse db = refData.getDatabase();
        DbItemParse<? extends DbItem> tab = Database.Factory.createDbItemParse(db.getDatabaseItem().getDbItemClass("TAB"),db);
        List<Token> tok = refData.getTokenSource();
        tab.setName( tok.get(4).getValue());
        tab.setId(tab.getName());
        DbItemParse<? extends DbItem> convert = Database.Factory.createDbItemParse( this, tab);
        convert.setName( tok.get(6).getValue());
        convert.setId( tok.get(8).getValue());
        convert.getTokenSource().clear();
        // The stored text in info is re-tokenized with info's tokenizer to become the convert's
        // source.
        convert.addSource( Parser.parse(info.getTokenizer(), info.getTokenSource().get(0).getValue()));
        convert.setOutputFormat(259);
        convert.getDbItem().genDiffXml(gen, convert);
        // The temporary table is removed again once the XML is written.
        tab.remove();
    }

    @Override
    public void normalize( DbItemParse<?extends DbItem> ip, boolean generateItems)
    {
        List<Token> tok = ip.getTokenSource();
        String s = ip.getTokenizer().toString( tok);
        // With child Sql items the header text goes to ReferenceMetadata and the first child
        // writes its SQL. Otherwise the SQL is split out of the item's own source.
        DbItemParse<?extends DbItem>[] sql = ip.findDown( Sql.class, 1);
        if (sql.length>0) {
            ReferenceMetadata.insertIntoZdzo(ip, getDbType(),null,tok.get(1).getValue(),tok.get(2).getValue(),1,s,null,false);
            ((Sql)sql[0].getDbItem()).writeReferenceData(sql[0], null, getDbType(), tok.get(1).getValue(), tok.get(2).getValue());
        } else {
            ip.setOutputFormat( 263);
            String fromXml = ip.getSource();
            // If the source has no newline, the SQL stands on the line of "#convert T N", after
            // those three tokens.
            int nl = fromXml.indexOf('\n');
            // Example: a single-line "#convert T N UPDATE x" gives "#convert T N" from tokens 0 to
            // 2 and "UPDATE x" from token 3 on.
            String first = nl < 0 ? ip.getTokenizer().toString(tok.subList(0, 3)) : fromXml.substring(0, nl);
            String rest = nl < 0 ? ip.getTokenizer().toString(tok.subList(3, tok.size())) : fromXml.substring(nl + 1);
            ReferenceMetadata.insertIntoZdzo(ip,getDbType(),null,tok.get(1).getValue(),tok.get(2).getValue(),1,first,null,false);
            // A temporary Sql item under the father is used only to write the split-out SQL, then
            // removed.
            DbItemParse<?extends DbItem> nsql = Database.createItem( ip.getDatabase(), "SQL", ip.getFather());
            ((Sql)nsql.getDbItem()).writeReferenceData(nsql,rest, getDbType(), tok.get(1).getValue(), tok.get(2).getValue());
            nsql.remove();
        }
        // The convert item leaves the tree once its data has been stored.
        ip.remove();
    }

    @Override
    public List<DbItem> parseItems( DbItemParse<? extends DbItem> ip)
    {
        return itsItems;
    }

    @Override
    public int parseMatchStart( List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected)
    {
        /* #convert must start in the first column */
        if (p.get(0).getColumn()!=1) return -2;
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave( DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error)
    throws IOException, ParseException
    {
        int starti = i;
        Token t = p.getToken(i);
        int line = t.getLine();
        // A convert header runs to the end of its line; the lines after it are parsed as child SQL
        // items, unless the SQL stands on the header line after "#convert T N".
        while (t != null && t.getLine() == line) {
            t = p.getToken(++i);
        }
        dip.addSource(p.toList(starti, i));
        // Exactly three tokens on the header line ("#convert T N") means the SQL follows on later
        // lines, which are parsed as children. More tokens means the SQL is on the header line.
        if (i - starti > 3) return -i;
        i = p.parse(i, dip, error);
        return -i;
    }


    /**
     * Writes an empty DocBook section.
     */
    public static void docBook( PrintWriter wr)
    {
        wr.println("<section>");
        wr.println("</section>");
    }
}
