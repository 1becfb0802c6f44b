package se.fenlelia.habanero.migration.db;

import java.util.ArrayList;
import java.util.List;

import se.fenlelia.habanero.migration.IReferenceData;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Token;

public class AnnotationPersisted extends Annotation implements IReferenceData {

    public AnnotationPersisted(Database theDb) {
        super(theDb, "ANNOTP", "AnnotatePersisted");
    }

    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) throws ParseException {
        super.normalize(ip, generateItems);
        if (generateItems) {
            String subObj = null;
            List<Token> tok = ip.getTokenSource();
            List<String> hier = new ArrayList<String>();
            DbItemParse<? extends DbItem> father = ip.getFather();
            // hier collects ancestor names from the nearest upward. An annotation under object B
            // inside object A gives [B, A], so name is A and subObj is B. More than two levels are
            // rejected, and with one level subObj stays null.
            while (!(father instanceof DatabaseParse)) {
                hier.add(father.getName());
                father = father.getFather();
            }
            if (hier.size() > 2) {
                throw new ParseException("Annotation is not allowed here", ip);
            }
            // Requires at least one named ancestor below the DatabaseParse; with an empty hier
            // this index is -1 and get throws IndexOutOfBoundsException.
            String name = hier.get(hier.size() - 1);
            if (hier.size() > 1) {
                subObj = hier.get(0);
            }
            // Token 0 holds the annotation text once rephrase has removed the name token.
            String value = tok.get(0).getValue();
            ReferenceMetadata.insertIntoZdzo(ip, getDbType(), ip.getName(), name, subObj, value, false);
        }
    }

    @Override
    public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
        int indent = item.getLevel() - 3;
        DbItemParse<? extends DbItem> father = item.getFather();
        int order;
        switch (indent) {
            case 0:
                order = 134217838;
                break;
            default:
                order = father.getDbItem().getGenSrcOrder(father);
        }
        gen
                .write(father, order, null, "/*@@Annotate: " + item.getName() + ": " + item.getTokenSource().get(0).getValue() + "*/",
                        "0", indent);
    }

    @Override
    public void genDiffXml(GenXml gen, DbItemParse<? extends DbItem> item) {
        super.genDiffXml(gen, item);
    }

    @Override
    public void genRefdataSrc(GenSrc gen, DbItemParse<? extends DbItem> refData, DbItemParse<? extends DbItem> info) {
        //empty
    }

    @Override
    public void genRefdataXml(GenXml gen, DbItemParse<? extends DbItem> refData, DbItemParse<? extends DbItem> info) {
        //empty
    }
}
