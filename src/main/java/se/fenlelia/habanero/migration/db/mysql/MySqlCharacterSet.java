/*
 * Handles MySQL character set and collate clauses on schemas, tables and columns. parseSave
 * normalizes each clause so the stored source starts with CHARACTER SET or COLLATE and never holds
 * DEFAULT or "=". rephrase finds the father's character set clauses, and for the first one it may
 * add the character set's default collate through createCollate. The father's kind (schema, table
 * or column) decides the order, the write target and the alter statement. The static helpers look
 * for character set items on an item, or else on its database's schema.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.CharacterSet;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Schema;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlCharacterSet extends CharacterSet {
    /**
     * Holds six patterns with ids 0 to 5; parseSave uses the matched id to learn how many keyword
     * tokens the clause spans.
     */
    private final Matcher itsMatcher = new Matcher();

    public MySqlCharacterSet(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        // Ids 0, 2 and 4 start with DEFAULT; ids 2 and 3 are the short CHARSET form; ids 4 and 5
        // are COLLATE.
        itsMatcher.addTokens(0, new int[]{Tokenizer.TOK_DEFAULT, MySqlTokenizer.TOK_CHARACTER, MySqlTokenizer.TOK_SET});
        itsMatcher.addTokens(1, new int[]{MySqlTokenizer.TOK_CHARACTER, MySqlTokenizer.TOK_SET});
        itsMatcher.addTokens(2, new int[]{Tokenizer.TOK_DEFAULT, MySqlTokenizer.TOK_CHARSET});
        itsMatcher.addTokens(3, new int[]{MySqlTokenizer.TOK_CHARSET});
        itsMatcher.addTokens(4, new int[]{Tokenizer.TOK_DEFAULT, MySqlTokenizer.TOK_COLLATE});
        itsMatcher.addTokens(5, new int[]{MySqlTokenizer.TOK_COLLATE});
    }

    @Override
    public String getGenAlterSort(final DbItemParse<? extends DbItem> item, final int order) {
        // Only an order whose masked value is 0x00000003 gets the father's alter sort plus "/" and
        // this item's id. For example, a father sort of "T/c1" and id "x" give "T/c1/x". Every
        // other order uses the base sort.
        switch (order & 0x403fffff) {
            case 0x00000003:
                return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + "/" + item.getId();
            default:
                return super.getGenAlterSort(item, order);
        }
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> father = item.getFather();
        // For a schema father, "alter database <name> <source>" is written when the item reports
        // alter diff 6.
        if (father.getDbItem() instanceof Schema) {
            if (item.isAlterDiff(6)) {
                gen.write(item, 1342177301, null, 
                        "alter database " + item.getFather().getName() + " " + item.getSource() + "\n" +
                        gen.getRunDelimiter(), null, 0);
            }
        } else if (father.getDbItem() instanceof Table) {
            // For a table father with alter diff 4, the source is written under the father with
            // sort "8". A separate "alter table" is written only when the father has no primary
            // key attribute diff and the item has diff 6.
            if (father.isAlterDiff(4)) {
                gen.write(item.getFather(), 0x00000003, null, item.getSource(), "8", 1);
            }
            if (!father.isAlterDiff(GenAlter.ALTER_TABLE_COL_ATTRIB_PRIMARY_KEY)) {
                if (item.isAlterDiff(6)) {
                    gen.write(item, 0x00000003, null, 
                            "alter table " + item.getFather().getName() + " " + item.getSource() + "\n" +
                            gen.getRunDelimiter(), null, 0);
                }
            }
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // The same father kinds are tested in genDiffSrc. Any other father throws a
        // RuntimeException here, before genDiffSrc reaches its branches.
        final DbItemParse<? extends DbItem> father = item.getFather();
        if (father.getDbItem() instanceof Schema) {
            return 0x1000002d; 
        } else if (father.getDbItem() instanceof Table) {
            return 0x080000b5; 
        } else if (father.getDbItem() instanceof Column) {
            return 0x00000001; 
        } else {
            throw new RuntimeException("Wrong father " + father + " item " + item);
        }
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final int order = getGenSrcOrder(item);
        final DbItemParse<? extends DbItem> father = item.getFather();
        if (father.getDbItem() instanceof Schema) {
            // For a schema father the text is written under the father item rather than under this
            // item.
            gen.write(item.getFather(), order, null, item.getSource(), null, 1);
        } else if (father.getDbItem() instanceof Table) {
            gen.write(item, order, null, item.getSource(), null, 0);
        } else if (father.getDbItem() instanceof Column) {
            gen.write(item, order, null, item.getSource(), null, 2);
        }
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
        
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final DbItemParse<? extends DbItem> father = ip.getFather();
        // Character set items directly below the father, or null when there are none.
        DbItemParse<? extends DbItem>[] charSet = getCharacterSet(father);
        if (charSet != null) {
            DbItemParse<? extends DbItem> characterSet = null;
            // Picks the first clause that starts with CHARACTER, but a later non-generated clause
            // replaces a generated one. With no CHARACTER clause at all, no collate is added, even
            // when a COLLATE clause exists.
            for (final DbItemParse<? extends DbItem> p : charSet) {
                if (p.getTokenSource().get(0).getToken() == MySqlTokenizer.TOK_CHARACTER) {
                    if (characterSet == null) {
                        characterSet = p;
                    } else if (characterSet.isGenerated() && !p.isGenerated()) {
                        characterSet = p;
                    }
                }
            }
            if (characterSet == null) {
                charSet = null;
            }
        }
        // Only the father's first character set item calls createCollate, so the default collate
        // is looked up once per father.
        if (charSet != null && charSet[0] == ip) {
            createCollate(charSet, father);
        }
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        // Name and id come from the start of the stored source, which parseSave makes begin with
        // CHARACTER or COLLATE.
        ip.setName(tok, 0, 0);
        ip.setId(tok, 0, 1);
        final DbItemParse<? extends DbItem> father = ip.getFather();
        if (father.getDbItem() instanceof Schema) {
            ip.setDoClean();
        }
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        // Returns the id of the matched pattern, and that id is passed back as matchedId.
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error) throws IOException, ParseException {
        // A leading token TOK_DEFAULT is skipped and not stored.
        int starti = i;
        final Tokenizer tk = dip.getTokenizer();
        switch (p.getToken(i).getToken()) {
            case Tokenizer.TOK_DEFAULT:
                starti++;
                break;
        }
        // the short form is stored as the full character set form
        switch (p.getToken(starti).getToken()) {
            case MySqlTokenizer.TOK_CHARSET:
                dip.addSource(tk.setTokenFromKeyword(MySqlTokenizer.TOK_CHARACTER));
                dip.addSource(tk.setTokenFromKeyword(MySqlTokenizer.TOK_SET));
                starti++;
                break;
        }
        // i moves past the whole pattern, DEFAULT included, so starti..i holds only the keyword
        // tokens still to store. Trace "DEFAULT CHARSET = utf8" at i = 10: pattern 2 spans 2
        // tokens, starti becomes 12 once CHARACTER SET is added, and i becomes 12. The "=" is
        // skipped and utf8 is stored, so the method returns -14.
        i += itsMatcher.get(matchedId).length;
        dip.addSource(p.toList(starti, i));
        Token t = p.getToken(i);
        if (t != null && t.getToken() == Tokenizer.TOK_EQUALS) {
            i++;
            t = p.getToken(i);
        }
        // At the end of the input no value token exists, so nothing more is stored.
        if (t != null) {
            dip.addSource(t);
            i++;
        }
        return -i;
    }


    /**
     * The character set is the first CHARACTER clause, and any later CHARACTER clause replaces it
     * while the current one is generated; the collate is the last COLLATE clause. The caller must
     * pass at least one CHARACTER clause. With no COLLATE clause and a known default, the method
     * returns a new array with a generated collate appended; in every other case it returns the
     * array it was given.
     */
    public static DbItemParse<? extends DbItem>[] createCollate(final DbItemParse<? extends DbItem>[] charSet, final DbItemParse<? extends DbItem> ip) {
        DbItemParse<? extends DbItem> collate = null;
        DbItemParse<? extends DbItem> characterSet = null;
        for (final DbItemParse<? extends DbItem> i : charSet) {
            switch (i.getTokenSource().get(0).getToken()) {
                case MySqlTokenizer.TOK_CHARACTER:
                    if (characterSet == null || characterSet.isGenerated()) {
                        characterSet = i;
                    }
                    break;
                case MySqlTokenizer.TOK_COLLATE:
                    collate = i;
                    break;
            }
        }
        // without a collate, the default collate of the character set is added
        if (collate == null) {
            final DatabaseParse db = (DatabaseParse) ip.getDatabase();
            // Token 2 is the value after CHARACTER SET. For example, with "CHARACTER SET utf8mb4"
            // mapped to utf8mb4_bin, the new item's source is "COLLATE utf8mb4_bin".
            final String coll = db.getCollate(characterSet.getTokenSource().get(2).getNormalizedValue());
            if (coll != null) {
                final Tokenizer tk = db.getTokenizer();
                collate = se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(db.getDbItem().getDbItemClass("CHARSET"), ip);
                collate.setGenerated('9');
                collate.addSource(tk.setTokenFromKeyword(MySqlTokenizer.TOK_COLLATE));
                collate.addSource(tk.setTokenFromVar(coll));
                final DbItemParse<? extends DbItem>[] nCharSet = new DbItemParse[charSet.length + 1];
                System.arraycopy(charSet, 0, nCharSet, 0, charSet.length);
                nCharSet[charSet.length] = collate;
                return nCharSet;
            }
        }
        return charSet;
    }

    public static DbItemParse<? extends DbItem>[] getCharacterSet(final DbItemParse<? extends DbItem> ip) {
        // Searches one level down and returns null, not an empty array, when nothing is found.
        final DbItemParse<? extends DbItem>[] charSet = ip.findDown(MySqlCharacterSet.class, 1);
        if (charSet.length > 0) {
            return charSet;
        }
        return null;
    }

    /**
     * Checks the item first, then the schema of its database, and returns null when neither has
     * character set items.
     */
    public static DbItemParse<? extends DbItem>[] getCharacterSetTable(final DbItemParse<? extends DbItem> ip) {
        DbItemParse<? extends DbItem>[] charSet = getCharacterSet(ip);
        if (charSet != null) {
            return charSet;
        }
        final DatabaseParse db = (DatabaseParse) ip.getDatabase();
        charSet = getCharacterSetSchema(db);
        if (charSet != null) {
            return charSet;
        }
        return null;
    }

    public static DbItemParse<? extends DbItem>[] getCharacterSetSchema(final DbItemParse<? extends DbItem> ip) {
        // Only the first schema found one level down is consulted.
        final DbItemParse<? extends DbItem>[] schema = ip.findDown(MySqlSchema.class, 1);
        if (schema.length > 0) {
            final DbItemParse<? extends DbItem>[] charSet = getCharacterSet(schema[0]);
            if (charSet != null) {
                return charSet;
            }
        }
        return null;
    }
}
