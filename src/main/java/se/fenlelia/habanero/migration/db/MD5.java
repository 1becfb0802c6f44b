/*
 * Holds a checksum as its first source token and compares checksums in diffMd5Sum. normalize gives
 * every MD5 item the id "0" and no name. It has no dump output, never starts from parsed source,
 * and getGenSrcOrder throws if generation reaches it.
 */
package se.fenlelia.habanero.migration.db;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.util.Token;

public class MD5 extends DbItem {

	public MD5(final Database theDb) {
		super(theDb, "MD5SUM", "MD5Sum");
	}

	@Override
	public int getSort() {
		return 2;
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		throw new RuntimeException("Should not happen " + getClass());
	}

	@Override
	public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
		ip.setId("0"); // Force one md5sum item
		ip.setName(null);
	}

	@Override
	public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
		return -2;
	}

	/**
	 * Returns true when a diff item exists and either stored checksum is missing or differs from
	 * the first token of the matching side's first MD5 child; with no diff item it returns false.
	 */
	public static boolean diffMd5Sum(final DbItemParse<? extends DbItem> item, final String type, final String baseobject, final String subobject) {
		if (item.getDiffItem() != null) {
			// Reference data is looked up on the diff item with "null" as its second key; the
			// first match's extra info holds the from checksum and its info holds the to checksum.
			final DbItemParse<ReferenceData>[] refData = ReferenceData.findReferenceData(item.getDiffItem(), type, "null", baseobject, subobject);
			DbItemParse<? extends DbItem> md5DbFrom = null;
			DbItemParse<? extends DbItem> md5DbTo = null;
			if (refData != null && refData.length > 0) {
				md5DbFrom = refData[0].getDbItem().getExtrainfo(refData[0]);
				md5DbTo = refData[0].getDbItem().getInfo(refData[0]);
			}
			final DbItemParse<? extends DbItem>[] md5SrcFrom = item.getDiffItem().findDown(MD5.class, 1);
			final DbItemParse<? extends DbItem>[] md5SrcTo = item.findDown(MD5.class, 1);
			// The from checksum is checked against the diff item's own MD5 child, the to checksum
			// against this item's.
			if (md5DbFrom == null || !md5DbFrom.getTokenSource().get(0).getValue().equals(md5SrcFrom[0].getTokenSource().get(0).getValue())) {
				return true;
			} else if (md5DbTo == null || !md5DbTo.getTokenSource().get(0).getValue().equals(md5SrcTo[0].getTokenSource().get(0).getValue())) {
				return true;
			}
		}
		return false;
	}

}
