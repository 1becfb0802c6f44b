/*
 * Callback contract through which an implementer receives one parsed database item to generate
 * from.
 */
package se.fenlelia.habanero.migration.db;

public interface IGenerateItem {
    void generate(DbItemParse<? extends DbItem> item);
}
