/*
 * Declares two generation hooks that each receive the item being generated and its reference-data
 * item, one writing through GenSrc and the other through GenXml.
 */
package se.fenlelia.habanero.migration;

import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.gen.GenXml;

public interface IReferenceData
{
    void genRefdataSrc(GenSrc gen, DbItemParse<? extends DbItem> dbItem, DbItemParse<? extends DbItem> refData);

    void genRefdataXml(GenXml gen, DbItemParse<? extends DbItem> dbItem, DbItemParse<? extends DbItem> refData);
}
