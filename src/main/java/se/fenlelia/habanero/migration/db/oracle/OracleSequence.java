/*
 * Describes an Oracle sequence to the migration framework: it parses create sequence statements,
 * reads existing sequences from the data dictionary, and writes create, alter and drop scripts.
 * parseMatchStart recognizes the create sequence header. parseSave stores the header tokens, then
 * hands each following attribute clause to the SEQATTR sub-items. rephrase strips the create
 * keyword, and normalize names the item from the token after it. genDiffAlter and genDiffSrc
 * rebuild the statement text from the item's source plus the attribute children that
 * OracleSequenceAttrib.getAttrib collects.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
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
import se.fenlelia.habanero.migration.db.Sequence;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleSequence extends Sequence {

    /**
     * Threshold for the dumped maxvalue clause: dump leaves maxvalue out only when the sequence's
     * max value is strictly greater than this number.
     */
    private final BigDecimal       bigValue   = new BigDecimal("99999999999999999999999");
    /**
     * dump leaves the minvalue clause out when the min value equals this value.
     */
    private final BigDecimal       oneValue   = new BigDecimal(1);
    private final Matcher          itsMatcher;
    /**
     * Candidate item types that parseSave tries after the header; the constructor fills it once
     * with the SEQATTR item class.
     */
    private final List<DbItem> itsSubItems;

    public OracleSequence(final Database theDb) {
        super(theDb);
        itsMatcher = new Matcher();
        // A single two-keyword pattern, create sequence; parseSave adds one token to its length
        // for the name.
        itsMatcher.addTokens(0, new int[] {Tokenizer.TOK_CREATE, OracleTokenizer.TOK_SEQUENCE});
        itsSubItems = new ArrayList<DbItem>();
        addParseDbItem(itsSubItems, "SEQATTR");
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        // Attribute children of the item; diff becomes true if any of them has flag 6, which is
        // what enables the alter branch below.
        final DbItemParse<? extends DbItem>[] attr = item.findDown(OracleSequenceAttrib.class, 1);
        boolean diff = false;
        for (final DbItemParse<? extends DbItem> p : attr) {
            if (p.isAlterDiff(6)) {
                diff = true;
            }
        }
        // Flag 4 takes precedence: it writes a full create. An alter sequence is written only when
        // flag 1 is not set and at least one attribute changed. With onlyChanges true, getAttrib
        // lists just the attributes carrying flag 6, e.g. ' cache 20'.
        if (item.isAlterDiff(4)) {
            // Passing false writes every attribute after the source, giving the full definition.
            gen.write(item, 3, null, "create " + item.getSource() + OracleSequenceAttrib.getAttrib(item, false) + "\n"
                    + gen.getRunDelimiter(), null, 0);
        } else if (!item.isAlterDiff(1) && diff) {
            gen.write(item, 3, null, "alter sequence " + item.getName() + OracleSequenceAttrib.getAttrib(item, true)
                    + "\n" + gen.getRunDelimiter(), null, 0);
        }
        // Independent of the branches above, so an item with flag 1 gets the drop statement at
        // write order 536870915, in addition to anything written at order 3.
        if (item.isAlterDiff(1)) {
            gen.write(item, 536870915, null, "drop sequence " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217848;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        // Unlike genDiffAlter, this emits every attribute and ends with a semicolon instead of the
        // generator's run delimiter.
        gen.write(item, getGenSrcOrder(item), null, "create " + item.getSource() + OracleSequenceAttrib.getAttrib(item, false) + ";", null, 0);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res)
            throws SQLException {
        ResultSet rs = null;
        try {
            final String dumpUser = database.getSchemaName();
            // Lists every sequence owned by the schema; nvl turns a missing cycle flag into 'N',
            // so the cycle check below treats it as no cycle clause.
            c.prepareStatement("select a.sequence_name, a.increment_by, a.cache_size, nvl(a.cycle_flag, 'N'), a.last_number, a.min_value, a.max_value from all_sequences a where a.sequence_owner = ?");
            c.setString(1, dumpUser);
            rs = c.execute();
            while (rs.next()) {
                final String aSeq = rs.getString(1);
                final int increment = rs.getInt(2);
                final int cacheSize = rs.getInt(3);
                final String cycleFlag = rs.getString(4);
                final long lastNumber = rs.getLong(5);
                final BigDecimal minValue = rs.getBigDecimal(6);
                final BigDecimal maxValue = rs.getBigDecimal(7);
                // Each entry is 'name:statement', and clauses matching the omitted values are
                // skipped. For S with increment 1, cache 20, cycle N, last number 100, min 1 and a
                // max above bigValue, the entry is 'S:create sequence S start with 100 cache 20;'.
                // A cache of 0 yields nocache and a cache of 1 yields no cache clause.
                res.add(aSeq + ":create sequence " + aSeq + " start with " + lastNumber + (increment != 1 ? " increment by " + increment : "")
                        + (cacheSize == 0 ? " nocache" : cacheSize != 1 ? " cache " + cacheSize : "") + ("N".equals(cycleFlag) ? "" : " cycle")
                        + (oneValue.equals(minValue) ? "" : " minvalue " + minValue) + (bigValue.compareTo(maxValue) < 0 ? "" : " maxvalue " + maxValue)
                        + ";");
            }
        } finally {
            // Only the result set is closed here, also when reading a row throws.
            if (rs != null) {
                rs.close();
            }
        }
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        // Drops the leading token TOK_CREATE matched by parseMatchStart, so normalize sees the name at
        // index 1.
        if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
            tok.remove(0);
        }
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        // Marked as an identifier before getNormalizedValue is read, so the name is normalized as
        // an identifier; the same name becomes the id.
        tok.get(1).setIsIdentifier(true);
        ip.setName(tok.get(1).getNormalizedValue());
        ip.setId(ip.getName());
    }

    @Override
    public int parseMatchStart(final List<Token> tokens, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(tokens, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser parser, int pos, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        // Parenthesis level of the statement's first token, passed to the father's
        // parseMatchInside on each loop pass.
        final int parLev = dip.getParseStartToken().getParLevel();
        // Header plus name: for create sequence s the pattern has 2 tokens, so size is 3 and pos
        // then moves to the first attribute.
        int size = itsMatcher.get(matchedId).length + 1;
        dip.addSource(parser.toList(pos, pos + size));
        Parser.MatchInfo matchInfo = null;
        Token token = parser.getToken(pos += size);
        // parse sequence attributes until the enclosing item ends or no attribute matches
        while (token != null) {
            // A result of 2 from the father stops the attribute loop before the sub-items are
            // tried.
            if (dip.getFather().getDbItem().parseMatchInside(parLev, dip, parser, pos, this) == 2) {
                break;
            }
            matchInfo = parser.parseMatchStart(pos, dip, itsSubItems, null);
            if (matchInfo.itsClass == null) {
                break;
            }
            // parse consumes one attribute clause and returns the position after it; start with 5
            // cache 20 takes two passes, first three tokens, then two.
            pos = parser.parse(pos, dip, itsSubItems, error);
            token = parser.getToken(pos);
        }
        // The end position is returned negated, the same convention the other parseSave methods
        // here follow.
        return -pos;
    }

}
