package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Check;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Constraint;
import se.fenlelia.habanero.migration.db.ConstraintStatus;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.ForeignKey;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * SqlServer constraint status definition
 */
public class SqlServerConstraintStatus extends ConstraintStatus
{

	private final Matcher		itsMatcher;
	private final List<DbItem>	itsItems;

	public SqlServerConstraintStatus(se.fenlelia.habanero.migration.db.Database theDb)
	{
		super(theDb);
		itsItems  = new ArrayList<>();
		itsMatcher = new Matcher();

		addParseDbItem(itsItems,"CONSTR_NAME");
		addParseDbItem(itsItems,"CONSTR_PK");
		addParseDbItem(itsItems,"CONSTR_FK");
		addParseDbItem(itsItems,"UNIQUE");
		addParseDbItem(itsItems,"DEFAULT");
		addParseDbItem(itsItems,"CONSTR_CHECK");

		itsMatcher.addTokens(0, new int[]{Tokenizer.TOK_WITH, 16777220});
	}

	public boolean dependingObjectChanged(DbItemParse<? extends DbItem> item)
	{
		return item.getFather().isAlterDiff(536870912);
	}

	public void genDiffAlter(GenAlter gen,DbItemParse<? extends DbItem> item)
	{
		DbItemParse<? extends DbItem> tab = item.find(Table.class);
		int no = 0;
		DbItem fItem = item.getFather().getDbItem();
		// The order used for writing depends on the parent kind: 14 for checks, 16 for foreign
		// keys, and 0 for anything else.
		if (fItem instanceof Check)
		{
			no = 14 ;
		}
		else if (fItem instanceof ForeignKey)
		{
			no = 16;
		}
		if (item.isAlterDiff(6))
		{
			String checkType;
			if ( item.getTokenSource().get(0).getToken() == 16777220)
			{
				// A constraint that is added now is added with nocheck already, so its nocheck
				// status writes nothing; on one that stays, the status disables it.
				if ( item.getFather().isAlterDiff(4))
				{
					return;
				}
				checkType ="nocheck nocheck";
			}
			else
			{
				checkType = "check check";
			}
			gen.write(item,no,null,
					  "alter table "+tab.getName()+" with "
						+checkType
						+ " constraint "+item.getFather().getName()
						+"\n"+gen.getRunDelimiter(),null,0);
		}
	}


	public int getGenSrcOrder(DbItemParse<? extends DbItem> item)
	{
		return item.getFather().getDbItem().getGenSrcOrder(item.getFather())+1;
	}

	@Override
	public void genDiffXml(GenXml gen, DbItemParse<? extends DbItem> item)
	{
		// Only statuses whose first token is TOK_CHECK go into the XML output, generated ones too: the
		// status that checks a key added with nocheck has to come through an xml schema.
		switch (item.getTokenSource().get(0).getToken())
		{
			case Tokenizer.TOK_CHECK:
				gen.writeXml(item,getGenXmlSort(item,5),item.getSource());
				break;
			default:
				break;
		}
	}

	/**
	 * dump constraint status, nothing is dumped here
	 *
	 * @param database DatabaseParse
	 * @param connection DatabaseConnection
	 * @param objects filter
	 * @param res List<String>         result
	 */
	public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection connection, String objects[], List<String> res) throws SQLException
	{
	}

	public boolean rephrase(DbItemParse<? extends DbItem> ip)
	{
		// The leading keyword token is removed only when more tokens follow it, so a status always
		// keeps at least one token.
		if (ip.getTokenSource().size() > 1)
		{
			ip.getTokenSource().remove(0); // remove the leading token, if needed
		}
		DbItemParse<? extends DbItem> father = ip.getFather();
		if ((father.getDbItem() instanceof Table) || (father.getDbItem() instanceof Column))
		{
			// When the status parsed its neighbour as a child, that neighbour is moved up to the
			// owner and the status is placed under it. Returning false tells the caller the tree
			// has changed.
			DbItemParse<? extends DbItem> obj[] = ip.findDown(DbItem.class,1);
			if (obj.length <= 1)
			{
				return true;
			}
			obj[1].moveTo(father);
			if (obj[1].getDbItem() instanceof Constraint)
			{
				DbItemParse<? extends DbItem> obj2[] = obj[1].findDown(DbItem.class,1);
				if (obj2.length <= 1)
				{
					return true;
				}
				ip.moveTo(obj2[1]);
				return false;
			}
			else
			{	// not a constraint, put status under the first item
				ip.moveTo(obj[0]);
				return false;
			}
		}
		return true;
	}

	public void normalize(DbItemParse<? extends DbItem> ip,boolean generateItems)
	{
		ip.setId(""); // remove name from structure
	}

	public int parseMatchStart(List<Token> tokens,DbItemParse<? extends DbItem> father,Map<Integer, Object> theExpected)
	{
		return itsMatcher.match(tokens,theExpected);
	}

	public int parseSave(DbItemParse<? extends DbItem> dip,Parser parser,int index,int matchedId,PrintWriter error)
			throws IOException, ParseException
	{
		// The two matched tokens become this item's source, and parsing continues after them
		// inside this item. The negated index is the return value.
		dip.addSource(parser.toList(index,index+2));
		index += 2;
		index=parser.parse(index,dip,error); // look for equal child
		return -index;
	}

	/**
	 * Get parse items for this status
	 * @return items
	 */
	public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip)
	{
		return itsItems;
	}
}
