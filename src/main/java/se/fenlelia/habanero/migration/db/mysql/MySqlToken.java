/*
 * Normalizes MySQL tokens: identifiers that are not normal are lower-cased, normal identifiers
 * that are keywords keep their original text, and everything else uses the base normalization.
 */
package se.fenlelia.habanero.migration.db.mysql;

import se.fenlelia.habanero.migration.util.Token;

public class MySqlToken extends Token {

    @Override
    public String getNormalizedValue() {
        if (getIsIdentifier()) {
            if (!getIsNormalIdentifier()) {
                return super.getNormalizedValue().toLowerCase();
            } else {
                if (isKeyword()) {
                    return getOrgValue();
                }
            }
        }
        return super.getNormalizedValue();
    }
}
