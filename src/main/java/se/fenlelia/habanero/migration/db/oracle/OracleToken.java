/*
 * Keyword tokens that are flagged as identifiers normalize to their original text upper-cased; all
 * other tokens keep the base behaviour.
 */
package se.fenlelia.habanero.migration.db.oracle;

import se.fenlelia.habanero.migration.util.Token;

public class OracleToken extends Token {
    public String getNormalizedValue() {
        if(isKeyword() && getIsIdentifier())
            return getOrgValue().toUpperCase();
        return super.getNormalizedValue();
    }
}
