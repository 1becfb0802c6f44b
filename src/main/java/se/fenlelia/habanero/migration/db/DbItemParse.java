package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.StringDbItemParse;
import se.fenlelia.habanero.migration.Substitute;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * Node of the parse tree around one DbItem. It holds the source tokens, name, id, sort path,
 * position and diff flags.
 */
public class DbItemParse<T extends DbItem> implements Comparable<DbItemParse<? extends DbItem>> {

	private static Logger log = Logger.getLogger(DbItemParse.class.getName());

	public static final int CREATE_DROP = 0x0001;

	public static final int CREATE_MODIFY = 0x0002;

	public static final int CREATE_CREATE = 0x0004;

	public static final int CREATE_MOVE = 0x0008;

	public static final int CREATE_RECREATE = 0x0010;

	public static final int CREATE_RECREATE_DEPENDENT_OBJECT = 0x20000000;

	/**
	 * Private flag that getAlterDiff sets so sub object and dependent checks run only once.
	 */
	private static final int CREATE_CHECK_DEPENDENT = 0x40000000;

	private final Exception itsCreated;

	private final T itsDbItem;

	private final ArrayList<DbItemParse<? extends DbItem>> itsChilds;

	private DbItemParse<? extends DbItem> itsParent = null;

	/**
	 * 512 is FORMAT_TYPE_NORMALIZED (2 << 8) from DbItem.
	 */
	private int itsFormat = 512;

	private String itsFullSort = null; // full sort string sets when
										// remove(condition)

	private String itsGenerated;

	private int itsSort;

	private Integer itsSubSort;

	private String itsName;

	private String itsFilename;

	/**
	 * -1 means no position yet. setLineCol searches the tokens while the line is 0 or less.
	 */
	private int itsLine = -1;

	private int itsColumn;

	private String itsId;

	private List<Token> itsTokenSource = new ArrayList<>();

	private DbItemParse<? extends DbItem> itsDiffItem = null;

	private int itsDiff;

	private boolean itsIsProcessed;

	private boolean itsDoClean = true;

	private Token itsStartToken = null;

	private boolean itsIsSettingId = false;

	public DbItemParse(final T theDbItem, final DbItemParse<? extends DbItem> theFather) {
		// Records the stack at creation time for getCreated.
		itsCreated = new Exception();
		itsDbItem = theDbItem;
		itsChilds = new ArrayList<DbItemParse<? extends DbItem>>();
		itsParent = theFather;
		if (itsParent != null) {
			itsParent.addSubItem(this);
		}
		itsIsProcessed = false;
		// A negative sort here, or set later through setSort, makes getFather skip this item.
		itsSort = theDbItem.getSort();
	}

	/***
	 * Get my physical father
	 * 
	 * @return My physical father or NULL if I have no father.
	 */
	public final DbItemParse<? extends DbItem> getPhysicalFather() {
		return itsParent;
	}

	/***
	 * Get my childs. For read only use.
	 * 
	 * @return A List of my childs
	 */
	public final List<DbItemParse<? extends DbItem>> getChilds() {
		// This is the live list, so changes to it change the tree.
		return itsChilds;
	}

	/***
	 * Get my logical father <br>
	 * Skipping fathers with a negative sort number.
	 * 
	 * @return My logical father or NULL if I have no father.
	 */
	public final DbItemParse<? extends DbItem> getFather() {
		DbItemParse<? extends DbItem> father = itsParent;
		while (father != null) {
			if (father.getSort() >= 0) {
				break;
			}
			father = father.itsParent;
		}
		return father;
	}

	/***
	 * Get the root node. Usuall a DatabaseParse
	 * 
	 * @return Returns the root node, usualy a DatabaseParse
	 */
	protected final DbItemParse<? extends DbItem> getRoot() {
		if (itsParent == null) {
			return this;
		}
		return itsParent.getRoot();
	}

	/***
	 * Get my level in object tree.
	 * 
	 * @return My level in object tree
	 */
	public final int getLevel() {
		// Counts this item too, so a root has level 1.
		int l = 0;
		DbItemParse<? extends DbItem> p = this;
		while (p != null) {
			l++;
			p = p.getPhysicalFather();
		}
		return l;
	}

	/***
	 * Get a DbItem.
	 * 
	 * @return DbItem.
	 */
	public T getDbItem() {
		return itsDbItem;
	}

	/**
	 * Find an object upwards in the hierarchy.
	 * 
	 * @param c
	 *            Class to find
	 * @return DbItemParse corresponding to the DbItem class.
	 */
	public final DbItemParse<? extends DbItem> find(final Class<? extends DbItem> c) {
		if (c.isInstance(itsDbItem)) {
			return this;
		}
		if (getPhysicalFather() == null) {
			return null;
		}
		// The search starts with this item itself, then walks the physical fathers.
		return getPhysicalFather().find(c);
	}

	/**
	 * Protected recursive on find in down hierarchy, append to vector dbItems all found occurancies of
	 * the requested class.
	 * 
	 * @param c
	 *            Requested class.
	 * @param dbItems
	 *            Output vector collected all occurancies found.
	 */
	protected final void findDown(final Class<? extends DbItem> c, final ArrayList<DbItemParse<? extends DbItem>> dbItems) {
		if (c.isInstance(itsDbItem)) {
			dbItems.add(this);
		}
		for (DbItemParse<? extends DbItem> i : itsChilds) {
			i.findDown(c, dbItems);
		}
	}

	/**
	 * Protected recursive on find in down hierarchy, append to vector dbItems all found occurancies of
	 * the requested class. The search is limited on "level" levels.
	 * 
	 * @param c
	 *            Requested class.
	 * @param dbItems
	 *            Output vector collected all occurancies found.
	 * @param level
	 *            Max levels of hierarchy to search.
	 */
	protected final void findDown(final Class<? extends DbItem> c, final ArrayList<DbItemParse<? extends DbItem>> dbItems,
			int level) {
		if (c.isInstance(itsDbItem)) {
			dbItems.add(this);
		}
		// A level of 0 checks only this item; 1 also checks its direct children.
		if (level > 0) {
			level--;
			for (DbItemParse<? extends DbItem> i : itsChilds) {
				i.findDown(c, dbItems, level);
			}
		}

	}

	@SuppressWarnings("unchecked")
	public final DbItemParse<? extends DbItem>[] findDown(final Class<? extends DbItem> c) {
		ArrayList<DbItemParse<? extends DbItem>> v = new ArrayList<DbItemParse<? extends DbItem>>();
		findDown(c, v);
		DbItemParse<? extends DbItem>[] a = new DbItemParse[v.size()];
		return v.toArray(a);
	}

	@SuppressWarnings("unchecked")
	public final DbItemParse<? extends DbItem>[] findDown(final Class<? extends DbItem> c, final int level) {
		ArrayList<DbItemParse<? extends DbItem>> v = new ArrayList<DbItemParse<? extends DbItem>>();
		findDown(c, v, level);
		DbItemParse<? extends DbItem>[] a = new DbItemParse[v.size()];
		return v.toArray(a);
	}

	public final DbItemParse<? extends DbItem> findDown(final Class<? extends DbItem> c, final String name) {
		// 999999 works as an unlimited depth.
		return findDown(c, name, 999999);
	}

	public final DbItemParse<? extends DbItem> findDown(final Class<? extends DbItem> c, final String name, final int level) {
		ArrayList<DbItemParse<? extends DbItem>> v = new ArrayList<DbItemParse<? extends DbItem>>();
		findDown(c, v, level);
		for (DbItemParse<? extends DbItem> d : v) {
			// The first match in depth-first order is returned. name must not be null.
			if (name.equals(d.getName())) {
				return d;
			}
		}
		return null;
	}

	public DbItemParse<? extends DbItem> findDownId(final Class<? extends DbItem> c, final String id, final int level) {
		ArrayList<DbItemParse<? extends DbItem>> v = new ArrayList<DbItemParse<? extends DbItem>>();
		findDown(c, v, level);
		for (DbItemParse<? extends DbItem> d : v) {
			// Items with lower case ids are matched without case, since setId lowered their ids.
			if (d.getDbItem().haveLowerCaseId()) {
				if (id.equalsIgnoreCase(d.getId())) {
					return d;
				}
			} else {
				if (id.equals(d.getId())) {
					return d;
				}
			}
		}
		return null;
	}

	public final void setIsProcessed() {
		itsIsProcessed = true;
	}

	public final boolean isProcessed() {
		return itsIsProcessed;
	}

	public final boolean getDoClean() {
		return itsDoClean;
	}

	/**
	 * Sets itsDoClean to false, so clear(false) keeps this item even when it has no children.
	 */
	public final void setDoClean() {
		itsDoClean = false;
	}

	/**
	 * Clear: Discart child objects without source as having only sort number remaining Object without
	 * childs is discarded
	 */
	public void clear(final boolean clearAll) {
		DbItemParse<? extends DbItem> dbi;

		for (int i = itsChilds.size() - 1; i >= 0; i--) {
			dbi = itsChilds.get(i);
			dbi.clear(clearAll);
			// Children are cleared first, so a child counts as empty only after its own children
			// have been removed; going backwards keeps the indexes valid while removing.
			if (clearAll || (dbi.itsDoClean && (dbi.itsChilds.size() <= 0))) {
				itsChilds.remove(i);
			}
		}
	}

	protected void addSubItem(final DbItemParse<? extends DbItem> b) {
		// The item is not removed from a previous father's list. moveTo does that after calling
		// this.
		b.itsParent = this;
		itsChilds.add(b);
	}

	public void moveTo(final DbItemParse<? extends DbItem> dest) {
		// The Database item cannot be moved or removed.
		if (getDbItem() instanceof Database) {
			throw new RuntimeException("Database cannot be moved under " + dest);
		}
		DbItemParse<? extends DbItem> oldFather = getPhysicalFather();
		if (dest == null) {
			// With no destination the item is detached and becomes its own root; a root item is
			// left as it is.
			if (oldFather != null) {
				oldFather.itsChilds.remove(this);
				itsParent = null;
			}
			return;
		}
		// addSubItem sets the new parent before the item is removed from the old father's list;
		// both lists may briefly hold it.
		dest.addSubItem(this);
		if (oldFather != null) {
			oldFather.itsChilds.remove(this);
		}
	}

	/**
	 * Remove the object <br>
	 * @see {@link DbItemParse#moveTo(DbItemParse)} <br>
	 */
	public void remove() {
		moveTo(null);
	}

	/**
	 * Change the sort number.
	 * 
	 * @param theNewSort
	 *            New sort number
	 */
	public void setSort(final int theNewSort) {
		itsSort = theNewSort;
	}

	/**
	 * Get the object sort number.
	 * 
	 * @return Sort number for the object
	 */
	public int getSort() {
		return itsSort;
	}

	/**
	 * @brief Set the full sort string
	 */
	public void setFullSort(final String fullSort) {
		itsFullSort = fullSort;
	}

	/**
	 * @return Complete string sort position for the object
	 */
	public String getSorted() {
		if (itsFullSort != null) {
			return itsFullSort;
		}
		StringBuilder sb = new StringBuilder();
		// For example, sort 10 with id "t" under a father with sort 5 and id "s" gives
		// "5/s/10/t/0".
		sb.append(getSort1());
		// The trailing "0" goes after this object's own part, so a parent's sort string stays a
		// prefix of its children's.
		sb.append("0");
		DbItemParse<? extends DbItem> b = getFather();
		while (b != null) {
			// Ancestors are put in front, from nearest to root; fathers with a negative sort
			// number are skipped through getFather.
			sb.insert(0, b.getSort1());
			b = b.getFather();
		}
		return sb.toString();
	}

	/**
	 * @return string sort position for this object within the schema.
	 */
	@SuppressWarnings("unchecked")
	private String getSort1() {
		String id = getId();
		if (id != null) {
			String condApp = "";
			if (!(getDbItem() instanceof Condition)) {
				DbItemParse<? extends DbItem>[] cond = findDown(Condition.class, 1);
				// A condition without children adds a hash of its source to the sort, so the same
				// id under different conditions gets a different sort string.
				if (cond.length > 0 && cond[0].getChilds().size() <= 0) {
					condApp = "%%" + MD5Sum.getMD5Sum(cond[0].getSource());
				}
			}
			// Any '/' in the id becomes '%' so it cannot be read as a sort separator;
			// removeCondition later cuts from the first '%' to the next '/'.
			return Integer.toString(itsSort) + "/" + protect(id.replace('/', '%')) + condApp + "/";
		}
		// Items without an id add nothing to the sort path of their children.
		return "";
	}

	/**
	 * Set the start parse position for the object.
	 * 
	 * @param t
	 */
	public void setParseStartToken(final Token t) {
		itsStartToken = t;
	}

	/**
	 * Get the start parse position for the object.
	 */
	public Token getParseStartToken() {
		return itsStartToken;
	}

	/**
	 * Produces a copy of the object without child items.
	 * 
	 * @return Copy of object without child items.
	 */
	public DbItemParse<? extends DbItem> copyObject() {
		// The copy has the same physical father and is added to its children, but it does not get
		// the sort number, format or diff state.
		DbItemParse<Column> aNewItem = (DbItemParse<Column>) Database.Factory.createDbItemParse(itsDbItem, getPhysicalFather());
		aNewItem.itsId = itsId;
		aNewItem.itsName = itsName;
		aNewItem.itsSubSort = itsSubSort;
		aNewItem.itsGenerated = itsGenerated;
		aNewItem.itsFilename = itsFilename;
		aNewItem.itsLine = itsLine;
		aNewItem.itsColumn = itsColumn;
		// The copy gets its own token list, but the Token objects in it are shared.
		aNewItem.itsTokenSource = new ArrayList<>(itsTokenSource);
		return aNewItem;
	}

	/**
	 * Compare old and new objects to see any difference. Found differences are set to the differencies
	 * registers.
	 * 
	 * @param theOld
	 */
	public final void compare(final DbItemParse<? extends DbItem> theOld) {
		DbItem item = getDbItem();
		// A source that is not the same marks this item as modified. setDiff throws unless this
		// item is in the destination database.
		if (!item.sameSource(theOld, this)) {
			setDiff(DbItemParse.CREATE_MODIFY);
		}
	}

	/**
	 * 
	 * @return Filename of object
	 */
	public final String getFilename() {
		return itsFilename;
	}

	/**
	 * 
	 * @return LINE the object starts on.
	 */
	public final int getLine() {
		return itsLine;
	}

	/**
	 * 
	 * @return COLUMN the object starts on.
	 */
	public final int getColumn() {
		return itsColumn;
	}

	/**
	 * Used for one object comparison.
	 * 
	 * The preveous version of this object is diffItem. If different from this the actions to go from
	 * diffItem to this is flaged in the "itsDiff" register.
	 * 
	 * @param diffItem
	 *            is the oposite object to compare with
	 * @see setDiff for more info
	 * @see DbItemParse#setDiff(int)
	 * @see DbItemParse#getDiffItem()
	 */
	public final void setDiffItem(final DbItemParse<? extends DbItem> diffItem) {
		itsDiffItem = diffItem;
	}

	/**
	 * Used for one object comparison.
	 * 
	 * The preveous version of this object is diffItem. If different from this the actions to go from
	 * diffItem to this is flaged in the "itsDiff" register.
	 * 
	 * @return the oposite object to compare with
	 * @see setDiff for more info
	 * @see DbItemParse#setDiff(int)
	 * @see DbItemParse#setDiffItem(DbItemParse)
	 */
	public final DbItemParse<? extends DbItem> getDiffItem() {
		return itsDiffItem;
	}

	/**
	 * 
	 * @return Sourcematerial as list of tokens
	 */
	public List<Token> getTokenSource() {
		return itsTokenSource;
	}

	/**
	 * 
	 * @return returns the Name of the object as witten in the schemafile
	 */
	public final String getName() {
		return itsName;
	}

	/**
	 * SetName as tokenlist subset.
	 * 
	 * @param tok
	 * @param start
	 * @param end
	 */
	public final void setName(final List<Token> tok, final int start, final int end) {
		setName(formatSort(tok, start, end));
	}

	/**
	 * SetName as string.
	 * 
	 * @param s
	 */
	public final void setName(final String s) {
		itsName = s;
	}

	/**
	 * 
	 * @return returns the sub sort number
	 */
	public final Integer getSubSort() {
		return itsSubSort;
	}

	/**
	 * 
	 * @param subSort
	 */
	public final void setSubSort(final Integer subSort) {
		itsSubSort = subSort;
	}

	/**
	 * Set id from tokens
	 * 
	 * @param tok
	 * @param start
	 * @param end
	 */
	public void setId(final List<Token> tok, final int start, final int end) {
		setId(formatSort(tok, start, end));
	}

	/**
	 * Set Id from string.
	 * 
	 * @param id
	 */
	public final void setId(final String id) {
		// Ids of items with lower case ids are stored in lower case, and findDownId compares them
		// without case.
		if (getDbItem().haveLowerCaseId()) {
			itsId = id.toLowerCase();
		} else {
			itsId = id;
		}
		// Guards against recursion when onSetId calls setId again; only the outer call runs the
		// hook.
		if (!itsIsSettingId) {
			itsIsSettingId = true;
			itsDbItem.onSetId(this);
			itsIsSettingId = false;
		}
	}

	/**
	 * Return the id of the object
	 * 
	 * @return itsId
	 */
	public final String getId() {
		return itsId;
	}

	private final String formatSort(final List<Token> tok, final int start, final int end) {
		StringBuilder sb = new StringBuilder();
		// The end index is exclusive, so start equal to end gives an empty string.
		for (int i = start; i < end; i++) {
			sb.append(tok.get(i).getValue());
		}
		return sb.toString();
	}

	/**
	 * 
	 * @return 'true' if object is generated (not written in schemafile)
	 */
	public final boolean isGenerated() {
		// Generated means a first flag character other than a space; null or empty counts as not
		// generated.
		return itsGenerated != null && itsGenerated.length() > 0 && itsGenerated.charAt(0) != ' ';
	}

	/**
	 * Sets the object to be generated.
	 * 
	 * @param gen
	 *            generated type, AUTO(9), none(' ') or other(A).
	 */
	public final void setGenerated(final char gen) {
		// 'B' (GENERATED_SWAP) is not accepted here. The assertion only runs with assertions
		// enabled, and any char is stored without them.
		assert gen == '9' || gen == ' ' || gen == 'A' : gen;
		itsGenerated = Character.toString(gen);
	}

	/**
	 * gets <i>type</i> of generation for the object.
	 * 
	 * @return Generated type, AUTO( '9'), none( ' ') or other( 'A').
	 */
	public final char getGenerated() {
		if (itsGenerated == null) {
			return ' ';
		}
		return itsGenerated.charAt(0);
	}

	/**
	 * Sets output format for the object.
	 * 
	 * @param format
	 */
	public void setOutputFormat(final int format) {
		itsFormat = format;
	}

	/**
	 * get format for the object
	 */
	public int getOutputFormat() {
		return itsFormat;
	}

	/**
	 * Add Token to TokenSource
	 * 
	 * @param tok
	 */
	public void addSource(final Token tok) {
		itsTokenSource.add(tok);

		// Each annotation becomes a child item of type ANNOT or ANNOTP holding a key token and a
		// value token.
		annotation(tok.getAnnots(), "ANNOT");
		annotation(tok.getPersistAnnots(), "ANNOTP");
	}

	private void annotation(final String[] annotations, final String itemType) {
		if (annotations != null) {
			DatabaseParse db = getDatabase();
			Tokenizer tk = db.getTokenizer();
			for (int i = 0; i < annotations.length; i++) {
				final String ann = annotations[i];

				DbItemParse<? extends DbItem> annot = Database.Factory.createDbItemParse(
						db.getDatabaseItem().getDbItemClass(itemType), this);
				int s;
				for (s = 0; s < ann.length(); s++) {
					// Skips leading whitespace and control characters (all chars up to ' '). The
					// key is the text before the first ':', or the whole annotation without one.
					if (ann.charAt(s) > ' ') {
						break;
					}
				}
				int p = ann.indexOf(':');
				if (p < 0) {
					p = ann.length();
				}
				// For example, "  owner: app" gives key "owner" and value "app". Any space before
				// the ':' stays in the key.
				Token key = tk.setTokenFromVar(ann.substring(s, p));
				if (p < ann.length()) {
					p++;
					// Skips whitespace after the ':'; without a ':' the value is empty.
					while (p < ann.length()) {
						if (ann.charAt(p) > ' ') {
							break;
						}
						p++;
					}
				}
				Token value = tk.setTokenFromString(ann.substring(p));
				annot.addSource(key);
				annot.addSource(value);
			}
		}
	}

	/**
	 * Add a stack(list) of Token to TokenSource
	 * 
	 * @param tok
	 */
	public void addSource(final List<Token> tok) {
		for (int i = 0; i < tok.size(); i++) {
			addSource(tok.get(i));
		}
	}

	/**
	 * Copy filename, line and column from another item.
	 * 
	 * @param item
	 */
	public void setLineCol(final DbItemParse<? extends DbItem> item) {
		// The other item first fills in its own position from its tokens, then it is copied.
		item.setLineCol();
		itsFilename = item.itsFilename;
		itsLine = item.itsLine;
		itsColumn = item.itsColumn;
	}

	public void setLineCol() {
		// Position is only taken from the tokens when it is not yet set, and the first token with
		// a positive line is used.
		if (itsLine <= 0) {
			Token t;
			for (int i = 0; i < itsTokenSource.size(); i++) {
				t = itsTokenSource.get(i);
				if (t.getLine() > 0) {
					itsFilename = t.getFilename() == null ? null : t.getFilename().getName();
					itsLine = t.getLine();
					itsColumn = t.getColumn();
					return;
				}
			}
		}
	}

	public String[] toLines(final boolean swap) {
		// With no line, "::" keeps the line and column fields present but empty.
		String fileinfo = "::";

		setLineCol();
		if (itsLine > 0) {
			fileinfo = "" + itsLine + ":" + itsColumn + ":";
		}

		String source = getTokenizer().toStringAll(itsTokenSource, itsFormat);
		// A null rendering yields no lines, and write then prints nothing for this item.
		if (source == null) {
			return null;
		}
		String[] lines = source.split("\n");
		StringBuilder sb = new StringBuilder();
		String[] s = new String[lines.length];
		for (int i = 0; i < s.length; i++) {
			char gen = ' ';
			if (itsGenerated != null && itsGenerated.length() > 0) {
				gen = itsGenerated.charAt(0);
				if (gen != ' ' && swap) {
					gen = 'B'; // Temporarily moved part of object
				}
			}
			sb.setLength(0);
			if (swap) {
				// The "11/" prefix puts swapped objects in a separate sort range from unswapped
				// ones.
				sb.append("11/"); /* To show that source is swapped order */
			}
			// Line layout: sort, generated, type, subsort, name, filename, line, column, then
			// source. These are the nine fields fromString splits. Only the first line carries the
			// filename and position.
			sb.append(getSorted()).append(':');
			sb.append(gen).append(':');
			sb.append(getDbType()).append(':');
			if (s.length > 1) {
				// Objects with more lines get a five digit line index, e.g. 100000 + 7 gives
				// "100007" and then "00007", so the lines sort in their original order as text.
				sb.append(Integer.toString(100_000 + i).substring(1));
			} else if (itsSubSort != null) {
				sb.append(itsSubSort);
			}
			sb.append(':');
			if (itsName != null) {
				sb.append(protect(itsName));
			}
			sb.append(':');
			if (i == 0) {
				if (itsFilename != null) {
					sb.append(protect(itsFilename));
				}
				sb.append(':');
				sb.append(fileinfo);
			} else {
				sb.append(':');
				sb.append(':');
				sb.append(':');
			}
			sb.append(lines[i]);
			s[i] = sb.toString();
		}
		return s;
	}

	public DbItemParse<? extends DbItem> getBaseObject() {
		DbItemParse<? extends DbItem> base = this;
		DbItemParse<? extends DbItem> father = base.getFather();
		while (father != null) {
			// Returns the ancestor right below the Database. With no Database among the fathers,
			// it returns the topmost logical ancestor.
			if (father.getDbItem() instanceof Database) {
				break;
			}
			base = father;
			father = base.getFather();
		}
		return base;
	}

	public static String getBaseName(String sort) {
		int i = sort.indexOf('/', 0);
		// Returns the text up to the second '/', e.g. "10/t/3/c/" gives "10/t"; with fewer than
		// two slashes the whole string is returned.
		i = sort.indexOf('/', i + 1);
		if (i < 0) {
			return sort;
		} else {
			return sort.substring(0, i);
		}
	}

	@SuppressWarnings("unchecked")
	public boolean write(final PrintWriter out, final boolean rephrased, final String[] objects, final boolean generateItems)
			throws IOException, ParseException {
		DbItemParse<? extends DbItem> base;
		String id;

		List<Token> ta = itsTokenSource;

		Token.reParent(ta);
		if (!rephrased) {
			if (!itsDbItem.rephrase(this)) {
				return false;
			}
			// An item without a logical father (the root) is rephrased or normalized but never
			// written.
			if (getFather() == null) {
				return true;
			}
			Token.reParent(ta);
		}

		// Normalize runs even when rephrased is true, and also for processed items.
		itsDbItem.normalize(this, generateItems);
		if (getFather() == null) {
			return true;
		}
		base = getBaseObject();
		DbItemParse<? extends DbItem>[] swap = base.findDown(Swap.class, 1);
		id = base.getId();
		// Processed items are normalized but never written.
		if (!itsIsProcessed) {
			if (id != null && id.length() > 0) {
				// With an object filter, only objects with a non empty base id that match the
				// filter are written; an empty filter writes all.
				if (objects != null && objects.length != 0) {
					if (!getDbItem().matchObject(this, objects)) {
						return true;
					}
				}
			}

			if (out != null) {
				// Lines are written in swapped form when the base object has a Swap child.
				String[] sa = toLines(swap.length > 0);
				if (sa != null) {
					for (String s : sa) {
						out.println(s);
					}
				}
			}
		}
		return true;
	}

	public final boolean substitute(final Map<String, String> subst) {
		boolean changed = false;
		Tokenizer tk = getTokenizer();
		Token t;
		Token tm = tk.createToken();
		for (int i = 0; i < itsTokenSource.size(); i++) {
			t = itsTokenSource.get(i);
			if (t.isStartMark()) {
				// Sets a fixed flag bit on the mark's attribute id before it is turned into a
				// keyword token; substring(1) drops the first character of the keyword text.
				int markId = t.getAttrId() | 0x4000000;
				int j = i;
				while (j < itsTokenSource.size()) {
					if (itsTokenSource.get(j).isEndMark()) {
						break;
					}
					j++;
				}
				if (j < itsTokenSource.size()) {
					// Includes the END mark in the text passed to Substitute; when no END mark is
					// found, the text runs to the end of the list.
					j++; // Pass past END mark
				}
				String kwValue = tk.toString(itsTokenSource, i, j);

				tk.setTokenFromKeyword(tm, markId);
				String mark = tm.getValue().substring(1);

				String newVal = Substitute.substitute(this, mark, kwValue, subst);
				if (newVal != null) {
					// Tokenbuffer changed.
					itsTokenSource.subList(i, j).clear();
					itsTokenSource.add(i, tk.setToken(newVal));
					changed = true;
				}
			}
		}
		return changed;
	}

	public final Database getDatabaseItem() {
		return getDatabase().getDbItem();
	}

	public final DatabaseParse getDatabase() {
		final DbItemParse<? extends DbItem> r = getRoot();
		if (!(r instanceof DatabaseParse)) {
			throw new RuntimeException("Root is not a Database but a " + r.getDbItem() + " dbItem " + r.getDbItem());
		}
		return (DatabaseParse) r;
	}

	public void setLineCol(final String filename, final int line, final int col) {
		itsFilename = filename;
		itsLine = line;
		itsColumn = col;
	}

	public Tokenizer getTokenizer() {
		return itsDbItem.getDatabase().getTokenizer();
	}

	public String getSource() {
		int f = itsFormat;
		// Clears format bit 8 for this output only; itsFormat stays unchanged.
		f &= ~8;
		// The mask 8 is FORMAT_MARKER (1 << 3), so getSource always renders without that flag.
		return getTokenizer().toStringAll(getTokenSource(), f);
	}

	public void dumpTree(final String prefix) {
		log.fine("Dump:" + prefix + this);
		for (DbItemParse<? extends DbItem> i : itsChilds) {
			i.dumpTree(prefix + " ");
		}
	}

	public void dumpTree() {
		dumpTree("");
	}

	public final void setDiff(int bits) {
		if (!getDatabase().isDestination()) {
			throw new RuntimeException("setDiff only on destination item:" + getSource());
		}
		// With assertions enabled, a destination item must have a diff item from the other
		// database before any diff call.
		assert !getDiffItem().getDatabase().isDestination();
		// Once DROP or CREATE is set, later DROP or CREATE bits are ignored; all other bits still
		// accumulate.
		if ((itsDiff & (CREATE_DROP | CREATE_CREATE)) != 0) {
			// For example, when DROP is already set, setDiff(CREATE_CREATE | CREATE_MODIFY) adds
			// only MODIFY.
			bits &= ~(CREATE_DROP | CREATE_CREATE);
		}
		itsDiff |= bits;
	}

	public final boolean isDiff(final int bits) {
		if (!getDatabase().isDestination()) {
			throw new RuntimeException("Check for diff on destination only");
		}
		assert !getDiffItem().getDatabase().isDestination();
		return (itsDiff & bits) != 0;
	}

	public final boolean isAlterDiff(final int bits) {
		if (!getDatabase().isDestination()) {
			throw new RuntimeException("Check for diff on destination only");
		}
		assert !getDiffItem().getDatabase().isDestination();
		return (getAlterDiff() & bits) != 0;
	}

	public final int getAlterDiff() {
		// Works out sub object and dependent changes only once, marked with
		// CREATE_CHECK_DEPENDENT, and only when no drop, create or modify is set yet.
		if ((itsDiff & (CREATE_DROP | CREATE_CREATE | CREATE_MODIFY | CREATE_CHECK_DEPENDENT)) == 0) {
			itsDiff |= CREATE_CHECK_DEPENDENT;
			if (getDbItem().subObjectChanged(this)) {
				itsDiff |= CREATE_MODIFY;
			} else if (getDbItem().dependingObjectChanged(this)) {
				itsDiff |= CREATE_RECREATE_DEPENDENT_OBJECT;
			}
		}
		if ((itsDiff & CREATE_RECREATE_DEPENDENT_OBJECT) != 0) {
			// A dependent recreate is reported as drop plus create and keeps only the recreate,
			// move and modify bits of the stored diff. The & binds before the |.
			return CREATE_CHECK_DEPENDENT | CREATE_RECREATE_DEPENDENT_OBJECT | CREATE_CREATE | CREATE_DROP | itsDiff
					& (CREATE_RECREATE | CREATE_MOVE | CREATE_MODIFY);
		}
		return itsDiff;
	}

	protected void moveDirective(final DbItemParse<? extends DbItem> newItem) {
		DbItemParse<? extends DbItem>[] swap = findDown(Swap.class, 1);
		if (swap.length > 0) {
			// A swap child is handed to newItem, not kept here.
			swap[0].moveTo(newItem);
		}
		DbItemParse<? extends DbItem>[] cond = findDown(Condition.class, 1);
		if (cond.length > 0) {
			// Moving a child under its own father adds it again and then removes the first
			// occurrence, so the condition and generated children end up last among the children.
			cond[0].moveTo(this);
		}
		DbItemParse<? extends DbItem>[] gen = findDown(Generated.class, 1);
		if (gen.length > 0) {
			gen[0].moveTo(this);
		}
	}

	@SuppressWarnings("unchecked")
	public void addAll(final List<DbItemParse<? extends DbItem>> c, final boolean checkCondition, final PrintWriter err) {
		if (!itsIsProcessed) {
			if (checkCondition) {
				DbItemParse<? extends DbItem>[] conds = findDown(Condition.class, 1);
				if (conds.length > 0) {
					// A false condition takes this item and its whole subtree out of the tree, and
					// none of its children are collected.
					if (!((Condition) conds[0].getDbItem()).evaluate(conds[0], err)) {
						remove();
						return;
					}
				}
				final String id = getId();
				if (id != null) {
					// A '%' marks the start of a condition hash in the id.
					int i = id.indexOf('%');
					if (i >= 0) {
						// Cuts the condition hash from the id, then stores the full sort string
						// without its condition parts so it will not be rebuilt.
						setId(getId().substring(0, i));
					}
					if (id != null) {
						itsFullSort = removeCondition(getSorted());
					}
				}
			}
			if (!(this instanceof DatabaseParse)) {
				// Items are collected depth first in child order, parent before children. The root
				// DatabaseParse is never added.
				c.add(this);
			}
		}
		// Iterates over a copy because a child may remove itself from this list when its condition
		// is false.
		for (final DbItemParse<? extends DbItem> i : itsChilds.toArray(new DbItemParse[0])) {
			i.addAll(c, checkCondition, err);
		}
	}

	/**
	 * Escapes ':', '%' and line breaks so a value fits in one ':' separated field of one line;
	 * unprotect reverses it.
	 */
	public static String protect(final String s) {
		// For example, "a:b%" becomes "a%cb%%".
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < s.length(); i++) {
			switch (s.charAt(i)) {
			case ':':
				sb.append("%c");
				break;
			case '%':
				sb.append("%%");
				break;
			case '\n':
				sb.append("%n");
				break;
			case '\r':
				sb.append("%r");
				break;
			default:
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	public static String unprotect(final String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A '%' at the end is kept as it is; an unknown escape keeps the character after '%'
			// and drops the '%'.
			if (c == '%' && i + 1 < s.length()) {
				switch (s.charAt(++i)) {
				case 'c':
					c = ':';
					break;
				case 'n':
					c = '\n';
					break;
				case 'r':
					c = '\r';
					break;
				case '%':
					c = '%';
					break;
				default:
					c = s.charAt(i);
					break;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public String getDbType() {
		return itsDbItem.getDbType();
	}

	public static StringDbItemParse fromString(final String s, final DatabaseParse database,
			StringDbItemParse latest, final StringBuilder nextSource) {
		String[] sa = null;
		DbItemParse<? extends DbItem> aItem;

		if (s != null) {
			// Splits into nine fields in the order toLines writes them: sort, generated, type, sub
			// sort, name, filename, line, column, source.
			sa = DbItem.splitString(s, 9, ':');
			// Only the name is unprotected here. The id is unprotected further down, and the
			// filename is kept as it is.
			sa[4] = unprotect(sa[4]);
		}

		if (latest != null) {
			DbItemParse<? extends DbItem> dbItem = latest.getDbItemParse();
			if (sa != null && latest.isSameSort(sa[0]) && latest.isSameDbType(sa[2])) {
				// A different generated flag on the next line always ends the current object, even
				// when sort and type match.
				if (!dbItem.itsGenerated.equals(sa[1])) {
					return latest; // Change in Generated
				}
				// Lines with the same sort and type belong to the current object when the name
				// matches or the line is generated; only the next line of a source of several
				// lines (numbered 00001, 00002, ...) adds to it. A line that starts the object
				// again, as an object defined twice does, adds nothing.
				if (latest.isSameName(sa[4]) || sa[1].charAt(0) != ' ') {
					if (dbItem.itsSubSort == null || sa[3].length() != 5
							|| Integer.parseInt(sa[3]) != nextSource.chars().filter(c -> c == '\n').count() + 1) {
						return latest;
					}
					nextSource.append('\n');
					nextSource.append(sa[8]);
					return latest;
				}
			}
			// The finished object gets its collected source parsed into tokens here, and the
			// buffer is then emptied for the next object.
			List<Token> tok;
			// The previous object's collected text becomes its tokens only when a line for another
			// object, or the end (null), arrives.
			tok = Parser.parse(database.getTokenizer(), nextSource.toString());
			dbItem.itsTokenSource.addAll(tok);
			nextSource.setLength(0);
		}
		if (sa == null) {
			return null;
		}
		DbItem c = database.getDatabase().getDatabaseItem().getDbItemClass(sa[2]);
		if (c == null) {
			throw new RuntimeException("Hittar inte klass " + sa[2] + " database " + database.getClass().getName());
		}
		// The item is created without a father; the caller must attach it.
		aItem = Database.Factory.createDbItemParse(c, null);
		aItem.itsGenerated = sa[1];
		if (sa[3].length() > 0) {
			aItem.itsSubSort = Integer.valueOf(sa[3]);
		}
		aItem.itsName = sa[4];
		aItem.itsFilename = sa[5];
		try {
			aItem.itsLine = Integer.valueOf(sa[6]);
			aItem.itsColumn = Integer.valueOf(sa[7]);
		} catch (NumberFormatException ex) {
			aItem.itsLine = 0;
			aItem.itsColumn = 0;
		}
		nextSource.append(sa[8]);
		// The sort ends in "sort/id/", so after splitting on '/' the id is second last and its
		// sort number third last, e.g. "10/s/20/t/" gives id "t" and sort 20.
		String[] sortArr = sa[0].split("/");
		// A sort with fewer than three parts leaves the id null.
		if (sortArr.length > 2) {
			aItem.itsId = unprotect(sortArr[(sortArr.length) - 2]);
			try {
				// A sort part that is not a number leaves the sort number from the item
				// constructor in place.
				aItem.itsSort = Integer.valueOf(sortArr[(sortArr.length) - 3]);
			} catch (NumberFormatException ex) {
			}
		}
		latest = new StringDbItemParse(aItem, sa[0]);
		log.fine("Skapat objekt från fil:" + latest);
		return latest;
	}

	public Exception getCreated() {
		return itsCreated;
	}

	public static String removeCondition(final String fullSort) {
		if (fullSort == null) {
			return null;
		}
		// Without any '%' the string is returned as it is.
		int i = fullSort.indexOf("%");
		if (i < 0) {
			// make quick shure there's something to do
			return fullSort;
		}
		StringBuilder sort = new StringBuilder(fullSort);
		// Searches again from the start after every delete, because deleting shifts later
		// positions.
		while (i >= 0) {
			int j = sort.indexOf("/", i);
			if (j >= 0) {
				// Deletes from each '%' up to but not including the next '/', so "3/t%%ab12/"
				// becomes "3/t/"; a '%' with no later '/' stops the loop and is kept.
				sort.delete(i, j);
				i = sort.indexOf("%");
			} else {
				i = -1;
			}
		}
		return sort.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName());
		sb.append(" dbItem:").append(getDbItem().getClass().getSimpleName());
		sb.append(" id:").append(getId());
		if (getName() != null) {
			sb.append(" name:").append(getName());
		}
		// The diff flags are shown in binary.
		sb.append(" diff:").append(Integer.toBinaryString(itsDiff));
		return sb.toString();
	}

	@Override
	public int compareTo(final DbItemParse<? extends DbItem> o) {
		// Throws NullPointerException when either id is null.
		return getId().compareTo(o.getId());
	}

}
