/*
 * Upper-cases the original text of a keyword used as an identifier and otherwise uses the normal
 * value.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import se.fenlelia.habanero.migration.util.Token;

public class HsqldbToken extends Token {
	@Override
	public String getNormalizedValue() {
		if (isKeyword() && getIsIdentifier())
			return getOrgValue().toUpperCase();
		return super.getNormalizedValue();
	}
}
