/*
 * Handles code bodies attached to functions, procedures, triggers and views in HSQLDB. parseSave
 * collects the body tokens: either a BEGIN block up to the END found by matchingEnd, or everything
 * up to the token where the physical father's parseMatchInside returns 2. rephrase then drops a
 * trailing semicolon. genDiffAlter and genDiffSrc write the body text under the father's order and
 * sort. The static diffCode writes the alter, create, drop and grant statements for a whole
 * routine or trigger, chosen by order and diff flags. codeDependingObjectChanged and getAttribute
 * are helpers that look through an item's children.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import se.fenlelia.habanero.migration.db.Code;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Function;
import se.fenlelia.habanero.migration.db.FunctionAttrib;
import se.fenlelia.habanero.migration.db.Grant;
import se.fenlelia.habanero.migration.db.Index;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.Procedure;
import se.fenlelia.habanero.migration.db.Trigger;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/*
 *  Code can be connected to views, functions, procedures and triggers
 */

public class HsqldbCode extends Code {

    public HsqldbCode(se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    @Override
    public boolean rephrase(DbItemParse<? extends DbItem> ip) throws ParseException {
        super.rephrase(ip);
        List<Token> tok = ip.getTokenSource();
        // The base rephrase runs first. Checking last >= 0 keeps an empty token list from failing.
        int last = tok.size() - 1;
        // A trailing token TOK_SEMICOLON is removed from the source.
        if (last >= 0 && tok.get(last).getToken() == Tokenizer.TOK_SEMICOLON) {
            tok.remove(last);
        }
        return true;
    }

    @Override
    public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
        DbItemParse<? extends DbItem> father = item.getFather();
        // Code under a view writes nothing here.
        if (father.getDbItem() instanceof View) {
            return;
        }
        final int order;
        // Functions and procedures get order 13 and triggers get 14, the same orders diffCode
        // handles separately. Any other father throws a RuntimeException.
        if (father.getDbItem() instanceof Function) {
            order = 13;
        } else if (father.getDbItem() instanceof Procedure) {
            order = 13;
        } else if (father.getDbItem() instanceof Trigger) {
            order = 14;
        } else {
            throw new RuntimeException("Code is connected to item which is not supported " + father.getClass());
        }
        // Whether to write depends on the father's sub-objects having changed, not on the code
        // item's own flags.
        boolean changed = father.getDbItem().subObjectChanged(father);
        // write the code when it changed and is not extra
        if (!item.isAlterDiff(1) && (changed)) {
            String sort = father.getDbItem().getGenAlterSort(father, order);
            gen.write(item, order, sort,
                    item.getTokenizer().toStringAll(item.getTokenSource(), 259), "5", 0);
        }
    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
        DbItemParse<? extends DbItem> father = item.getFather();
        // Code under an index or trigger takes the father's order. All other code uses one fixed
        // order constant.
        if (father.getDbItem() instanceof Index ||
                father.getDbItem() instanceof Trigger) {
            return father.getDbItem().getGenSrcOrder(father);
        } else {
            return 134217879;
        }
    }

    @Override
    public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
        int order = getGenSrcOrder(item);
        // The sort comes from the father, so the body is placed together with its father's output.
        String sort = item.getFather().getDbItem().getGenSrcSort(item.getFather(), order);

        gen.putInside(item, order, sort,
                item.getTokenizer().toStringAll(item.getTokenSource(), 259), "5", 0);
    }

    public static void diffCode(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item,
                                int order, String type) {
        // Only the order-14 branch below reads code[0], so a trigger item needs at least one Code
        // child there.
        DbItemParse<? extends DbItem>[] code = item.findDown(Code.class, 1);
        String sort = null;

        String del = gen.getRunDelimiter();
        Tokenizer tk = item.getTokenizer();
        List<Token> tok = item.getTokenSource();

        final boolean changed = item.getDbItem().subObjectChanged(item);

        // Statements are written when the item is flagged 6, or when it is not flagged 1 and its
        // sub-objects changed.
        if (item.isAlterDiff(6) || (!item.isAlterDiff(1) && changed)) {

            // Masking with 0x403fffff clears high bits such as 0x10000000 and 0x20000000 before
            // the case is picked. For example, 0x10000000 | 14 lands on case 14.
            switch (order & 0x403fffff) {
                case 12:
                    sort = item.getDbItem().getGenAlterSort(item, order);
                    gen.write(item, order, sort,
                            "alter " + tk.toStringAll(tok, 259), "2", 0, 28);
                    gen.write(item, order, sort, gen.getRunDelimiter(), "8", 0);
                    break;

                case 14:
                    sort = item.getDbItem().getGenAlterSort(item, order);
                    gen.write(item, order, sort,
                            "create " + tk.toStringAll(tok, 259), "2", 0);
                    gen.write(item, order, sort, del, "8", 0);
                    break;

                default:
                    // The name without the argument types that tell overloads apart in its id.
                    gen.write(item, order, null,
                            "drop " + type + " " + tok.get(1).getNormalizedValue() + "\n" + gen.getRunDelimiter(), "0", 0);

                    sort = item.getDbItem().getGenAlterSort(item, order);
                    gen.write(item, order, sort,
                            "create " + tk.toStringAll(tok, 259), "2", 0);
                    gen.write(item, order, sort, del, "8", 0);

                    // Each grant not flagged 1 is written twice: once under the routine's order
                    // and once under order 3.
                    DbItemParse<? extends DbItem>[] gr = item.findDown(Grant.class, 1);
                    for (int i = 0; i < gr.length; i++) {
                        if (!gr[i].isAlterDiff(1)) {
                            gen.write(gr[i], order, null,
                                    "grant " + gr[i].getSource() + "\n" + gen.getRunDelimiter(), null, 0);

                            gen.write(gr[i], 3, null,
                                    "grant " + gr[i].getSource() + "\n" + gen.getRunDelimiter(), null, 0);
                        }
                    }
            }
        }
        final DbItemParse<? extends DbItem> name;
        // This switch uses the unmasked order, so an order that carries extra bits such as
        // 0x10000000 | 13 goes to the default case.
        switch (order) {
            case 13:
                // Only a routine that is dropped or written again is dropped first.
                if (!item.isAlterDiff(3) && (item.isAlterDiff(4) || !changed))
                    break;
                // The drop uses the second token of the "specific" attribute, taken from the other
                // side of the diff when one exists.
                name = item.findDownId(FunctionAttrib.class, "specific", 1);
                DbItemParse<? extends DbItem> functionSpecific = name.getDiffItem() != null ? name.getDiffItem() : name;
                gen.write(item, order | 0x20000000, null,
                        "drop specific routine " + functionSpecific.getTokenSource().get(1).getNormalizedValue() +
                                "\n" + gen.getRunDelimiter(), "0", 0);
                break;

            case 14:
                // A trigger is dropped when it is flagged 3, or when its first Code child is
                // flagged 2.
                if (item.isAlterDiff(3) || code[0].isAlterDiff(2)) {
                    gen.write(item, order | 0x20000000, null,
                            "drop " + type + " " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
                }
                break;

            default:
                // For other orders the object is dropped by name only when it is flagged 1.
                if (item.isAlterDiff(1)) {
                    gen.write(item, order | 0x20000000, null,
                            "drop " + type + " " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
                }
        }
    }

    /**
     * Returns the index of the matching TOK_END token; a nested TOK_BEGIN is skipped by a recursive call.
     */
    public static int matchingEnd(Parser p, int i) throws IOException, ParseException {
        // Scanning starts at the token after i. After a nested block, ii sits on that block's END
        // and the next step moves past it. For example, with BEGIN a BEGIN b END END at positions
        // 0 to 5 and i = 0, the inner call returns 4 and the outer call returns 5.
        Token t = p.getToken(i + 1);
        int ii = i + 1;
        while (true) {
            switch (t.getToken()) {
                case Tokenizer.TOK_BEGIN: // RECURSIVE
                    ii = matchingEnd(p, ii);
                    break;
                case Tokenizer.TOK_END:
                    return ii;
            }
            t = p.getToken(++ii);
        }
    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error)
            throws IOException, ParseException {
        // A body starting with BEGIN ends one token after its matching END. Otherwise i moves
        // forward until the physical father's parseMatchInside returns 2, which
        // Database.parseMatchInside does on an execute token. parLev is passed along for that
        // check.
        int starti = i;
        final int parLev = dip.getParseStartToken().getParLevel();
        if (p.getToken(i).getToken() == Tokenizer.TOK_BEGIN) {
            i = matchingEnd(p, i);
            i++;
        } else {
            DbItemParse<? extends DbItem> father = dip.getPhysicalFather();
            while (father.getDbItem().parseMatchInside(parLev, father, p, i, this) != 2) {
                i++;
            }
        }
        // The collected tokens start at starti, and the negated index tells the caller that the
        // source has already been stored.
        dip.addSource(p.toList(starti, i));
        return -i;
    }

    // true if any attribute other than MD5 or grant differs
    public static boolean codeDependingObjectChanged(DbItemParse<? extends DbItem> item) {
        DbItemParse<? extends DbItem>[] attrs = item.findDown(DbItem.class);
        for (DbItemParse<? extends DbItem> attr : attrs) {
            if (!(attr.getDbItem() instanceof MD5) && !(attr.getDbItem() instanceof Grant)) {
                // Flag 7 on any descendant other than MD5 or Grant counts as a change, and the
                // first such child ends the search.
                if (attr.isAlterDiff(7)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getAttribute(DbItemParse<? extends DbItem> dip, Class<? extends DbItem> cl) {
        StringBuilder comment = null;

        // The sources of children of class cl that are not flagged 1 are joined, each followed by
        // a space. For example, sources A and B give "A B ", and with none an empty string is
        // returned.
        DbItemParse<? extends DbItem>[] comm = dip.findDown(cl, 1);
        for (DbItemParse<? extends DbItem> attr : comm) {
            if (!attr.isAlterDiff(1)) {
                if (comment == null)
                    comment = new StringBuilder();
                comment.append(attr.getSource());
                comment.append(' ');
            }
        }
        if (comment == null) {
            return "";
        }
        return comment.toString();
    }
}
