/*
 * Reads a JPA-annotated class by reflection and reduces it to a table: its columns, key columns,
 * unique constraints and foreign keys, reported through overridable hooks. The base class only
 * collects columns. Its foreignKey, unique and sql throw, and create returns null, so a subclass
 * must override them before a traversal reaches relations, embedded types, joined hierarchies or
 * unique columns. Related entities are read by nested instances from create() set to key-only
 * mode. Collected columns stay in the instance, so the setters must be called before traverse and
 * each traversal needs its own instance.
 */
package se.fenlelia.habanero.migration;

import com.sun.tools.javac.comp.Annotate;

import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import se.fenlelia.habanero.migration.util.MD5Sum;

public class JpaTraverse
{
    private final JpaNaming                   itsTableNaming;
    private final JpaNaming                   itsColumnNaming;
    private boolean                           itsOnlyId       = false;
    /**
     * When set, traverse only records the one-to-many fields of the class and returns without
     * collecting columns.
     */
    private boolean                           itsSaveOneToMany = false;
    private Class<?>                          itsJpa;
    private String                            itsTablename;
    private boolean                           itsIsEmbeddable;
    /**
     * Entity class names from the root down; set only when the hierarchy has more than one entity.
     */
    private List<String>                      itsHierarchy;
    private final Class<?>                    itsBaseClass    = null;

    /**
     * A column's name, key flag, source element, type and size settings. Every field except the
     * name is fixed at construction; column() renames a duplicate.
     */
    static public class ColumnInfo
    {
        private String                        itsName;
        private final boolean                 itsIsId;
        private final AnnotatedElement        itsElement;
        private final Type                    itsElementType;
        private final Class<?>                itsType;
        private final int                     itsLength;
        private final int                     itsScale;
        private final int                     itsPrecision;
        private final boolean                 itsIsNullable;
        private final String                  itsDefinition;
        private final String                  itsSort;

        private ColumnInfo(boolean isId, String name, Type elementType,
                Class<?> type, AnnotatedElement element, String definition,
                int length, int scale, int precision, boolean isNullable,
                String sort)
        {
            itsIsId = isId;
            itsName = name;
            itsType = type;
            itsElement = element;
            // Fallback order: the given element type, then the field's declared type, then
            // getType(). A non-null element reaching the second branch must be a Field or the cast
            // fails. getType() works here only because itsType and itsElement are already assigned
            // above.
            if (elementType != null)
                itsElementType = elementType;
            else if (element != null)
                itsElementType = ((Field) element).getType();
            else
                itsElementType = getType();
            itsIsNullable = isNullable;
            // An empty definition is stored as null, so callers only need to test for null.
            if (definition != null && definition.length() > 0)
                itsDefinition = definition;
            else
                itsDefinition = null;
            itsLength = length;
            itsPrecision = precision;
            itsScale = scale;
            itsSort = sort;
        }

        public static ColumnInfo createColumnInfo(boolean isId, String name,
                AnnotatedElement element, Type elementType, Class<?> type,
                String def, int length, int scale, int precision,
                boolean isNullable, String sort)
        {
            return new ColumnInfo(isId, name, elementType, type, element, def,
                    length, scale, precision, isNullable, sort);
        }

        public static ColumnInfo createColumnInfo(boolean isId, String name,
                AnnotatedElement element, String definition, int length,
                Class<?> type, Boolean nullable, String sort)
        {
            // A null nullable flag means nullable; scale and precision are 0.
            return new ColumnInfo(isId, name, null, type, element, definition,
                    length, 0, 0, (nullable != null ? nullable.booleanValue()
                            : true), sort);
        }

        public static ColumnInfo createColumnInfo(boolean isId, String name,
                AnnotatedElement element)
        {
            return null;
        }

        public boolean isId()
        {
            return itsIsId;
        }

        public String getName()
        {
            return itsName;
        }

        public AnnotatedElement getElement()
        {
            return itsElement;
        }

        public String getSort()
        {
            return itsSort;
        }

        public String getDefinition()
        {
            return itsDefinition;
        }

        public int getLength()
        {
            return itsLength;
        }

        public int getPrecision()
        {
            return itsPrecision;
        }

        public boolean isNullable()
        {
            return itsIsNullable;
        }

        public int getScale()
        {
            return itsScale;
        }

        public Class<?> getElementType()
        {
            // The cast requires the stored element type to be a Class; a parameterized Type passed
            // to the constructor would fail here.
            return (Class<?>) itsElementType;
        }

        public Class<?> getType()
        {
            // Type precedence: explicit type, then a method's return type, then a field's type,
            // else the element itself taken as a class.
            if (itsType != null) return (Class<?>) itsType;
            if (itsElement instanceof Method)
                return ((Method) itsElement).getReturnType();
            if (itsElement instanceof Field) return ((Field) itsElement).getType();
            return (Class<?>) itsElement;
        }

        @Override
		public String toString()
        {
            return "COLUMN:" + itsName + " def " + itsDefinition + " len "
                    + itsLength + " scale " + itsScale + " prec " + itsPrecision
                    + " nullable " + itsIsNullable;
        }
    }

    /**
     * Enum types stored by name, added with a null value. The copy constructor shares this map, so
     * nested traversals add to the same map.
     */
    private Map<Class<?>, Object>             itsSaveEnums;
    private Map<Class<?>, List<Field>>        itsMapSaveOneToMany;
    /**
     * Keyed by lower-cased column name, so names differing only in case count as one column.
     */
    private final Map<String, ColumnInfo>     itsColumns      = new HashMap<String, ColumnInfo>();
    private final List<ColumnInfo>            itsIdColumns    = new ArrayList<ColumnInfo>();
    /**
     * When non-null, only columns whose lower-cased name is a key here are collected.
     */
    private Map<String, Object>               itsLimitColumns = null;

    public JpaTraverse(JpaNaming tableNaming, JpaNaming columnNaming)
    {
        itsTableNaming = tableNaming;
        itsColumnNaming = columnNaming;
    }

    /**
     * The enum and one-to-many maps are shared by reference with the source, but collected
     * columns, limits and key-only mode start fresh.
     */
    protected JpaTraverse(JpaTraverse traverse)
    {
        this(traverse.itsTableNaming, traverse.itsColumnNaming);
        itsSaveEnums = traverse.itsSaveEnums;
        itsMapSaveOneToMany = traverse.itsMapSaveOneToMany;
        itsSaveOneToMany = traverse.itsSaveOneToMany;
    }

    /**
     * Instead of traversing all columns, only traverse the id-columns.
     */
    public void setOnlyId(boolean onlyId)
    {
        itsOnlyId = onlyId;
    }

    public void setEnumColumns()
    {
        return;
    }

    /**
     * Save columns List of OneToMany in field
     */
    public void setSaveOneToMany()
    {
        itsSaveOneToMany = true;;
    }


    /**
     * Limit which column to collect. If no columns is set all columns is
     * collected.
     */
    public void setLimitColumns(List<String> columns)
    {
        // Null removes the limit, whereas an empty list gives an empty map that rejects every
        // column.
        if (columns == null)
        {
            itsLimitColumns = null;
            return;
        }
        itsLimitColumns = new HashMap<String, Object>();
        for (String col : columns)
        {
            // Names are stored as given but compared with lower-cased column names, so they must
            // be passed in lower case to match.
            itsLimitColumns.put(col, null);
        }
    }

    /**
     * Set the map of classes whose OneToMany fields are saved.
     */
    public void saveOneToMany(Map<Class<?>, List<Field>> oneToMany)
    {
        itsMapSaveOneToMany = oneToMany;
    }

    /**
     * Set the enums to save in their own tables.
     */
    public void saveEnums(Map<Class<?>, Object> saveEnums)
    {
        itsSaveEnums = saveEnums;
    }

    // ==============================================
    // Inheritance interface
    // ==============================================
    public int getInheritanceLevels()
    {
        if (itsHierarchy != null) return itsHierarchy.size();
        return 0;
    }

    public String getInheritanceName(int index)
    {
        if (itsHierarchy != null) return itsHierarchy.get(index);
        return null;
    }

    public Class<?> getJpa()
    {
        return itsJpa;
    }

    public Class<?> getBaseJpa()
    {
        return itsBaseClass;
    }

    public String getTablename()
    {
        return itsTablename;
    }

    public boolean isEmbeddable()
    {
        return itsIsEmbeddable;
    }

    // =========================================================================
    // Traverse interface
    // =========================================================================
    public JpaTraverse create()
    {
        return null;
    }

    /**
     * Write the relation 'this' to a 'otherSide'.
     */
    public void writeRelation(JpaTraverse otherSide, List<ColumnInfo> keys,
            boolean isUnique, Map<Annotate, Annotation> anns)
    {
        // keys holds pairs: a join column of this table and the key column it refers to
        for (int i = 0; i < keys.size(); i += 2)
            column(keys.get(i));
        // The foreign key receives the whole pair list, so each local column can be matched to the
        // column it references.
        foreignKey(null, otherSide.getTablename(), keys);
        // Clusters of 2 pick the local columns, for example keys [a, A.id, b, A.code] give
        // unique(a, b).
        if (isUnique) unique(keys, 2);
    }

    /**
     * Write a 'field' in a 'ownerTrav' table. A ElementCollection refer to a
     * collection in a owner.
     */
    public void collectionOfElements(JpaTraverse ownerTrav, Field field,
            Map<Annotate, Annotation> anns, String pref)
    {
        return;
    }

    public void finishConvert(String sort, List<String> sql)
    {
        // The terminator is appended to the caller's list itself before everything is passed to
        // sql() as one array.
        sql.add("#sql end");
        sql(sort, sql.toArray(new String[0]));
    }

    /**
     * Collect all columns. Returns null for a column outside the limit. If a
     * column already exists, the new column's name is prefixed with 'WRONG_'
     * and the existing column is returned.
     */
    public final ColumnInfo column(ColumnInfo colInfo)
    {
        String name = colInfo.getName();
        String name_lc = name.toLowerCase();

        // Callers get null for a column outside the limit, so any use of the return value must
        // allow for it.
        if (itsLimitColumns != null
                && itsLimitColumns.containsKey(name_lc) == false) return null;

        ColumnInfo oldCol = itsColumns.get(name_lc);
        // Example: after "Name" is stored, a new "NAME" is renamed "WRONG_NAME" and not stored,
        // and the first column is returned.
        if (oldCol != null)
        {
            colInfo.itsName = "WRONG_" + colInfo.itsName;
            return oldCol;
        }

        itsColumns.put(name_lc, colInfo);
        // Key columns keep the order in which they were added.
        if (colInfo.isId()) itsIdColumns.add(colInfo);
        return colInfo;
    }

    /**
     * Get collected columns map (lowercase keys).
     */
    public Map<String, ColumnInfo> getColumns()
    {
        // Returns the instance's own map, not a copy.
        return itsColumns;
    }

    /**
     * Get collected primary key columns
     */
    public List<ColumnInfo> getIdColumns()
    {
        return itsIdColumns;
    }

    /**
     * Set foreign key
     * 
     * @param constraintName
     *            fk constraint
     * @param tableName
     *            other table.
     * @param pk
     *            colums that make up pk in other table.
     */
    public void foreignKey(String constraintName, String tableName,
            List<ColumnInfo> pk)
    {
        throw new RuntimeException("fk");
    }


    /**
     * Set unique constraints. The columns are grouped in clusters of
     * 'clusterSz' and the first column of each cluster is used.
     */
    public final void unique(List<ColumnInfo> columns, int clusterSz)
    {
        // Integer division drops an incomplete last cluster: 5 columns in clusters of 2 give 2
        // names, from indexes 0 and 2. A null entry leaves a null name.
        String[] col = new String[columns.size() / clusterSz];
        for (int i = 0; i < col.length; i++)
        {
            ColumnInfo colInfo = columns.get(i * clusterSz);
            if (colInfo != null)
                col[i] = colInfo.getName();
        }
        unique(col);
    }

    public final void unique(List<ColumnInfo> columns)
    {
        String[] col = new String[columns.size()];
        for (int i = 0; i < col.length; i++)
            col[i] = columns.get(i).getName();
        unique(col);
    }

    public void unique(String[] columns)
    {
        throw new RuntimeException("unique");
    }

    /**
     * Add some specific sql to the table for specific type.
     */
    public void sql(final String type, final String[] sql)
    {
        throw new RuntimeException("sql");
    }

    /**
     * Finish traverse
     */
    public void finish()
    {
        return;
    }

    // =========================================================================
    // Traverse data
    // =========================================================================

    /**
     * Traverse 'jpa'.
     */
    public void traverse(Class<?> jpa, String pref)
    {
        // Traverses with no renames, and a joined parent gets no key-join columns.
        traverse(jpa, null, false, pref);
    }


    /**
     * Traverse 'jpa' with replaced names. An entity becomes its table: its columns, its key, its
     * unique constraints and the foreign keys of its relations, then finish(). An entity of a
     * single table hierarchy writes into the table of its root, one of a joined hierarchy gets its
     * own table with the root's key as a foreign key (primaryKeyJoinColumn). An embeddable only
     * hands its columns to the entity that embeds it, with 'pref' before their names. An enum
     * becomes a table of its own, keyed by the constant's name.
     */
    public void traverse(Class<?> jpa, Map<String, Object> replaceName,
            boolean primaryKeyJoinColumn, String pref)
    {
        itsJpa = jpa;
        // An embeddable only collects its fields, so its table name stays unset and finish() is
        // not called; the embedding traversal takes its columns.
        itsIsEmbeddable = jpa.isAnnotationPresent(Embeddable.class);
        if (itsIsEmbeddable)
        {
            traverseFields(jpa, replaceName, pref);
            return;
        }
        if (jpa.isEnum())
        {
            @SuppressWarnings("unchecked")
            Class<? extends Enum<?>> en = (Class<? extends Enum<?>>) jpa;
            itsTablename = enumToTablename(en);
            // The enum table has one non-null key column "name" of length 255, not passed through
            // the column naming.
            column(ColumnInfo.createColumnInfo(true, "name", null, null, 255, String.class, false, null));
            finish();
            return;
        }
        // the entities of the hierarchy, from the root down
        List<Class<?>> entities = new ArrayList<Class<?>>();
        // Walks up the superclasses, adding each @Entity class at the front, so index 0 is the
        // root. If neither jpa nor any superclass is an entity, the list is empty and get(0)
        // throws.
        for (Class<?> cl = jpa; cl != null; cl = cl.getSuperclass())
            if (cl.isAnnotationPresent(Entity.class)) entities.add(0, cl);
        Class<?> root = entities.get(0);
        Inheritance inh = root.getAnnotation(Inheritance.class);
        // The strategy is read from the root only; no @Inheritance, or any other strategy, is
        // treated as a single shared table.
        boolean joined = inh != null && inh.strategy() == InheritanceType.JOINED;
        if (entities.size() > 1)
        {
            itsHierarchy = new ArrayList<String>();
            for (Class<?> cl : entities)
                itsHierarchy.add(cl.getName());
        }
        Class<?> tableClass = joined ? jpa : root;
        javax.persistence.Table table = tableClass.getAnnotation(javax.persistence.Table.class);
        // A joined class names its own table, other classes use the root's. An explicit @Table
        // name wins unless blank or equal to the class name ignoring case.
        itsTablename = itsTableNaming.getName(tableClass.getSimpleName(), table == null ? null : table.name());
        if (itsSaveOneToMany)
        {
            // first pass: only the one-to-many fields are saved
            saveOneToManyFields(jpa);
            return;
        }
        if (joined && entities.size() > 1)
        {
            // the joined table has the key of its parent, which is also its foreign key
            JpaTraverse parent = create();
            parent.setOnlyId(true);
            parent.traverse(entities.get(entities.size() - 2), pref);
            List<ColumnInfo> keys = new ArrayList<ColumnInfo>();
            for (ColumnInfo col : parent.getIdColumns())
            {
                keys.add(column(ColumnInfo.createColumnInfo(true, col.getName(), col.getElement(), col.getElementType(), col.getType(),
                        col.getDefinition(), col.getLength(), col.getScale(), col.getPrecision(), false, col.getSort())));
                keys.add(col);
            }
            foreignKey(null, parent.getTablename(), keys);
            // Only fields declared on jpa itself become columns here; inherited fields belong to
            // the ancestors' tables.
            traverseFields(jpa, replaceName, pref);
        }
        else
        {
            // Fields are taken from the top class down, so root columns are collected first.
            for (Class<?> cl : getMappedClasses(jpa))
                traverseFields(cl, replaceName, pref);
            if (entities.size() > 1 && !itsOnlyId)
                column(ColumnInfo.createColumnInfo(false, itsColumnNaming.setName("DTYPE"), null, null, 31, String.class, true, null));
        }
        if (itsOnlyId) return;
        // A constraint is applied only when every named column was collected, compared ignoring
        // case. One naming a column outside the limit is skipped.
        if (table != null)
            for (UniqueConstraint uc : table.uniqueConstraints())
            {
                List<ColumnInfo> cols = new ArrayList<ColumnInfo>();
                for (String name : uc.columnNames())
                    if (itsColumns.containsKey(name.toLowerCase())) cols.add(itsColumns.get(name.toLowerCase()));
                if (cols.size() == uc.columnNames().length) unique(cols);
            }
        finish();
    }

    /** The class with the entities and mapped superclasses above it, from the top down. */
    private static List<Class<?>> getMappedClasses(Class<?> jpa)
    {
        // Plain classes between entities are skipped, but jpa itself is always included, even
        // without annotations.
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> cl = jpa; cl != null; cl = cl.getSuperclass())
            if (cl == jpa || cl.isAnnotationPresent(MappedSuperclass.class) || cl.isAnnotationPresent(Entity.class))
                classes.add(0, cl);
        return classes;
    }

    private void saveOneToManyFields(Class<?> jpa)
    {
        for (Field field : jpa.getDeclaredFields())
            if (field.isAnnotationPresent(OneToMany.class) && itsMapSaveOneToMany != null)
            {
                List<Field> fields = itsMapSaveOneToMany.get(jpa);
                if (fields == null) itsMapSaveOneToMany.put(jpa, fields = new ArrayList<Field>());
                fields.add(field);
            }
    }

    /**
     * The columns of the fields declared in 'cl'. A field that is static, transient or @Transient
     * is no column; a one-to-many relation is written by the many side.
     */
    private void traverseFields(Class<?> cl, Map<String, Object> replaceName, String pref)
    {
        for (Field field : cl.getDeclaredFields())
        {
            int mod = field.getModifiers();
            // A one-to-many field gets no column here because the foreign key lives on the many
            // side.
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isAnnotationPresent(Transient.class)
                    || field.isAnnotationPresent(OneToMany.class))
                continue;
            boolean isId = field.isAnnotationPresent(Id.class);
            if (itsOnlyId && !isId) continue;
            Class<?> type = field.getType();
            if (field.isAnnotationPresent(Embedded.class) || type.isAnnotationPresent(Embeddable.class))
            {
                JpaTraverse embedded = create();
                embedded.traverse(type, replaceName, false, pref);
                for (ColumnInfo col : embedded.getColumns().values())
                    column(col);
                continue;
            }
            if (field.isAnnotationPresent(ManyToOne.class) || field.isAnnotationPresent(OneToOne.class))
            {
                OneToOne oneToOne = field.getAnnotation(OneToOne.class);
                // A to-one with mappedBy is the inverse side; the other table holds the key.
                if (oneToOne != null && oneToOne.mappedBy().length() > 0) continue;
                JpaTraverse other = create();
                other.setOnlyId(true);
                other.traverse(type, "");
                JoinColumn join = field.getAnnotation(JoinColumn.class);
                ManyToOne manyToOne = field.getAnnotation(ManyToOne.class);
                boolean optional = manyToOne != null ? manyToOne.optional() : oneToOne.optional();
                List<ColumnInfo> keys = new ArrayList<ColumnInfo>();
                for (ColumnInfo ref : other.getIdColumns())
                {
                    String name = join != null && join.name().length() > 0 ? join.name()
                            : itsColumnNaming.setName(pref + field.getName() + "_" + ref.getName());
                    keys.add(ColumnInfo.createColumnInfo(isId, name, field, ref.getElementType(), ref.getType(), ref.getDefinition(),
                            ref.getLength(), ref.getScale(), ref.getPrecision(), optional && (join == null || join.nullable()), null));
                    keys.add(ref);
                }
                // Unique for every one-to-one, or for a many-to-one whose @JoinColumn is marked
                // unique.
                writeRelation(other, keys, oneToOne != null || join != null && join.unique(), null);
                continue;
            }
            Column col = field.getAnnotation(Column.class);
            // Without @Column, a proxy answers every attribute with the annotation's declared
            // default, so the empty name lets the column naming decide.
            if (col == null) col = DefaultAnnotation.getAnnotation(Column.class);
            String name = itsColumnNaming.getName(pref + field.getName(), col.name());
            // Renames are looked up by the computed name, and only String values replace it.
            if (replaceName != null && replaceName.get(name) instanceof String) name = (String) replaceName.get(name);
            Enumerated enumerated = field.getAnnotation(Enumerated.class);
            if (type.isEnum())
            {
                // An enum without @Enumerated, or stored by ordinal, becomes an Integer column.
                // One stored by name keeps its enum type and is registered once in the shared enum
                // map.
                if (enumerated == null || enumerated.value() == EnumType.ORDINAL)
                    type = Integer.class;
                else if (itsSaveEnums != null && !itsSaveEnums.containsKey(type))
                    itsSaveEnums.put(type, null);
            }
            ColumnInfo info = column(ColumnInfo.createColumnInfo(isId, name, field, type, type, col.columnDefinition(), col.length(),
                    col.scale(), col.precision(), !isId && col.nullable(), null));
            // A single-column unique is added only when the column was actually collected.
            if (info != null && col.unique())
                unique(new String[] { info.getName() });
        }
    }

    // =========================================================================
    // Utility section
    // =========================================================================

    public static Object annotationValue(Annotation annotation,
            String attribute)
    {
        // Looks up the attribute by name on the annotation's runtime class and invokes it. Every
        // reflective failure is swallowed, so null means the attribute is absent, failed or
        // returned null.
        Class<?> cl = annotation.getClass();
        Object ret = null;
        try
        {
            Method m = cl.getMethod(attribute, (Class<?>[])null);
            ret = m.invoke(annotation, (Object[]) null);
        }
        catch (SecurityException e)
        {
        }
        catch (NoSuchMethodException e)
        {
        }
        catch (IllegalArgumentException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
        catch (InvocationTargetException e)
        {
        }
        return ret;
    }

    public String enumToTablename(Class<? extends Enum<?>> en)
    {
        String clName = en.getName();
        int iPoint = clName.lastIndexOf('.');
        int iDollar = clName.lastIndexOf('$');
        StringBuilder sb = new StringBuilder("zdzo_enum_");
        int i;
        // Splits at the later of the last '.' and '$', so a nested enum splits at its outer class.
        if (iPoint > iDollar)
            i = iPoint;
        else
            i = iDollar;
        if (i >= 0)
        {
            // Short hash of the package/outer class part of the name
            MD5Sum md5sum = new MD5Sum();
            md5sum.append(clName.substring(0, i));
            sb.append(md5sum.getShortSum(4));
            sb.append('_');
        }
        else
            i = -1;
        sb.append(clName.substring(i + 1));
        return sb.toString();
    }

    @Override
	public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        // Before traverse has run, itsJpa is null and this line throws NullPointerException.
        sb.append("jpa:").append(itsJpa.getSimpleName());
        sb.append(" onlyId:").append(itsOnlyId);
        if (itsLimitColumns != null)
        {
            sb.append(" limit:(");
            for (String s : itsLimitColumns.keySet())
                sb.append(" ").append(s);
            sb.append(")");
        }
        return sb.toString();
    }

   static public void doc(final PrintWriter wr)
    {
    }

	static public void main(final String[] args)
    {
        PrintWriter wr = new PrintWriter(System.err);
        doc(wr);

    }

    private static interface SetAnnotation
    {
        public void setValue(String key, Object value);
    }

    /**
     * Invocation handler for a proxy implementing both the requested annotation and SetAnnotation.
     * A setValue call stores an override for one attribute. Any other call returns the stored
     * override, or else the method's declared default.
     */
    public static class DefaultAnnotation implements InvocationHandler
    {
        private Map<String, Object> itsValue = null;

        @SuppressWarnings("unchecked")
        public static <A extends Annotation> A getAnnotation(Class<A> ann)
        {
            return (A) Proxy.newProxyInstance(DefaultAnnotation.class
                    .getClassLoader(), new Class[] { SetAnnotation.class, ann },
                    new DefaultAnnotation());
        }

        @SuppressWarnings("unchecked")
        public static <A extends Annotation> A getAnnotation(String ann)
        {
            try
            {
                // Returns null when the class cannot be found. A found class that is not an
                // annotation fails later, when the proxy is used as one.
                Class<? extends Annotation> cl = (Class<? extends Annotation>) Class
                        .forName(ann);
                A a = getAnnotation((Class<A>) cl);
                return a;
            }
            catch (ClassNotFoundException e)
            {
                return null;
            }
        }

        @Override
		public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable
        {
            if (method.getDeclaringClass() == SetAnnotation.class)
            {
                // The override map is created on the first setValue.
                if (itsValue == null) itsValue = new HashMap<String, Object>();
                itsValue.put((String) args[0], args[1]);
                return null;
            }
            else if (itsValue != null)
            {
                Object o = itsValue.get(method.getName());
                // A stored null cannot override, so the declared default is returned instead.
                if (o != null) return o;
            }
            return method.getDefaultValue();
        }
    }
}
