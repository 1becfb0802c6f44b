/*
 * Handles SQL Server table columns for schema migration. It writes alter statements for added,
 * changed and dropped columns and for nullability changes, and writes column lines for table
 * source. It reads columns from the SQL Server system catalog into sort-keyed text lines and maps
 * Java types to SQL types. It also fills in default datatype sizes in the tokens before old and
 * new columns are compared, and genDiffAlter reads the father flag that sameSource may set.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.JpaTraverse;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Null;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * A column definition
 */
public class SqlServerColumn extends Column
{
	private final Matcher itsMatcher;
	/**
	 * Child item kinds a column may contain; parseItems returns this same list instance for every
	 * item.
	 */
	private final List<DbItem>			itsColumnItems = new ArrayList<>();

	public SqlServerColumn(se.fenlelia.habanero.migration.db.Database theDb)
	{
		super(theDb);
		addParseDbItem(itsColumnItems,"CONDITION");
		addParseDbItem(itsColumnItems,"CONSTR_NAME");
		addParseDbItem(itsColumnItems,"CONSTR_STATUS");
		addParseDbItem(itsColumnItems,"CONSTR_PK");
		addParseDbItem(itsColumnItems,"CONSTR_FK");
		addParseDbItem(itsColumnItems,"UNIQUE");
		addParseDbItem(itsColumnItems,"CONSTR_CHECK");
		addParseDbItem(itsColumnItems,"CONSTR_NULL");
		addParseDbItem(itsColumnItems,"IDENTITY");
		addParseDbItem(itsColumnItems,"DEFAULT");

		itsMatcher = new Matcher();
		itsMatcher.addTokens(0, new int[]{Tokenizer.TOKEN_VAR});
	}

	/**
	 * Get a sort key to order the generation of diff alter.
	 *
	 * @param item DbItemParse item to get key on
	 * @param order ColumnOrder order
	 * @return sort key as String
	 */
	public String getGenAlterSort(DbItemParse<? extends DbItem> item,int order)
	{
		String sort;
		// Only the bits in mask 0x403fffff pick the case. For cases 3 and 4 the column position is
		// padded to three digits, so position 7 gives 1007, then "007", and columns sort by
		// position under their father.
		switch (order & 0x403fffff)
		{
			case 3:
				return item.getFather().getDbItem().getGenAlterSort(item.getFather(),order) + '/'+ Integer.toString(1000+this.getPosition(item)).substring(1) ;
			case 7:
			case 9:
			case 13:
			case 14:
			case 15:
			case 16:
			case 28:
				sort = item.getName();
				break;
			case 4:
				sort = Integer.toString(1000+this.getPosition(item)).substring(1);
				break;
			default:
				// Any order value not listed here fails at once instead of yielding an unordered
				// key.
				throw new RuntimeException("ColumnOrder which is not handled:"+order+" column:"+item.getName());
		}
		// The key is the father's key, then '/', then this part, so each column sorts inside its
		// own table.
		return item.getFather().getDbItem().getGenAlterSort(item.getFather(),order) + '/'+sort;
	}
	public void genDiffAlter(GenAlter gen,DbItemParse<? extends DbItem> item)
	{
		DbItemParse<? extends DbItem>		father = item.getFather();
		// Nothing is written for a view's column or when the father carries alter flag 1.
		if ((father.getDbItem() instanceof View) || father.isAlterDiff(1))
		{
			// view will be replaced so column don't matter
			return;
		}
		// When the father carries flag 16 (which sameSource sets when the identity count differs),
		// new columns are added to the table name with the suffix "_dzo".
		String tabName = father.getName()+(father.isAlterDiff(16)?"_dzo":"");
		// A column is added when it has flag 4, or when the father has flag 16 and the column
		// lacks flag 1.
		if (item.isAlterDiff(4) || (!item.isAlterDiff(1) && father.isAlterDiff(16)))
		{
			// Adding new column
			DbItemParse<? extends DbItem>[]	identity = item.findDown(SqlServerIdentity.class,1);
			// An identity clause is appended only if a direct identity child exists and that child
			// lacks flag 1. The statement is written with order 4.
			gen.write(item,4,null,
					  "alter table "+tabName
					+ " add "+item.getName()
					+ " "+item.getSource()
					+ (identity.length >0 && !identity[0].isAlterDiff(1)?" "+identity[0].getSource():"")
					+"\n" + gen.getRunDelimiter(),null,0);
			// TODO if with identity, add insert for all previous records
		}
		else
		if (item.isAlterDiff(2))
		{
			// On flag 2 the column is redefined from its current source under the father's plain
			// name, with no "_dzo" suffix.
			gen.write(item,4,null,
					  "alter table "+father.getName()
					+ " alter column "+item.getName()
					+ " "+item.getSource()+"\n" + gen.getRunDelimiter(),null,0);
		}

		// The drop is checked apart from the add and change branches. It is written with order 7,
		// and only when the father itself lacks flag 1.
		if (item.isAlterDiff(1) && !item.getFather().isAlterDiff(1))
		{
			gen.write(item,7,null,
					  "alter table "+father.getName()+" drop column "
					+ item.getName()+"\n" + gen.getRunDelimiter(),null,0);
		}
		DbItemParse<? extends DbItem>[] nulls = item.findDown(Null.class, 1);
		// Nullability is rewritten when the column has flag 6, the father has flag 16, or the
		// direct Null child has flag 5.
		if (item.isAlterDiff(6)
			|| father.isAlterDiff(16) || (nulls.length > 0 && nulls[0].isAlterDiff(5)))
		{
			String chgNull = null;
			// With no Null child, chgNull stays null and no statement is written. A Null child
			// with flag 1 yields " null", and any other Null child yields " not null", written
			// with order 9.
			if (nulls.length > 0)
			{
				if (nulls[0].isAlterDiff(1))
				{
					chgNull=" null";
				}
				else
				{
					chgNull=" not null";
				}
			}
			if (chgNull != null)
			{
				gen.write(item,9,null,
						  "alter table "+father.getName()
						+ " alter column "+item.getName()
						+ " "+item.getSource()
						+chgNull
						+"\n" + gen.getRunDelimiter(),null,0);
			}
		}
	}

	public boolean columnChanged(DbItemParse<? extends Column> item)
	{
		if (super.columnChanged(item))
		{
			return true;
		}
		DbItemParse<? extends DbItem>[] nulls = item.findDown(Null.class, 1);
		// A flag-5 change on the direct Null child also counts as a change of the column.
		if (nulls.length > 0 && nulls[0].isAlterDiff(5))
		{
			return true;
		}
		return false;
	}

	/**
	 * getGenSrcOrder
	 *
	 * @param item DbItemParse
	 * @return int
	 */
	public int getGenSrcOrder(DbItemParse<? extends DbItem> item)
	{
		return 134217879;
	}

	/**
	 * getGenSrcSort
	 *
	 * @param item DbItemParse
	 * @param handle int
	 * @return String
	 */
	public String getGenSrcSort(DbItemParse<? extends DbItem> item, int handle)
	{
		// The handle is ignored. The father's key is asked with 0x8000000 OR 151000 plus the
		// position, so position 3 gives 151003 in the low bits.
		return item.getFather().getDbItem().getGenSrcSort(item.getFather(),0x8000000 | (151000+this.getPosition(item)));
	}

	public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item)
	{
		if (item.getFather().getDbItem() instanceof View) return;
		// Every column but the first gets a leading comma, so the written lines join into the
		// table's column list.
		gen.write(item,getGenSrcOrder(item),null,
				 ((isFirst(item)?"":",")+item.getName()
				+ " "+item.getSource()),null,1);
	}
	
	public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection connection, String objects[], List<String> res) throws SQLException
	{
		ResultSet rs= null;
		try
		{
			String dbName = database.getDatabaseName();
			String schemaName = database.getSchemaName();
			StringBuilder sql  = new StringBuilder();
			// The columns read are: table name, column_id, column name, type name, max_length,
			// precision, scale, object_id, is_nullable and is_identity.
			sql.append("select b.name, a.column_id, a.name, c.name, a.max_length, a.precision, a.scale, a.object_id, a.is_nullable, a.is_identity");
			sql.append(" from ").append(dbName).append(".sys.columns  a");
			sql.append(" join ").append(dbName).append(".sys.tables b on a.object_id = b.object_id");
			sql.append(" join ").append(dbName).append(".sys.types c on a.system_type_id = c.system_type_id");
			// The schema name is bound as parameter 1, so the object filter parameters start at
			// index 2.
			sql.append(" join ").append(dbName).append(".sys.schemas d on ? = d.name and b.schema_id = d.schema_id");
			sql.append(" where 1 = 1");
			sql.append("  and ").append(getSqlDumpObjects("b.name",objects));
			// This ordering is what the grouping loop below relies on, since each group ends when
			// object_id changes.
			sql.append(" order by a.object_id, a.column_id");
			connection.prepareStatement(sql.toString());
			connection.setString(1,schemaName);
			setArg(connection,objects,2);
			rs =connection.execute();
			boolean exists = rs.next();
			while (exists)
			{
				int oldObjId = rs.getInt(8);
				// firstId is the first column_id of the table, so only that column is written
				// without a leading comma.
				long firstId = rs.getLong( 2);
				while (exists && oldObjId == rs.getInt(8))
				{
					String tab = rs.getString(1);
					String dtyp = rs.getString( 4);
					long id = rs.getLong( 2);
					String colName = rs.getString( 3);
					int len = rs.getInt( 5);
					int prec = rs.getInt( 6);
					int scale = rs.getInt( 7);
					boolean isNullable = rs.getBoolean(9);
					boolean isIdentity = rs.getBoolean(10);
					String extra=null;
					// A size suffix is added only to type names without '(' and other than
					// DATETIME, INT, IMAGE and TEXT. Precision wins over length: precision 10 and
					// scale 2 give "(10,2)", precision 5 and scale 0 give "(5)", and precision 0
					// with length 50 gives "(50)".
					if (   dtyp.indexOf('(') < 0
						&& !dtyp.equalsIgnoreCase("DATETIME")
						&& !dtyp.equalsIgnoreCase("INT")
						&& !dtyp.equalsIgnoreCase("IMAGE")
						&& !dtyp.equalsIgnoreCase("TEXT")	)
					{
						if (prec > 0)
						{
							extra = "("+Integer.toString(prec)+(scale==0?"":","+Integer.toString(scale))+")";
						}
						else
						if (len > 0)
						{
							extra = "("+Integer.toString(len)+")";
						}
					}
					((DatabaseParse)database).setColumnId(tab,rs.getString(3),id);
					// The key embeds the padded column id. Column id 3 of table T gives
					// "5/T/01010031:" followed by the column text.
					res.add("5/"+tab+"/010"+Integer.toString(1000+(int) id)+"1:"+(id > firstId?",":"")+colName
							+" "+dtyp+(extra == null?"":extra)
							+ (isNullable?" null":" not null")
							+ (isIdentity ? " identity":"")
						  );
					exists = rs.next();
				}
			}
		}
		finally
		{
			// The result set is closed even when reading fails.
			if (rs != null)
				rs.close();
		}
	}

	/**
	 * Get parse items for this component
	 * @return items
	 */
	public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip)
	{
		return itsColumnItems;
	}

	/**
	 * get the database specific datatype
	 *
	 * @param column JpaTraverse.ColumnInfo
	 * @param type Class<?>
	 * @return String
	 */
	public String javaToSqlDatatype(JpaTraverse.ColumnInfo column, Class<?> type)
	{
		String dt=null;
		// Any type that Calendar, Date, java.sql.Date or Timestamp can be assigned to maps to
		// DATETIME before the superclass is asked.
		if (type.isAssignableFrom(Calendar.class) || type.isAssignableFrom(Date.class) || type.isAssignableFrom(java.sql.Date.class) || type.isAssignableFrom(Timestamp.class))
		{
			dt = "DATETIME";
		}
		if (dt == null)
		{
			dt = super.javaToSqlDatatype(column, type);
			// From the superclass result only clob and blob are renamed, to TEXT and IMAGE; other
			// results pass through unchanged.
			if ("clob".equalsIgnoreCase(dt))
			{
				dt = "TEXT";
			}
			else if ("blob".equalsIgnoreCase(dt))
			{
				dt = "IMAGE";
			}
		}
		return dt;
	}

	/**
	 * get database specific code for current timestamp
	 *
	 * @return String sql code for current timestamp
	 */
	public String getTimestampValue()
	{
		return "getdate()";
	}
	
	/**
	 * build a literal from a reference date
	 * put apostroph on begin and end and insert delimiters for miliseconds, time and date
	 *
	 * @param date String sqlserver reference date without delimiter
	 * @return String literal with delimiter
	 */
	public String referenceDataDate(String date)
	{
		StringBuilder sb = new StringBuilder(date);
		int	l = date.length();
		// Inserts go from the highest position down, so earlier indexes are not shifted. Each one
		// depends on the original length, so an 8-character input gets only the quotes. A
		// 17-character input gets a space after 8, colons after 10 and 12, and a dot after 14.
		if (l > 14)
		{
			sb.insert(14,'.');
		}
		if (l > 12)
		{
			sb.insert(12,':');
		}
		if (l > 10)
		{
			sb.insert(10,':');
		}
		if (l > 8)
		{
			sb.insert(8,' ');
		}
		sb.insert(0,'\'');
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * sameSource
	 *
	 * @param theOld DbItemParse
	 * @param theNew DbItemParse
	 * @return boolean
	 */
	public boolean sameSource(DbItemParse<? extends DbItem> theOld, DbItemParse<? extends DbItem> theNew)
	{
		DbItemParse<? extends DbItem>[] newId = theNew.findDown(SqlServerIdentity.class,1);
		DbItemParse<? extends DbItem>[] oldId = theOld.findDown(SqlServerIdentity.class,1);
		// Differing identity counts mark the father with flag 16, which makes genDiffAlter add the
		// columns under the suffixed table name.
		if (newId.length != oldId.length)
		{
			theNew.getFather().setDiff(16);
		}
		String version = null;
		version = theNew.getDatabase().getDatabaseVersion();
		// Each side's tokens are rewritten in place using the other side's database version before
		// the base comparison.
		if (version != null)
		{
			rephraseDatatype(version,theOld);
		}
		version = theOld.getDatabase().getDatabaseVersion();
		if (version != null)
		{
			rephraseDatatype(version,theNew);
		}
		return super.sameSource(theOld,theNew);
	}

	/**
	 * Add the default size to a datatype which is given without a size.
	 */
	public void rephraseDatatype(String theVersion,DbItemParse<? extends DbItem> theItem)
	{
		List<Token> tok = theItem.getTokenSource();
		// A datatype already followed by '(' is left unchanged.
		if (tok.size() > 1 && tok.get(1).getToken() == Tokenizer.TOK_LPAREN)
		{
			return;
		}
		String size = null;
		Token[] sizeArr = null;
		Tokenizer tk = theItem.getTokenizer();
		
		switch (tok.get(0).getToken())
		{
			case 16777233:
				size = "18";
				break;
			case 16777234:
				// When this second token follows, the first token is removed so the second is the
				// one overwritten at index 0.
				if (tok.size() > 1 && tok.get(1).getToken() == 16777235)
				{
					tok.remove(0);
				}
				tok.set(0,tk.setTokenFromKeyword(16777236));
				size = "53";
				break;
			default:
				break;
		}
		if (size != null  || sizeArr != null)
		{
			// '(' goes in at index 1, while the size and ')' are appended at the end of the list.
			// A single-token type thus becomes type ( size ).
			tok.add(1,tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
			if (size != null)
			{
				tok.add(tk.setToken(size));
			}
			else
			{
				for (int i = sizeArr.length-1;i >= 0;i--)
				{
					tok.add(sizeArr[i]);
				}
			}
			tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
		}
	}

	public static void doc(PrintWriter wr)
	{
		// Delegates to the shared doc writer for the SQL Server database kind.
		doc(wr,Databases.SQLSERVER);
	}
}
