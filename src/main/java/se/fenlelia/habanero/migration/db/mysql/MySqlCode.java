/*
 * Adapts the generic Code item to MySQL function, procedure and trigger bodies. rephrase trims a
 * trailing semicolon from the parsed tokens, and getGenSrcOrder, genDiffSrc and genDiffAlter write
 * the body text under an order and sort key taken from the parent item. The static diffCode emits
 * the drop, create or alter statements for a whole code object, using getAttribute for its
 * attribute text and re-emitting grants after a re-create, while codeObjectChanged decides whether
 * any child differs.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.util.List;

import se.fenlelia.habanero.migration.db.Code;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Function;
import se.fenlelia.habanero.migration.db.Grant;
import se.fenlelia.habanero.migration.db.Index;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.Procedure;
import se.fenlelia.habanero.migration.db.Trigger;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlCode extends Code {

    public MySqlCode(final Database theDb) {
        super(theDb);
    }

    /**
     * The base rephrase runs first and its result is discarded; then at most one trailing
     * semicolon is removed, so "begin ... end;" and "begin ... end" give the same tokens. The
     * method always returns true.
     */
    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) throws ParseException {
        super.rephrase(ip);
        final List<Token> tok = ip.getTokenSource();
        final int last = tok.size() - 1;
        if (last >= 0) {
            if (tok.get(last).getToken() == Tokenizer.TOK_SEMICOLON) {
                tok.remove(last);
            }
        }
        return true;
    }

    /**
     * Views emit nothing here. Functions and procedures write at order 13 and triggers at 14, and
     * any other parent type throws a RuntimeException. Text is written, tagged "5", only when this
     * body is not flagged isAlterDiff(1) and the parent's subObjectChanged reports a change.
     */
    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {

        final DbItemParse<? extends DbItem> father = item.getFather();
        if (father.getDbItem() instanceof View) {
            return;
        }
        final int order;
        if (father.getDbItem() instanceof Function) {
            order = 13;
        } else if (father.getDbItem() instanceof Procedure) {
            order = 13;
        } else if (father.getDbItem() instanceof Trigger) {
            order = 14;
        } else {
            throw new RuntimeException("Code is connected to item which is not supported "
                    + father.getDbItem().getClass() + " " + father.toString());
        }

        final boolean changed = father.getDbItem().subObjectChanged(father);

        if (!item.isAlterDiff(1) && changed) {
            final String sort = father.getDbItem().getGenAlterSort(father, order);
            gen.write(item, order, sort, item.getTokenizer().toStringAll(item.getTokenSource(),
                    259), "5", 0);
        }
    }

    /**
     * Index and trigger parents supply their own order; any other parent, such as a function or
     * procedure, gets the fixed order 134217879.
     */
    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> father = item.getFather();
        if (father.getDbItem() instanceof Index) {
            return father.getDbItem().getGenSrcOrder(father);
        } else if (father.getDbItem() instanceof Trigger) {
            return father.getDbItem().getGenSrcOrder(father);
        } else {
            return 134217879;
        }
    }

    /**
     * Unlike genDiffAlter, which calls gen.write, the text is placed with putInside under the
     * order from getGenSrcOrder and the parent's sort key for that order.
     */
    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final int order = getGenSrcOrder(item);
        final String sort = item.getFather().getDbItem().getGenSrcSort(item.getFather(), order);
        gen.putInside(item, order, sort, item.getTokenizer().toStringAll(item.getTokenSource(),
                259), "5", 0);
    }

    /**
     * The first switch runs when the item is flagged isAlterDiff(6), or when it is not flagged
     * isAlterDiff(1) and subObjectChanged reports a change. The second switch may add a drop at
     * order | 0x20000000; with order 13 that drop is written at 536870925.
     */
    static public void diffCode(final GenAlter gen, final DbItemParse<? extends DbItem> item, final int order,
            final String type) {

        // code[0] is read only in the order-14 branch; a trigger whose body has no begin has no
        // Code child.
        final DbItemParse<? extends DbItem>[] code = item.findDown(Code.class, 1);

        String sort = null;

        final String del = gen.getRunDelimiter();
        final Tokenizer tk = item.getTokenizer();
        final List<Token> tok = item.getTokenSource();

        final String attrib = getAttribute(item, MySqlCreateAttrib.class);
        final String cattrib = getAttribute(item, MySqlCodeAttrib.class);
        final String comment = getAttribute(item, MySqlComment.class);

        final boolean changed = item.getDbItem().subObjectChanged(item);

        if (item.isAlterDiff(6) || (!item.isAlterDiff(1) && changed)) {
            // The masked order picks the branch: 14 writes a create with no drop and no extra
            // attributes, 12 writes an alter with the extra argument 28, and every other value
            // drops, re-creates with attributes and comment (tags "3" and "4", only when
            // non-empty), then re-grants.
            switch (order & 0x403fffff) {
                default:
                    gen.write(item, order, null, "drop " + type + " " + item.getName() + "\n"
                            + gen.getRunDelimiter(), "0", 0);
                    sort = item.getDbItem().getGenAlterSort(item, order);

                    gen.write(item, order, sort, "create " + attrib + tk.toStringAll(tok, 259), "2", 0);

                    if (cattrib.length() > 0)
                        gen.write(item, order, sort, cattrib, "3", 1);

                    if (comment.length() > 0)
                        gen.write(item, order, sort, comment, "4", 1);

                    gen.write(item, order, sort, del, "8", 0);

                    // Fix grants
                    final DbItemParse<? extends DbItem>[] gr = item.findDown(Grant.class, 1);

                    // Each grant not flagged isAlterDiff(1) is adjusted by fixUserInGrant and then
                    // written twice, once at the object's own order and once at order 3.
                    for (int i = 0; i < gr.length; ++i)
                        if (!gr[i].isAlterDiff(1)) {
                            MySqlGrant.fixUserInGrant(gr[i]);
                            gen.write(gr[i], order, null, "grant " + gr[i].getSource() + "\n"
                                    + gen.getRunDelimiter(), null, 0);
                            gen.write(gr[i], 3, null, "grant " + gr[i].getSource() + "\n"
                                    + gen.getRunDelimiter(), null, 0);
                        }
                    break;
                case 14:
                    sort = item.getDbItem().getGenAlterSort(item, order);

                    gen.write(item, order, sort, "create " + attrib + tk.toStringAll(tok, 259), "2", 0);
                    gen.write(item, order, sort, del, "8", 0);
                    break;
                case 12:
                    sort = item.getDbItem().getGenAlterSort(item, order);
                    gen.write(item, order, sort, "alter " + tk.toStringAll(tok, 259), "2", 0, 28);
                    gen.write(item, order, sort, gen.getRunDelimiter(), "8", 0);
                    break;
            }
        }

        // This switch compares the unmasked order, so an order that equals 14 only after masking
        // falls to the default case here. For order 14 the drop needs the item flagged
        // isAlterDiff(3) or its first Code child flagged isAlterDiff(2); otherwise it needs
        // isAlterDiff(1).
        switch (order) {
            case 14:
                if (item.isAlterDiff(3) || code.length > 0 && code[0].isAlterDiff(2)) {
                    gen.write(item, order | 0x20000000, null,
                            "drop " + type + " " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
                }
                break;
            default:
                if (item.isAlterDiff(1)) {
                    gen.write(item, order | 0x20000000, null,
                            "drop " + type + " " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
                }
                break;
        }
    }

    /**
     * Searches every descendant from findDown and stops at the first change: MD5 and Grant items
     * are ignored, a MySqlCreateAttrib counts only when flagged isAlterDiff(6), and any other item
     * counts when flagged isAlterDiff(7). With no descendants the result is false.
     */
    static public boolean codeObjectChanged(final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem>[] attrs = item.findDown(DbItem.class);

        for (final DbItemParse<? extends DbItem> attr : attrs) {
            if (attr.getDbItem() instanceof MD5 || attr.getDbItem() instanceof Grant) {
            } else if (attr.getDbItem() instanceof MySqlCreateAttrib) {
                if (attr.isAlterDiff(6)) {
                    return true;
                }
            } else if (attr.isAlterDiff(7)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the source of each item of attribClass not flagged isAlterDiff(1), each followed by
     * one space, so "DETERMINISTIC" and "NO SQL" give "DETERMINISTIC NO SQL ", which diffCode
     * concatenates straight before the body. With no qualifying item the result is "" rather than
     * null.
     */
    static public String getAttribute(final DbItemParse<? extends DbItem> dip,
            final Class<? extends DbItem> attribClass) {
        final DbItemParse<? extends DbItem>[] attribs = dip.findDown(attribClass, 1);
        StringBuilder comment = null;
        for (final DbItemParse<? extends DbItem> attr : attribs) {
            if (!attr.isAlterDiff(1)) {
                if (comment == null) {
                    comment = new StringBuilder();
                }
                comment.append(attr.getSource());
                comment.append(' ');
            }
        }
        if (comment == null) {
            return "";
        } else {
            return comment.toString();
        }
    }

}
