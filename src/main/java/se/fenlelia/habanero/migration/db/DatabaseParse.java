/*
 * Holds the root parse node for one database, with its settings and shared lookup state, and
 * writes the whole parse tree in rounds. The settings are the statement delimiter, two connection
 * infos that fall back to each other, and the names and version. Variables, a prefixed key cache,
 * engine values and protect patterns are kept in maps that are created only when first needed. The
 * constructor adds DBFILE and FINAL child parses. writeTree gathers items with addAll and writes
 * each unprocessed one, optionally fetching reference data first and diffing it. It repeats for up
 * to ten rounds while new items keep appearing.
 */
package se.fenlelia.habanero.migration.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import se.fenlelia.habanero.migration.DatabaseInfo;
import se.fenlelia.habanero.migration.DzoProperties;
import se.fenlelia.habanero.migration.process.MigrationTarget;
import se.fenlelia.habanero.migration.process.ProcessDiff;
import se.fenlelia.habanero.migration.process.ProcessStage;
import se.fenlelia.habanero.migration.util.CollectionReader;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Token;

public abstract class DatabaseParse extends DbItemParse<Database> {

	private static Logger log = Logger.getLogger(DatabaseParse.class.getName());
	/**
	 * Key prefixes for the one shared cache map, followed by a table name; update-column keys also
	 * append ':' and the column, so "REFCOL:U" + "T" + ':' + "C" gives "REFCOL:UT:C".
	 */
	public static final String CACHE_PREFIX_TABLE = "TAB:";
	private static final String CACHE_PREFIX_REFERENCE = "REF:";
	private static final String CACHE_PREFIX_REFDATA_DELETE = "REFCOL:D";
	private static final String CACHE_PREFIX_REFDATA_INSERT = "REFCOL:I";
	private static final String CACHE_PREFIX_REFDATA_UPDATE_COLUMN = "REFCOL:U";

	/**
	 * isExecute compares token values with this; setting it to null makes isExecute return false
	 * for every token.
	 */
	private String itsDelimiter = ";";
	private boolean itsIsDestination = false;
	private DatabaseInfo itsDbInfo;
	private DatabaseInfo itsDbaDbInfo;
	private String itsApplName;
	private String itsDbName;
	private String itsSchemaName;
	private String itsDatabaseVersion;
	private boolean itsDumpReferenceData;
	/**
	 * These four maps stay null until a method first writes to them, so their readers must handle
	 * the null case.
	 */
	private Map<String, Object> itsCache = null;
	private Map<String, String> itsVariables = null;
	private Map<String, String> itsEngineVariables = null;
	private Map<String, Pattern> itsProtect = null;

	public DatabaseParse(Database db, DbItemParse<? extends DbItem> theFather) {
		super(db, theFather);
		log.fine("create");
		Database.Factory.createDbItemParse(db.getDbItemClass("DBFILE"), this);
		Database.Factory.createDbItemParse(db.getDbItemClass("FINAL"), this);
	}

	/**
	 * On the first call this builds a name-to-value map from the EngineInfo parses that findDown
	 * returns, using each one's first source token. Later calls reuse that map, so engine items
	 * added afterwards are not seen. A duplicate name keeps the last value, and an unknown name
	 * gives null.
	 */
	public String getEngineValue(String name) {
		if (itsEngineVariables == null) {
			itsEngineVariables = new HashMap<>();
			DbItemParse<?>[] engineValues = findDown(EngineInfo.class, 1);
			for (DbItemParse<?> engineValue : engineValues) {
				itsEngineVariables.put(engineValue.getName(), engineValue.getTokenSource().get(0).getValue());
			}
		}
		return itsEngineVariables.get(name);
	}

	public void putValue(String key, String value) {
		getValues().put(key, value);
	}

	/**
	 * Unlike getValues, this does not create the map and returns null while nothing has been
	 * stored.
	 */
	public String getValue(String key) {
		if (itsVariables == null) {
			return null;
		}
		return itsVariables.get(key);
	}

	public Map<String, String> getValues() {
		if (itsVariables == null) {
			itsVariables = new HashMap<String, String>();
		}
		return itsVariables;
	}

	public void putCacheValue(String key, Object value) {
		if (itsCache == null) {
			itsCache = new HashMap<String, Object>();
		}
		itsCache.put(key, value);
	}

	public Object getCacheValue(String key) {
		if (itsCache == null) {
			return null;
		}
		return itsCache.get(key);
	}

	/**
	 * Returns null until putCacheValue has run at least once.
	 */
	public Map<String, Object> getCache() {
		return itsCache;
	}

	/**
	 * Adds a regular expression; object names matching it count as protected.
	 * @param pattern
	 */
	public void addProtect(String pattern) {
		if (itsProtect == null)  {
			itsProtect = new HashMap<String, Pattern>();
		}
		// Patterns are keyed by their source text, so adding the same expression twice compiles
		// and stores it only once.
		if( !itsProtect.containsKey(pattern)) {
			itsProtect.put(pattern, Pattern.compile(pattern));
		}
	}

	/**
	 * Uses matches(), so a pattern must cover the whole name: "TMP_.*" matches "TMP_A" but not
	 * "X_TMP_A".
	 */
	public boolean isProtected(String obj) {
		if (itsProtect == null)  return false;
		for( Pattern p : itsProtect.values() ) {
			if( p.matcher(obj).matches() ) return true;
		}
		return false;
	}

	public void setApplicationName(String applName) {
		itsApplName = applName;
	}

	public String getApplicationName() {
		return itsApplName;
	}

	public void setDumpReferenceData(boolean dump) {
		itsDumpReferenceData = dump;
	}

	public boolean getDumpReferenceData() {
		return itsDumpReferenceData;
	}

	/**
	 * A second call with the same table name replaces the earlier token list, because the cache
	 * key is the same.
	 */
	public synchronized void addReferenceTable(String tableName, List<Token> tok) {
		putCacheValue(CACHE_PREFIX_REFERENCE + tableName, tok);
	}

	/**
	 * Collects every cached entry whose key has the reference prefix; the order follows HashMap
	 * iteration and is not defined.
	 */
	public List<List<Token>> getReferenceTable() {
		List<List<Token>> tables = new ArrayList<List<Token>>();
		if (itsCache != null) {
			for (String s : itsCache.keySet()) {
				if (s.startsWith(CACHE_PREFIX_REFERENCE)) {
					@SuppressWarnings("unchecked")
					List<Token> tokens = (List<Token>) itsCache.get(s);
					tables.add(tokens);
				}
			}
		}
		return tables;
	}

	public void addReferenceInsert(String table) {
		// Only the presence of the key matters; the isReference... checks test for non-null, not
		// for the Boolean value.
		putCacheValue(CACHE_PREFIX_REFDATA_INSERT + table, Boolean.TRUE);
	}

	public boolean isReferenceInsert(String table) {
		return getCacheValue(CACHE_PREFIX_REFDATA_INSERT + table) != null;
	}

	public void addReferenceDelete(String table) {
		putCacheValue(CACHE_PREFIX_REFDATA_DELETE + table, Boolean.TRUE);
	}

	public boolean isReferenceDelete(String table) {
		return getCacheValue(CACHE_PREFIX_REFDATA_DELETE + table) != null;
	}

	public void addReferenceUpdateColumn(String table, String column) {
		putCacheValue(CACHE_PREFIX_REFDATA_UPDATE_COLUMN + table + ':' + column, Boolean.TRUE);
	}

	public boolean isReferenceUpdateColumn(String table, String column) {
		return getCacheValue(CACHE_PREFIX_REFDATA_UPDATE_COLUMN + table + ':' + column) != null;
	}

	public void setDelimiter(String del) {
		itsDelimiter = del;
	}

	public String getDelimiter() {
		return itsDelimiter;
	}

	public boolean isExecute(Token tok) {
		if (itsDelimiter != null) {
			return itsDelimiter.equals(tok.getValue());
		} else {
			return false;
		}
	}

	public void setDatabaseInfo(DatabaseInfo dbInfo) {
		itsDbInfo = dbInfo;
	}

	public DatabaseInfo getDumpDatabaseInfo() {
		return getDbaDatabaseInfo();
	}

	/**
	 * Each of the two infos falls back to the other, so the result is null only when neither has
	 * been set.
	 */
	public DatabaseInfo getDatabaseInfo() {
		if (itsDbInfo == null) {
			return itsDbaDbInfo;
		}
		return itsDbInfo;
	}

	public void setDbaDatabaseInfo(DatabaseInfo dbInfo) {
		itsDbaDbInfo = dbInfo;
	}

	public DatabaseInfo getDbaDatabaseInfo() {
		if (itsDbaDbInfo == null) {
			return itsDbInfo;
		}
		return itsDbaDbInfo;
	}

	public final void setDatabaseName(String dbName) {
		itsDbName = dbName;
	}

	public final String getDatabaseName() {
		return itsDbName;
	}

	public String getDumpObject(String obj) {
	    return getSchemaName() + '.' + obj;
	 }

	public final void setSchemaName(String theSchemaName) {
		itsSchemaName = theSchemaName;
	}

	public final String getSchemaName() {
		return itsSchemaName;
	}

	public final String getDatabaseVersion() {
		return itsDatabaseVersion;
	}

	public final void setDatabaseVersion(String theDatabaseVersion) {
		itsDatabaseVersion = theDatabaseVersion;
	}

	public void setDestination() {
		itsIsDestination = true;
	}

	public boolean isDestination() {
		return itsIsDestination;
	}

	/**
	 * Calls the full writeTree with fetchRefdata false and a null dbInfo, so no database fetch is
	 * made; any SQLException is rethrown as a RuntimeException.
	 */
	public void writeTree(PrintWriter out, boolean acceptNew, boolean rephrased, Character gen, String[] objects, PrintWriter error, boolean clearDb,
		boolean generateItems) throws IOException, ParseException {
		try {
			writeTree(out, acceptNew, rephrased, gen, objects, false, null, error, clearDb, null, null, generateItems);
		} catch (SQLException e) {
			throw new RuntimeException("Should not happen");
		}
	}

	public void writeTree(PrintWriter out, boolean acceptNew, boolean rephrased, Character gen, String[] objects, boolean fetchRefdata,
		Map<String, String> subst, PrintWriter error, boolean clearDb, DatabaseParse fromDb, DatabaseInfo dbInfo, boolean generateItems)
		throws IOException, SQLException {
		List<DbItemParse<?>> items = new ArrayList<DbItemParse<?>>();
		// This is 0, so the loop below runs only if the first addAll added at least one item.
		int sizeBeforeAdd = items.size();
		List<String> res = new ArrayList<String>();

		addAll(items, false, error);

		int cnt = 0;
		// Each round writes the pending items and then gathers more; it stops after ten rounds or
		// once a round adds nothing.
		for (int i = 0; i < 10 && items.size() > sizeBeforeAdd; i++) {

			for (int idx = 0; idx < items.size(); idx++) {
				DbItemParse<?> iter = items.get(idx);

				if (iter == null) {
					continue;
				} else if (iter.isProcessed()) {
					continue;
				}
				// Items whose root is not a DatabaseParse are set to null, and the cleanup after
				// the round removes them.
				if (!(iter.getRoot() instanceof DatabaseParse)) {
					items.set(idx, null);
					continue;
				}
				// Without acceptNew, items with no sort value are skipped and left unprocessed, so
				// the cleanup drops them from the list.
				if (!acceptNew && iter.getSorted() == null) {
					continue;
				}
				if (fetchRefdata) {
					// res is cleared and refilled only here; with a null dbInfo it stays empty and
					// no diff is run.
					if (dbInfo != null) {
						res.clear();
						iter.getDbItem().fetchFromDatabase(iter, fromDb, res, dbInfo);
					}
					if (res.size() > 0) {
						// Run the fetched lines through a diff process and write the result
						se.fenlelia.habanero.migration.process.Process proc = new se.fenlelia.habanero.migration.process.Process(ProcessStage.FILE, null, 1, null);
						MigrationTarget from = new MigrationTarget(null);
						BufferedReader rdr = new BufferedReader(new CollectionReader(res.iterator()));
						from.setFile(ProcessStage.DBSOURCE_UNSORT_UNSTRIP, fromDb.getDatabaseItem().getClass().getName(), rdr, null);
						ProcessDiff pdiff = new ProcessDiff(from);
						try {
							proc.addDiff(pdiff);
							proc.process();
							List<String> lines = from.getResult();
							// Starts at index 1, so the first result line is not written.
							for (int j = 1; j < lines.size(); j++) {
								String s = lines.get(j);
								out.println(s);
							}

						} catch (Exception e) {
							throw new RuntimeException(e);
						}

					}
					boolean isChanged = false;
					if (subst != null) {
						isChanged = iter.substitute(subst);
					}
					// normalizeAfterSubstitute runs even when there is nothing to substitute, but
					// the full normalize runs only when substitute reports a change.
					iter.getDbItem().normalizeAfterSubstitute(iter);
					if (isChanged) {
						try {
							iter.getDbItem().normalize(iter, acceptNew);
						} catch (ParseException e) {
							throw new RuntimeException(e);
						}
					}
				}
				if (gen != null) iter.setGenerated(gen);
				try {
					// rephrased takes effect only in round 0. When write returns false, i-- and
					// break cancel the loop's i++, so the same round number runs again after the
					// cleanup and addAll. This happens only if the loop condition still holds.
					// After more than 15 rounds such a failure throws.
					if (!iter.write(out, i > 0 ? false : rephrased, objects, generateItems)) {
						if (cnt > 15) {
							throw new RuntimeException("To many times " + iter.getDbItem().getClass().getName());
						}
						i--; // Retry this round
						break;
					}
				} catch (ParseException e) {
					// A ParseException is reported to error, and the item is still marked
					// processed below.
					error.println(e.getMessage());
				} catch (Throwable e) {
					// Other failures are rethrown when FULL_STACKTRACE has a value or when there
					// is no error writer; otherwise they are formatted to error.
					if (DzoProperties.FULL_STACKTRACE.getValue() != null) {
						if (e instanceof RuntimeException) {
							throw (RuntimeException)e;
						} else {
							throw new RuntimeException(e);
						}
					} else if (error == null) {
						throw new RuntimeException(e);
					} else {
						error.println(ParseException.formatAnotherException(e));
					}
				}
				iter.setIsProcessed();

			}

			// Removes null and unprocessed entries from the end backwards, so indexes not yet
			// visited stay valid. An item after a failed write is also removed here.
			for (int idx = items.size() - 1; idx >= 0; idx--) {
				if (items.get(idx) == null || !items.get(idx).isProcessed()) {
					items.remove(idx);
				}
			}
			sizeBeforeAdd = items.size();

			addAll(items, false, error);

			// When addAll found nothing new, normalizeFinal runs on every item, last to first, and
			// addAll runs again; the loop continues only if that added items.
			if (items.size() == sizeBeforeAdd) {
				for (int idx = items.size() - 1; idx >= 0; idx--) {
					DbItemParse<?> p = items.get(idx);
					p.getDbItem().normalizeFinal(p);
				}
				sizeBeforeAdd = items.size();
				addAll(items, false, error);
			}
			cnt++;
		}

		// Clear db
		if (clearDb)
			clear(false);
	}

	@Override
	public String toString() {
		return "DatabaseParse [itsDelimiter=" + itsDelimiter + ", itsIsDestination=" + itsIsDestination + ", itsDbInfo="
			+ itsDbInfo + ", itsDbaDbInfo=" + itsDbaDbInfo + ", itsApplName=" + itsApplName + ", itsDbName=" + itsDbName
			+ ", itsSchemaName=" + itsSchemaName + ", itsDatabaseVersion=" + itsDatabaseVersion + ", itsDumpReferenceData="
			+ itsDumpReferenceData + ", itsCache=" + itsCache + ", itsVariables=" + itsVariables + ", itsEngineVariables=" + itsEngineVariables
			+ ", itsProtect=" + itsProtect + "]" + super.toString();
	}
}
