package se.fenlelia.habanero.migration.db.sqlserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Constraint;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * SqlServer constraint definition
 */
public class SqlServerConstraint extends Constraint
{
	private static Logger			log	= Logger.getLogger(SqlServerConstraint.class.getName());
	private final List<DbItem>		itsTableItems = new ArrayList<>();

	public SqlServerConstraint(se.fenlelia.habanero.migration.db.Database theDb)
	{
		super(theDb);
		log.fine("create");
		// Item kinds that may be parsed inside a constraint; parseItems hands back this same list
		// for every call.
		addParseDbItem(itsTableItems,"CONSTR_FK");
		addParseDbItem(itsTableItems,"CONSTR_PK");
		addParseDbItem(itsTableItems,"UNIQUE");
		addParseDbItem(itsTableItems,"DEFAULT");
		addParseDbItem(itsTableItems,"CONSTR_CHECK");
	}

	public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection connection, String objects[], List<String> res)
	throws SQLException
	{}

	@Override
	public int getGenSrcOrder(DbItemParse<? extends DbItem> item)
	{
		// This kind never supplies a source order of its own, so every call throws.
		throw new RuntimeException("Should not happen");
	}

	/**
	 * Get parse items for this constraint
	 * @return items
	 */
	public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip)
	{
		// The argument is ignored and one shared list is returned, so a change to it affects every
		// later parse.
		return itsTableItems;
	}

	/**
	 * search for status after constraint definition
	 *
	 * @param item                    father of the status
	 * @param tok List<Token>         complete list of tokens
	 *                                if the last token is a constraint status, it will be saved and removed from list
	 *                                otherwise a status will be generated
	 * @return DbItem                 status definition
	 */
	public static DbItemParse<? extends DbItem> checkForStatus(DbItemParse<? extends DbItem> item, List<Token> tok)
	{
		int last=tok.size()-1;
		// Expects a non-empty token list; an empty list throws here.
		Token token = tok.get(last);
		DbItemParse<? extends DbItem> statusItem = item.getDatabase().getDbItem().getDbItemClass("CONSTR_STATUS").createDbItemParse(item);
		// Only the last token is examined, so a status is recognised only at the very end of the
		// definition.
		switch (token.getToken())
		{
			case Tokenizer.TOK_CHECK:
			case 16777220:
				// The status token moves from the definition into the status item, so it no longer
				// appears in the definition's own source.
				statusItem.addSource(token);
				tok.remove(last);
				break;
			default: // no status specified
				// With no explicit status, a generated default status is created at the item's
				// position and the token list is left unchanged.
				statusItem.setGenerated('9'); // added by parse
				statusItem.addSource(statusItem.getTokenizer().setTokenFromKeyword(Tokenizer.TOK_CHECK));
				statusItem.setLineCol(item);
				break;
		}
		return statusItem;
	}

	public static String hideGeneratedConstraint(String table,String name)
	{
		// A name starting with the table name followed by "__" gets no constraint clause, so the
		// database chooses the name.
		if (name.startsWith(table + "__"))
		{	// Generated constraint name
			return "";
		}
		// The trailing space lets callers put the definition source straight after it, for example
		// "constraint FK_A foreign key(...)".
		return "constraint "+name+" ";
	}

	public static String status(DbItemParse<? extends DbItem> item)
	{
		// Searches the constraint statuses below the given item and returns the first one whose token
		// is 16777220; otherwise returns an empty string.
		DbItemParse<SqlServerConstraintStatus> db[] = (DbItemParse[]) item.findDown(SqlServerConstraintStatus.class);
		for (DbItemParse<SqlServerConstraintStatus> t : db)
		{
			// Only the first token of each status is tested, and the first match wins.
			if (t.getTokenSource().get(0).getToken() == 16777220)
			{
				// The leading space lets the status be appended directly after the constraint
				// source.
				return " "+ t.getSource();
			}
		}
		return "";
	}
}
