/*
 * Base class for schema items, registered under the kind SCHEMA. It has no dump and a fixed sort,
 * writes its XML with order 2 whatever is asked, and skips diff XML when isAlterDiff(1) holds. A
 * static helper writes the revision directive lines for a database dump.
 */
package se.fenlelia.habanero.migration.db;

import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.gen.GenXml;

public abstract class Schema extends DbItem {
	public Schema(final Database theDb) {
		super(theDb, "SCHEMA", "Schema", -2);
	}

	@Override
	public void dump(final DatabaseParse database, final DatabaseConnection c,
			final String[] object, final List<String> res) throws SQLException {
	}

	@Override
	public int getSort() {
		return 33;
	}

	@Override
	public String getGenXmlSort(final DbItemParse<? extends DbItem> item, final int order) {
		return super.getGenXmlSort(item, 2);
	}

	@Override
	public void genDiffXml(final GenXml gen, final DbItemParse<? extends DbItem> item) {
		// When isAlterDiff(1) holds, no XML at all is produced for this item.
		if (!item.isAlterDiff(1))
			super.genDiffXml(gen, item);
	}

	/**
	 * The last segment of the package name tags the revision: for package "x.y.z" and revision
	 * "R", it adds "5dbrevision0:#swap" and "5dbrevision1:#revision 'db' 'z:R'".
	 */
	public static void writeReferenceDatabaseRevision(final DatabaseParse db, final String revision, final List<String> res) {
		final String packName = db.getClass().getPackage().getName();
		final String[] pack = packName.split("\\.");
		final String sort = "5dbrevision";
		res.add(sort + "0:#swap");
		res.add(sort + "1:#revision 'db' '" + pack[pack.length - 1] + ':' + revision + "'");
	}
}
