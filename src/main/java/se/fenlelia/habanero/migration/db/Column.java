/*
 * Represents a table or view column in the parsed migration tree. It parses a column definition
 * out of the token stream and turns its first token into the item name. It records the column's
 * 1-based position as the item's sub-sort, and builds the Java, XML and source sort keys from the
 * father's keys. It maps SQL types to Java types and Java classes to SQL types with default length
 * or precision, and writes JPA relation annotations through the ENTITY, PROXY and INTERFACE
 * writers. Two shared comparators and diffCol order columns when databases are compared.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.AnnotatedElement;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.DocConst;
import se.fenlelia.habanero.migration.JpaTraverse;
import se.fenlelia.habanero.migration.gen.GenJava;
import se.fenlelia.habanero.migration.gen.JavaEntity;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public abstract class Column extends DbItem {

	public final static String TagName = "Column";

	/**
	 * Bit flags stored in sqlDatatypes and tested with &, so a type could carry both; when both
	 * are set, addLengthPrecision uses only the length.
	 */
	protected final static int SQL_HAS_LENGTH = 1;
	protected final static int SQL_HAS_PRECISION = 2;
	/**
	 * Keyed by lower-case type name; javaToSqlDatatype lower-cases its result before the lookup,
	 * so "VARCHAR" finds "varchar" while "DECIMAL(1)" finds nothing.
	 */
	private final static Map<String, Integer> sqlDatatypes = new HashMap<String, Integer>();
	static {
		sqlDatatypes.put("varchar", SQL_HAS_LENGTH);
		sqlDatatypes.put("nvarchar", SQL_HAS_LENGTH);
		sqlDatatypes.put("char", SQL_HAS_LENGTH);
		sqlDatatypes.put("decimal", SQL_HAS_PRECISION);

	}
	
	/**
	 * The comparators hold no state, so one instance of each is built here and handed out by
	 * getOriginalOrder and getNewOrder.
	 */
	private static Comparator<DbItemParse<Column>> originalComp;
	private static Comparator<DbItemParse<Column>> newComp;
	
	static {
		originalComp = new ComparePosition();	
		newComp = new CompareNewPosition();	
	}
	
	public Column(Database theDb) {
		// The "COL" code is how other code fetches the Column item class, for example
		// getDbItemClass("COL") in doc.
		super(theDb, "COL", TagName);
	}

	@Override
	public int getSort() {
		return 2;
	}

	/**
	 * A direct child annotation named jpaDatatype, matched case-insensitively, wins, and its
	 * argument tokens are returned as text. Otherwise the first source token decides: varchar or
	 * char gives String, timestamp gives java.sql.Timestamp, blob or lob gives byte[], and any
	 * other type, such as decimal, gives null.
	 */
	public String toJavaDatatype(DbItemParse<? extends DbItem> column) {
		DbItemParse<? extends DbItem>[] dtypes = column.findDown(Annotation.class, 1);
		for (DbItemParse<? extends DbItem> d:dtypes) {
			if ("jpaDatatype".equalsIgnoreCase(d.getName())) {
				JavaEntity.AnnotationLine al = new JavaEntity.AnnotationLine(column.getTokenizer(), d.getName(), d.getTokenSource().get(0).getValue());
				return column.getTokenizer().toStringAll(al.getArg(), 256);
			}
		}
		
		List<Token> databas = column.getTokenSource();
		String jd = null;
		String	sqlDatatype = databas.get(0).getOrgValue();

		if ("varchar".equalsIgnoreCase(sqlDatatype) || "char".equalsIgnoreCase(sqlDatatype)) {
			jd = "String";
		} else if ("timestamp".equalsIgnoreCase(sqlDatatype)) {			
			jd = "java.sql.Timestamp";
		} else if ("blob".equalsIgnoreCase(sqlDatatype) || "lob".equalsIgnoreCase(sqlDatatype)) {			
			jd = "byte[]";			
		} 
		return jd;
	}

	
	@Override
	public String getGenJavaSort(DbItemParse<? extends DbItem> item, int order) {
		DbItemParse<? extends DbItem> father = item.getFather();
		// Example: a father key "T", column ID and sub-sort 3 give "T/5/ID/3".
		return item.getFather().getDbItem().getGenJavaSort(father, order) + "/5/"+item.getName()+"/"+item.getSubSort();
	}
	
	
	@Override
	public void genDiffJava(GenJava gen, DbItemParse<? extends DbItem> item) {
		// We don't create any gen entry for the column itself
	}
	
	/**
	 * annot is the relation annotation on this column and annotRev the optional reverse side. The
	 * result is true whenever annot's name ends in "One", even if it has no arguments.
	 */
	public boolean annotateJpa(GenJava gen,
	                            JavaEntity.AnnotationLine annot,
	                            DbItemParse<? extends DbItem> item,
	                            JavaEntity.AnnotationLine annotRev) {
		boolean ret = false;
		DbItemParse<? extends DbItem> table = item.getFather();
		List<Token> argTok = annot.getArg();
		
		StringBuilder revRole = new StringBuilder();
		String revRoleName = null;
		if (annotRev != null) {
			// The reverse role name is taken from annotRev's last argument when it has more than i
			// arguments. Here i is 2 for names ending in "Many" and 1 otherwise; if this branch is
			// skipped, revRoleName stays empty.
			if (argTok.size() > 0 && annotRev != null && annotRev.getAnnotation().size() > 0) {
				// Reverse relation, choose rolename for reversed relation
					int i = 1;
					if (annotRev.getName().endsWith("Many")) i = 2;
					if (annotRev.getArgSize() > i) {
						revRole.append(JavaEntity.toJavaName(annotRev.getArg().get(annotRev.getArg().size()-1).getValue()));
					} else {
						// No explicit role name, derive it from the table name
						revRole.append(JavaEntity.toJavaName(table.getName()));
						// A "Many" reverse side with no explicit role gets the Java form of the
						// table name plus 's', since it names a collection.
						if (i != 1) revRole.append('s');
					}
			}
			
			revRoleName = revRole.toString();
		}
		String tableName = null;
		String roleName = null;
		// First argument is the target table, and the optional second is the role, which defaults
		// to the table. The same values go to the proxy, entity and interface writers, so the
		// three generated views agree.
		if (annot.getName().endsWith("One")) {
			if (argTok.size() > 0) {
				// Detta är tabellnamnet
				tableName = JavaEntity.toJavaName(argTok.get(0).getValue());
				// Detta är rollnamnet
				if (argTok.size() > 1) roleName = JavaEntity.toJavaName(argTok.get(1).getValue());
				else roleName = JavaEntity.toJavaName(argTok.get(0).getValue());
				
				JavaEntity.PROXY.writeAnnotToOne(gen, item, annot, tableName, roleName, revRoleName, annotRev);
				JavaEntity.ENTITY.writeAnnotToOne(gen, item, annot, tableName, roleName, revRoleName, annotRev);
				JavaEntity.INTERFACE.writeAnnotToOne(gen, item, annot, tableName, roleName, revRoleName, annotRev);
			}
			ret = true;
		}

		if (annotRev != null) {
			// The reverse side is generated on the table that owns this column, so tableName is
			// switched to that table here.
			if (annotRev.getName().endsWith("Many")) {
				if (revRole != null) {
					tableName = JavaEntity.toJavaName(table.getName());
					JavaEntity.ENTITY.writeAnnotToMany(gen, item, annotRev, tableName, revRoleName, annot);
					JavaEntity.PROXY.writeAnnotToMany(gen, item, annotRev, tableName, revRoleName, annot);
					JavaEntity.INTERFACE.writeAnnotToMany(gen, item, annotRev, tableName, revRoleName, annot);
				}
			} else if (annotRev.getName().endsWith("One")) {
				// A one-to-one reverse is only written when the forward annotation named a target
				// table.
				if (argTok.size() > 0 && revRole != null) {
					tableName = JavaEntity.toJavaName(table.getName());
					JavaEntity.ENTITY.writeAnnotToOneReverse(gen, item, annotRev, tableName, revRoleName, annot);
					JavaEntity.PROXY.writeAnnotToOneReverse(gen, item, annotRev, tableName, revRoleName, annot);
					JavaEntity.INTERFACE.writeAnnotToOneReverse(gen, item, annotRev, tableName, revRoleName, annot);
				}
			}
		}
		return ret;
	}
	
	
	@Override
	public String getGenXmlSort(DbItemParse<? extends DbItem> item, int order) {
		String sort = item.getFather().getDbItem().getGenXmlSort(item.getFather(), order);
		// Pads the position to three digits so keys sort as text: position 7 gives 1000+7 =
		// "1007", and substring(1) yields "007".
		return sort + "/5/"+Integer.toString(1000 + getPosition(item)).substring(1);
	}	
	
	/**
	 * Position is the 1-based sub-sort assigned in normalize.
	 */
	public int getPosition(DbItemParse<? extends DbItem> dip) {
		return dip.getSubSort();
	}
	
	public void setPosition(DbItemParse<Column> dip, int number) {
		dip.setSubSort(number);
	}
	public boolean isFirst(DbItemParse<? extends DbItem> dip) {
		return dip.getSubSort().intValue() == 1;
	}
	
	@Override
	public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
	}

	@Override
	public boolean rephrase(DbItemParse<? extends DbItem> ip) {
		List<Token> tok = ip.getTokenSource();
		Tokenizer tk = ip.getTokenizer();
			Token t = tk.setTokenFromVar(tok.get(0).getOrgValue());
			tok.set(0,t);
			ip.setName(tok, 0, 1);
			tok.remove(0);
			return true;
	}
	
	@Override
	public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
		List<Token> tok = ip.getTokenSource();
		// A column with no source tokens has neither name nor type, so parsing stops here with the
		// father table named in the message.
		if (tok.size() <= 0) throw new RuntimeException("Missing columnname and type in table " + ip.getFather().getName());
		if (generateItems) {
			// Generate subitems
			List<DbItem> subitems = ip.getDbItem().parseItems(ip);
			for (DbItem s:subitems) {
				// Sub-items that implement IGenerateItem may add further items under this column
				// before its position is computed.
				if (s instanceof IGenerateItem) 
					((IGenerateItem)s).generate(ip);
			}

		}
		// Columns are only valid directly under a Table or View; anything else dumps the tree for
		// inspection and aborts.
		if (!(ip.getFather().getDbItem() instanceof Table || ip.getFather().getDbItem() instanceof View)) {
			ip.getDatabase().dumpTree("Fel pappa");
			throw new RuntimeException("Fel pappa "+ip.getFather().getDbItem().getClass()+", item "+ip);
		}
		ip.setId(ip.getName());
		// Without a stored position, the column counts its place among the father's direct Column
		// children from 1. For example, the third column gets 3.
		if (ip.getSubSort() == null) {
			DbItemParse<? extends DbItem>[] dba = ip.getFather().findDown(Column.class, 1);
			int i = 1;
			for (DbItemParse<? extends DbItem> d:dba) {
				if (d == ip) break;
				i++;
			}
			ip.setSubSort(i);
		} else {
			ip.setSubSort(ip.getSubSort());
		}
	}


	@Override
	public int parseMatchInside(int startParLevel,
									DbItemParse<? extends DbItem> dip, 
									Parser p, int i, DbItem matchedItem) throws IOException, ParseException {
		Token startToken = dip.getParseStartToken();
		Token t = p.getToken(i);
		Parser.MatchInfo m = null;

		// Tokens nested deeper, such as the 20 in varchar(20), are never checked and always give
		// 0.
		if (t != null && startToken.getParLevel() == t.getParLevel()) {
			// Finns det annoteringar ?
			m = p.parseMatchStart(i, dip, null, null);
			// Om man kan parsa det som DbItem, men inte är av samma sort som vanlig kolumn så har v i en kolumnannotering
			if (m.itsClass != null && m.itsClass != dip.getDbItem() ) return 1;
			// Går andra kopplade items att använda jumping
			if (dip.getPhysicalFather().getDbItem().parseMatchInside(startToken.getParLevel(), dip.getPhysicalFather(), p, i, this) != 0) 
				return 2;
			t = p.getToken(i);
		}
		return 0;
	}
	
	@Override
	public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
		int starti = i;
		int parLev = dip.getParseStartToken().getParLevel();
		i++;
		Token t = p.getToken(i);
		int match = 0;
		while (t != null && parLev <= t.getParLevel()) {
			match = parseMatchInside(parLev, dip, p, i, this);
			if (match != 0) { 
				// Man får en inre matchning, dvs tex: semicolon, man måste spara det som är kvar
				break;
			} else 
				i++;
			t = p.getToken(i);
		}
		// Add value between start parenthesis
		dip.addSource(p.toList(starti, i));
		// Each p.parse call consumes one annotation and returns where parsing resumes, so the
		// check must run again at the new index.
		while (t != null && parLev <= t.getParLevel() && match == 1) {
			i = p.parse(i, dip, error);
		
			match = parseMatchInside(parLev, dip, p, i, this);
			t = p.getToken(i);
		}
		return -i;
	}
	
	
	@Override
	public int parseMatchStart(List<Token> p,
									DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
		// A single plain variable token starts a column (0). A single token that any non-column
		// item class of the table accepts makes the column yield with -2, and so does any longer
		// token list.
		if (p.size() == 1) {
			if (p.get(0).getToken() == Tokenizer.TOKEN_VAR) return 0;
			DbItem tab = father.getDatabase().getDbItem().getDbItemClass("TAB");
			for (DbItem d:tab.parseItems(father)) {
				if (d instanceof Column) 
					continue;
				// En matchning räknas som Jumping, för att kunna spara texten fram till parantesen
				int m = d.parseMatchStart(p, father, theExpected);
				if (m >= 0)
					return -2;
				
				// A result of -1 also yields -2, so any result from -1 upward stops the search,
				// while lower values try the next item class.
				switch (m) {
					case -1 :
						return -2;
				}
			}
			return 0;
		}
		return -2;
	}

	public void normalizeSqlDatatype(List<Token> tok) {
		switch (tok.get(0).getToken()) {
			case Tokenizer.TOK_DECIMAL : 
				if (tok.size() > 4 
					&& tok.get(3).getToken() == Tokenizer.TOK_COMMA
					&& "0".equals(tok.get(4).getValue())) {
					// Hantera till exempel decimal(11, 0), ta bort , 0
					tok.remove(3);
					// The second remove also uses index 3 because the first one shifted the 0 into
					// that slot: decimal ( 11 , 0 ) becomes decimal ( 11 ).
					tok.remove(3);
				}
				break;
		}
	}

	public final String javaToSqlDatatype(Class<?> cl) {
		return javaToSqlDatatype(null, cl);
	}
	/**
	 * An explicit column definition wins. Otherwise the branches are tried in order, and cl
	 * matches a branch when it is a listed class or one of its supertypes.
	 */
	public String javaToSqlDatatype(JpaTraverse.ColumnInfo column, Class<?> cl) {
		AnnotatedElement element = null;
		String datatype = null;
		if (column != null) element = column.getElement();

		if (column != null && column.getDefinition() != null) {
			datatype = column.getDefinition();
		} else if (cl.isAssignableFrom(Short.class) || cl.isAssignableFrom(short.class) ||  
			cl.isAssignableFrom(Byte.class) || cl.isAssignableFrom(byte.class)) {
			datatype = "INT";
		} else if (cl.isAssignableFrom(Integer.class) || cl.isAssignableFrom(int.class) ||  
			cl.isAssignableFrom(Long.class) || cl.isAssignableFrom(long.class)) {
			datatype = "DECIMAL";
		} else if (cl.isAssignableFrom(Double.class) || cl.isAssignableFrom(double.class) || 
			cl.isAssignableFrom(Float.class) || cl.isAssignableFrom(float.class)) {
			datatype = "DOUBLE PRECISION";
		} else if (cl.isAssignableFrom(Calendar.class) || cl.isAssignableFrom(Date.class) || cl.isAssignableFrom(java.sql.Date.class)) {
			datatype = "DATE";
		} else if (cl.isAssignableFrom(Timestamp.class)) {
			datatype = "TIMESTAMP";
		} else if (cl.isAssignableFrom(boolean.class) || cl.isAssignableFrom(java.lang.Boolean.class)) {
			datatype = "DECIMAL(1)";
		} else if (cl.isAssignableFrom(BigDecimal.class)) {
			datatype = "NUMERIC";
		} else if (cl.isAssignableFrom(BigInteger.class)) {
			datatype = "NUMERIC";
		} else if (cl.isAssignableFrom(Character.class) || cl.isAssignableFrom(char.class)) {
			datatype = "CHAR(1)";
		} else if (cl.isAssignableFrom(Blob.class)) {
			datatype = "BLOB";
		} else if (cl.isAssignableFrom(Clob.class)) {
			datatype = "CLOB";
		} else if (cl.isAssignableFrom(String.class) || !(cl.isAssignableFrom(byte[].class) || cl.isAssignableFrom(java.lang.Byte[].class))) {
			datatype = "VARCHAR";
		} else {
			// Byte arrays
			datatype = "BLOB";
		}
		// Worked defaults with no column: String gives "VARCHAR(255)", Integer gives
		// "DECIMAL(10)", and boolean keeps "DECIMAL(1)" because that name is not in the map.
		Integer dtFlag = sqlDatatypes.get(datatype.toLowerCase());
		boolean addLength = (dtFlag != null && (dtFlag & SQL_HAS_LENGTH) != 0);
		boolean addPrecision = (dtFlag != null && (dtFlag & SQL_HAS_PRECISION) != 0);
		StringBuilder dt = new StringBuilder(datatype);
		
		addLengthPrecision(dt, addLength, addPrecision, column);
		return dt.toString();
	}
	public final static void addLengthPrecision(StringBuilder dt, boolean addLength, boolean addPrecision, 
												JpaTraverse.ColumnInfo column) {
		// An existing "(" means the size is already given, for example in a column definition, so
		// nothing is appended.
		if (dt.indexOf("(") < 0 && (addLength || addPrecision )) {
			dt.append('(');
			if (addLength) {
				// With column info, its length is used as given; 255 is only the default when
				// there is no column.
				if ( column != null)
					dt.append(Integer.toString(column.getLength()));
				else 
					dt.append("255");
			} else {
				// Precision falls back to 10 unless positive, and scale is only added when
				// positive: precision 12 and scale 2 give "(12,2)".
				if (column != null && column.getPrecision() > 0)
					dt.append(Integer.toString(column.getPrecision()));
				else 
					dt.append("10");
				if (column != null && column.getScale() > 0) {
					dt.append(',');
					dt.append(Integer.toString(column.getScale()));
				}
			}
			dt.append(')');
		}
	}
	
	abstract public String getTimestampValue();
	abstract public String referenceDataDate(String date);

	/**
	 * Marks, by negating them, the entries of kols that must move so that the remaining
	 * nonnegative entries are in ascending order. Each round negates the entry furthest from its
	 * sorted place, and the loop ends when no entry is displaced. Example: [1,3,2] becomes
	 * [1,3,-2] after one round, and the next round finds nothing displaced.
	 */
	public static void diffCol(int kols[], int sz) {
		int sortKols[] = new int[sz];
		while(true) {
			System.arraycopy(kols, 0, sortKols, 0, sz);
			Arrays.sort(sortKols);
			int sneg = 0;
			int ii = 0;
			int max = 0;
			int maxi = 0;
			for (int i = 0; i < sz; i++) {
				
				// Negated entries sort first, so i-sneg is this value's rank among the nonnegative
				// ones.
				long srch = sortKols[i];
				int neg = 0;
				if (srch >= 0) {
					for (ii = 0; ii < sz; ii++) {
						long s = kols[ii];
						if (s < 0) neg++;
						else {
							if (s == srch)
								break;
						}
					}
					// Displacement is the value's index among the nonnegative entries of kols
					// minus its sorted rank; on ties the first one found is kept.
					int tmpMax = Math.abs(ii-neg-(i-sneg));
					if (tmpMax > max) {
						max = tmpMax;
						maxi = ii;
					}
				} else {
					sneg++;
				}
			}
			if (max > 0) {
				// Mark the column furthest out of place and try again
				kols[maxi] = -kols[maxi];
			} else {
				break;
			}
		}
	}

	public static Comparator<DbItemParse<Column>> getOriginalOrder() {
		return originalComp;
	}
	/**
	 * Keys: 20000 for columns with alter-diff flag 1, else the diff item's sub-sort, else 10000
	 * plus the column's own sub-sort. Matched columns therefore come first in their counterpart's
	 * order, then unmatched ones, then flagged ones, as long as sub-sorts stay below 10000.
	 */
	private static class ComparePosition implements Comparator<DbItemParse<Column>> {

		@Override
		public int compare(DbItemParse<Column> c1,
							DbItemParse<Column> c2) {
			int cp1 = 20000;
			
			if (!c1.isAlterDiff(1)) 
				cp1 = c1.getDiffItem() == null ? 10000 + c1.getSubSort() : c1.getDiffItem().getSubSort();
			int cp2 = 20000;
			if (!c2.isAlterDiff(1)) 
				cp2 = c2.getDiffItem() == null ? 10000 + c2.getSubSort() : c2.getDiffItem().getSubSort();
			return cp1 - cp2;
		}
		
	}
	
	public static Comparator<DbItemParse<Column>> getNewOrder() {
		return newComp;
	}
	private static class CompareNewPosition implements Comparator<DbItemParse<Column>> {
		
		@Override
		public int compare(DbItemParse<Column> c1,
							DbItemParse<Column> c2) {
			// Columns with alter-diff flag 1 compare as greater than unflagged ones, so they go to
			// the end. Two flagged columns compare as equal.
			if (c1.isAlterDiff(1)) 
				return c2.isAlterDiff(1) ? 0 : 1;
			else if (c2.isAlterDiff(1)) 
				return -1;
			// Unflagged columns keep ascending sub-sort order.
			return c1.getSubSort() - c2.getSubSort(); 
		}
	}
	
	
	public final static String getSrcSort(DbItemParse<? extends DbItem> item, int order) {
  		// The father's source key is extended with the masked order as an unpadded decimal string.
  		return item.getFather().getDbItem().getGenSrcSort(item.getFather(), order)+"/"+Integer.toString(order&0x81FFFFFF);
	}

	/**
	 * Tells whether the column is marked as changed in the diff.
	 */
	public boolean columnChanged(DbItemParse<? extends Column> item) {
		// Alter-diff flag 2 is the change mark here, unlike the flag 1 that the comparators check.
		if (item.isAlterDiff(2)) return true;
		return false;
	}
	
	
	/**
	 * Tells whether any of the given columns is marked as changed in the diff.
	 */
	public final static boolean anyColumnChanged(List<DbItemParse<? extends Column>> items) {
		for (DbItemParse<? extends Column> item:items) {
			// Each item is asked through its own Column instance, so subclass overrides apply; the
			// loop stops at the first change, and an empty list gives false.
			if (item.getDbItem().columnChanged(item)) return true;
		}
		return false;
	}
	
	public final static void docCol(PrintWriter wr, Class<?> cl, Column col) {
		String jcl;
		// Primitives, arrays and java.lang classes show their simple name, such as Long, int or
		// byte[], while others show the full name, such as java.math.BigDecimal.
		if (cl.getPackage() == null || cl.getPackage().getName().equals("java.lang")) {
			jcl = cl.getSimpleName();
		} else {
			jcl = cl.getName();
		}
		// The no-column overload is used, so the table shows the default sizes 255 and 10.
		String s = col.javaToSqlDatatype(cl);
		DocConst.docTableRow(wr, new String[]{jcl, s});
	}
	
	public final static void doc(PrintWriter wr, Databases ddb) {
		wr.println("<section>");
		wr.println("<title>Map from java datatypes to "+ddb.getName()+" SQL datatypes</title>");
		wr.println("<indexterm><primary>"+ddb.getName()+"</primary><secondary>Map from java to SQL datatype</secondary></indexterm>");
		wr.println("<indexterm><primary>jpa</primary><secondary>"+ddb.getName()+" map java datatype</secondary></indexterm>");
		wr.println("<para>When generating sql in <filename>#jpainclude</filename>, "+
						"describes how mapping from java datatype to sql is done when no @Column annotations is present.");
		wr.println("</para>");
		
		DocConst.docTableBegin(wr, "Map from java datatypes to "+ddb.getName()+" sql datatypes",  
								new String[]{"java","SQL"});
		// A fresh Database built from the short name supplies its own Column subclass, so each
		// database's table reflects its overrides.
		Database db = Database.Factory.createDatabase(ddb.getShortName()).getDatabaseItem();
		Column col = (Column)db.getDbItemClass("COL");
		
		docCol(wr, Long.class, col);
		docCol(wr, long.class, col);
		docCol(wr, Integer.class, col);
		docCol(wr, int.class, col);
		docCol(wr, Short.class, col);
		docCol(wr, short.class, col);
		docCol(wr, Double.class, col);
		docCol(wr, double.class, col);
		docCol(wr, Float.class, col);
		docCol(wr, float.class, col);
		docCol(wr, BigDecimal.class, col);
		docCol(wr, BigInteger.class, col);

		docCol(wr, String.class, col);
		
		docCol(wr, Character.class, col);
		docCol(wr, char.class, col);
		docCol(wr, Character[].class, col);
		docCol(wr, char[].class, col);

		docCol(wr, Byte.class, col);
		docCol(wr, byte.class, col);
		docCol(wr, Byte[].class, col);
		docCol(wr, byte[].class, col);
		
		docCol(wr, Boolean.class, col);
		docCol(wr, boolean.class, col);

		DocConst.docTableEnd(wr);
		
		wr.println("</section>");
	}
	
}
