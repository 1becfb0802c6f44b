/*
 * An exception whose message is prefixed with a token's line, column and original text. The
 * constructors that take a DbItemParse keep it for getDbItemParse. The one without a token reports
 * at the first token of the parse's token source. formatAnotherException condenses another
 * throwable's stack trace to a single string.
 */
package se.fenlelia.habanero.migration.util;

import java.io.PrintWriter;
import java.util.List;

import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

/**
 * Exception thrown when parsing. It does not do any parsing itself, it only
 * reports errors with line and column of the offending token.
 */
public class ParseException extends Exception
{
    private static final long serialVersionUID=34545L;
    private DbItemParse<? extends DbItem> itsDbItemParse;

    public ParseException(String message)
    {
        super(message);
    }

    public ParseException(String message, Token t)
    {
        super(formatString(message, t));
    }

    public ParseException(String message, Token t, Throwable cause)
    {
        super(formatString(message, t), cause);
    }

    /**
     * Reports at the first token of the item's token source, so that source must hold at least one
     * token.
     */
    public ParseException(String message, DbItemParse<? extends DbItem> itemParse)
    {
        super(formatString(message, itemParse.getTokenSource().get(0)));
        itsDbItemParse=itemParse;
    }

    public ParseException(String message, Token t, DbItemParse<? extends DbItem> itemParse)
    {
        super(formatString(message, t));
        itsDbItemParse=itemParse;
    }

    public DbItemParse<? extends DbItem> getDbItemParse()
    {
        return itsDbItemParse;
    }

    private static String formatString(String message, Token t)
    {
        return "Line:"+t.getLine()+","+t.getColumn()+" token:`"+t.getOrgValue()+"`"+" "+message;
    }

    /**
     * Prints the stack trace into a CollectionWriter. The first two collected entries are joined
     * with a space.
     */
    public static String formatAnotherException(Throwable e)
    {
        CollectionWriter cw=new CollectionWriter();
        PrintWriter pw=new PrintWriter(cw);
        e.printStackTrace(pw);
        pw.flush();
        List<String> l=cw.getCollection();
        switch(l.size())
        {
            case 0:
            case 1:
                // With fewer than two entries, falls back to the throwable's message.
                return "Strange exception "+e.getMessage();
            default:
                return l.get(0)+" "+l.get(1);
        }
    }
}
