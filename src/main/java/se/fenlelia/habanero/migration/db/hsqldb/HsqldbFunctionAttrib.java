package se.fenlelia.habanero.migration.db.hsqldb;

import static se.fenlelia.habanero.migration.db.hsqldb.HsqldbTokenizer.*;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.FunctionAttrib;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * A routine characteristic of an HSQLDB function or procedure, written between its header and its
 * body: SPECIFIC name, LANGUAGE, [NOT] DETERMINISTIC, the SQL data access, the null input
 * handling and the savepoint level. Dumped by HsqldbFunction.
 */
public class HsqldbFunctionAttrib extends FunctionAttrib {
    /**
     * The id of each pattern is what parseMatchStart returns and what parseSave looks up, and
     * parseSave consumes exactly as many tokens as that pattern holds. Ids must stay unique.
     */
    private static final Matcher itsMatcher = new Matcher();
    static {
        itsMatcher.addTokens(0, new int[] { TOK_LANGUAGE, TOK_SQL });
        itsMatcher.addTokens(1, new int[] { TOK_LANGUAGE, Tokenizer.TOKEN_VAR });
        itsMatcher.addTokens(2, new int[] { TOK_SPECIFIC, Tokenizer.TOKEN_VAR });
        // parseMatchStart returns id 3 by itself for a leading DETERMINISTIC, but this pattern is
        // still needed so parseSave consumes one token.
        itsMatcher.addTokens(3, new int[] { TOK_DETERMINISTIC });
        itsMatcher.addTokens(4, new int[] { Tokenizer.TOK_NOT, TOK_DETERMINISTIC });
        itsMatcher.addTokens(5, new int[] { TOK_CONTAINS, TOK_SQL });
        itsMatcher.addTokens(6, new int[] { TOK_NO, TOK_SQL });
        itsMatcher.addTokens(7, new int[] { TOK_READS, TOK_SQL, TOK_DATA });
        itsMatcher.addTokens(8, new int[] { TOK_MODIFIES, TOK_SQL, TOK_DATA });
        itsMatcher.addTokens(9, new int[] { Tokenizer.TOK_RETURNS, Tokenizer.TOK_NULL, Tokenizer.TOK_ON, Tokenizer.TOK_NULL, TOK_INPUT });
        itsMatcher.addTokens(10, new int[] { TOK_CALLED, Tokenizer.TOK_ON, Tokenizer.TOK_NULL, TOK_INPUT });
        itsMatcher.addTokens(11, new int[] { TOK_NEW, TOK_SAVEPOINT, TOK_LEVEL });
        itsMatcher.addTokens(12, new int[] { TOK_OLD, TOK_SAVEPOINT, TOK_LEVEL });
    }

    public HsqldbFunctionAttrib(se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    /**
     * Written inside the create statement of its routine, after the header ("2") and before the
     * code ("5"), when the routine is created again.
     */
    @Override
    public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> item) {
        // The father is the routine whose create statement holds this characteristic.
        DbItemParse<? extends DbItem> father = item.getFather();
        // Nothing is written for a generated characteristic, nor when the item itself is flagged
        // 1.
        if (item.isAlterDiff(1) || item.isGenerated())
            return;
        // The characteristic is written only when its routine is created again: the routine is
        // flagged 6, or, unless the routine is flagged 1, one of its sub objects changed. The sort
        // "3" plus the id places it after the header and before the code.
        if (father.isAlterDiff(6) || (!father.isAlterDiff(1) && father.getDbItem().subObjectChanged(father)))
            gen.write(item, 13, father.getDbItem().getGenAlterSort(father, 13), item.getSource(), "3" + item.getId(), 0);
    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
        // The routine's order, so the characteristic goes into the routine's own statement.
        return item.getFather().getDbItem().getGenSrcOrder(item.getFather());
    }

    @Override
    public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
        if (item.isGenerated())
            return;
        int order = getGenSrcOrder(item);
        gen.putInside(item, order, item.getFather().getDbItem().getGenSrcSort(item.getFather(), order), item.getSource(), "3", 0);
    }

    /**
     * The id names the characteristic, whatever its value: "specific", "language",
     * "deterministic", "sql" (the data access), "input" (the null input handling) or "savepoint".
     */
    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        int id;
        // Opposite forms share an id, so they compare as one characteristic whose value changed.
        // NOT DETERMINISTIC gives "deterministic" at index 1, READS SQL DATA gives "sql" at index
        // 1, CALLED ON NULL INPUT gives "input" at its last index, and LANGUAGE SQL gives
        // "language" at index 0.
        switch (tok.get(0).getToken()) {
        case Tokenizer.TOK_NOT:
        case TOK_NO:
        case TOK_CONTAINS:
        case TOK_READS:
        case TOK_MODIFIES:
        case TOK_NEW:
        case TOK_OLD:
            id = 1;
            break;
        case Tokenizer.TOK_RETURNS:
        case TOK_CALLED:
            id = tok.size() - 1;
            break;
        default:
            id = 0;
        }
        // The id and the name are both the single token at that index.
        ip.setId(tok, id, id + 1);
        ip.setName(tok, id, id + 1);
    }

    /**
     * The characteristics that HSQLDB gives a function (or a procedure) that leaves them out,
     * generated so that they compare equal with a dumped routine.
     */
    static void createGens(DbItemParse<? extends DbItem> father, boolean function) {
        createGen(father, TOK_LANGUAGE, TOK_SQL);
        createGen(father, 262, TOK_DETERMINISTIC);
        createGen(father, TOK_CONTAINS, TOK_SQL);
        // A function gets the null input handling, and a procedure gets the savepoint level
        // instead.
        if (function)
            createGen(father, TOK_CALLED, 272, 263, TOK_INPUT);
        else
            createGen(father, TOK_NEW, TOK_SAVEPOINT, TOK_LEVEL);
    }

    private static void createGen(DbItemParse<? extends DbItem> father, int... tokens) {
        DbItemParse<? extends DbItem> ip = se.fenlelia.habanero.migration.db.Database.createItem(father.getDatabase(), "FUNCATTR", father);
        // The generated mark makes genDiffAlter and genDiffSrc skip these, so the defaults only
        // take part in comparing and are never written.
        ip.setGenerated('9');
        for (int t : tokens)
            ip.getTokenSource().add(father.getTokenizer().setTokenFromKeyword(t));
    }

    @Override
    public int getSort() {
        return 1;
    }

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
        // The code matches any one token, so a one-word characteristic asks for one token more
        // to win over it.
        if (p.get(0).getToken() == TOK_DETERMINISTIC)
            return p.size() < 2 ? -1 : 3;
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
        int starti = i;
        // This consumes exactly the token count of the matched pattern, so matchedId must be one
        // registered in itsMatcher.
        i += itsMatcher.get(matchedId).length;
        dip.addSource(p.toList(starti, i));
        // The position after the characteristic is returned negated, as parseSave does in the
        // other item types here.
        return -i;
    }
}
