package se.fenlelia.habanero.migration.db.mysql;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.JpaTraverse;
import se.fenlelia.habanero.migration.db.Annotation;
import se.fenlelia.habanero.migration.db.CharacterSet;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Comment;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Default;
import se.fenlelia.habanero.migration.db.Null;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * MySQL column handler. It parses a column's clauses, normalizes datatype spellings so that
 * equivalent definitions compare equal, and writes the create-source and alter rows for a column.
 */
public class MySqlColumn extends Column {

	/**
	 * Registers the clause kinds a column may contain, each looked up by key in the database.
	 * parseItems hands out this list unchanged.
	 */
	public MySqlColumn(se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb);
		itsColumnItems.add(theDb.getDbItemClass("CONDITION"));
		itsColumnItems.add(theDb.getDbItemClass("AUTOINC"));
		itsColumnItems.add(theDb.getDbItemClass("CONSTR_CHECK"));
		itsColumnItems.add(theDb.getDbItemClass("CONSTR_PK"));
		itsColumnItems.add(theDb.getDbItemClass("CONSTR_FK"));
		itsColumnItems.add(theDb.getDbItemClass("DEFAULT"));
		itsColumnItems.add(theDb.getDbItemClass("INDEX"));
		itsColumnItems.add(theDb.getDbItemClass("CONSTR_NULL"));
		itsColumnItems.add(theDb.getDbItemClass("CONSTR_NAME"));
		itsColumnItems.add(theDb.getDbItemClass("CHARSET"));
		itsColumnItems.add(theDb.getDbItemClass("COMMENT"));
	}

	/**
	 * Field initializers run before the constructor body, so this list already exists when the
	 * constructor fills it, even though it is declared below.
	 */
	private final List<DbItem> itsColumnItems = new ArrayList<DbItem>();

	/**
	 * Gets the gen alter sort.
	 * 
	 * @param theItem
	 *            the item
	 * @param theMode
	 *            the mode
	 * 
	 * @return the gen alter sort
	 */
	@Override
	public String getGenAlterSort(DbItemParse<? extends DbItem> theItem, final int theMode) {
		// Holds this column's part of the sort key; the table's part is prepended below.
		String wild;
		switch (theMode) {
		case 4:
		case 12:
			// Modes 4 and 12 sort by column position rather than name: adding 1000 and dropping
			// the first digit zero-pads to three digits, e.g. position 7 gives "1007" then "007",
			// so string order matches column order up to position 999.
			wild = Integer.toString(1000 + getPosition(theItem)).substring(1);
			break;
		default:
			wild = theItem.getName();
			break;
		}
		// The key is prefixed with the parent table's sort key so all alter rows of one table
		// group together, with this column's part after the slash.
		return theItem.getFather().getDbItem().getGenAlterSort(theItem.getFather(), theMode) + "/" + wild;
	}

	/**
	 * Generate DIFF alter rows for the SQL-file difference generator.
	 * 
	 * @param gen
	 *            the gen
	 * @param item
	 *            the item
	 */
	@Override
	public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
		final DbItemParse<? extends DbItem> tab = item.getFather();
		// Columns of a view get no alter rows of their own.
		if (tab.getDbItem() instanceof View) {
			return;
		}
		String sort = null;
		// Without a counterpart, the column counts as not renamed.
		final boolean nameChanged = (item.getDiffItem() != null)
				&& (!item.getDiffItem().getName().equals(item.getName()));
		// A modify or add in mode 12 is written only when the name or datatype changed and neither
		// the column nor its table is being dropped, or unconditionally when change bit 6 is set;
		// && binds tighter than ||, so bit 6 bypasses the drop checks.
		if (((nameChanged) || datatypeDiff(item, 15)) && !item.isAlterDiff(1)
				&& !tab.isAlterDiff(1) || item.isAlterDiff(6)) {
			sort = getGenAlterSort(item, 12);
			// The statement row (subsort "1") and its delimiter (subsort "9") are written only
			// when at least one attribute change was counted. The attribute clauses written by
			// this call fall between them by subsort.
			if (getAlterColumnAttrib(item, gen, 12, sort, false)) {
				gen.write(item, 12, sort, "alter table " + tab.getName() + " modify column "
						+ item.getName() + " " + item.getSource(), "1", 0);
				gen.write(item, 12, sort, gen.getRunDelimiter(), "9", 0);
			}

			// An added column is written as a single row with the delimiter inline and no sort
			// key. It is reached only when the outer condition holds.
			if (item.isAlterDiff(4)) {
				gen.write(item, 4, null,
						"alter table " + tab.getName() + " add column " + item.getName() + " " + item.getSource()
								+ "\n" + gen.getRunDelimiter(), null, 0);
			}
		}
		// Mode 536870924 writes a temporary change (rename or modify) and 536870921 writes the
		// final modify, both using the source from the diff item; neither runs when change bit 5
		// is set.
		if (!item.isAlterDiff(5)) {
			final DbItemParse<? extends DbItem> diffItem = item.getDiffItem();
			// This pass tests change bits 3, a narrower set than the 15 used for mode 12 above.
			final boolean dtDiff = datatypeDiff(item, 3);
			if (dtDiff || nameChanged) {
				// The sort key must be computed before getAlterColumnAttrib, because that method
				// writes the attribute rows under the same sort value.
				sort = getGenAlterSort(item, 536870924);
				if (getAlterColumnAttrib(diffItem, gen, 536870924, sort, nameChanged)) {
					StringBuilder sb = new StringBuilder();
					sb.append("alter table ").append(tab.getName());
					// A renamed column needs "change column old new", since "modify column" cannot
					// rename; the old name comes from the diff item.
					if (nameChanged) {
						sb.append(" change column ").append(diffItem.getName());
					} else {
						sb.append(" modify column");
					}
					sb.append(' ').append(item.getName());
					sb.append(' ').append((diffItem.getSource()));
					gen.write(item, 536870924, sort, sb.toString(), "1", 0);
					gen.write(item, 536870924, sort, gen.getRunDelimiter(), "9", 0);
				}
			}
			// The final modify is written only for a datatype change, not for a rename alone, and
			// it addresses the column by its new name.
			if (dtDiff) {
				sort = getGenAlterSort(item, 536870921);
				if (getAlterColumnAttrib(diffItem, gen, 536870921, sort, false)) {
					gen.write(item, 536870921, sort,
						"alter table " + tab.getName() + " modify column " + item.getName() + " "
								+ diffItem.getSource(), "1", 0);
					gen.write(item, 536870921, sort, gen.getRunDelimiter(), "9", 0);
				}
			}
		}

		// A column is dropped on its own only when its table is not dropped too, so no drop is
		// written for a table that is going away.
		if (item.isAlterDiff(1) && !item.getFather().isAlterDiff(1)) {
			// Drops use mode 7, no sort key and an inline delimiter, like the add above.
			gen.write(item, 7, null, "alter table " + tab.getName() + " drop column "
					+ item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
		}
	}

	/**
	 * Helper function to adjust the columns attributes when new datatype is
	 * different.
	 * 
	 * @param theItem
	 *            the the item
	 * @param theGen
	 *            the the gen
	 * @param theMode
	 *            the the mode
	 * @param theSort
	 *            the the sort
	 * @param theOverride
	 *            the the override
	 * 
	 * @return true, if successful
	 */
	private boolean getAlterColumnAttrib(DbItemParse<? extends DbItem> theItem,
			se.fenlelia.habanero.migration.gen.GenAlter theGen, final int theMode, String theSort, boolean theOverride) {
		// Attributes are collected once and used by both passes: first to count changes that force
		// a rewrite, then to emit each attribute's clause.
		final DbItemParse<? extends DbItem>[] attribs = theItem.findDown(DbItem.class);
		// Counts attribute changes that force the statement to be rewritten. The method returns
		// true only when the count is above zero, and the caller writes its statement only then.
		int changes = 0;
		// The override (used for renames) forces the attribute clauses to be written even when no
		// attribute itself changed.
		if (theOverride) {
			changes++;
		} else {
			if (theMode == 12) {
				// Change flags are read on the destination side of a pair: the item itself when it
				// belongs to the destination database, otherwise its counterpart.
				final DbItemParse<? extends DbItem> d = theItem.getDatabase().isDestination() ? theItem : theItem
						.getDiffItem();
				if ((d != null) && d.isAlterDiff(10)) {
					changes++;
				}
			}
			for (DbItemParse<? extends DbItem> attrib : attribs) {
				// Makes the same destination-side choice as above, per attribute.
				final DbItemParse<? extends DbItem> diffAttrib = attrib.getDatabase().isDestination() ? attrib : attrib
						.getDiffItem();
				final DbItem dbi = attrib.getDbItem();
				// Nested columns and parse errors are neither counted nor written as attributes.
				if ((dbi instanceof se.fenlelia.habanero.migration.db.Error) || (dbi instanceof Column)) {
					continue;
				}
				switch (theMode) {
				case 12:
					if (diffAttrib.isAlterDiff(7)) {
						changes++;
					}
					break;

				case 536870921:
					// For the final modify, default, auto-increment and character set never
					// trigger a rewrite on their own; only other dropped attributes (bit 1) do.
					if ((dbi instanceof Default) || (dbi instanceof MySqlAutoincrement)
							|| (dbi instanceof CharacterSet) || (dbi instanceof Column))
						break;
					if (diffAttrib.isAlterDiff(1))
						changes++;
					break;

				case 536870924:
					if (dbi instanceof Default) {
						// In the temporary pass a changed default counts only when the column's
						// first token and the default's second token match the specific token
						// codes checked here; both lists must have at least that many tokens or
						// get() throws.
						if (diffAttrib.isAlterDiff(2)
								&& (theItem.getTokenSource().get(0).getToken() == MySqlTokenizer.TOK_TIMESTAMP)
								&& (attrib.getTokenSource().get(1).getToken() == MySqlTokenizer.TOK_CURRENT_TIMESTAMP)) {
							changes++;
						}
					} else if (dbi instanceof MySqlAutoincrement) {
						if (diffAttrib.isAlterDiff(1)) {
							changes++;
						}
					}
					break;

				default:
					break;
				}
			}
		}

		// Second pass: one clause row per attribute, all under the caller's sort key and mode so
		// they join that statement.
		if (changes > 0) {
			for (DbItemParse<? extends DbItem> attrib : attribs) {
				final DbItem dbi = attrib.getDbItem();
				final DbItemParse<? extends DbItem> diffAttrib = attrib.getDatabase().isDestination() ? attrib : attrib
						.getDiffItem();
				if ((dbi instanceof Column) || (dbi instanceof se.fenlelia.habanero.migration.db.Error))
					continue;
				// In the two temporary-flagged modes only attributes carrying change bit 3 are
				// written; the others are left for the other pass.
				if (((theMode == 536870921) || (theMode == 536870924))
						&& !diffAttrib.isAlterDiff(3))
					continue;
				// attrx stays null for an attribute that must not appear. MySQL's modify and
				// change column replace the whole column definition, so an attribute left out here
				// is removed by the statement.
				String attrx = null;
				int subsort = 0;
				if (dbi instanceof Null) {
					switch (theMode) {
					case 536870921:
						// In the final modify, a dropped null constraint becomes a plain "null",
						// so the column ends up nullable.
						attrx = diffAttrib.isAlterDiff(1) ? "null" : attrib.getSource();
						break;

					case 536870924:
						attrx = attrib.getSource();
						break;

					case 12:
						// A constraint flagged both dropped and added keeps its own source; one
						// that is only dropped is written as "null".
						if (diffAttrib.isAlterDiff(1) && diffAttrib.isAlterDiff(4)) {
							attrx = attrib.getSource();
						} else {
							attrx = (diffAttrib.isAlterDiff(1)) ? "null" : attrib.getSource();
						}
						break;
					}
					// Subsort values set the order of clauses within one statement: charset 2,
					// null 3, autoinc 4, default 6, comment 7; the statement itself uses "1" and
					// its delimiter "9".
					subsort = 3;
				} else if (dbi instanceof Default) {
					// Bit 0x20000000 marks the temporary modes (536870921 and 536870924 both have
					// it), in which a changed default is replaced by a placeholder value.
					if ((theMode & 0x20000000) == 0) {
						// Normal operation
						if (!diffAttrib.isAlterDiff(1)) {
							// In normal modes a dropped default writes nothing, so the statement
							// leaves it out.
							attrx = attrib.getSource();
						}
					} else {
						// Temp operation
						attrx = diffAttrib.isAlterDiff(2) ? getEmtpyDefaultValue(attrib) : attrib
								.getSource();
					}
					subsort = 6;
				} else if (dbi instanceof MySqlAutoincrement) {
					// Auto-increment is written only in mode 12 and only when not dropped. Both
					// temporary modes leave it out of their statements.
					switch (theMode) {
					case 12:
						if (!diffAttrib.isAlterDiff(1)) {
							attrx = attrib.getSource();
						}
						break;
					}
					subsort = 4;
				} else if (dbi instanceof CharacterSet) {
					// In the temporary modes, a character set is written only when it has a
					// counterpart.
					if ((theMode & 0x20000000) == 0) {
						// Normal operation
						if (!diffAttrib.isAlterDiff(1)) {
							attrx = attrib.getSource();
						}
					} else {
						// Temp operation
						attrx = (diffAttrib.getDiffItem() != null) ? attrib.getSource() : null;
					}
					subsort = 2;
				} else if (dbi instanceof Comment) {
					// A comment is never written in the temporary modes.
					if (((theMode & 0x20000000) == 0) && !diffAttrib.isAlterDiff(1)) {
						// Normal operation
						attrx = attrib.getSource();
					}
					subsort = 7;
				} else if (!(dbi instanceof Annotation))
					throw new RuntimeException("Dont handle DbItem " + dbi.getClass() + " item "
							+ attrib.toString());
				if (attrx != null) {
					theGen.write(theItem, theMode, theSort, attrx, Integer.toString(subsort), 1);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Gets the empty default value.
	 * 
	 * @param ip
	 *            the ip
	 * 
	 * @return the empty default value
	 */
	private String getEmtpyDefaultValue(DbItemParse<? extends DbItem> ip) {
		// For a column whose first token is the code checked here, the placeholder default is an
		// all-zero date-time literal; any other type keeps the default's own source.
		switch (ip.getFather().getTokenSource().get(0).getToken()) {
		case MySqlTokenizer.TOK_TIMESTAMP:
			return "default '0000-00-00 00:00:00'";
		default:
			return ip.getSource();
		}
	}

	/**
	 * Gets the gen src order.
	 * 
	 * @param theItem
	 *            the item
	 * 
	 * @return the gen src order
	 */
	@Override
	public int getGenSrcOrder(DbItemParse<? extends DbItem> theItem) {
		// Constant ordering value shared by all columns; their relative order comes from
		// getGenSrcSort instead.
		return 134217879;
	}

	/**
	 * Gets the gen src sort.
	 * 
	 * @param theItem
	 *            the item
	 * @param theMode
	 *            the mode
	 * 
	 * @return the gen src sort
	 */
	@Override
	public String getGenSrcSort(DbItemParse<? extends DbItem> theItem, int theMode) {
		// Flags the position with 0x8000000 and offsets it by 151000, then defers to the table so
		// column rows sort inside their table's source in column order.
		return theItem.getFather().getDbItem()
				.getGenSrcSort(theItem.getFather(), 0x8000000 | (151000 + getPosition(theItem)));
	}

	/**
	 * Gen diff src.
	 * 
	 * @param gen
	 *            the gen
	 * @param item
	 *            the item
	 */
	@Override
	public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
		// Columns of a view produce no rows in the create source.
		if (item.getFather().getDbItem() instanceof View) {
			return;
		}
		// Every column except the first is prefixed with a comma, giving a comma-separated column
		// list in the create statement.
		gen.write(item, 0, null, (isFirst(item) ? "" : ",") + item.getName() + " " + item.getSource(),
				null, 1);
	}

	/**
	 * Dump.
	 * 
	 * @param theParseDatabase
	 *            the the parse database
	 * @param theConnection
	 *            the the connection
	 * @param theItems
	 *            the the items
	 * @param theOutput
	 *            the the output
	 * 
	 * @throws SQLException
	 *             the SQL exception
	 */
	@Override
	public void dump(se.fenlelia.habanero.migration.db.DatabaseParse theParseDatabase, DatabaseConnection theConnection,
			final String theItems[], List<String> theOutput) throws SQLException {
		// nothing needs to be done in this case
	}

	/**
	 * Normalize.
	 * 
	 * @param item
	 *            the item
	 * @param includingSub
	 *            the including sub
	 */
	@Override
	public void normalize(DbItemParse<? extends DbItem> item, boolean includingSub) {
		// The base normalization runs first; the id is then overwritten from the name.
		super.normalize(item, includingSub);
		// Ids are lower-cased so column matching between databases ignores case.
		item.setId(item.getName().toLowerCase());

		if (includingSub) {
			DbItemParse<? extends DbItem> father = item.getPhysicalFather();
			// A column with no tokens gets no generated constraint or character set.
			if (item.getTokenSource().size() > 0) {
				final Token t = item.getTokenSource().get(0);
				final Tokenizer tk = item.getTokenizer();
				// A column of this type gets a generated not-null constraint built from two
				// keyword tokens; generated mark '9' tells it apart from parsed items.
				if (t.getToken() == MySqlTokenizer.TOK_TIMESTAMP) {
					// The constraint is created for this column from the database's CONSTR_NULL
					// item kind and given the source "not null".
					DbItemParse<? extends DbItem> notNull = se.fenlelia.habanero.migration.db.Database.Factory
							.createDbItemParse(item.getDatabase().getDbItem().getDbItemClass("CONSTR_NULL"), item);
					notNull.setGenerated('9');
					notNull.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_NOT));
					notNull.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_NULL));
				}
				// Only table columns with one of the three listed type tokens receive a character
				// set.
				if ((father.getDbItem() instanceof Table) && (t != null)
						&& ((t.getToken() == Tokenizer.TOK_VARCHAR) || (t.getToken() == Tokenizer.TOK_CHAR) || (t
								.getToken() == MySqlTokenizer.TOK_TEXT))) {
					// Fetch the column's characterset. If column's
					// characterset doesn't exist, fetch the table's
					// characterset (and use column's own as base
					// object)
					DbItemParse<? extends DbItem>[] charSet = MySqlCharacterSet.getCharacterSet(item);
					if (charSet != null) {
						// Check if a characterset is set, otherwise leave
						// with the column
						DbItemParse<? extends DbItem> characterSet = null;
						for (DbItemParse<? extends DbItem> p : charSet) {
							// The column's own set counts only if one of its items starts with the
							// token checked here; otherwise the table's character set is used.
							if (p.getTokenSource().get(0).getToken() == MySqlTokenizer.TOK_CHARACTER) {
								characterSet = p;
							}
						}
						if (characterSet == null) {
							charSet = null;
						}
					}
					// An empty array from the column lookup also falls back to the table's
					// character set.
					if ((charSet == null) || (charSet.length == 0)) {
						charSet = MySqlCharacterSet.getCharacterSetTable(father);
					}
					if (charSet != null) {
						// Characterset found! Create default
						// characterset on column
						for (DbItemParse<? extends DbItem> p : charSet) {
							// The found items are copied, never moved, so the table (or other
							// source) keeps its own character set items.
							DbItemParse<? extends DbItem> np = p.copyObject();
							// The copy is attached under the column and marked generated, like the
							// not-null constraint above.
							np.moveTo(item);
							np.setGenerated('9');
						}
					}
				}
			}
		}
	}

	/**
	 * Parses the items.
	 * 
	 * @param theItem
	 *            the the item
	 * 
	 * @return the list< db item>
	 */
	@Override
	public List<DbItem> parseItems(DbItemParse<? extends DbItem> theItem) {
		// The same list instance is returned for every item, so callers must not modify it.
		return itsColumnItems;
	}

	/**
	 * Format date value.
	 * 
	 * @param date
	 *            the date
	 * @return the string
	 */
	@Override
	public String referenceDataDate(String date) {
		// Turns a compact digit string into a quoted literal, e.g. "20240131123456" becomes
		// "'2024-01-31 12:34:56'"; inserts run from the highest index down so earlier positions
		// stay valid. Input shorter than 6 characters makes insert(6) throw.
		StringBuilder sb = new StringBuilder(date);
		int l = date.length();
		// Characters past index 14 are treated as a fractional part after a dot.
		if (l > 14) {
			sb.insert(14, '.');
		}
		if (l > 12) {
			sb.insert(12, ':');
		}
		if (l > 10) {
			sb.insert(10, ':');
		}
		if (l > 8) {
			sb.insert(8, ' ');
		}
		sb.insert(6, '-');
		sb.insert(4, '-');

		// Quotes are added after all separators, since a leading quote would shift every insert
		// position by one.
		sb.insert(0, '\'');
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * To java datatype.
	 * 
	 * @param column
	 *            the column
	 * 
	 * @return the string
	 */
	@Override
	public String toJavaDatatype(DbItemParse<? extends DbItem> column) {
		// The generic mapping takes precedence; the MySQL names below are tried only when it
		// returns null.
		String javaDatatype = super.toJavaDatatype(column);
		if (javaDatatype != null) {
			return javaDatatype;
		}
		// The column must have at least one token, or get(0) throws.
		final List<Token> datatype = column.getTokenSource();
		// Only the first token's original text decides the type, compared case-insensitively.
		String sqlDatatype = datatype.get(0).getOrgValue();
		if ("tinyint".equalsIgnoreCase(sqlDatatype) || "mediumint".equalsIgnoreCase(sqlDatatype)
				|| "smallint".equalsIgnoreCase(sqlDatatype) || "int".equalsIgnoreCase(sqlDatatype)
				|| "bit".equalsIgnoreCase(sqlDatatype) || "bool".equalsIgnoreCase(sqlDatatype)
				|| "boolean".equalsIgnoreCase(sqlDatatype) || "year".equalsIgnoreCase(sqlDatatype)) {
			javaDatatype = "Integer";
		} else if ("bigint".equalsIgnoreCase(sqlDatatype)) {
			javaDatatype = "java.math.BigInteger";
		} else if ("double".equalsIgnoreCase(sqlDatatype) || "float".equalsIgnoreCase(sqlDatatype)
				|| "real".equalsIgnoreCase(sqlDatatype)) {
			javaDatatype = "Double";
		} else if ("date".equalsIgnoreCase(sqlDatatype)) {
			javaDatatype = "java.sql.Date";
		} else if ("datetime".equalsIgnoreCase(sqlDatatype) || "time".equalsIgnoreCase(sqlDatatype)) {
			javaDatatype = "java.sql.Timestamp";
		} else if ("bigint".equalsIgnoreCase(sqlDatatype)) {
			javaDatatype = "java.math.BigInteger";
		} else if ("decimal".equalsIgnoreCase(sqlDatatype)) {
			final List<Token> tok = column.getTokenSource();
			// A decimal maps to Double only when a scale after the comma is an integer token
			// greater than zero; e.g. "decimal(10,2)" gives Double and "decimal(10)" or
			// "decimal(10,0)" gives Long.
			int comma = Token.find(tok, 1, Tokenizer.TOK_COMMA);
			if ((comma > 0) && ((comma + 1) < tok.size()) && (tok.get(comma + 1).getToken() == Tokenizer.TOKEN_NUMBER)) {
				int dec = Integer.parseInt(tok.get(comma + 1).getValue());
				if (dec > 0) {
					javaDatatype = "Double";
				}
			}
			// A decimal without a positive scale falls back to Long. This includes one whose token
			// after the comma is not a number.
			if (javaDatatype == null) {
				javaDatatype = "Long"; // No decimals means integers are used
			}
		}
		// Any first token not listed above yields null.
		return javaDatatype;
	}

	/**
	 * Gets the timestamp value.
	 * 
	 * @return the timestamp value
	 */
	@Override
	public String getTimestampValue() {
		// SQL expression used as the current time value.
		return "current_timestamp";
	}

	/**
	 * Datatype diff.
	 * 
	 * @param ip
	 *            the ip
	 * @param chgBits
	 *            the chg bits
	 * 
	 * @return true, if successful
	 */
	public boolean datatypeDiff(DbItemParse<? extends DbItem> ip, int chgBits) {
		// True when the column itself, or any nested null, default, auto-increment, comment or
		// character set item, carries one of the requested change bits. The first hit returns.
		if (ip.isAlterDiff(chgBits))
			return true;
		if (datatypeDiff(ip, chgBits, MySqlNull.class))
			return true;
		if (datatypeDiff(ip, chgBits, MySqlDefault.class))
			return true;
		if (datatypeDiff(ip, chgBits, MySqlAutoincrement.class))
			return true;
		if (datatypeDiff(ip, chgBits, MySqlComment.class)) {
			return true;
		}
		// Bit 1 is cleared for the character set check, so an added or removed charset alone does
		// not count as a datatype change when that bit is requested.
		if (datatypeDiff(ip, chgBits & ~1, MySqlCharacterSet.class))
			return true;
		return false;
	}

	/**
	 * Datatype diff.
	 * 
	 * @param ip
	 *            the ip
	 * @param chgBits
	 *            the chg bits
	 * @param c
	 *            the c
	 * 
	 * @return true, if successful
	 */
	private boolean datatypeDiff(DbItemParse<? extends DbItem> ip, int chgBits, Class<? extends DbItem> c) {
		// Checks every item of the given class found below the column.
		DbItemParse<? extends DbItem> db[] = ip.findDown(c);
		for (DbItemParse<? extends DbItem> d : db) {
			if (d.isAlterDiff(chgBits))
				return true;
		}
		return false;
	}

	/**
	 * Converts a java data type to a SQL data type
	 * 
	 * @param column
	 *            the column
	 * @param cl
	 *            the cl
	 * 
	 * @return the string
	 */
	@Override
	public String javaToSqlDatatype(JpaTraverse.ColumnInfo column, Class<?> cl) {
		// dt stays null for other Java types, or when an explicit definition is given, and the
		// base mapping then decides.
		String dt = null;
		// Integral Java types without an explicit column definition map to INT (BIGINT for long),
		// with precision and scale appended when given, e.g. precision 10 and scale 0 give "INT(10)".
		if (((column == null) || (column.getDefinition() == null) || (column.getDefinition().length() <= 0))
				&& (Long.class.isAssignableFrom(cl) || long.class.isAssignableFrom(cl)
						|| Integer.class.isAssignableFrom(cl) || int.class.isAssignableFrom(cl))) {
			dt = (Long.class.isAssignableFrom(cl) || long.class.isAssignableFrom(cl)) ? "BIGINT" : "INT";
			if ((column != null) && (column.getPrecision() > 0)) {
				StringBuilder sb = new StringBuilder(dt);
				sb.append('(');
				sb.append(column.getPrecision());
				// Scale is appended only together with a precision; e.g. precision 10 and scale 2
				// give "INT(10,2)".
				if (column.getScale() > 0) {
					sb.append(',');
					sb.append(column.getScale());
				}
				sb.append(')');
				dt = sb.toString();
			}
		}
		if (dt == null) {
			dt = super.javaToSqlDatatype(column, cl);
			// The generic "clob" mapping is replaced with TEXT.
			if ("clob".equalsIgnoreCase(dt)) {
				dt = "TEXT";
			}
		}
		return dt;
	}

	/**
	 * Certain datatypes aren't same as others, but requires same amount of
	 * check. This method checks the datatype and if it is equivalent to another
	 * (in this context), the datatypes is changed to the dominant datatype.
	 * 
	 * @param theOld
	 *            the the old
	 * @param theNew
	 *            the the new
	 * 
	 * @return true, if successful
	 */
	@Override
	public boolean sameSource(DbItemParse<? extends DbItem> theOld, DbItemParse<? extends DbItem> theNew) {
		// Each side is rephrased using the other side's database version, then both are
		// normalized, so default sizes are made explicit before comparing sources. Both token
		// lists are changed in place.
		String version = theNew.getDatabase().getDatabaseVersion();
		if (version != null) {
			rephraseDatatype(version, theOld);
		}
		normalizeSqlDatatype(theOld.getTokenSource());
		version = theOld.getDatabase().getDatabaseVersion();
		if (version != null) {
			rephraseDatatype(version, theNew);
		}
		normalizeSqlDatatype(theNew.getTokenSource());
		return super.sameSource(theOld, theNew);
	}

	/**
	 * Rephrase the datatype to an equivalent datatype with an explicit size.
	 * 
	 * @param theVersion
	 *            the the version
	 * @param theItem
	 *            the the item
	 */
	public void rephraseDatatype(final String theVersion, DbItemParse<? extends DbItem> theItem) {
		rephraseDatatype(theVersion, theItem.getTokenSource(), theItem.getTokenizer());
	}

	/**
	 * Rephrases the datatype that starts the token list, as above.
	 */
	public void rephraseDatatype(final String theVersion, final List<Token> tok, final Tokenizer tk) {
		// A type that already has an opening-parenthesis token after it keeps its explicit size
		// and is left as is.
		if ((tok.size() > 1) && (tok.get(1).getToken() == Tokenizer.TOK_LPAREN))
			return;
		// tok must hold at least one token; get(0) throws on an empty list.
		String size = null;
		// Types without a size are given their implicit default size so that, e.g., a bare type
		// and the same type with its default width compare equal; some codes are first rewritten
		// to a canonical type token.
		switch (tok.get(0).getToken()) {
		case MySqlTokenizer.TOK_NUMERIC:
			// "numeric" becomes "decimal" and falls through to take decimal's size, giving
			// "decimal(10)".
			tok.set(0, tk.setTokenFromKeyword(Tokenizer.TOK_DECIMAL));
			// falls through
		case Tokenizer.TOK_DECIMAL:
			size = "10";
			break;
		case MySqlTokenizer.TOK_TINYINT:
			size = "4";
			break;
		case MySqlTokenizer.TOK_SMALLINT:
			size = "6";
			break;
		case MySqlTokenizer.TOK_MEDIUMINT:
			size = "9";
			break;
		case MySqlTokenizer.TOK_BIGINT:
			size = "20";
			break;
		case MySqlTokenizer.TOK_BIT:
			size = "1";
			break;
		case MySqlTokenizer.TOK_INTEGER:
			// "integer" is rewritten to "int" and gets int's size, giving "int(11)".
			tok.set(0, tk.setTokenFromKeyword(MySqlTokenizer.TOK_INT));
			size = "11";
			break;
		case MySqlTokenizer.TOK_REAL:
			// "real" becomes "double" with no size added.
			tok.set(0, tk.setTokenFromKeyword(MySqlTokenizer.TOK_DOUBLE));
			break;
		case MySqlTokenizer.TOK_DOUBLE:
			// "double precision" is reduced to "double" by removing the second token.
			if ((tok.size() > 1) && (tok.get(1).getToken() == MySqlTokenizer.TOK_PRECISION)) {
				tok.remove(1);
			}
			break;
		case MySqlTokenizer.TOK_YEAR:
			size = "4";
			break;
		case MySqlTokenizer.TOK_BOOL:
		case MySqlTokenizer.TOK_BOOLEAN:
			// "bool" and "boolean" become "tinyint(1)", which differs from a bare tinyint's
			// "tinyint(4)".
			tok.set(0, tk.setTokenFromKeyword(MySqlTokenizer.TOK_TINYINT));
			size = "1";
			break;
		case MySqlTokenizer.TOK_INT:
			size = "11";
			break;
		default:
			break;
		}
		if (size != null) {
			// Appends "(", size and ")" as three tokens, matching how an explicit size is
			// tokenized.
			tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
			if (size != null) {
				tok.add(tk.setToken(size));
			}
			tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
		}
	}

	/**
	 * Doc.
	 * 
	 * @param wr
	 *            the wr
	 */
	public static void doc(PrintWriter wr) {
		// Documents the column items for the MySQL dialect through the shared column
		// documentation.
		Column.doc(wr, Databases.MYSQL);
	}
}
