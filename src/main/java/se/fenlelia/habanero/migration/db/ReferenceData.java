/*
 * Turns reference-data rows, written as INSERT INTO statements, into tree items and writes them
 * back out as migration SQL, source inserts, XML or Java constants. Parsing runs parseMatchStart,
 * parseSave and then rephrase, which moves each row under a generated table item, builds its id
 * from the key columns, and adds one REFCOL child per other column. Key columns come from a
 * metadata row: a row of the TABLE_ZDZO table whose info column starts with "<table> key", found
 * by searchMetadata and parsed by getIdCol. genDiffAlter and the condition helpers read the
 * rewritten token source, which then holds only the key values. dumpReferenceData reads live
 * tables into "sort:insert ..." strings.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.IReferenceData;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenJava;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.gen.JavaEntity;
import se.fenlelia.habanero.migration.util.Expression;
import se.fenlelia.habanero.migration.util.ExpressionException;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.StartEnd;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * Item type registered as "REFDATA"; each parsed row sits under its table item and carries REFCOL
 * children for its non-key columns.
 */
public class ReferenceData extends DbItem {
	private static final Logger log=Logger.getLogger(ReferenceData.class.getName());
	/**
	 * Returned by findReferenceData when a TABLE_ZDZO table exists but no row matches.
	 */
	private static final DbItemParse<ReferenceData>[] emptyArray=new DbItemParse[0];
	/**
	 * Set up in the constructor to recognise INSERT followed by INTO at the start of a statement.
	 */
	private final Matcher itsMatcher=new Matcher();
	/**
	 * Result that Expr gives for a NULL token, so genDiffAlter can call toString on every
	 * expression result and get "null" instead of a Java null.
	 */
	private static final class NullObject {
		public static final NullObject NULL=new NullObject();
		public String toString() {
			return "null";
		}
	}
	
	/**
	 * Wraps an already converted date so that genDiffAlter's instanceof String test fails and the
	 * value is appended without quotes.
	 */
	private static final class DzoDate {
		private final String itsDate;
		public DzoDate(String s) {
			itsDate=s;
		}
		@Override
        public String toString() {
			return itsDate;
		}
	}
	
	public ReferenceData(Database theDb) {
		super(theDb,"REFDATA","ReferenceRow");
		// parseMatchStart relies on this pattern; without it no statement is claimed as reference
		// data.
		itsMatcher.addTokens(0, new int[] {
			Tokenizer.TOK_INSERT,
			Tokenizer.TOK_INTO
		});
		itsLowerCaseId=false;
		log.fine("create");
	}
	public int getSort() {
		return 1;
	}
	
	/**
	 * Sorts a row directly under its table: with a table key "T" and row id "10,'A'" the result is
	 * "T/10,'A'".
	 */
	public String getGenAlterSort(DbItemParse<? extends DbItem> ip,int order) {
		return ip.getFather().getDbItem().getGenAlterSort(ip.getFather(),order)+"/"+ip.getId();
	}
	
	/**
	 * Writes nothing; genDiffAlter calls it with 1, 2 and 4 just before writing the delete, update
	 * and insert statements.
	 */
	public void change(GenAlter gen,int diffType,DbItemParse<? extends DbItem> ref) {
	}
	
	/**
	 * Writes one row's alter statements: an insert at order 6, an update at 7, a clearing of
	 * foreign-key columns at 536870919, and a delete at 5. Diff 4 marks an inserted row and diff 1
	 * a deleted one, matching what compared() reports.
	 */
	public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> dbi) {
		DbItemParse father=dbi.getFather();
		// A parent table flagged 1 but not 4 gets no row statements.
		if (father.isAlterDiff(1) && !father.isAlterDiff(4)) {
			return;
		}
		///Only rows of tables with existing metadata are synced
		DbItemParse tab=searchMetadata(dbi.getDatabase(),father.getName());
		// Without a metadata row the key columns are unknown, so nothing is written.
		if(tab==null || tab.isAlterDiff(1)) {
			return;
		}

		// Used only as a set of lowercase foreign-key column names; the stored values are all
		// null.
		Map /*<String>*/ allCols=new HashMap();
		DbItemParse fk[]=father.findDown(ForeignKey.class, 1);
		for (int i=0;i<fk.length;i++) {
			String id=fk[i].getId();
			// The foreign key id must start with '(' and contain ')': an id "(cust_id,org_id)..."
			// yields the two names cust_id and org_id.
			int par=id.indexOf(')');
			id=id.substring(1,par).toLowerCase();
			String cols[]=id.split(",");
			for (int ii=0;ii<cols.length;ii++) {
				allCols.put(cols[ii],(String)null);
			}
		}
		List/*<Token>*/ tok=dbi.getTokenSource();
		Tokenizer tk=dbi.getTokenizer();
		Column config;
		StringBuffer colValId=new StringBuffer();
		// The source holds the comma-separated key values left by rephrase. Each value is
		// evaluated and appended: String results are quoted, NullObject prints null, and DzoDate
		// is appended bare. For the source 10,'A' the text is "10, 'A'". The loop then resumes one
		// token after e.getIndex().
		for (int i=0;i<tok.size();i++) {
			// The COL item class is passed so that date calls inside a value can be converted.
			Expr e=new Expr(tok,i,(Column)(dbi.getDatabase().getDbItem().getDbItemClass("COL")));
			try {
				if (colValId.length()>0) {
					colValId.append(", ");
				}
				Object res=e.expression();
				if (res instanceof String) {
					colValId.append('\'');
					colValId.append(res.toString());
					colValId.append('\'');
				} else {
					colValId.append(res.toString());
				}
				i=e.getIndex();
				continue;
			} catch (se.fenlelia.habanero.migration.util.ExpressionException ee) {
				// On a failed expression the message text takes the place of the value, and
				// scanning stops.
				colValId.append(ee.getMessage());
			}
			break;
		}
		
		int i,changesUpdate=0,changesDelete=0;
		StringBuffer insValCol=new StringBuffer();
		StringBuffer insValVal=new StringBuffer();
		StringBuffer updVal=new StringBuffer();
		StringBuffer delVal=new StringBuffer();
		// Every REFCOL child contributes to the insert, and each can also add an update or a
		// null-out assignment.
		DbItemParse colVal[]=dbi.findDown(ReferenceColumn.class);
		// A generated counterpart was never stored, so its row is inserted, unless the row is
		// dropped.
		boolean inserted=dbi.isAlterDiff(4)||(dbi.getDiffItem()!=null&&dbi.getDiffItem().isGenerated()&&!dbi.isAlterDiff(1));
		for (i=0;i<colVal.length;i++) {
			String name,nameLc;
			name=colVal[i].getName();
			nameLc=name.toLowerCase();
			String value;
			// A column flagged 1 is written as null.
			if (colVal[i].isAlterDiff(1)) {
				value="null";
			} else {
				// When the first source token is the date function, the token two further on holds
				// the date text. That text is converted through the COL item; any other value is
				// copied as its source text.
				if (((Token)colVal[i].getTokenSource().get(0)).getToken()==Tokenizer.TOK_DZO_DATE) {
					config=(Column)(dbi.getDatabase().getDbItem().getDbItemClass("COL"));
					value=config.referenceDataDate(((Token)colVal[i].getTokenSource().get(2)).getValue());
				} else {
					value=colVal[i].getSource();
				}
			}
			if (insValCol.length()>0) {
				insValCol.append(',');
				insValVal.append(',');
			}
			insValCol.append(name);
			// Foreign-key columns are inserted as null; the update below fills them in.
			if (allCols.containsKey(nameLc)) {
				insValVal.append("null");
			} else {
				insValVal.append(value);
			}
			// On a deleted row, or a column flagged 3, each foreign-key column gets a "col = null"
			// assignment.
			if ((dbi.isAlterDiff(1)||colVal[i].isAlterDiff(3))&&allCols.containsKey(nameLc)) {
				changesDelete++;
				if (delVal.length()>0) {
					delVal.append(',');
				}
				delVal.append(name);
				delVal.append(" = null");
			}
			// Update when an inserted row has a foreign-key column, or when a column is flagged 6
			// while the row is not flagged 5.
			if ((allCols.containsKey(nameLc)&&inserted)||(!dbi.isAlterDiff(5)&&colVal[i].isAlterDiff(6))) {
				changesUpdate++;
				if (updVal.length()>0) {
					updVal.append(',');
				}
				updVal.append(name);
				updVal.append(" = ");
				updVal.append(value);
			}
		}
		// Unless the row is flagged 5, a row with no update and no null-out writes nothing.
		if(changesUpdate==0 && changesDelete==0 && !dbi.isAlterDiff(5)) {
			return;
		}
		
		// Null items under foreign-key columns of the table are flagged 5.
		DbItemParse nulls[]=father.findDown(Null.class);
		for (i=0;i<nulls.length;i++) {
			if (allCols.containsKey(nulls[i].getFather().getName().toLowerCase())) {
				nulls[i].setDiff(5);
			}
		}
		
		List/*<Token>*/ tokIdCol;
		int ikey,parIdCol[];
		String idCol;
		String tabName=father.getName();
		DbItemParse diffItem=dbi.getDiffItem();
		if (diffItem!=null&&changesUpdate>0) {
			change(gen, 2,dbi);
		}
		// The id columns are the first parenthesised group after the key token of the metadata.
		// For "T key ( a , b )" the loop advances findParent until the group starts after key, and
		// the result is "a , b".
		if (inserted) {
			tokIdCol=getIdCol(dbi);
			ikey=Token.find(tokIdCol,0,Tokenizer.TOK_KEY);
			parIdCol=Token.findParent(tokIdCol,0);
			for (i=1;parIdCol[0]<ikey;i++) {
				parIdCol=Token.findParent(tokIdCol,i);
			}
			
			change(gen, 4,dbi);
			idCol=tk.toStringAll(tokIdCol,parIdCol[0],parIdCol[1],512);
			gen.write(dbi, 6, null, "insert into "+tabName+"(","51", 0);
			gen.write(dbi, 6, null, idCol,"52", 1);
			// The leading comma appears only when there are non-key columns, so a row made only of
			// key columns still gives valid SQL.
			gen.write(dbi, 6, null, (insValCol.length()>0?",":"")+insValCol.toString(),"53", 1);
			gen.write(dbi, 6, null, ")values(","55", 0);
			gen.write(dbi, 6, null, colValId.toString(),"56", 1);
			gen.write(dbi, 6, null, (insValVal.length()>0?",":"")+insValVal.toString(),"57", 1);
			gen.write(dbi, 6, null, ")","58", 0);
			gen.write(dbi, 6, null, gen.getRunDelimiter(),"59", 0);
		}
		// Foreign key columns of inserted rows are set here, after the insert.
		if (updVal.length()>0) {
			gen.write(dbi, 7, null, "update "+tabName,"51", 0);
			gen.write(dbi, 7, null, "set "+updVal.toString(),"55", 0);
			gen.write(dbi, 7,null,"where "+getCondition(dbi),"57", 0);
			gen.write(dbi, 7, null, gen.getRunDelimiter(),"59", 0);
		}
		// The null-out update runs before any delete of the row, using the same key condition.
		if (changesDelete>0||dbi.isAlterDiff(1)) {
			if (delVal.length()>0) {
				gen.write(dbi, 536870919, null, "update "+tabName,"51", 0);
				gen.write(dbi, 536870919, null, "set "+delVal.toString(),"55", 0);
				gen.write(dbi, 536870919,null,"where "+getCondition(dbi),"57", 0);
				gen.write(dbi, 536870919, null, gen.getRunDelimiter(),"59", 0);
			}
			if (dbi.isAlterDiff(1)) {
				change(gen,  1,dbi);
				gen.write(dbi, 5, null, "delete from "+tabName,"51", 0);
				// The condition uses the counterpart item, whose tokens hold the key values of the
				// stored row.
				gen.write(dbi, 5, null, "where "+getCondition(dbi.getDiffItem()),"54", 0);
				gen.write(dbi, 5, null, gen.getRunDelimiter(),"59", 0);
			}
		}
	}

	public int getGenSrcOrder(DbItemParse<? extends DbItem> dbi) {
		return 134217800;
	}

	/**
	 * Rows of the metadata table are handed to the item class named by their first token, if it
	 * implements IReferenceData. Other rows become one insert statement, with the key columns
	 * listed first and then each REFCOL column.
	 */
	public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> dbi) {
		List/*<Token>*/ tok;
		String idVals;
		DatabaseParse db=dbi.getDatabase();
		Tokenizer tk=db.getTokenizer();
		StringBuilder cols;
		StringBuilder vals;
		int ikey,parIdCol[];
		DbItemParse father=dbi.getFather();
		
		if (ReferenceMetadata.isMetadataTable(father)) {
			///Metadata table
			String tinfo=getDatabase().COLUMN_INFO;
			DbItemParse infoCol=dbi.findDown(ReferenceColumn.class,tinfo);
			String type=dbi.getTokenSource().get(0).getValue();
			DbItem realItem=db.getDatabaseItem().getDbItemClass(type);
			if (realItem instanceof IReferenceData) {
				((IReferenceData)realItem).genRefdataSrc(gen,dbi,infoCol);
			}
		} else {
			tok=getIdCol(dbi);
			ikey=Token.find(tok,0,Tokenizer.TOK_KEY);
			parIdCol=Token.findParent(tok,0);
			// Same search as in genDiffAlter: the parenthesised group that follows the key token.
			for (int i=1;parIdCol[0]<ikey;i++) {
				parIdCol=Token.findParent(tok,i);
			}
			cols=new StringBuilder(tk.toStringAll(tok, parIdCol[0], parIdCol[1], 512));
			idVals=tk.toString(dbi.getTokenSource());
			vals=new StringBuilder();
			DbItemParse dbi2[]=dbi.findDown(ReferenceColumn.class);
			for (int ii=0;ii<dbi2.length;ii++) {
				cols.append(", ");
				cols.append(dbi2[ii].getName());
				vals.append(", ");
				vals.append(tk.toString(dbi2[ii].getTokenSource()));
			}
			int ord=getGenSrcOrder(dbi);
			// When the key and value text together pass 60 characters, the insert is split over
			// three lines; otherwise it fits on one.
			if (idVals.length()+vals.length()>60) {
				gen.write(dbi, ord, null, "insert into "+father.getName()+"("+(cols.toString())+") values (","1", 0);
				gen.write(dbi, ord, null, idVals,"2", 1);
				gen.write(dbi, ord, null, vals.toString()+");","3", 1);
			} else {
				gen.write(dbi, ord, null, "insert into "+father.getName()+"("+(cols.toString())+") values ("+idVals+vals.toString()+");","3", 0);
			}
		}
	}

	public String getGenXmlSort(DbItemParse<? extends DbItem> dbi,int order) {
		// Order 83 is always used, whatever order the caller passes.
		return super.getGenXmlSort(dbi,83);
	}

	/**
	 * Returns the IReferenceData item class named by the first token of a metadata-table row;
	 * returns null for other rows or other classes.
	 */
	public IReferenceData haveRealItem(DbItemParse<? extends DbItem> dbi) {
		if(ReferenceMetadata.isMetadataTable(dbi.getFather())){
			///Metadata table
			DatabaseParse db=dbi.getDatabase();
			String type=dbi.getTokenSource().get(0).getValue();
			DbItem realItem=db.getDatabaseItem().getDbItemClass(type);
			if (realItem instanceof IReferenceData) {
				return (IReferenceData)realItem;
			}
		}
		return null;
	}

	public void genDiffXml(GenXml gen, DbItemParse<? extends DbItem> dbi) {
		IReferenceData refdata=null;
		
		refdata=haveRealItem(dbi);
		if(refdata!=null) {
			String tinfo=getDatabase().COLUMN_INFO;
			DbItemParse infoCol=dbi.findDown(ReferenceColumn.class,tinfo);
			refdata.genRefdataXml(gen,dbi,infoCol);
		} else {
			super.genDiffXml(gen, dbi);
		}
	}
	
	/**
	 * Only rows with a jpaConstant annotation produce output; the constant's class name comes from
	 * the table name, and its key columns and values come from setKeyValues.
	 */
	public void genDiffJava(GenJava gen, DbItemParse<? extends DbItem> dbi) {
		DbItemParse src=dbi;
		DbItemParse annot[]=dbi.findDown(Annotation.class,1);
		DbItemParse foundAnnot=null;
		for (int ii=0;ii<annot.length;ii++) {
			if ("jpaConstant".equals(annot[ii].getName())) {
				foundAnnot=annot[ii];
				break;
			}
		}
		if (foundAnnot==null) {
			return;
		}
		Map keyValues=new HashMap();
		List keyNames=setKeyValues(src,keyValues);
		String classname=JavaEntity.toJavaName(src.getFather().getName());
		JavaEntity.INTERFACE.writeConstant(gen,src,foundAnnot,classname,keyNames,keyValues);
	}
	
	///dump 
	public void dump(DatabaseParse database, DatabaseConnection c, String []object,List<String> res) throws SQLException {
		List/*<Token>*/ tok=null;
		// With dumping turned off, or no reference-table list, nothing is added; otherwise each
		// listed table's info tokens are dumped without the swap prefix.
		if (!database.getDumpReferenceData()) {
			return;
		}
		List/*<List<Token>>*/ tabnames=database.getReferenceTable();
		if (tabnames==null) {
			return;
		}
		if (database.getDumpReferenceData()) {
			for (int i=0;i<tabnames.size();i++) {
				tok=(List)tabnames.get(i);
				dumpReferenceData(database,c,tok,res,false);
			}
		}
	}

	/**
	 * Selects every row of one table, filtered by the info's discriminate list, and adds one
	 * "sort:insert into T(cols) values (vals);" string per row. Sort prefixes compare as strings,
	 * so "004" comes before "005", which comes before "6".
	 */
	public static void dumpReferenceData(DatabaseParse database, DatabaseConnection c, List<Token> infoTok, List<String> res, boolean swap) throws SQLException {
		final Database dbi=database.getDbItem();
		final String zdzoTabName=dbi.TABLE_ZDZO;
		final String tableName=infoTok.get(0).getOrgValue();
		// Exact, case-sensitive comparison with the table's original spelling.
		boolean isZdzo=tableName.equals(zdzoTabName);
		final String baseobjectName=dbi.COLUMN_BASEOBJECT;
		final String typeName=dbi.COLUMN_TYPE;
		final String infoName=dbi.COLUMN_INFO;

		int col;
		StringBuilder cols=new StringBuilder();
		StringBuilder vals=new StringBuilder();
		// "discriminate : ( ... )" in the info turns into a where clause.
		List/*<Token>*/ discriminate=getColumns("discriminate",infoTok);
		String condition="";
		String columnName,columnValue;
		if (discriminate!=null&&discriminate.size()>0) {
			condition=" where "+database.getTokenizer().toStringAll(discriminate,259);
		}
		StringBuilder newSql=new StringBuilder();
		ResultSet rs=null;
		try {
			String zdzoBaseobject=null;
			String zdzoType=null;
			String zdzoInfo=null;
			c.prepareStatement("select * from "+database.getDumpObject(tableName)+condition);
			rs=c.execute();
			ResultSetMetaData md=rs.getMetaData();
			while (rs.next()) {
				String sort;
				// Rows of TABLE_ZDZO sort as "005", unless they describe that table itself, and
				// all other tables sort as "6".
				sort=isZdzo?"005":"6";
				cols.setLength(0);
				vals.setLength(0);
				// Only non-null column values are written, each preceded by a comma when the lists
				// already hold an entry.
				for (col=1;col<=md.getColumnCount();col++) {
					columnName=md.getColumnName(col);
					// A null result marks an SQL NULL, and that column is left out of both lists.
					columnValue=GenAlter.getColumnAsInsertValue(rs,col);
					if (columnValue!=null) {
						if (cols.length()>0) {
							cols.append(',');
							vals.append(',');
						}
						if (isZdzo) {
							if (columnName.equalsIgnoreCase(baseobjectName)) {
								if (columnValue!=null) {
									// The first and last characters are dropped, so a quoted
									// literal 'TAB' becomes TAB.
									zdzoBaseobject=columnValue.substring(1,columnValue.length()-1);
								}
							} else if (columnName.equalsIgnoreCase(typeName)) {
								if (columnValue!=null) {
									zdzoType=columnValue.substring(1,columnValue.length()-1);
								}
							} else if (columnName.equalsIgnoreCase(infoName)) {
								if (columnValue!=null) {
									zdzoInfo=columnValue.substring(1,columnValue.length()-1);
								}
							}
						}
						cols.append(columnName);
						vals.append(columnValue);
					}
				}
				if (isZdzo) {
					// Rows whose base object is TABLE_ZDZO itself get "004", so they come before
					// the other rows of that table.
					if (zdzoTabName.equals(zdzoBaseobject)) {
						sort="004";
					} else if ("REFMETA".equals(zdzoType)) {
						// A REFMETA row's info text is parsed and its base object is registered as
						// a further reference table.
						List t=se.fenlelia.habanero.migration.util.Parser.parse(database.getTokenizer(),zdzoInfo);
						database.addReferenceTable(zdzoBaseobject,t);
					}
				}
				newSql.setLength(0);
				newSql.append(sort);
				newSql.append(':');
				if (swap) {
					newSql.append("#swap ");
				}
				newSql.append("insert into ");
				newSql.append(tableName);
				newSql.append('(');
				newSql.append(cols);
				newSql.append(") values (");
				newSql.append(vals);
				newSql.append(");");

				res.add(newSql.toString());
			}
		} catch(SQLException e) {
			// A failure becomes a single line with sort "0", written after removeFnutt strips
			// quotes and line breaks from the message.
			res.add("0:#error "+tableName+" dump ReferenceData "+se.fenlelia.habanero.migration.db.ReferenceData.removeFnutt(e.getMessage())+database.getDelimiter());
		} finally {
			// Only the result set is closed here; the connection c stays open for the caller.
			if(rs!=null) {
				rs.close();
			}
		}
	}///dump Reference Data
	
	/**
	 * Rewrites "INSERT INTO T (cols) values (vals)" into a row under a generated table item T. The
	 * row id is its key values, and its token source is replaced by that id. It returns true
	 * whether it rewrote the row or left it untouched.
	 */
	public boolean rephrase(DbItemParse<? extends DbItem> dip) throws ParseException {
		List/*<Token>*/ tok=dip.getTokenSource();
		DatabaseParse db=dip.getDatabase();
		Tokenizer tk=db.getTokenizer();
		// An optional leading token TOK_INSERT is dropped; unless the next token is TOK_INTO the source is
		// left as it is.
		if (tok.size()>0&&((Token)tok.get(0)).getToken()==Tokenizer.TOK_INSERT) {
			tok.remove(0);
		}
		if (tok.size()>0) {
			// A statement without INTO is kept as it is.
			if (((Token)tok.get(0)).getToken()!=Tokenizer.TOK_INTO) {
				return true;
			}
		}
		((Token)tok.get(1)).setIsIdentifier(true);
		String tabName=((Token)tok.get(1)).getNormalizedValue();
		// A TAB item named after the target table is created and marked generated with '9'; its
		// source reads "table T".
		DbItemParse tab=Database.Factory.createDbItemParse(db.getDbItem().getDbItemClass("TAB"),db);
		tab.setName(tabName);
		tab.setId(tabName);
		dip.moveDirective(tab);
		tab.setGenerated('9');
		tab.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_TABLE));
		tab.addSource(tk.setTokenFromVar(tabName));
		// The row must sit under the table before getIdCol runs, because getIdCol looks up
		// metadata by the father's name.
		dip.moveTo(tab);
		List/*<Token>*/ infoTok=getIdCol(dip);
		if (infoTok==null) {
			throw new ParseException("Missing referencedata for table "+tabName,(Token)tok.get(0),dip);
		}
		Map/*<String,Long>*/ aValues=new java.util.HashMap();
		// Maps each lowercase column name to its value's packed start/end token range, or to null
		// when the values list is shorter.
		setValuesFromInsertStatement(dip,aValues);
		// createKey removes the key columns from aValues, so the loop below creates REFCOL
		// children only for the other columns.
		dip.setId(createKey(tk,infoTok,tok,aValues));
		List/*<Long>*/ listCol=getColumnNames(dip);
		for (Iterator it=listCol.iterator();it.hasNext();) {
			Long lcol=(Long)it.next();
			String name=((Token)tok.get(StartEnd.getStart(lcol))).getNormalizedValue();
			Long val=(Long)aValues.get(name.toLowerCase());
			if (val!=null) {
				DbItemParse dbCol=Database.Factory.createDbItemParse(db.getDbItem().getDbItemClass("REFCOL"),dip);
				List dbColTok=dbCol.getTokenSource();
				// REFCOL children of a generated row are also marked generated with '9'.
				if (dip.isGenerated()) {
					dbCol.setGenerated('9');
				}
				dbColTok.add(tk.setTokenFromVar(name));
				dbColTok.addAll(tok.subList(StartEnd.getStart(val.longValue()),StartEnd.getEnd(val.longValue())));
			}
		}
		// The source becomes the re-parsed id, for example the tokens 10 , 'A'; getConditionValue
		// and genDiffAlter later read this form.
		tok.clear();
		List t=se.fenlelia.habanero.migration.util.Parser.parse(tk,dip.getId());
		tok.addAll(t);
		return true;
	}///rephrase

	/// yyyy-mm-dd hh:mm:ss.fff -> yyyymmddhhmmssfff
	protected static String dzoTime(String date) {
		// Each part after the year is zero-padded to two digits, so a month "3" becomes "03".
		// Without a separator, the year is the first four characters and each later part is the
		// next two. The parts must be decimal, or Integer.valueOf throws NumberFormatException.
		int j,yy,mm,dd;
		String dash="-";
		StringBuilder r=new StringBuilder();
		boolean extra=true;
		j=date.indexOf(dash,0);
		// No dash, or a dash at index 0, means fixed width.
		if (j<=0) {
			j=4;
			if (j>date.length()) {
				j=date.length();
			}
			extra=false;
		}
		yy=Integer.valueOf(date.substring(0,j)).intValue();
		// The year is not padded: 99 stays "99".
		r.append(Integer.toString(yy));
		date=date.substring(j+(extra?1:0));
		if (date.length()>0) {
			int len=2;
			extra=true;
			j=date.indexOf(dash,0);
			if (j<0) {
				j=len;
				if (j>date.length()) {
					j=date.length();
				}
				extra=false;
			}
			mm=Integer.valueOf(date.substring(0,j)).intValue();
			// Adding 100 and dropping the first digit pads the number: 3 becomes "103", which
			// becomes "03".
			r.append(Integer.toString(100+mm).substring(1));
			date=date.substring(j+(extra?1:0));			
		}
		if (date.length()>0) {
			int len=2;
			extra=true;
			// The day ends at a space instead of a dash.
			j=date.indexOf(" ",0);
			if (j<0) {
				j=len;
				if (j>date.length()) {
					j=date.length();
				}
				extra=false;
			}
			dd=Integer.valueOf(date.substring(0,j)).intValue();
			r.append(Integer.toString(100+dd).substring(1));
			date=date.substring(j+(extra?1:0));
		}
		char c;
		while (date.length()>0&&((c=date.charAt(0))==' '||c=='\t')) {
			date=date.substring(1);
		}
		String colon=":";
		// This block and the two after it take the hour, minute and second, each up to a colon or
		// else two characters.
		if (date.length()>0) {
			int len=2;
			extra=true;
			j=date.indexOf(colon,0);
			if (j<0) {
				j=len;
				if (j>date.length()) {
					j=date.length();
				}
				extra=false;
			}
			dd=Integer.valueOf(date.substring(0,j)).intValue();
			r.append(Integer.toString(100+dd).substring(1));
			date=date.substring(j+(extra?1:0));
		}
		if (date.length()>0) {
			int len=2;
			extra=true;
			j=date.indexOf(colon,0);
			if (j<0) {
				j=len;
				if (j>date.length()) {
					j=date.length();
				}
				extra=false;
			}
			dd=Integer.valueOf(date.substring(0,j)).intValue();
			r.append(Integer.toString(100+dd).substring(1));
			date=date.substring(j+(extra?1:0));
		}
		if (date.length()>0) {
			int len=2;
			extra=true;
			j=date.indexOf(colon,0);
			if (j<0) {
				j=len;
				if (j>date.length()) {
					j=date.length();
				}
				extra=false;
			}
			dd=Integer.valueOf(date.substring(0,j)).intValue();
			r.append(Integer.toString(100+dd).substring(1));
			date=date.substring(j+(extra?1:0));
		}
		if (date.length()>0) {
			// The fraction's dot is dropped, and its digits are copied unchanged.
			if (date.charAt(0)=='.') {
				date=date.substring(1);
			}
			extra=true;
			for (;date.length()>0;) {
				r.append(date.charAt(0));
				date=date.substring(1);
			}
		}
		return r.toString();
	}
	
	/**
	 * The first parenthesised group holds the column list; each entry is a packed start/end
	 * position. Returns null when there is no group.
	 */
	protected static List<Long> getColumnNames(DbItemParse<? extends DbItem> dbi) {
		List colv;
		List tok=dbi.getTokenSource();
		int cols[]=Token.findParent(tok,0);
		if (cols==null) {
			return null;
		}
		colv=Token.splitComma(cols[0],cols[1],tok);
		return colv;
	}
	
	/**
	 * Values come from the second parenthesised group and are paired with columns by position;
	 * surplus values are ignored.
	 */
	protected static void setValuesFromInsertStatement(DbItemParse<? extends DbItem> dbi,Map<String,Long> aValues) {
		List valv,colv;
		List tok=dbi.getTokenSource();
		int vals[]=Token.findParent(tok,1);
		colv=getColumnNames(dbi);
		valv=Token.splitComma(vals[0],vals[1],tok);
		String col;
		for (int i=0;i<colv.size();i++) {
			Long ci=(Long)colv.get(i);
			col=((Token)tok.get(StartEnd.getStart(ci))).getNormalizedValue().toLowerCase();
			Long vi=null;
			if (i<valv.size()) {
				vi=(Long)valv.get(i);
			}
			aValues.put(col, vi);
		}
	}
	
	public void normalize(DbItemParse<? extends DbItem> dip,boolean generateItems) {
		List/*<Token>*/ tok=dip.getTokenSource();
		
		// A row with no tokens is removed; any other row is identified by its whole source.
		if(tok.size()<=0) {
			dip.remove();
			return;
		}
		((Token)tok.get(0)).setIsIdentifier(true);
		dip.setId(tok,0,tok.size());
	}
	
	/**
	 * For rows of TABLE_ZDZO, sort 6 goes to rows whose base object (token 4) is that table and 7
	 * to the rest. Rows are marked for cleaning when the table has no Swap child.
	 */
	public void onSetId(DbItemParse<? extends DbItem> dip) {
		String tabName=this.getDatabase().TABLE_ZDZO;
		DbItemParse father=dip.getFather();
		if (father.getId()!=null && father.getId().equalsIgnoreCase(tabName)) {
			List tok=dip.getTokenSource();
			if (tok.size()>4 && ((Token)tok.get(4)).getValue().equals(tabName)) {
				dip.setSort(6);
			} else {
				dip.setSort(7);
			}
			DbItemParse swap[]=father.findDown(Swap.class,1);
			if (swap.length<=0) {
				dip.setDoClean();
			}
		}
	}///onSetId
	
	public boolean matchObject(DbItemParse<? extends DbItem> dip,String []theTableNames) {
		DbItemParse father=dip.getFather();
		if (ReferenceMetadata.isMetadataTable(father)) {
			List tok=dip.getTokenSource();
			// binarySearch needs theTableNames sorted in ascending order.
			if (Arrays.binarySearch(theTableNames,((Token)tok.get(4)).getValue())>=0) {
				return true;
			}
		}
		return super.matchObject(dip,theTableNames);
	}
	
	public int parseMatchStart(List<Token> p,DbItemParse<? extends DbItem> father,Map<Integer,Object> theExpected) {
		return itsMatcher.match(p,theExpected);
	}
	
	/**
	 * Collects tokens until the parent's parseMatchInside returns 2 or tokens run out, and returns
	 * the negated index reached.
	 */
	public int parseSave(DbItemParse<? extends DbItem> dip,Parser p,int i,int matchedId,PrintWriter error) throws IOException,ParseException {
		Token t;
		int parLev=dip.getParseStartToken().getParLevel();
		int ii;
		for (ii=i;((t=p.getToken(ii))!=null)&&dip.getFather().getDbItem().parseMatchInside(parLev, dip, p, ii, this)!=2;ii++) {
			dip.addSource(t);
		}
		return -ii;
	}
	
	public void compared(DbItemParse<? extends DbItem> ip) {
		DatabaseParse db=ip.getDatabase();
		// Diff 4 adds the table to the database's reference-insert list and diff 1 to its
		// reference-delete list.
		if (ip.isDiff(4)) {
			db.addReferenceInsert(ip.getFather().getName());
		} else if (ip.isDiff(1)) {
			db.addReferenceDelete(ip.getFather().getName());
		}
	}
	
	/**
	 * Returns the parsed metadata text, for example tokens of "T key ( a , b ) ...". A row of a
	 * table without metadata falls back to its own info column. It returns null when that column
	 * is missing as well.
	 */
	protected static List<Token> getIdCol(DbItemParse<? extends DbItem> dbi) {
		String tabName=dbi.getFather().getName();
		DatabaseParse db=dbi.getDatabase();
		Tokenizer tk;
		// When this side is not the destination and the row has a counterpart, the counterpart's
		// database supplies the metadata.
		if (!db.isDestination() && dbi.getDiffItem()!=null) {
			db=dbi.getDiffItem().getDatabase();
		}
		tk=db.getTokenizer();
		String tinfo=dbi.getDatabaseItem().COLUMN_INFO.toLowerCase();
		DbItemParse metadata=searchMetadata(db,tabName);
		
		String md;
		if (metadata==null) {
			/// TABLE_ZDZO
			Map/*<String,Long>*/ aValues=new java.util.HashMap();
			setValuesFromInsertStatement(dbi,aValues);
			Long val=(Long)aValues.get(tinfo);
			if (val==null) {
				return null;
			}
			md=dbi.getTokenSource().get(StartEnd.getStart(val)).getValue();
		} else {
			md=((Token)metadata.getTokenSource().get(0)).getValue();
		}
		List/*<Token>*/ info=se.fenlelia.habanero.migration.util.Parser.parse(tk,md);
		return info;
	}
	
	/**
	 * Looks through rows of the TABLE_ZDZO table for an info column whose text starts, ignoring
	 * case, with "<table> key" and is longer than that prefix. For table T the prefix is "T key".
	 * It returns that column item, not the row.
	 */
	private static DbItemParse<? extends DbItem> searchMetadata(DatabaseParse db, String tabName) {
		/// TABLE_ZDZO
		Tokenizer tk=db.getTokenizer();
		DbItemParse items[]=db.findDown(ReferenceData.class);
		String md,tinfo=db.getDatabaseItem().COLUMN_INFO;
		int i;
		Token tzdzo=tk.setTokenFromVar(db.getDatabaseItem().TABLE_ZDZO);
		String tabNameSW=tabName+" key";
		String metadata=null;
		for (i=0;metadata==null && i<items.length;i++) {
			log.fine("Search for zdzo:"+items[i]);
			DbItemParse father=(items[i].getFather());
			if (father.getId()!=null && father.getId().equalsIgnoreCase(tzdzo.getValue())) {
				DbItemParse cols[]=items[i].findDown(ReferenceColumn.class);
				DbItemParse col;
				for (int ii=0;ii<cols.length;ii++) {
					col=cols[ii];
					if (col.getName()!=null && col.getName().equals(tinfo)) {
						md=((Token)col.getTokenSource().get(0)).getValue();
						if (md.length()>tabNameSW.length() && md.substring(0,tabNameSW.length()).equalsIgnoreCase(tabNameSW)) {
							return col;
						}
					}
				}
			}
		}
		///TABLE_ZDZO
		return null;
	}
	
	/**
	 * Fills theValues with key column names mapped to the row's values by position. A key column
	 * with no value gets "unknown", and a NULL value maps to null. Returns the key column tokens,
	 * or null when there is no metadata.
	 */
	public List<Token> setKeyValues(DbItemParse<? extends DbItem> dbi,Map<String,String> theValues) {
		List/*<Token>*/ infoTok=getIdCol(dbi);
		if (infoTok==null) {
			return null;
		}
		List cols=getColumns("key",infoTok);
		List<String> vals=getConditionValue(dbi);
		for (int i=0;i<cols.size();i++) {
			String colName=((Token)(cols.get(i))).getNormalizedValue();
			if (i<vals.size()) {
				theValues.put(colName,vals.get(i));
			} else {
				theValues.put(colName,"unknown");
			}
		}
		return cols;
	}
	
	// from where
	private String getCondition(DbItemParse<? extends DbItem> dbi) {
		// Keys (a,b) with values 10 and NULL give "a = 10 and b is null". Without metadata, "1 =
		// 0" matches no row.
		StringBuilder sb=new StringBuilder();
		Map aKeyValues=new HashMap();
		List cols=setKeyValues(dbi,aKeyValues);
		if (cols==null) {
			return "1 = 0";
		}
		for (Iterator it=cols.iterator();it.hasNext();) {
			Token col=(Token)it.next();
			String value=(String)aKeyValues.get(col.getNormalizedValue());
			if (sb.length()>0) {
				sb.append(" and ");
			}
			sb.append(col.getNormalizedValue());
			if (value==null) {
				sb.append(" is null");
			} else {
				sb.append(" = ");
				sb.append(value);
			}
		}
		return sb.toString();
	}
	
	// from where
	private List<String> getConditionValue(DbItemParse<? extends DbItem> dbi) {
		// Splits the row's key-value source at commas on the first token's nesting level, giving
		// one string, or null, per key.
		Tokenizer tk=dbi.getTokenizer();
		List/*<String>*/ res=new ArrayList();
		List tok=dbi.getTokenSource();
		String val;
		int i,ii,pl;
		Column config=null;
		for (i=0;i<tok.size();i++) {
			ii=i;
			pl=((Token)tok.get(0)).getParLevel();
			// Collects tokens until a top-level comma (TOK_COMMA). Date calls (TOK_DZO_DATE) are collapsed
			// in place: the function token, the next token and the one after the value are
			// removed, and the value is replaced with its converted date, which changes the source
			// list.
			for (;i<tok.size()&&(pl>((Token)tok.get(i)).getParLevel()||((Token)tok.get(i)).getToken()!=Tokenizer.TOK_COMMA);i++) {
				if (((Token)tok.get(i)).getToken()==Tokenizer.TOK_DZO_DATE) {
					tok.remove(i);
					tok.remove(i);
					tok.remove(i+1);
					if (config==null) {
						config=(Column)(dbi.getDatabase().getDbItem().getDbItemClass("COL"));
					}
					val=config.referenceDataDate(((Token)tok.get(i)).getValue());
					// The converted value stays in the shared source list, so later calls see the
					// plain value.
					tok.set(i,tk.setToken(val));
				}
			}
			// A single null token (TOK_NULL) becomes a null entry, so the condition uses "is null".
			if (i-ii<=1 && ((Token)tok.get(ii)).getToken()==Tokenizer.TOK_NULL) {
				res.add(null);
			} else {
				res.add(tk.toStringAll(tok,ii,i,512));
			}
		}
		return res;
	}
	
	/**
	 * Joins the key values with commas in the metadata's key order, writing "null" where a value
	 * is absent. Keys (b,a) with a=1 and b='X' give "'X',1". Each key column is removed from
	 * theValues. Info without a key token gives an empty id.
	 */
	private static String createKey(Tokenizer tk, List<Token> infoTok, List<Token> tok, Map<String,Long> theValues) {
		StringBuilder sb=new StringBuilder();
		Long val;
		int i,ii;
		String col_lc;
		if ((i=Token.find(infoTok,0,Tokenizer.TOK_KEY))>=0) {
			List colList=getColumns("key",infoTok);
			for (i=0;i<colList.size();i++) {
				col_lc=((Token)(colList.get(i))).getNormalizedValue().toLowerCase();
				val=theValues.get(col_lc);
				if (sb.length()>0) {
					sb.append(',');
				}
				if (val==null) {
					sb.append("null");
				} else {
					ii=StartEnd.getStart(val);
					// A date call's argument, two tokens further on, is replaced in tok by its
					// dzoTime form before rendering.
					if (tok.get(ii).getToken()==Tokenizer.TOK_DZO_DATE) {
						ii+=2;
						String normTime=dzoTime(tok.get(ii).getValue());
						Token t=tk.setTokenFromString(normTime);
						tok.set(ii,t);
					}
					String valx=tk.toStringAll(tok,StartEnd.getStart(val),StartEnd.getEnd(val),512);
					sb.append(valx);
				}
				theValues.remove(col_lc);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Finds a top-level token equal to var, ignoring case, skips "var : (", and takes one token
	 * per comma-separated item until the closing parenthesis at level 1. "key : ( a , b )" gives
	 * [a, b]; a missing var gives an empty list.
	 */
	protected static List<Token> getColumns(String var,List<Token> tok) {
		List r=new ArrayList/*<Token>*/();
		int i;
		for (i=0;i<tok.size()&&!(tok.get(i).getParLevel()==0&&tok.get(i).getValue().equalsIgnoreCase(var));i++);
		if (i<tok.size()) {
			i+=3; /// var : (
			for (Token t=tok.get(i);t!=null;t=tok.get(i)) {
				r.add(t);
				if (++i>=tok.size()) {
					break;
				}
				t=tok.get(i);
				if (t.getParLevel()==1 && t.getToken()==Tokenizer.TOK_RPAREN) {
					break;
				}
				if (t.getToken()==Tokenizer.TOK_COMMA) {
					i++;
				}
				if (i>=tok.size()) {
					break;
				}
			}
		}
		return r;
	}
	
	/**
	 * Matches TABLE_ZDZO rows on type (token 0), subtype (2), base object (4) and subobject (6); a
	 * null subtype or subobject matches anything. Returns null when there is no such table.
	 */
	public static DbItemParse<ReferenceData>[] findReferenceData(DbItemParse<? extends DbItem> ip,String type,String subtype,String baseobject,String subobject) {
		List<DbItemParse> res=null;
		DbItemParse found=null;

		DatabaseParse db=ip.getDatabase();

		DbItemParse dzoTab=db.findDownId(Table.class,db.getDatabaseItem().TABLE_ZDZO,1);
		if (dzoTab==null) {
			///Database does not have ZDZO table,-> no reference data
			return null;
		}
		DbItemParse []refData=dzoTab.findDown(ReferenceData.class, 1);
			
		for (DbItemParse ref:refData) {
			List/*<Token>*/ tok=ref.getTokenSource();
			if (type.equals(((Token)tok.get(0)).getValue()) &&
				(subtype==null || subtype.equals(((Token)tok.get(2)).getValue())) &&
				baseobject.equals(((Token)tok.get(4)).getValue()) &&
				(subobject==null || subobject.equals(((Token)tok.get(6)).getValue()))
			) {
				// The first match is kept alone in found; the list is created at the second match
				// and holds every match from then on.
				if (res==null) {
					if (found!=null) {
						res=new ArrayList<DbItemParse>();
						res.add(found);
					}
				}
				if (res!=null) {
					res.add(ref);
				}
				
				found=ref;
			}
		}
		if (res!=null) {
			return res.toArray(new DbItemParse[0]);
		}
		if (found!=null) {
			return new DbItemParse[] {found};
		}
		return emptyArray;
	}
	
	/**
	 * Returns the direct REFCOL child whose name matches exactly, or null.
	 */
	public DbItemParse<ReferenceColumn> getColumn(DbItemParse<? extends DbItem> ref,String colName) {
		DbItemParse cols[]=ref.findDown(ReferenceColumn.class, 1);
		for (DbItemParse col:cols) {
			if (colName.equals(col.getName())) {
				return col;
			}
		}
		return null;
	}
	
	public DbItemParse<? extends DbItem> getInfo(DbItemParse<ReferenceData> ref) {
		return ref.getDbItem().getColumn(ref,ref.getDatabaseItem().COLUMN_INFO);
	}
	
	public DbItemParse<? extends DbItem> getExtrainfo(DbItemParse<ReferenceData> ref) {
		return ref.getDbItem().getColumn(ref,ref.getDatabaseItem().COLUMN_EXTRAINFO);
	}
	

	/**
	 * Removes quotes and CR/LF characters; i-- rechecks the character that shifts into the gap, so
	 * "a''b" becomes "ab".
	 */
	public static String removeFnutt(String s) {
		StringBuilder sb=new StringBuilder(s);
		for (int i=0;i<sb.length();i++) {
			switch (sb.charAt(i)) {
			case '\'':
			case '\"':
			case '\n':
			case '\r':
				sb.deleteCharAt(i);
				i--;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Expression used by genDiffAlter: NULL evaluates to NullObject and date calls evaluate to
	 * DzoDate.
	 */
	public class Expr extends se.fenlelia.habanero.migration.util.Expression {
		private final Column itsCol;
		public Expr(List<Token> tok,int i, Column c) {
			super(tok,i);
			itsCol=c;
		}
		/**
		 * Only a NULL token is consumed; for any other token null is returned and the position is
		 * left unchanged.
		 */
		public Object unknownToken(boolean eval) throws ExpressionException {
			Object expr=null;
			Token t=getCurrent();
			switch (t.getToken()) {
			case Tokenizer.TOK_NULL:
				consumeToken();
				expr=NullObject.NULL;
				break;
			}
			return expr;
		}
		
		public Object func_DZO_DATE(String s) {
			// The date is converted through the COL item passed to the constructor.
			return (new DzoDate(itsCol.referenceDataDate(s)));
		}
	}
}///ReferenceData
