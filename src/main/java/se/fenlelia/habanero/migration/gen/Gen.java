/*
 * Base class for output generators. Each generator writes every line of generated source to a
 * shared PrintWriter, with a sortable key in front, so the output can later be sorted and split
 * again at the first ':'. write fills in a missing sort from the subclass's getSort and a missing
 * subSort, then calls the overridable putInside, which ends in the final seven-argument putInside
 * that does the printing. setOut must be called before anything is written. getClass looks up a
 * generator class by name, and the doc methods write documentation sections built from sample
 * schema files.
 */
package se.fenlelia.habanero.migration.gen;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import se.fenlelia.habanero.migration.DocConst;
import se.fenlelia.habanero.migration.Dzo;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.ReferenceData;
import se.fenlelia.habanero.migration.util.ArgumentException;
import se.fenlelia.habanero.migration.util.DzoFile;

public abstract class Gen {

	/**
	 * Every key-prefixed line is printed here; it stays null until setOut is called.
	 */
	private PrintWriter itsOutput;

	/**
	 * By default every argument is rejected; a subclass that takes arguments overrides this.
	 */
	public void setArg(String arg, String value) {
		throw new IllegalArgumentException("Cannot set argument " + arg + " to :" + value + ":");
	}

	public final void putInside(DbItemParse<? extends DbItem> item, int order, String sc, String source, String subSort) {
		putInside(item, order, sc, source, subSort, 0);
	}

	public void putInside(DbItemParse<? extends DbItem> item, int order, String sc, String source, String subSort, int indent) {
		putInside(item, order, sc, source, subSort, '\0', indent);
	}

	/**
	 * Each line is printed as protect(sc + "/" + subSort), then "/" and a zero-padded line index
	 * when there is more than one line, then the generator type on first-line sorts, then the
	 * optional suffix, then ':', then the protected indent tabs, then the line text.
	 */
	public final void putInside(DbItemParse<? extends DbItem> item, int order, String sc, String source, String subSort, char sortSuffix,
			int indent) {
		String sort = sc + "/" + subSort;
		String[] lines = source.split("\n");
		// sc is sort order

		String genType = "";
		StringBuilder id = null;

		// Only sorts that isFirstLine accepts get ";<generator simple name>;<database class name>"
		// added to their key.
		if (isFirstLine(sort)) {
			genType = ";" + getClass().getSimpleName() + ";" + item.getDatabase().getClass().getName();
		}
		if (indent > 0) {
			id = new StringBuilder();
			for (int i = 0; i < indent; i++) {
				id.append("\t");
			}
		}
		// ladd gives the line number suffix a fixed width so the lines sort as strings
		int ladd = 0;
		if (lines.length > 0) {
			ladd = 10;
			if (lines.length > 10) {
				ladd = 100;
				if (lines.length > 100) {
					ladd = 1000;
					if (lines.length > 1000) {
						ladd = 10000;
					}
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			sb.setLength(0);
			sb.append(DbItemParse.protect(sort));
			// A single line gets no index, so its key is just the sort.
			if (lines.length > 1) {
				sb.append('/');
				sb.append(Integer.toString(ladd + i).substring(1));
			}
			sb.append(genType);
			if (sortSuffix != 0) {
				sb.append(sortSuffix);
			}

			// The ':' ends the key, and splitFromFile-style readers split at it, so the indent is
			// placed after it as part of the text.
			sb.append(':');
			if (id != null) {
				sb.append(DbItemParse.protect(id.toString()));
			}
			itsOutput.println(sb.toString() + lines[i]);
		}
	}

	protected abstract void genDiff(DbItemParse<? extends DbItem> ann);

	/**
	 * This only acts when the item's parent is the database. For each ANNOTP reference-data row
	 * that matches the item's name, it builds an ANNOTP item from the row, moves it under the item
	 * (or under the named sub-object), then hands it to genDiff.
	 */
	protected void moveAnnotationsToObject(DbItemParse<? extends DbItem> item) {
		DbItemParse<? extends DbItem> father = item.getFather();
		// table level
		if (father instanceof DatabaseParse) {
			DbItemParse<ReferenceData>[] refs = ReferenceData.findReferenceData(father, "ANNOTP", null, item.getName(), null);
			if (refs != null) {
				for (DbItemParse<ReferenceData> ref : refs) {
					DbItemParse<? extends DbItem> ann = Database.createItem((DatabaseParse) father, "ANNOTP");
					// Token 2 of the row supplies the new annotation's id, and the id is also used
					// as its name.
					ann.setId(ref.getTokenSource().get(2).getValue());
					ann.setName(ann.getId());
					DbItemParse<? extends DbItem> info = ref.getDbItem().getInfo(ref);
					ann.addSource(info.getTokenSource());
					// 6 is the subobject (if not set it is null)
					String subobject = ref.getTokenSource().get(6).getValue();
					DbItemParse<? extends DbItem> anndest = item;
					// The literal text "null" means no sub-object. If the sub-object id is not
					// found, the annotation stays on the item itself.
					if (!"null".equals(subobject)) {
						DbItemParse<? extends DbItem> idItem = item.findDownId(DbItem.class, subobject, 99);
						if (idItem != null) {
							anndest = idItem;
						}
					}
					ann.moveTo(anndest);
					genDiff(ann);
				}
			}
		}
	}

	/**
	 * The previous writer is flushed before it is replaced, so buffered lines reach it; it is not
	 * closed.
	 */
	public final void setOut(PrintWriter out) {
		if (itsOutput != null) {
			itsOutput.flush();
		}
		itsOutput = out;
	}

	public PrintWriter getOut() {
		return itsOutput;
	}

	public boolean isEvaluate() {
		return false;
	}

	/**
	 * diff generates diff statement(s) for the database object (table/index/...).
	 */
	public abstract void diff(DbItemParse<? extends DbItem> item);

	/**
	 * Returns the sort string for output given a db object
	 */
	public abstract String getSort(DbItemParse<? extends DbItem> item, int order);

	/**
	 * A null sort is taken from getSort and a null subSort becomes "1". The call goes through the
	 * overridable putInside, so subclasses can rewrite the key first.
	 */
	public final void write(DbItemParse<? extends DbItem> item, int order, String sort, String source, String subSort, int indent) {
		if (sort == null) {
			sort = getSort(item, order);
		}
		if (subSort == null) {
			subSort = "1";
		}
		putInside(item, order, sort, source, subSort, indent);
	}

	/**
	 * Returns null when no class is found. s must not be empty, because its first character is
	 * upper-cased.
	 */
	public static Class<? extends Gen> getClass(String s, Database db) {
		Class<? extends Gen> cl = null;
		cl = tryClass(s);
		String cn = null;
		if (cl == null) {
			// For example, "alter" becomes ".GenAlter", which is then tried in the database's
			// package and in this package.
			cn = ".Gen" + s.substring(0, 1).toUpperCase() + s.substring(1);
			// The database's package is tried only when a database is given.
			if (db != null) {
				String p = db.getClass().getPackage().getName();
				cl = tryClass(p + cn);
			}
		}
		// When s resolves directly, cn stays null, but this block is skipped because cl is already
		// set.
		if (cl == null) {
			String p = Gen.class.getPackage().getName();
			cl = tryClass(p + cn);
		}
		return cl;
	}

	public void checkParams() throws ArgumentException {
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Gen> tryClass(String s) {
		try {
			Class<Gen> cl = (Class<Gen>) Class.forName(s);
			return cl;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * True only when s starts with one or more '0' characters followed by a digit from 1 to 9. For
	 * example, "03/1" is true, while "13/1", "00/x" and "0" are false.
	 */
	public static boolean isFirstLine(String s) {
		char brc = 0;
		int i = 0;
		for (i = 0; i < s.length() && (brc = s.charAt(i)) == '0'; i++) {
		}
		return i > 0 && brc > '0' && brc <= '9';
	}

	/**
	 * Opens the output file on first use, then prints out[1] after its first ':'. If there is no
	 * ':', indexOf gives -1 and the whole string is printed.
	 */
	public void beutify(String[] out, String outFilename) throws IOException {
		if (getOut() == null) {
			setOut(DzoFile.openOutputFile(outFilename));
		}
		int pos = out[1].indexOf(':');
		getOut().println(out[1].substring(pos + 1));
	}

	private static final File FILE_SOURCE = new File("../srcgen/samples/file2.sql");

	private static final File FILE_DEST = new File("../srcgen/samples/file3.sql");

	public static void doc(PrintWriter wr) throws IOException {
		wr.println("<section>");
		wr.println("<para>In the examples for different output types the following file(s) is used.");
		wr.println("When comparing files (output type <filename>alter</filename> and <filename>diff</filename>)");
		wr.println("both files are used, in the other output types only the last file is used:");
		wr.println("</para>");

		DocConst.writeFile(wr, FILE_SOURCE, "<filename>" + FILE_SOURCE.getName() + "</filename> (represents fromSchema)");
		DocConst.writeFile(wr, FILE_DEST, "<filename>" + FILE_DEST.getName() + "</filename> (represents toSchema)");

		// Runs the external diff command on the two sample files, and its standard output becomes
		// the "Difference" listing.
		Process p = Runtime.getRuntime().exec(new String[] { "diff", FILE_SOURCE.getAbsolutePath(), FILE_DEST.getAbsolutePath() });
		BufferedReader r = null;
		StringBuilder sb;
		String line;
		try {
			r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			sb = new StringBuilder();
			while ((line = r.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
			wr.println("<para>The difference between these file (in unix diff(1) format):");
			wr.println("</para>");
			DocConst.writeFile(wr, sb.toString(), "Difference");
		} finally {
			if (r != null) {
				r.close();
			}
			// The closing tag is written even when reading the diff output fails, so the section
			// is always closed.
			wr.println("</section>");
		}

	}

	/**
	 * Builds command-line arguments and runs the main program so that it writes
	 * example-<type>.txt, then embeds that file in a section.
	 */
	protected static void doc(PrintWriter wr, String type, String description, boolean compare, String[] schemaArgs) throws IOException {
		List<String> arg = new ArrayList<>();
		arg.add("-g" + type);
		arg.add("-operson");

		arg.add("-fUsersReference/genincl/example-" + type + ".txt");
		if (schemaArgs != null) {
			for (String s : schemaArgs) {
				arg.add(s);
			}
		}
		// The source file is added before the destination file, so it is read as fromSchema when
		// two schemas are compared.
		if (compare) {
			arg.add("src;mysql;" + FILE_SOURCE);
		}
		arg.add("src;mysql;" + FILE_DEST);

		Dzo.main(arg.toArray(new String[] {}));
		wr.println("<section>");
		wr.println("<indexterm><primary>output type</primary><secondary>" + type + "</secondary></indexterm>");
		wr.println("<title>Output type " + type + "</title>");

		wr.println(description);
		DocConst.writeFile(wr, new File("UsersReference/genincl/example-" + type + ".txt"), null);
		wr.println("</section>");

	}
}
