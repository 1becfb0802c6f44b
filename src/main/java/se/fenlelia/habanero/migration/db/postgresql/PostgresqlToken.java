/*
 * Token whose keywords flagged as identifiers normalize to their original text; other tokens
 * normalize as in the base class.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import se.fenlelia.habanero.migration.util.Token;

public class PostgresqlToken extends Token {

	@Override
	public String getNormalizedValue() {
		if (isKeyword() && getIsIdentifier())
			return getOrgValue();
		return super.getNormalizedValue();
	}

}
