/*
 * Models a database table for a migration tool: it parses create and alter table statements into
 * DbItemParse trees, writes the table's diff source and XML, and turns table and column
 * annotations into generated JPA entity, interface, proxy and util classes. genDiffJava reads all
 * annotations below the table first, to find inheritance, constants and id columns, before it
 * writes class headers and then each column. The nested DumpJpa traverses a JPA class and appends
 * DDL lines to a shared list, each prefixed with "tableName/sortkey:". compareColumnOrder marks
 * columns whose position changed between two parsed versions of a table.
 */
package se.fenlelia.habanero.migration.db;

import static se.fenlelia.habanero.migration.gen.JavaEntity.ENTITY;
import static se.fenlelia.habanero.migration.gen.JavaEntity.INTERFACE;
import static se.fenlelia.habanero.migration.gen.JavaEntity.PROXY;
import static se.fenlelia.habanero.migration.gen.JavaEntity.UTIL;
import static se.fenlelia.habanero.migration.gen.JavaEntity.createModifier;
import static se.fenlelia.habanero.migration.gen.JavaEntity.toJavaName;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.JpaNaming;
import se.fenlelia.habanero.migration.JpaTraverse;
import se.fenlelia.habanero.migration.gen.GenJava;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.gen.JavaEntity;
import se.fenlelia.habanero.migration.gen.JavaEntity.AnnotationLine;
import se.fenlelia.habanero.migration.util.CollectionWriter;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * Abstract base for table items; the public hooks jpaTableAttributes and getRealColumns can be
 * overridden by subclasses to add table attributes or to choose which columns are compared.
 */
public abstract class Table extends DbItem {

	public static final String TagName = "Table";
	private static final String PRIMARY_KEY = "PrimaryKey";

	private static Logger log = Logger.getLogger(Table.class.getName());

	/**
	 * Registers the item under the id "TAB" with the XML tag name "Table".
	 */
	public Table(Database theDb) {
		super(theDb, "TAB", TagName);
    }

    /**
     * Same as the other constructor, but also passes a dump sort value to DbItem.
     */
    public Table(Database theDb, int dumpSort) {
        super(theDb, "TAB", TagName, dumpSort);
		log.fine("create");
    }

    /**
     * Every table instance reports the same fixed sort value, 8.
     */
    public int getSort() {
		return 8;
    }

    /**
     * A generated metadata table matches without checking the start tokens; every other table uses
     * the default matching.
     */
    public boolean matchObject(DbItemParse<? extends DbItem> dip, String[] start) {
        if (dip.isGenerated() && ReferenceMetadata.isMetadataTable(dip)) return true;

        return super.matchObject(dip, start);
	}

    /**
     * Returns the same order key as the "create" fragment written first in genDiffSrc.
     */
    public final int getGenSrcOrder(DbItemParse<? extends DbItem> dip) {
        return 0x08000078;
    }

    /**
     * Writes four fragments at ascending order keys, so the output reads "create <source>", "(",
     * ")" and ";" in that order.
     */
    public final void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> dip) {
        gen.write(dip, 0x08000078, null, "create " + dip.getSource(), null, 0);
        gen.write(dip, 0x0800008C, null, "(", null, 0);
        gen.write(dip, 0x080000AA, null, ")", "0", 0);
        gen.write(dip, 0x080000BE, null, ";", "0", 0);
    }

    /**
     * Metadata tables are placed with order 4 whatever order the caller asks for.
     */
    public String getGenXmlSort(DbItemParse<? extends DbItem> dip, int order) {
        if (ReferenceMetadata.isMetadataTable(dip)) {
            return super.getGenXmlSort(dip, 4);
        }
        return super.getGenXmlSort(dip, order);
    }

    /**
     * Generated tables write no XML; all others use the default XML output.
     */
    public void genDiffXml(GenXml gen, DbItemParse<? extends DbItem> dip) {
        if (!dip.isGenerated()) {
            super.genDiffXml(gen, dip);
        }
    }

    /**
     * Works in stages: collect table-level settings and id columns from every annotation below the
     * table, fall back to the primary key constraint for ids, write the id type and class headers,
     * write init methods, then handle each direct column with its own annotations.
     */
    public void genDiffJava(GenJava gen, DbItemParse<? extends DbItem> dip) {
        String classname = JavaEntity.toJavaName(dip.getName());

        // No depth limit, so this returns annotations on the table, on its columns and on
        // reference data; the father's item type decides how each one is handled below.
        DbItemParse[] annots = dip.findDown(Annotation.class);

        // table stuff
        String baseclass = null;
        // Set only by a jpaInheritance with two arguments; it later adds a DiscriminatorValue and
        // a LATEST_DB class.
        String baseDiscriminatorValue = null;
        // Set when a ReferenceData item carries a jpaConstant, and it turns on the Factory members
        // further down.
        boolean haveReferencedataConstant = false;
        String extendClass = null;
        StringBuilder implementClasses = new StringBuilder();
        // Holds the DbItemParse of each id column, first from jpa Id annotations and otherwise
        // from the primary key constraint.
        java.util.List idCols = new ArrayList();
        // Keeps the last jpaInheritance annotation of any argument count; the column loop reads
        // its first argument.
        AnnotationLine annotInheritance = null;
        for (int i = 0; i < annots.length; i++) {
            DbItemParse annot = annots[i];
            // Built from the table's tokenizer, the annotation's name and the value of its first
            // source token.
            AnnotationLine annotation = new AnnotationLine(dip.getTokenizer(), annot.getName(), ((Token) (annot.getTokenSource().get(0))).getValue());
            if (annot.getFather().getDbItem() instanceof Table) {
                // A plain jpa annotation on the table is formatted, its import recorded, and the
                // result written to the entity class.
                if ("jpa".equalsIgnoreCase(annotation.getType())) {
                    String annotx = ENTITY.formatAnnotationAndWriteImport(gen, dip, annotation.getAnnotation(), null);
                    gen.write(dip, ENTITY.getOrder(), null, annotx, "14", 0);
                }
                else if ("jpaConstant".equalsIgnoreCase(annotation.getType())) {
                    StringBuilder sb = new StringBuilder();
                    createModifier(sb, Modifier.STATIC | Modifier.FINAL);

                    sb.append(dip.getTokenizer().toStringAll(annotation.getArg(), 256));
                    sb.append(';');

                    gen.write(dip, INTERFACE.getOrder(), null, sb.toString(), "85", 2);
                }
                else if ("jpaExtends".equalsIgnoreCase(annotation.getType())) {
                    extendClass = dip.getTokenizer().toStringAll(annotation.getArg(), 256);
                }
                else if ("jpaImplements".equalsIgnoreCase(annotation.getType())) {
                    if (implementClasses.length() > 0) implementClasses.append(',');
                    implementClasses.append(dip.getTokenizer().toStringAll(annotation.getArg(), 256));
                }
                else if ("jpaInheritance".equalsIgnoreCase(annotation.getType())) {
                    annotInheritance = annotation;
                    // The argument count picks the form: 1 names this table's base class, 2 gives
                    // this table's discriminator value, 3 (value, subtable, base) creates a
                    // separate subclass entity on a copy of the table; other counts only set
                    // annotInheritance.
                    switch (annotation.getArgSize()) {
                    case 1:
                        baseclass = toJavaName(annotation.getArg().get(0).getValue());
                        break;
                    case 2:
                        baseDiscriminatorValue = annotation.getArg().get(0).getValue();
                        break;
                    case 3:
                        // The copy is renamed to the second argument, so the extra entity,
                        // interface, proxy and util classes are written under that name and not
                        // under this table.
                        DbItemParse newTableItem = (DbItemParse) dip.copyObject();
                        newTableItem.setName(annotation.getArg().get(1).getValue());

                        String clazz = toJavaName(newTableItem.getName());
                        String baseclazz = toJavaName(annotation.getArg().get(2).getValue());

                        gen.writeImport(newTableItem, ENTITY.getOrder(), "javax.persistence.Entity");
                        gen.write(newTableItem, ENTITY.getOrder(), null, "@Entity()", "14", 0);
                        gen.writeImport(newTableItem, ENTITY.getOrder(), "javax.persistence.DiscriminatorValue");
                        gen.write(newTableItem, ENTITY.getOrder(), null, "@DiscriminatorValue(\"" + annotation.getArg().get(0).getValue() + "\")", "14", 0);
                        ENTITY.writeAnnotedClass(gen, newTableItem, clazz, baseclazz, null, null);
                        INTERFACE.writeAnnotedClass(gen, newTableItem, clazz, baseclazz, null, null);
                        PROXY.writeAnnotedClass(gen, newTableItem, clazz, baseclazz, null, null);
                        UTIL.writeAnnotedClass(gen, newTableItem, clazz, baseclazz, null, null);
                        break;
                    }
                }
            }
            // column stuff
            else if (annot.getFather().getDbItem() instanceof Column) {
                if ("jpa".equalsIgnoreCase(annotation.getType()) && "Id".equals(annotation.getName())) {
                    idCols.add(annot.getFather());
                }
            }
            // Checked apart from the chain above, because a ReferenceData father is handled by
            // neither the Table nor the Column branch.
            if ((annot.getFather().getDbItem() instanceof ReferenceData) && "jpaConstant".equalsIgnoreCase(annotation.getType())) {
                haveReferencedataConstant = true;
            }
        }

        // find primary key columns
        if (idCols.size() <= 0) {
            DbItemParse[] pk = dip.findDown(PrimaryKey.class, 1);
            if (pk.length > 0) {
                // Token.findParent gives an index range in the key's tokens; each token in it is
                // looked up as a column name at most two levels down.
                int[] par = Token.findParent(pk[0].getTokenSource(), 0);
                if (par != null) {
                    for (int i = par[0]; i < par[1]; ++i) {
                        Token colName = (Token) (pk[0].getTokenSource().get(i));
                        DbItemParse colItem = dip.findDown(Column.class, colName.getValue(), 2);
                        // Tokens for which no column is found are skipped, so idCols keeps only
                        // real columns, in key order.
                        if (colItem != null) {
                            idCols.add(colItem);
                        }
                    }
                }
            }
        }

        StringBuilder arg;
        String idType = null;
        // combined primary key/id
        if (idCols.size() > 1) {
            idType = gen.getPackage() + "." + classname + ".PrimaryKey";
            gen.writeImport(dip, ENTITY.getOrder(), "javax.persistence.IdClass");
            gen.write(dip, ENTITY.getOrder(), null, "@IdClass(" + idType + ".class)", "14", 0);

            INTERFACE.writeClass(gen, dip, Modifier.STATIC, null, "PrimaryKey", null, null, true, "88", 1, false);
            INTERFACE.writeColumnValueBase(gen, dip, "PrimaryKey", "883", 1);
            arg = new StringBuilder();
            // For columns A (int) and B (String) the constructor arguments become "int theA,String
            // theB", and one "setA(theA);" or "setB(theB);" line is written per column at key
            // 8858.
            for (Iterator iter = idCols.iterator(); iter.hasNext();) {
                DbItemParse col = (DbItemParse) iter.next();
                String colName = toJavaName(col.getName());
                String datatype = ((Column) col.getDbItem()).toJavaDatatype(col);

                INTERFACE.writeSetGetValueColumnMethod(gen, dip, classname, colName, datatype, "884" + colName, 2);
                if (arg.length() > 0) arg.append(',');
                arg.append(datatype);
                arg.append(" the");
                arg.append(colName);

                gen.write(dip, INTERFACE.getOrder(), null, "set" + colName + "(the" + colName + ");", "8858", 3);
            }
            INTERFACE.writeMethod(gen, dip, 0, null, "PrimaryKey", null, arg.toString(), "885", 2, "this();");
        }
        // single primary key/id
        else if (idCols.size() > 0) {
            // With exactly one id column, the id type is that column's Java datatype and no
            // IdClass is written.
            idType = ((Column) ((DbItemParse) idCols.get(0)).getDbItem()).toJavaDatatype((DbItemParse) idCols.get(0));
        }

        // factory for reference data
        if (idType != null && haveReferencedataConstant) {
        	  gen.write(dip, INTERFACE.getOrder(), null,
        			"private " + idType + " itsId;\n"
        			+ "private Factory(" + idType + " id){itsId = id;}\n"
        			+ "public " + idType + " getId(){return itsId;}",
        			"805", 2);
        }

        String implClasses = null;
        // An empty list becomes null, so the writers get no implements clause at all.
        if (implementClasses.length() > 0) {
            implClasses = implementClasses.toString();
        }
        // Each of the four generated kinds gets its class header with the same base, extends and
        // implements values.
        ENTITY.writeAnnotedClass(gen, dip, classname, baseclass, extendClass, implClasses);
        INTERFACE.writeAnnotedClass(gen, dip, classname, baseclass, extendClass, implClasses);
        PROXY.writeAnnotedClass(gen, dip, classname, baseclass, extendClass, implClasses);
        UTIL.writeAnnotedClass(gen, dip, classname, baseclass, extendClass, implClasses);

        // latest db
        if (baseDiscriminatorValue != null) {
            DbItemParse tab = (DbItemParse) dip.copyObject();
            tab.setName("L_A_T_E_S_T___D_B");
            INTERFACE.writeClass(gen, tab, Modifier.FINAL, gen.getPackage(), "LATEST_DB", null, null, false, "", 0, true);
            INTERFACE.writeMethod(gen, tab, Modifier.STATIC | Modifier.FINAL, null, "getGeneratedDbPackage", "String", null, "3", 1, "return \"" + gen.getAnnotedPackage() + "\";\n");

            gen.writeImport(dip, ENTITY.getOrder(), "javax.persistence.DiscriminatorValue");
            gen.write(dip, ENTITY.getOrder(), null, "@DiscriminatorValue(\"" + baseDiscriminatorValue + "\")", "14", 0);
        }

        // create annotation line array
        AnnotationLine[] annarr = new AnnotationLine[annots.length];
        for (int i = 0; i < annots.length; i++) {
            DbItemParse annot = annots[i];
            AnnotationLine ann = new AnnotationLine(dip.getTokenizer(), annot.getName(), ((Token) (annot.getTokenSource().get(0))).getValue());
            annarr[i] = ann;
        }
        // init methods
        ENTITY.writeTableInit(gen, dip, classname, annarr);
        PROXY.writeTableInit(gen, dip, classname, annarr);
        UTIL.writeTableInit(gen, dip, classname, annarr);
        INTERFACE.writeTableInit(gen, dip, classname, annarr);

        // columns
        DbItemParse[] columns = dip.findDown(Column.class, 1);
        for (int iii = 0; iii < columns.length; ++iii) {
            DbItemParse colItem = columns[iii];
            String datatype = ((Column) colItem.getDbItem()).toJavaDatatype(colItem);

            // Recomputed for each column because a jpaDiscriminate annotation replaces it with the
            // copied table's name.
            String tabName = toJavaName(dip.getName());
            String colName = toJavaName(colItem.getName());

            // consumeColumn means the column was already written elsewhere and must not get
            // default annotations or fields on this table.
            boolean consumeColumn = false;
            boolean isPk = false;
            boolean annotedColumn = false;
            AnnotationLine annotRel = null;
            AnnotationLine annotRelRev = null;
            boolean discriminator = false;
            // From here on annots holds only this column's direct annotations; the table-level
            // array is no longer needed.
            annots = colItem.findDown(Annotation.class, 1);
            for (int i = 0; i < annots.length; i++) {
                DbItemParse annot = annots[i];
                AnnotationLine annotl = new AnnotationLine(colItem.getTokenizer(), annot.getName(), ((Token) (annot.getTokenSource().get(0))).getValue());
                if ("jpa".equalsIgnoreCase(annotl.getType())) {
                    // An explicit Id is written as given, and annotedColumn stops the default @Id
                    // or @Column from being added.
                    if ("Id".equals(annotl.getName())) {
                        String annx = ENTITY.formatAnnotationAndWriteImport(gen, dip, annotl.getAnnotation(), null);
                        gen.write(colItem, ENTITY.getOrder(), null, annx, "50", 1);
                        annotedColumn = true;
                    }
                    else if ("OneToOne".equals(annotl.getName()) || "OneToMany".equals(annotl.getName()) || "ManyToOne".equals(annotl.getName())) {
                        // A relationship annotation whose first argument is token TOK_MINUS is
                        // kept as the reverse side; any other is the owning side, and the last one
                        // seen wins.
                        if (annotl.getArgSize() > 0 && annotl.getArg().get(0).getToken() == Tokenizer.TOK_MINUS) annotRelRev = annotl;
                        else annotRel = annotl;
                    }
                    else {
                        // Other jpa annotations are copied to the entity, but annotedColumn stays
                        // false, so a default @Column is still added below.
                        String annx = ENTITY.formatAnnotationAndWriteImport(gen, dip, annotl.getAnnotation(), null);
                        gen.write(colItem, ENTITY.getOrder(), null, annx, "50", 1);
                    }
                }
                else if ("jpaDiscriminate".equalsIgnoreCase(annotl.getType())) {
                    // jpaDiscriminate moves a copy of the column into a copy of the table named by
                    // the first argument, writes it there with @Column, and consumes it here.
                    DbItemParse newTable = (DbItemParse) dip.copyObject();
                    newTable.setName(annotl.getArg().get(0).getValue());

                    if (idCols.contains(colItem)) isPk = true;
                    DbItemParse newCol = colItem.copyObject();
                    newCol.moveTo(newTable);

                    tabName = toJavaName(newTable.getName());
                    gen.writeImport(newTable, ENTITY.getOrder(), "javax.persistence.Column");
                    gen.write(newCol, ENTITY.getOrder(), null, "@Column(name=\"" + colItem.getName() + "\")\n", "50", 1);
                    ENTITY.writeColumn(gen, newCol, tabName, colName, datatype, isPk);
                    PROXY.writeColumn(gen, newCol, tabName, colName, datatype, isPk);
                    INTERFACE.writeColumn(gen, newCol, tabName, colName, datatype, isPk);
                    consumeColumn = true;
                }
                else if ("jpaDiscriminatorColumn".equalsIgnoreCase(annotl.getType())) {
                    gen.writeImport(dip, ENTITY.getOrder(), "javax.persistence.DiscriminatorColumn");
                    gen.writeImport(dip, ENTITY.getOrder(), "javax.persistence.DiscriminatorType");

                    String dtype;
                    if (annotl.getArgSize() > 0) {
                        dtype = dip.getTokenizer().toStringAll(annotl.getArg(), 256);
                    }
                    else {
                        if ("char".equalsIgnoreCase(((Token) (colItem.getTokenSource().get(0))).getValue()) || "varchar".equalsIgnoreCase(((Token) (colItem.getTokenSource().get(0))).getValue())) {
                            dtype = "STRING";
                        }
                        else {
                            dtype = "INTEGER";
                        }
                    }
                    gen.write(dip, ENTITY.getOrder(), null, "@DiscriminatorColumn(name=\"" + colName + "\", discriminatorType=DiscriminatorType." + dtype + ")", "14", 0);
                    // Marks the column so that, unless it is an id, it gets @Transient in place of
                    // @Column.
                    discriminator = true;
                }
            }
            if (annotRel != null) {
                // Relationships are left to Column.annotateJpa, which also gets the reverse side;
                // a true result means the column is fully handled.
                if (((Column) colItem.getDbItem()).annotateJpa(gen, annotRel, colItem, annotRelRev)) consumeColumn = true;
            }
            if (!consumeColumn) {
                if (idCols.contains(colItem)) isPk = true;

                if (!annotedColumn) {
                    // with jpaInheritance the column may already come from the base table
                    if (annotInheritance != null) {
                        // The key is "TAB:" + base table + "." + column; for base "person" and
                        // column "name" it is "TAB:person.name". A cache hit with the one-argument
                        // form means the base class already has the column.
                        String s = "TAB:" + annotInheritance.getArg().get(0).getValue() + '.' + colItem.getName();
                        if (annotInheritance.getArgSize() == 1 && dip.getDatabase().getCacheValue(s) != null) {
                            consumeColumn = true;
                        }
                    }

                    if (!consumeColumn) {
                        // Precedence: an id gets @Id, else a discriminator gets @Transient, else a
                        // plain @Column with the SQL column name.
                        if (isPk) {
                            gen.writeImport(dip, ENTITY.getOrder(), "javax.persistence.Id");
                            gen.write(colItem, ENTITY.getOrder(), null, "@Id\n", "50", 1);
                        }
                        else if (discriminator) {
                            gen.writeImport(dip, ENTITY.getOrder(), "javax.persistence.Transient");
                            gen.write(colItem, ENTITY.getOrder(), null, "@Transient\n", "50", 1);
                        }
                        else {
                            gen.writeImport(dip, ENTITY.getOrder(), "javax.persistence.Column");
                            gen.write(colItem, ENTITY.getOrder(), null, "@Column(name=\"" + colItem.getName() + "\")\n", "50", 1);
                        }
                    }
                }

                // Fields go to entity, proxy and interface only; the util class gets no per-column
                // output.
                if (!consumeColumn) {
                    ENTITY.writeColumn(gen, colItem, tabName, colName, datatype, isPk);
                    PROXY.writeColumn(gen, colItem, tabName, colName, datatype, isPk);
                    INTERFACE.writeColumn(gen, colItem, tabName, colName, datatype, isPk);
                }
            }
        }
    }

    /**
     * JpaTraverse that turns a JPA class into DDL lines, each "tableName/sortkey:text", appended
     * to a list shared with every traversal made by create().
     */
    private static class DumpJpa extends JpaTraverse
    {
        private final java.util.List itsResult;
        private final  se.fenlelia.habanero.migration.db.Database itsDatabase;
        /**
         * Copy used by create(): it shares the result list and database, so nested traversals
         * append to the same output.
         */
        private DumpJpa(DumpJpa traverse) {
            super(traverse);
            itsResult = traverse.itsResult;
            itsDatabase = traverse.itsDatabase;
        }

        public DumpJpa(JpaNaming tableNaming, JpaNaming columnNaming, se.fenlelia.habanero.migration.db.Database database, java.util.List result) {
            super(tableNaming, columnNaming);
            itsResult = result;
            itsDatabase = database;
        }

        @Override
        public void unique(String[] columns) {
            // Null entries are skipped and commas go only between written names; {"a", null, "b"}
            // gives "\t,unique(a,b)" at sort key 72.
            StringBuilder sb = new StringBuilder();
            startLine(sb, "72");
            sb.append("\t,unique(");
            int cnt = 0;
            for (int i = 0; i < columns.length; i++) {
                if (columns[i] != null) {
                    if (cnt > 0) {
                        sb.append(',');
                    }
                    sb.append(columns[i]);
                    cnt++;
                }
            }
            sb.append(')');
            itsResult.add(sb.toString());
        }

        @Override
        public void sql(String type, String[] sqls) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sqls.length; i++) {
                String sql = sqls[i];
                // The key is "95", the type, then a four-digit index: index 3 gives 10003, and
                // substring(1) leaves "0003".
                startLine(sb, "95" + type + Integer.toString(10000 + i).substring(1));
                sb.append(sql);
                itsResult.add(sb.toString());
            }
        }

        @Override
        public void foreignKey(String constraintName, String tableName, List<ColumnInfo> pk) {

            StringBuilder sb = new StringBuilder();
            startLine(sb, "75");
            sb.append("\t,");
            if (constraintName != null) {
                sb.append("constraint ").append(constraintName).append(' ');
            }
            sb.append("foreign key(");
            for (int i = 0; i < pk.size(); i += 2) {
                if (i > 1) {
                    sb.append(',');
                }
                sb.append(pk.get(i).getName());
            }
            sb.append(") references ");
            sb.append(tableName).append('(');
            for (int i = 1; i < pk.size(); i += 2) {
                if (i > 1) {
                    sb.append(',');
                }
                String name = pk.get(i).getName();
                // If a referenced column has no name, the method returns without adding any line.
                if (name == null) {
                    return;
                }
                sb.append(name);
            }
            sb.append(')');
            itsResult.add(sb.toString());
        }

        @Override
		public String enumToTablename(Class<? extends Enum<?>> en) {
			// The default enum table name is passed through the database's identifier rules.
			return itsDatabase.identifier(super.enumToTablename(en));
		}

        @Override
        public JpaTraverse create() {
            return new DumpJpa(this);
        }

        /**
         * Writes the table: "create table" (0), its key (1), the columns (2 to 5), unique (72)
         * and foreign keys (75), ")" (80), the table attributes (85), ";" (89), then the enum's
         * row (90), sql (95) and generated sql (97000).
         */
        @Override
		public void finish() {
            String tableName = getTablename();
            StringBuilder key = new StringBuilder();
            // The primary key list joins the id column names with commas, in the order
            // getIdColumns returns them.
            for (ColumnInfo col : getIdColumns()) {
                key.append(key.length() > 0 ? "," : "").append(col.getName());
            }
            itsResult.add(tableName + "/0:create table " + tableName + "(");
            itsResult.add(tableName + "/1:\tprimary key(" + key + ")");
            itsResult.add(tableName + "/80:)");
            itsResult.add(tableName + "/89:;");
            if (Enum.class.isAssignableFrom(getJpa())) {
                // For enum classes, the source of the item returned by
                // ReferenceMetadata.insertIntoZdzo becomes the key-90 line, ended with ";".
                DbItemParse inheritance = ReferenceMetadata.insertIntoZdzo(null, itsDatabase, "ENUM", null, tableName, null, -1, getJpa().getName(), null, false);
                String enumX = inheritance.getSource();
                itsResult.add(tableName + "/90:" + enumX + ';');
            }
            {
                List<String> tabAttribs = new ArrayList<String>();
                // The database's "TAB" item supplies the table attributes from the class
                // annotations; this base class adds none.
                Table tab = (Table) itsDatabase.getDbItemClass("TAB");
                java.lang.annotation.Annotation[] anns = getJpa().getAnnotations();
                tab.jpaTableAttributes(tabAttribs, anns);
                for (String s : tabAttribs) {
                    itsResult.add(tableName + "/85:" + s);
                }
            }

            StringBuilder sb = new StringBuilder();

            // column
            {
            	List<String> colAttribs = new ArrayList<String>();
            	List<String> otherObjects = new ArrayList<String>();
            	se.fenlelia.habanero.migration.db.Column colItem = (Column) itsDatabase.getDbItemClass("COL");
                java.util.Map<String, ColumnInfo> ccolumns = getColumns();
                // An id column "ID" of table "T" gives "T/2ID:\t,ID <sqltype> not null", where
                // addSort made the "2ID" part.
                for (ColumnInfo col : ccolumns.values()) {
                    sb.setLength(0);
                    sb.append(tableName).append('/');
                    addSort(sb, col);
                    sb.append(":\t,");
                    sb.append(col.getName());
                    sb.append(' ');
                    sb.append(colItem.javaToSqlDatatype(col, col.getType()));
                    // Id columns are always not null, even when getNullable says otherwise.
                    if (col.isId() || !col.isNullable()) {
                        sb.append(" not null");
                    }
                    colAttribs.clear();
                    for (String s : colAttribs) {
                        sb.append(' ');
                        sb.append(s);
                    }
                    itsResult.add(sb.toString());
                }
                // add other sql
                itsResult.addAll(otherObjects);                
            }
            // dzoGenerateSql
            // add ddl if generator exists
            Method[] methods = getJpa().getDeclaredMethods();
            // sql
            for (Method method : methods) {
				if (this != null && "dzoGenerateSql".equals(method.getName())) {
					String error = null;
					int modifier = method.getModifiers();
					// Both static and public are needed because the method is invoked with a null
					// target; otherwise only an error line is written.
					if ((modifier & (Modifier.STATIC | Modifier.PUBLIC)) != (Modifier.STATIC | Modifier.PUBLIC)) {
						error = getJpa().getName() + ".dzoGenerateSql() must have modifiers static and public";
					} else {
						List<String> gensql = new ArrayList<String>();
						Exception ex = null;
						// Text written to the PrintWriter goes into gensql; the flush after the
						// call makes sure buffered output is there before it is read.
						PrintWriter wr = new PrintWriter(new CollectionWriter(gensql));
						try {
							method.invoke(null, getJpa(), getTablename(), wr);
							wr.flush();
	                        // Generated lines are numbered upward from 97000, one per gensql
	                        // entry, so they keep their order after the other keys.
	                        int i = 97000;
							// write gen sql to result and sort
							for (String s : gensql) {
								itsResult.add(tableName + '/' + i + ':' + s);
								i++;
							}
						} catch (IllegalAccessException e) {
							ex = e;
						} catch (IllegalArgumentException e) {
							ex = e;
						} catch (InvocationTargetException e) {
							ex = e;
						}
						// Only these three exceptions become an error line at key 98; any other
						// exception propagates to the caller.
						if (ex != null) {
							error = "Cannot call " + getJpa().getName() + ".dzoGenerateSql() " + ex.getMessage();
						}
					}
					if (error != null) {
						itsResult.add(tableName + "/98:#error " + error + ';');
					}
				}
			}
        }

        /**
         * Clears the builder first, so one builder can be reused for every line.
         */
        public void startLine(StringBuilder sb, java.lang.String sort) {
			sb.setLength(0);
			sb.append(getTablename());
			sb.append('/');
			sb.append(sort);
			sb.append(':');
		}

        /**
         * Puts a one-digit group before the column's sort text: 2 for ids, 4 otherwise; '<' or '>'
         * adds one, '=' sets 3, and any other first character sets 3 and keeps the whole text.
         */
        public static void addSort(StringBuilder sb, ColumnInfo col) {
	        int start = sb.length();
	        int sort = col.isId() ? 2 : 4;
	        String sortx = col.getSort();
	        int i = 0;
	        if (sortx != null && sortx.length() > 0) {
	            switch (sortx.charAt(0)) {
	            // For a non-id column, "<b" becomes "5b", "=x" becomes "3x" and "abc" becomes
	            // "3abc"; with a null or empty sort text the name follows the digit, e.g. "4NAME".
	            case '<':
	                sort++;
	                i++;
	                break;
	            case '=':
	                sort = 3;
	                i++;
	                break;
	            case '>':
	                sort++;
	                i++;
	                break;
	            default:
	                sort = 3;
	                break;
	            }
	            sb.append(sortx.substring(i));
	        }
	        else {
	            sb.append(col.getName());
	        }
	        // Inserted at the recorded start so the digit sits right after the "tableName/" prefix
	        // already in sb.
	        sb.insert(start, sort);
        }
    }

    /**
     * Each call makes a fresh traversal writing into res; setSaveOneToMany is called only when no
     * enum map is given, then traversal starts at ejb with an empty prefix.
     */
    public void dumpEntityClass(Database database, JpaNaming tabNaming, JpaNaming colNaming, Class<?> ejb, java.util.List<String> res, java.util.Map<Class<?>, Object> enums, java.util.Map<Class<?>, java.util.List<Field>> oneToManys) {
        DumpJpa dumpJpa = new DumpJpa(tabNaming, colNaming, database, res);
        dumpJpa.saveEnums(enums);
        dumpJpa.saveOneToMany(oneToManys);
        if (enums == null)
            dumpJpa.setSaveOneToMany();
        dumpJpa.traverse(ejb, "");
    }

    /**
     * Hook for subclasses to add table attribute lines from the class annotations; the base
     * version adds nothing.
     */
    public void jpaTableAttributes(java.util.List<String> attrib, java.lang.annotation.Annotation[] annots) {
    }

    public void onSetId(DbItemParse<? extends DbItem> dip) {
        // Metadata tables get sort 22 before the default id handling runs.
        if (ReferenceMetadata.isMetadataTable(dip)) {
            dip.setSort(22);
        }
        super.onSetId(dip);
    }

    /**
     * A generated new item counts as the same with diff 1, a generated old item with diff 4; an
     * item already marked diff 5 never does; otherwise the default comparison needs an old item.
     */
    public boolean sameSource(DbItemParse<? extends DbItem> theOld, DbItemParse<? extends DbItem> theNew) {
        if (theNew.isGenerated()) {
            theNew.setDiff(1);
            return true;
        }
        if (theOld != null && theOld.isGenerated()) {
            theNew.setDiff(4);
            return true;
        }
        if (theNew.isDiff(5)) return false;
        if (theOld != null) return super.sameSource(theOld, theNew);
        return false;
    }

    /**
     * Marks the columns whose position changed compared to the diffed table.
     */
    public void compareFinal(DbItemParse<? extends DbItem> item) {
		// Only the setDiff(8) marks made by compareColumnOrder matter here; its returned list is
		// dropped.
		if (item.getDiffItem() != null) {
			compareColumnOrder(item.getDiffItem(), item);
		}
    }

    /**
     * Only tokens at the starting parenthesis level can end a table element.
     */
    public int parseMatchInside(int startParLevel, DbItemParse<? extends DbItem> dip, Parser p, int i, DbItem matchedItem) throws IOException, ParseException {
        Token t = p.getToken(i);
        if (startParLevel == t.getParLevel()) {
            switch (t.getToken()) {
            // comma or closing parenthesis
            case Tokenizer.TOK_COMMA:
            case Tokenizer.TOK_RPAREN:
            	return 2;
            default:
                // Any other token at that level is offered to the physical father's item, passing
                // this table; a nonzero answer also ends the element with 2.
                if (dip.getPhysicalFather().getDbItem().parseMatchInside(startParLevel,
                        dip.getPhysicalFather(), p, i, this) != 0) return 2;
                break;
            }
        }
        // 0 means the token does not end the element.
        return 0;
    }

    /**
     * Returns the next token index negated. The statement keyword is taken from the first token
     * when it is TOK_CREATE or TOK_ALTER, otherwise from the father's first token; TOK_CREATE means create, which
     * reads columns until the closing parenthesis.
     */
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, java.util.List<DbItem> tableAttrib, PrintWriter error) throws IOException, ParseException {
        DatabaseParse db = dip.getDatabase();
        int starti = i;
        Token t = p.getToken(starti);
        if (t != null) {
            switch (t.getToken()) {
            case Tokenizer.TOK_CREATE:
            case Tokenizer.TOK_ALTER:
                break;
            default:
                t = null;
                break;
            }
        }
        // With no create or alter at this index, the statement keyword comes from the physical
        // father's first token.
        if (t == null) t = dip.getPhysicalFather().getTokenSource().get(0);
        boolean isCreate = t.getToken() == Tokenizer.TOK_CREATE;
        // A create skips to "(" and stops at ")"; an alter skips to ADD and uses 0 as its end
        // token.
        int skipTo = isCreate ? Tokenizer.TOK_LPAREN : Tokenizer.TOK_ADD;
        int endTok = isCreate ? Tokenizer.TOK_RPAREN : 0;
        while (t != null && t.getToken() != skipTo) {
            i++;
            t = p.getToken(i);
        }
        int parLev = t.getParLevel();
        // The header tokens from the start up to the "(" or ADD become this item's source.
        dip.addSource(p.toList(starti, i));
        i++;
        t = p.getToken(i);
        if (t.getToken() == Tokenizer.TOK_COMMA) i++; // table(, a integer) allowed

        t = p.getToken(i);
        while (t != null && t.getToken() != endTok) {
        	
            // Each element (column or constraint) is parsed as a child of this table; a following
            // comma moves to the next element.
            i = p.parse(i, dip, error);
            t = p.getToken(i);
            if (t == null) break;
            if (db.getDbItem().isExecute(p, i, this)) break;
            switch (t.getToken()) {
            case Tokenizer.TOK_COMMA:
                i++;
                break;
            case Tokenizer.TOK_RPAREN:
                // In a create, ")" breaks out of the switch so the loop ends on it; in an alter it
                // falls through and is treated as an error.
                if (isCreate)
                    break;
            default:
                // An unexpected token is parsed as an ERROR item, with a comma marked as expected,
                // and parsing stops at that point.
                List<DbItem> l = new ArrayList<DbItem>();
                l.add(db.getDbItem().getDbItemClass("ERROR"));
                p.getExpected().put(Tokenizer.TOK_COMMA, null);
                i = p.parse(i, dip, l, error);
                return -i;
            }
            t = p.getToken(i);
        }
        // table(i int, constraint foreign key(i) references ia(i))
        // find reference_columns conditions
        DbItemParse[] dcond = dip.findDown(Condition.class, 2);
        for (int ii = 0; ii < dcond.length; ++ii) {
            DbItemParse dc = dcond[ii];
            if (dc.getChilds().size() > 0) continue;
            if (!(dc.getFather().getDbItem() instanceof Column)) continue;
            int ii2 = dip.getChilds().indexOf(dc.getFather());
            if (ii2 < 0 || ii2 + 1 >= dip.getChilds().size()) continue;
            dc.moveTo(dip);
            ((DbItemParse) dip.getChilds().get(ii2 + 1)).moveTo(dc);
        }
        // Steps past the closing ")" unless the current token starts an execute point.
        if (t != null && !db.getDbItem().isExecute(p, i, this)) i++;
        t = p.getToken(i);
        // The rest up to an execute point, or until the father's parseMatchInside claims a token,
        // is parsed into tableAttrib as table attributes.
        while (t != null) {
        	if (db.getDatabaseItem().isExecute(p, i, this)) {
            	break;
            }
            if (dip.getPhysicalFather().getDbItem().parseMatchInside(parLev, dip, p, i, this) != 0) break;

            i = p.parse(i, dip, tableAttrib, error);
            t = p.getToken(i);
        }
        // The result is negated, matching how the method is documented to report the next token
        // index.
        return -i;
    }

    /**
     * Grant the privileges on the table to public.
     */
    public String grantToPublic(String privs, String tableName) {
        // For privs "select" and table "T" this gives "grant select on T to public;".
        return "grant " + privs + " on " + tableName + " to public;";
    }

    public DbItemParse<Column>[] getRealColumns(DbItemParse<? extends DbItem> toTab) {
        // Returns columns at any depth under the table; subclasses can override this to change
        // which columns compareColumnOrder uses.
        return (DbItemParse[]) toTab.findDown(Column.class);
    }

    /**
     * Returns moved columns as a flat list of triples: the column, the one before it (or null) and
     * the one after it (or null), all in the new order.
     */
    public static final DbItemParse<Column>[] compareColumnOrder(DbItemParse<? extends DbItem> fromTab, DbItemParse<? extends DbItem> toTab) {
        java.util.List res = new java.util.ArrayList();

        // fromTab serves only as a presence check; a null one gives an empty result.
        if (fromTab == null) {
            return (DbItemParse[]) res.toArray(new DbItemParse[0]);
        }

        DbItemParse<Column>[] newCols = ((Table) toTab.getDbItem()).getRealColumns(toTab);
        Arrays.sort(newCols, Column.getOriginalOrder());
        // create sort array : what is the difference
        int[] colPos = new int[newCols.length];
        int fill = 0;
        for (int i = 0; i < colPos.length; i++) {
            DbItemParse dbi = newCols[i];
            // Columns with alter diff 1 are left out of the position array, so fill can be smaller
            // than the column count.
            if (!dbi.isAlterDiff(1)) {
                colPos[fill] = dbi.getSubSort();
                fill++;
            }

        }
        // After Column.diffCol, a negative entry marks a column whose position changed; the sign
        // check below relies on this.
        Column.diffCol(colPos, fill);
        Arrays.sort(newCols, Column.getNewOrder());

        for (int i = 0; i < fill; ++i) {
            DbItemParse col = newCols[i];
            int srchPos = col.getSubSort();
            int ii;
            // Matches the column's sub-sort against the absolute array values to find its entry
            // and read that entry's sign.
            for (ii = 0; ii < fill; ++ii) {
                if (srchPos == Math.abs(colPos[ii])) break;
            }
            if (colPos[ii] < 0) {
                newCols[i].setDiff(8);
                res.add(newCols[i]);
                // The first column has no predecessor, so null is added in its place.
                if (i <= 0) res.add(null);
                else res.add(newCols[i - 1]);
                // The successor check uses the full column count and not fill, so a neighbour can
                // be a column that was left out of colPos.
                if (i + 1 >= colPos.length) res.add(null);
                else res.add(newCols[i + 1]);
            }
        }
        return (DbItemParse[]) res.toArray(new DbItemParse[0]);
    }

}
