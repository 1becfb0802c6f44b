/*
 * Keyword tokens marked as identifiers normalize to their original text; all other tokens use the
 * base normalization.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import se.fenlelia.habanero.migration.util.Token;

public class SqlServerToken extends Token {

    @Override
    public String getNormalizedValue() {
        if (isKeyword() && getIsIdentifier()) {
            return getOrgValue();
        }
        return super.getNormalizedValue();
    }

}
