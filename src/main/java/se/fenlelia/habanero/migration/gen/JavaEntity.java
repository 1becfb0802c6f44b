/*
 * Generates the Java sources of a JPA-backed data layer from parsed table items. Each constant
 * writes its own kind of code for a table: the entity class, an abstract Proxy, a Util subclass of
 * that Proxy, and the table's interface with column metadata. DZO_UTILITY only supplies the name
 * of the shared DzoUtil helper. Each constant overrides the hooks it needs and passes every
 * generated fragment to gen.write or gen.writeImport, together with its order, which identifies
 * the file kind, and a sort string that positions the fragment in that file. The generated classes
 * form a loop: the entity keeps values in itsColumnValues and creates a Util object, the Proxy
 * base of that Util keeps a back reference to the entity and forwards accessors to it, and methods
 * declared in jpaUtility annotations forward from the entity to the Util object.
 */
package se.fenlelia.habanero.migration.gen;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.db.Annotation;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

// Kinds of generated files; the number is the file order used by findFile
public enum JavaEntity {

	/**
	 * Entity class in the generator's annotated package. Its suffix is empty, so it shares the
	 * table's Java name with the INTERFACE type, and it always names that interface with the plain
	 * package in front to tell the two apart.
	 */
	ENTITY("", 80) {
		@Override
		public String getPackage(final GenJava gen) {
			// ENTITY is the only constant that takes its package from getAnnotedPackage; all
			// others keep gen.getPackage() through the default.
			return gen.getAnnotedPackage();
		}

		@Override
		public void writeTableInit(final GenJava gen, final DbItemParse<? extends DbItem> tableItem, final String tableName,
				final AnnotationLine[] annotations) {
			final int order = getOrder();
			// Because the order equals ENTITY's order, annotateEjb writes @Entity and @Table here,
			// plus forwarding methods for any jpaUtility annotation.
			JavaEntity.annotateEjb(gen, tableItem, order);
		}

		@Override
		public void writeAnnotedClass(final GenJava gen, final DbItemParse<? extends DbItem> tableItem, final String tableName,
				final String baseclass, final String extendClass, final String implementClasses) {
			final int order = getOrder();
			final String aPackage = gen.getPackage();
			// getClassname ignores its argument for DZO_UTILITY, so this always imports the
			// DzoUtil class from its fixed package.
			gen.writeImport(tableItem, order, "se.grunddata.dzo.jpa." + DZO_UTILITY.getClassname(null));

			// Only a root entity, one with no baseclass, lists DzoUtil.DzoValues; a subclass gets
			// that interface through its superclass. The trailing comma and space let it prefix
			// the interface name, e.g. "DzoUtil.DzoValues, p.Order".
			final String bclass = baseclass == null ? "DzoUtil.DzoValues, " : "";
			// With sort "" and warnComment true, the warning goes at "00", the package at "01",
			// the header at "20", the closing brace at "9" and serialVersionUID at "21". serialize
			// is true, so the class also implements java.io.Serializable.
			this.writeClass(
					gen,
					tableItem,
					0,
					gen.getAnnotedPackage(),
					this.getClassname(tableName),
					baseclass,
					bclass + aPackage + '.' + INTERFACE.getClassname(tableName),
					true,
					"",
					0,
					true);
			// Adds hashCode at "22", equals at "23", the itsColumnValues field at "21" and a
			// constructor at "30" that fills that field.
			this.writeColumnValueBase(gen, tableItem, tableName, "", 0);
			if (baseclass == null)
				gen.writeImport(tableItem, order, "se.grunddata.dzo.jpa." + DZO_UTILITY.getClassname(tableName));
			// Constructor body at sort "30". A root entity first creates its Util object from the
			// plain package; every entity then hands itself to that object through DzoSetAnnoted,
			// so the Proxy can forward calls back. In a subclass this relies on the itsUtilObject
			// declared by its base class.
			this.writeMethod(gen, tableItem, 0, null, tableName, null, null, "30", 1, (baseclass == null ? "itsUtilObject = new "
					+ aPackage
					+ "."
					+ UTIL.getClassname(tableName)
					+ "();\n"
					: "")
					+ "((DzoUtil.DzoSetAnnoted)itsUtilObject)._setAnnotedObject(this);");

			if (baseclass == null) {
				// The field is typed as the interface, while the object stored in it is the Util
				// class. It is final, so only the constructor may assign it.
				gen.write(tableItem, order, null,
						"protected final " + aPackage + '.' + INTERFACE.getClassname(tableName) + " itsUtilObject;", "31", 1);
				// values, toString and the two listener methods all delegate to itsColumnValues.
				// They are generated only in the root class.
				this.writeMethod(gen, tableItem, 0, null, "values", "DzoUtil", null, "310", 1,
						"return itsColumnValues;");
				this.writeMethod(gen, tableItem, 0, "@Override", "toString", "String", "", "311", 1,
						"return itsColumnValues.toString();");
				this.writeMethod(gen, tableItem, 0, null, "addListener", "void",
						"DzoUtil.DzoColumnMetadata column, DzoUtil.DzoColumnChangeEvent evt", "312", 1,
						"itsColumnValues.addListener(column, evt);");
				this.writeMethod(gen, tableItem, 0, null, "removeListener", "void",
						"DzoUtil.DzoColumnMetadata column, DzoUtil.DzoColumnChangeEvent evt", "313",
						1, "itsColumnValues.removeListener(column, evt);");
			}
			if (baseclass == null) {
				// For a root class super is Object, so dzoObjectId returns the identity hash,
				// while hashCode itself is overridden to follow the column values.
				this.writeMethod(gen, tableItem, 0, null, "dzoObjectId", "int", null, "320", 1, "return super.hashCode();");
				this.writeMethod(gen, tableItem, 0, null, "dzoMetadata", "DzoUtil.DzoMetadata", null, "321", 1,
						"return itsUtilObject.dzoMetadata();");
			}
		}

		@Override
		public void writeColumn(final GenJava gen, final DbItemParse<? extends DbItem> item, final String classname,
				final String columnname, final String datatype, final boolean isIdentifier) {
			// Columns go under sort "52". The getter casts the stored value to datatype. The
			// setter passes true as the last setValue argument, whereas the relation setters pass
			// false.
			this.writeSetGetValueColumnMethod(gen, item, classname, columnname, datatype, "52", 1);
		}

		@Override
		public void writeAnnotToOne(final GenJava gen, final DbItemParse<? extends DbItem> columnItem,
				final AnnotationLine annotation, final String classname, final String roleName, final String revRolename,
				final AnnotationLine annotRev) {
			// The to-one accessor belongs to the table that holds the foreign-key column, so
			// output goes to the column's parent item.
			final DbItemParse<? extends DbItem> table = columnItem.getFather();
			final String tableName = JavaEntity.toJavaName(table.getName());

			// Puts targetEntity, naming the referenced table's entity class, in front of whatever
			// arguments the annotation already carries.
			final String annot = this.formatAnnotationAndWriteImport(gen, table, annotation.getAnnotation(), "targetEntity="
					+ ENTITY.getClassname(classname) + ".class");

			final int order = getOrder();
			final String aPackage = gen.getPackage();
			// Imports the annotation named in the line, e.g. javax.persistence.ManyToOne, plus
			// JoinColumn for the getter.
			gen.writeImport(table, order, "javax.persistence." + annotation.getName());
			gen.writeImport(table, order, "javax.persistence.JoinColumn");
			// The getter carries @JoinColumn with the database column name, followed by the
			// formatted relation annotation. Getter and setter both address the value through the
			// role's ColumnMetadata constant in this table's interface.
			this.writeSetGetCheckListenerMethod(
					gen,
					table,
					0,
					"@JoinColumn(name=\"" + columnItem.getName() + "\")\n" + annot + "\n",
					roleName,
					tableName,
					aPackage + "." + classname,
					"6/" + roleName,
					1,
					"return (" + aPackage + "." + classname + ")itsColumnValues.get("
							+ JavaEntity.columnConstant(roleName, tableName, aPackage) + ");",
					"itsColumnValues.setValue(" + JavaEntity.columnConstant(roleName, tableName, aPackage) + ", newValue, false);");
		}

		@Override
		public void writeAnnotToMany(final GenJava gen, final DbItemParse<? extends DbItem> columnItem,
				final AnnotationLine annotation, final String refTableName, final String roleName,
				final AnnotationLine annotToOne) {
			final String aPackage = gen.getPackage();
			final int order = getOrder();
			final DbItemParse<? extends DbItem> table = columnItem.getFather();
			// A copy renamed to the referenced table, the first argument of the to-one line, sends
			// the collection accessors into that table's files, while the column's own table keeps
			// the to-one side.
			final DbItemParse<? extends DbItem> refTable = table.copyObject();
			final String roleNameu;
			// The reverse role is the second to-one argument when there is one, counting a colon
			// pair as part of the argument before it. Otherwise it is the referenced table name
			// itself, e.g. arguments [customer] give the role customer.
			if (annotToOne.getArgSize() > 1)
				roleNameu = annotToOne.getArg().get(1).getValue();
			else
				roleNameu = annotToOne.getArg().get(0).getValue();
			refTable.setName(annotToOne.getArg().get(0).getValue());

			final String tableName = JavaEntity.toJavaName(refTable.getName());
			String rcollection = null;
			String collection = null;
			// Token 1 of the many-annotation arguments names the collection interface, e.g. List,
			// Set, Collection or Map. Collect.find throws for any other name.
			collection = annotation.getArg().get(1).getOrgValue();
			final Collect c = Collect.find(collection);
			// The element type is the referenced interface qualified by the package, e.g.
			// "<p.Item>". MAP yields "<KeyType,p.Item>" instead.
			final String generic = c.getDatatype(aPackage + "." + INTERFACE.getClassname(refTableName), annotation.getArg(),
					columnItem, aPackage + ".");
			rcollection = c.getConcreteClass();

			// Only MAP returns an extra annotation (@MapKey), and only when a key column follows
			// the colon; otherwise the result is null.
			final String extraAnnot = c.writeAnnot(refTable, gen, order, annotation.getArg());
			gen.writeImport(refTable, order, "javax.persistence.OneToMany");
			gen.writeImport(refTable, order, "java.util." + collection);

			if (rcollection != null) {
				// The optional listener that links the to-one side to this collection is written
				// into the column's own table (table), not into refTable.
				if (gen.getRelationCode()) {
					c.addListener(table, gen, order, JavaEntity.toJavaName(roleNameu), annotToOne, roleName, annotation);
				}

				gen.writeImport(refTable, order, "java.util." + rcollection);
				// Written at "306" in the constructor that has sort "30", after its body at "305"
				// and before its closing brace at "309". Each entity therefore starts with an
				// empty concrete collection, such as new ArrayList<p.Item>().
				gen.write(refTable, order, null, "itsColumnValues.setValue("
						+ JavaEntity.columnConstant(roleName, tableName, aPackage) + ", new " + rcollection + generic
						+ "(), false);", "306", 2);
			}

			// Now the set get with check listener
			final String annot = this.formatAnnotationAndWriteImport(gen, refTable, annotation.getAnnotation(),
					"targetEntity=" + ENTITY.getClassname(refTableName) + ".class," + " mappedBy=\""
							+ JavaEntity.toRoleName(roleNameu) + "\"");

			// mappedBy is the reverse role converted by toRoleName, e.g. CUSTOMER_ID becomes
			// customerId. The getter casts the stored Object to the raw collection type and
			// assigns it to a generic variable, which is unchecked, hence the suppression on that
			// local.
			this.writeSetGetCheckListenerMethod(
					gen,
					refTable,
					0,
					(extraAnnot == null ? "" : extraAnnot + '\n') + annot + "\n",
					roleName,
					tableName,
					collection + generic,
					"6/" + roleName,
					1,
					"@SuppressWarnings(\"unchecked\") final "
							+ collection
							+ generic
							+ " r = ("
							+ collection
							+ ")itsColumnValues.get("
							+ JavaEntity.columnConstant(roleName, tableName, aPackage)
							+ ");\n"
							+ "return r;",
					"itsColumnValues.setValue(" + JavaEntity.columnConstant(roleName, tableName, aPackage) + ", newValue, false);");
		}

		@Override
		public void writeAnnotToOneReverse(final GenJava gen, final DbItemParse<? extends DbItem> columnItem,
				final AnnotationLine annotation, final String tableName, final String roleName, final AnnotationLine annotToOne) {
			final String aPackage = gen.getPackage();
			final int order = getOrder();
			final DbItemParse<? extends DbItem> table = columnItem.getFather();
			final DbItemParse<? extends DbItem> refTable = table.copyObject();
			final String roleNameu;
			// Picks the reverse role the same way as writeAnnotToMany, except that here the count
			// is raw argument tokens, with colon pairs included.
			if (annotToOne.getArg().size() > 1)
				roleNameu = annotToOne.getArg().get(1).getValue();
			else
				roleNameu = annotToOne.getArg().get(0).getValue();
			refTable.setName(annotToOne.getArg().get(0).getValue());

			final String roleNameRev = JavaEntity.toRoleName(roleNameu);
			final String classname = JavaEntity.toJavaName(refTable.getName());

			// Both accessors and the link go to the referenced table. Its constructor gets, at
			// sort "306", a DzoOneToOneColumnChange listener on this role that points at the
			// to-one role's constant in the other table.
			gen.writeImport(refTable, order, "javax.persistence.OneToOne");
			// Create link to parent
			gen.write(refTable, order, null, "itsColumnValues.addListener("
					+ JavaEntity.columnConstant(roleName, classname, aPackage) + ", new DzoUtil.DzoOneToOneColumnChange("
					+ JavaEntity.columnConstant(JavaEntity.toJavaName(roleNameu), tableName, aPackage) + "));", "306", 2);

			// Now the set get with check listener
			final String annot = this.formatAnnotationAndWriteImport(gen, refTable, annotation.getAnnotation(),
					"targetEntity=" + ENTITY.getClassname(tableName) + ".class," + " mappedBy=\"" + roleNameRev + "\"");

			// Getter and setter are typed as the package-qualified interface of the table that
			// holds the to-one column. The annotation gets targetEntity and a mappedBy produced by
			// toRoleName.
			this.writeSetGetCheckListenerMethod(gen, refTable, 0, annot + "\n", roleName, aPackage + "."
					+ INTERFACE.getClassname(tableName), aPackage + "." + INTERFACE.getClassname(tableName), "6/" + roleName, 1,
					"return (" + aPackage + "." + INTERFACE.getClassname(tableName) + ")itsColumnValues.get(" + JavaEntity.columnConstant(roleName,
							classname, aPackage) + ");",
					"itsColumnValues.setValue(" + JavaEntity.columnConstant(roleName, classname, aPackage) + ", newValue, false);");
		}
	},

	/**
	 * Abstract class with the suffix Proxy. It implements the table's interface by forwarding each
	 * accessor to itsAnnotedObject, the entity instance handed over through _setAnnotedObject.
	 */
	PROXY("Proxy", 73) {
		@Override
		public void writeTableInit(final GenJava gen, final DbItemParse<? extends DbItem> item, final String classname,
				final AnnotationLine[] annotations) {
		}

		@Override
		public void writeAnnotedClass(final GenJava gen, final DbItemParse<? extends DbItem> tableItem, final String tableName,
				final String baseclass, final String extendClass, final String implementClasses) {
			final int order = getOrder();
			final String aPackage = gen.getPackage();
			String bclass = null;
			gen.writeImport(tableItem, this.getOrder(), "se.grunddata.dzo.jpa." + DZO_UTILITY.getClassname(null));
			// The superclass text joins the base table's Util class and extendClass, whichever of
			// them are given. With neither, the class extends nothing.
			if (baseclass != null)
				bclass = UTIL.getClassname(baseclass);
			if (extendClass != null)
				if (bclass != null)
					bclass += ", " + extendClass;
				else
					bclass = extendClass;
			// Abstract, in the plain package and not serializable. It implements
			// DzoUtil.DzoSetAnnoted so that the entity constructor can pass itself in.
			this.writeClass(gen, tableItem, Modifier.ABSTRACT, aPackage, this.getClassname(tableName), bclass, INTERFACE
					.getClassname(tableName)
					+ ", " + DZO_UTILITY.getClassname(null) + ".DzoSetAnnoted", false, "", 0, true);
			// Back reference to the entity. It stays null until _setAnnotedObject is called, which
			// the entity constructor does.
			gen.write(tableItem, order, null, "private " + INTERFACE.getClassname(tableName) + " itsAnnotedObject;\n", "31", 1);
			// @Override is added only for a subclass, whose base Util type already has this
			// method. The argument is cast to the interface.
			this.writeMethod(gen, tableItem, 0, baseclass == null ? null : "@Override", "_setAnnotedObject", "void", "Object annotedObj", "410", 1,
					"\titsAnnotedObject = (" + INTERFACE.getClassname(tableName) + ")annotedObj;");
			if (baseclass == null) {
				// Only root proxies implement dzoObjectId and dzoMetadata. The id comes from the
				// entity; the metadata comes from the interface's static Metadata singleton.
				this.writeMethod(gen, tableItem, 0, null, "dzoObjectId", "int", null, "411", 1,
						"return itsAnnotedObject.dzoObjectId();");
				this.writeMethod(gen, tableItem, 0, null, "dzoMetadata", "DzoUtil.DzoMetadata", null, "412", 1,
						"return " + INTERFACE.getClassname(tableName) + ".Metadata.getMetadata();");
			}
		}

		@Override
		public void writeColumn(final GenJava gen, final DbItemParse<? extends DbItem> item, final String classname,
				final String columnname, final String datatype, final boolean isIdentifier) {
			// Each column accessor forwards to the entity at sort "51", e.g. column Name gives
			// getName() returning itsAnnotedObject.getName().
			this.writeSetGetMethod(gen, item, 0, null, columnname, datatype, "51", 1, "return itsAnnotedObject.get" + columnname
					+ "();", "itsAnnotedObject.set" + columnname + "(newValue);");
		}

		@Override
		public void writeAnnotToOne(final GenJava gen, final DbItemParse<? extends DbItem> columnItem,
				final AnnotationLine annotation, final String classname, final String rolename, final String revRolename,
				final AnnotationLine annotRev) {
			// To-one accessors are typed by the target interface's simple name and forward to the
			// entity.
			this.writeSetGetMethod(gen, columnItem.getFather(), 0, null, rolename, INTERFACE.getClassname(classname),
					"6/" + rolename, 1, "return itsAnnotedObject.get" + rolename + "();", "itsAnnotedObject.set" + rolename
							+ "(newValue);");
		}

		@Override
		public void writeAnnotToMany(final GenJava gen, final DbItemParse<? extends DbItem> columnItem,
				final AnnotationLine annotation, final String tableName, final String roleName, final AnnotationLine annotToOne) {
			final DbItemParse<? extends DbItem> father = columnItem.getFather();
			final DbItemParse<? extends DbItem> refTable = father.copyObject();
			String collection;
			// When the collection argument is missing, the placeholder text goes on to
			// Collect.find, which puts it into its exception message.
			if (annotation.getArg().size() > 1)
				collection = annotation.getArg().get(1).getOrgValue();
			else
				collection = "Missing collection *ToMany";
			final Collect c = Collect.find(collection);
			// No package prefix here, so the element type is the interface's simple name, resolved
			// within the proxy's own package.
			final String generic = c.getDatatype(INTERFACE.getClassname(tableName), annotation.getArg(), columnItem, null);
			// As in ENTITY, the renamed copy sends the collection accessors into the referenced
			// table's Proxy file.
			refTable.setName(annotToOne.getArg().get(0).getValue());
			gen.writeImport(refTable, this.getOrder(), "java.util." + collection);
			this.writeSetGetMethod(gen, refTable, 0, null, roleName, collection + generic, "6/" + roleName, 1, collection
					+ generic + " r = itsAnnotedObject.get" + roleName + "();\n" + "return r;",
					"itsAnnotedObject.set" + roleName + "(newValue);");
		}

		@Override
		public void writeAnnotToOneReverse(final GenJava gen, final DbItemParse<? extends DbItem> columnItem,
				final AnnotationLine annotation, final String tableName, final String roleName, final AnnotationLine annotToOne) {
			final String aPackage = gen.getPackage();
			final DbItemParse<? extends DbItem> refTable = columnItem.getFather().copyObject();
			refTable.setName(annotToOne.getArg().get(0).getValue());
			this.writeSetGetMethod(gen, refTable, 0, null, roleName, aPackage + "." + INTERFACE.getClassname(tableName),
					"6/" + roleName, 1, "return itsAnnotedObject.get" + roleName + "();\n", "itsAnnotedObject.set" + roleName
							+ "(newValue);");
		}
	},

	/**
	 * Concrete class with the suffix Util that only extends the table's Proxy. The entity
	 * constructor instantiates it.
	 */
	UTIL("Util", 67) {
		@Override
		public String getDir(final GenJava gen) {
			// UTIL is the only constant written to gen.getDir(); all others go to gen.getTempDir()
			// through the default getDir.
			return gen.getDir();
		}

		@Override
		public void writeTableInit(final GenJava gen, final DbItemParse<? extends DbItem> tableItem, final String tableName,
				final AnnotationLine[] annotations) {
		}

		@Override
		public void writeAnnotedClass(final GenJava gen, final DbItemParse<? extends DbItem> tableItem, final String tableName,
				final String baseclass, final String extendClass, final String implementClasses) {
			final String aPackage = gen.getPackage();
			gen.writeImport(tableItem, this.getOrder(), aPackage + "." + PROXY.getClassname(tableName));
			// Unlike the top-level classes generated by the other constants, this one has no
			// interface, is not serializable and gets no warning comment.
			this.writeClass(gen, tableItem, 0, aPackage, this.getClassname(tableName), PROXY.getClassname(tableName), null, false,
					"", 0, false);
		}
	},
	/**
	 * The table's interface, named exactly like the table. It holds abstract accessors, a Factory
	 * enum, a ColumnMetadata enum with one constant per column or role, and a static nested
	 * Metadata class.
	 */
	INTERFACE("", 77) {
		@Override
		public void writeTableInit(final GenJava gen, final DbItemParse<? extends DbItem> tableItem, final String tableName,
				final AnnotationLine[] annotations) {
			final int order = getOrder();
			// Only the jpaUtility member lines are copied here; @Entity and @Table are skipped
			// because the order is not ENTITY's.
			JavaEntity.annotateEjb(gen, tableItem, order);
		}

		@Override
		public void writeAnnotedClass(final GenJava gen, final DbItemParse<? extends DbItem> tableItem, final String tableName,
				final String baseclass, final String extendClass, final String implementClasses) {
			final int order = getOrder();
			final String aPackage = gen.getPackage();
			gen.writeImport(tableItem, this.getOrder(), "se.grunddata.dzo.jpa." + DZO_UTILITY.getClassname(null));
			final String inher;
			// A root interface extends DzoUtil.Dzo. A derived one extends its base interface and
			// so reaches Dzo through it.
			if (baseclass == null)
				inher = "DzoUtil.Dzo";
			else
				inher = baseclass;
			this.writeClass(gen, tableItem, Modifier.INTERFACE, aPackage, tableName, inher
					+ (implementClasses == null ? "" : ", " + implementClasses), null, false, "", 0, true);

			// writeConstant adds Factory's constants at "803", between the header at "800" and the
			// ";" at "804". The static helpers at "807" follow that semicolon, as Java enum syntax
			// requires, and "809" closes the enum.
			gen.write(tableItem, order, null, "public enum Factory {\n", "800", 1);
			gen.write(tableItem, order, null, "\t;\n", "804", 1);
			// newInstance and findAnnotedClass pass the interface class to DzoUtil. Casting a raw
			// Class to Class<Table> is unchecked, so the local variable carries the suppression.
			gen.write(tableItem, order, null, "public static final " + tableName + " newInstance(Object thePackage){\n"
					+ "\treturn (" + tableName + ")" + DZO_UTILITY.getClassname(tableName)
					+ ".createAnnotedObject(" + tableName + ".class, thePackage);\n" + "}\n" + "public static final Class<"
					+ INTERFACE.getClassname(tableName) + "> findAnnotedClass(Object thePackage){\n"
					+ "\t@SuppressWarnings(\"unchecked\") Class<" + INTERFACE.getClassname(tableName) + "> r = (Class)"
					+ DZO_UTILITY.getClassname(tableName) + ".findAnnotedClass(" + tableName
					+ ".class, thePackage);\n" + "\treturn r;\n" + "}\n", "807", 2);
			gen.write(tableItem, order, null, "}", "809", 1);

			// Key layout inside ColumnMetadata: header "810", constants from writeColumnConstant
			// at "811", ";" at "812", fields at "817", constructor at "8180", getters at "8181" to
			// "8183", closing brace at "819". Each key falls between its neighbours when compared
			// as strings.
			gen.write(tableItem, order, null, "public enum ColumnMetadata implements DzoUtil.DzoColumnMetadata {\n",
					"810", 1);
			// The ";" ends the constant list, so that fields and methods can follow inside the
			// enum.
			gen.write(tableItem, order, null, ";", "812", 2);
			gen.write(tableItem, order, null, "}", "819", 1);
			gen.write(tableItem, order, null,
					"private String itsColumnname;\n" + "private int itsFlag;\n" + "private Class<?> itsDatatype;", "817", 2);
			// Private enum constructor that stores the column name, the flag bits and the Java
			// type. Modifier.PRIVATE makes createModifier print "private ".
			this.writeMethod(gen, tableItem, Modifier.PRIVATE, null, "ColumnMetadata", null, "String columnname, int flag, Class<?> datatype", "8180", 2,
					"itsColumnname = columnname;\n" + "itsFlag = flag;\n" + "itsDatatype = datatype;\n");
			this.writeMethod(gen, tableItem, 0, null, "getName", "String", null, "8181", 2, "return itsColumnname;\n");
			this.writeMethod(gen, tableItem, 0, null, "getFlags", "int", null, "8182", 2, "return itsFlag;\n");
			this.writeMethod(gen, tableItem, 0, null, "getType", "Class<?>", null, "8183", 2, "return itsDatatype;\n");
			// Static nested class at sort "82", with no package line and no warning. Its header
			// lands at "8220" and its closing brace at "829".
			this.writeClass(gen, tableItem, Modifier.STATIC, null, "Metadata", "DzoUtil.DzoMetadata", null, false, "82", 1, false);
			gen.write(tableItem, order, null, "private final static Metadata itsMetadata = new Metadata();\n", "823", 2);
			// Passes the base table's metadata as parent, or null for a root, together with all
			// ColumnMetadata constants.
			this.writeMethod(gen, tableItem, 0, null, "Metadata", null, null, "825", 2, "super("
					+ (baseclass == null ? "null" : baseclass + ".Metadata.getMetadata()") + ", ColumnMetadata.values());\n");
			this.writeMethod(gen, tableItem, Modifier.STATIC, null, "getMetadata", "DzoUtil.DzoMetadata", null, "826", 2,
					"return itsMetadata;\n");
		}

		@Override
		public void writeColumn(final GenJava gen, final DbItemParse<? extends DbItem> item, final String classname,
				final String columnname, final String datatype, final boolean isIdentifier) {
			// The ColumnMetadata constant goes to the table item and the accessors go to the
			// column item. Identifier columns get the IDENTIFIER flag.
			this.writeColumnConstant(gen, item.getFather(), this.getOrder(), columnname, datatype,
					isIdentifier ? ColumnFlags.IDENTIFIER.getFlag() : 0);
			// Modifier.INTERFACE makes writeMethod emit body-less declarations, e.g. "public
			// String getName();" and "public void setName(String newValue);".
			this.writeSetGetMethod(gen, item, Modifier.INTERFACE, null, columnname, datatype, "5", 1, null, null);
		}

		@Override
		public void writeAnnotToOne(final GenJava gen, final DbItemParse<? extends DbItem> columnItem,
				final AnnotationLine annotation, final String classname, final String rolename, final String revRolename,
				final AnnotationLine annotRev) {
			final String aPackage = gen.getPackage();
			final DbItemParse<? extends DbItem> father = columnItem.getFather();
			// A to-one role is typed by the target table's name, e.g. Customer.class, and flagged
			// RELATION.
			this.writeColumnConstant(gen, father, this.getOrder(), rolename, classname, ColumnFlags.RELATION.getFlag());
			this.writeSetGetMethod(gen, father, Modifier.INTERFACE, null, rolename, aPackage + "." + INTERFACE.getClassname(classname),
					"6/" + rolename, 1, null, null);
		}

		@Override
		public void writeAnnotToMany(final GenJava gen, final DbItemParse<? extends DbItem> columnItem,
				final AnnotationLine annotation, final String tableName, final String roleName, final AnnotationLine annotToOne) {
			final int order = getOrder();
			final DbItemParse<? extends DbItem> refTable = columnItem.getFather().copyObject();
			refTable.setName(annotToOne.getArg().get(0).getValue());
			final String collection = annotation.getArg().get(1).getOrgValue();
			final Collect c = Collect.find(collection);
			// Java operator precedence makes this RELATION | (PSEUDO_COLUMN + c.getColumnFlag()).
			// The bits don't overlap, so the sum acts as an OR: for List the value has bits 0, 2,
			// 5 and 30 set.
			this.writeColumnConstant(gen, refTable, order, roleName, tableName, ColumnFlags.RELATION.getFlag()
					| ColumnFlags.PSEUDO_COLUMN.getFlag() + c.getColumnFlag());
			gen.writeImport(refTable, order, "java.util." + collection);
			this.writeSetGetMethod(gen, refTable, Modifier.INTERFACE, null, roleName, collection
					+ c.getDatatype(INTERFACE.getClassname(tableName), annotation.getArg(), columnItem, null), "6/" + roleName, 1,
					null, null);
		}

		@Override
		public void writeAnnotToOneReverse(final GenJava gen, final DbItemParse<? extends DbItem> columnItem,
				final AnnotationLine annotation, final String tableName, final String roleName, final AnnotationLine annotToOne) {
			final DbItemParse<? extends DbItem> refTable = columnItem.getFather().copyObject();
			refTable.setName(annotToOne.getArg().get(0).getValue());
			final String aPackage = gen.getPackage();
			// A reverse one-to-one role has no column of its own, hence PSEUDO_COLUMN alongside
			// RELATION.
			this.writeColumnConstant(gen, refTable, this.getOrder(), roleName, tableName, ColumnFlags.RELATION.getFlag()
					| ColumnFlags.PSEUDO_COLUMN.getFlag());
			this.writeSetGetMethod(gen, refTable, Modifier.INTERFACE, null, roleName, aPackage + "." + INTERFACE.getClassname(tableName),
					"6/" + roleName, 1, null, null);
		}

		@Override
		public void writeConstant(final GenJava gen, final DbItemParse<? extends DbItem> refdataItem,
				final DbItemParse<? extends DbItem> annot, final String tableName, final List<Token> keyNames, final Map<String, String> keyValues) {
			final int order = getOrder();
			// The annotation's first source token gives the Factory constant name, and the value
			// of the first key column gives its argument. For example, name NAME with key value 42
			// writes "NAME(42),".
			final String ann = annot.getTokenSource().get(0).getValue();
			gen.write(refdataItem.getFather(), order, null, ann + "(" + keyValues.get(keyNames.get(0).getValue()) + "),\n",
					"803", 2);
		}
	},

	/**
	 * Stands for the shared runtime helper. getClassname always returns DzoUtil and writeTableInit
	 * writes nothing, so the constant mostly supplies that class name.
	 */
	DZO_UTILITY(null, 85) {

		@Override
		public String getClassname(final String tableName) {
			return "DzoUtil";
		}

		@Override
		public void writeTableInit(final GenJava gen, final DbItemParse<? extends DbItem> tableItem, final String tableName,
				final AnnotationLine[] annotations) {
		}

	};
	/**
	 * Of these annotation type names, the code here compares only ANNOTTYPE_JPA_UTILITY and
	 * ANNOTTYPE_JPA against annotation names, ignoring case.
	 */
	public final static String ANNOTTYPE_JPA = "jpa";
	public final static String ANNOTTYPE_JPA_DATATYPE = "jpaDatatype";
	public final static String ANNOTTYPE_JPA_CONSTANT = "jpaConstant";
	public final static String ANNOTTYPE_JPA_INHERITANCE = "jpaInheritance";
	public final static String ANNOTTYPE_JPA_DISCRIMINATE = "jpaDiscriminate";
	public final static String ANNOTTYPE_JPA_DISCRIMINATOR_COLUMN = "jpaDiscriminatorColumn";
	public final static String ANNOTTYPE_JPA_UTILITY = "jpaUtility";
	public final static String ANNOTTYPE_JPA_EXTENDS = "jpaExtends";
	public final static String ANNOTTYPE_JPA_IMPLEMENTS = "jpaImplements";

	/**
	 * Splits one annotation line into its leading arguments and the JPA annotation that follows
	 * them. The tokens before the first token that starts with '@' become itsArg; the rest stay in
	 * itsAnnotation.
	 */
	static public class AnnotationLine {
		private String itsType;
		private String itsName;
		private List<Token> itsArg;
		private List<Token> itsAnnotation;

		public AnnotationLine(final Tokenizer tk, final String annotType, final String s) {
			this.itsType = annotType;
			this.itsAnnotation = Parser.parse(tk, s);
			// The name comes from the '@' token itself when that token holds more than '@', e.g.
			// "@OneToMany" gives OneToMany; otherwise it comes from the next token.
			int i = 0;
			while (i < this.itsAnnotation.size()) {
				final Token t = this.itsAnnotation.get(i);
				if (t.getValue().charAt(0) != '@') {
					i++;
					continue;
				}
				if (t.getValue().length() > 1)
					this.itsName = t.getOrgValue().substring(1);
				else
					this.itsName = this.itsAnnotation.get(i + 1).getOrgValue();

				break;
			}
			// Moves the first i tokens into itsArg, one at a time from the head, keeping their
			// order. If no token starts with '@', i equals the size, every token becomes an
			// argument and itsName stays null.
			this.itsArg = new ArrayList<Token>();
			for (int ii = 0; ii < i; ii++) {
				this.itsArg.add(this.itsAnnotation.get(0));
				this.itsAnnotation.remove(0);
			}
		}

		public String getType() {
			return this.itsType;
		}

		public String getName() {
			return this.itsName;
		}

		public List<Token> getAnnotation() {
			return this.itsAnnotation;
		}

		public List<Token> getArg() {
			return this.itsArg;
		}

		/**
		 * Counts arguments with each colon and the token after it folded into the argument before,
		 * e.g. [Item, Map, :, productId] gives 4 - 2 = 2.
		 */
		public int getArgSize() {
			int sz = this.itsArg.size();
			for (final Token t : this.itsArg)
				if (t.getToken() == Tokenizer.TOK_COLON)
					sz -= 2;
			return sz;
		}
	}

	/**
	 * Appended to the table name by getClassname. It is empty for ENTITY and INTERFACE, and null
	 * for DZO_UTILITY, which overrides getClassname.
	 */
	private String itsSuffix;
	/**
	 * findFile maps this value back to its constant, so the values must stay distinct; today they
	 * are 80, 73, 67, 77 and 85.
	 */
	protected int itsOrder;

	private JavaEntity(final String suffix, final int order) {
		this.itsSuffix = suffix;
		this.itsOrder = order;
	}

	public int getOrder() {
		return this.itsOrder;
	}

	public String getDir(final GenJava gen) {
		return gen.getTempDir();
	}

	public String getPackage(final GenJava gen) {
		return gen.getPackage();
	}

	/**
	 * Table name plus suffix, e.g. Order gives OrderProxy for PROXY, OrderUtil for UTIL, and Order
	 * for ENTITY and INTERFACE.
	 */
	public String getClassname(final String tableName) {
		return tableName + this.itsSuffix;
	}

	/**
	 * Every constant must implement this; PROXY, UTIL and DZO_UTILITY do so with empty bodies.
	 */
	public abstract void writeTableInit(final GenJava gen, final DbItemParse<? extends DbItem> tableItem, final String tableName,
			final AnnotationLine[] annotations);

	/**
	 * The default hooks write nothing, so a constant produces only the parts it overrides.
	 */
	public void writeAnnotedClass(final GenJava gen, final DbItemParse<? extends DbItem> tableItem, final String tableName,
			final String baseclass, final String extendClass, final String implementClasses) {
	}

	public void writeTable(final GenJava gen, final DbItemParse<? extends DbItem> tableItem, final String tableName) {
	}

	public void writeColumn(final GenJava gen, final DbItemParse<? extends DbItem> columnItem, final String classname,
			final String columnname, final String datatype, final boolean isIdentifier) {
	}

	public void writeAnnotToOne(final GenJava gen, final DbItemParse<? extends DbItem> columnItem,
			final AnnotationLine annotation, final String classname, final String rolename, final String revRolename,
			final AnnotationLine annotRev) {
	}

	public void writeAnnotToMany(final GenJava gen, final DbItemParse<? extends DbItem> columnItem,
			final AnnotationLine annotation, final String classname, final String rolename, final AnnotationLine annotToOne) {
	}

	public void writeAnnotToOneReverse(final GenJava gen, final DbItemParse<? extends DbItem> columnItem,
			final AnnotationLine annotation, final String classname, final String rolename, final AnnotationLine annotToOne) {
	}

	public void writeConstant(final GenJava gen, final DbItemParse<? extends DbItem> refdataItem,
			final DbItemParse<? extends DbItem> annot, final String tableName, final List<Token> keyNames, final Map<String, String> keyValues) {
	}

	/**
	 * Linear search over the constants. An order that no constant has raises a RuntimeException
	 * naming it.
	 */
	public static JavaEntity findFile(final int order) {
		for (final JavaEntity e : JavaEntity.values())
			if (e.getOrder() == order) return e;
		throw new RuntimeException("Missing entity with order " + order);
	}

	public String formatAnnotationAndWriteImport(final GenJava gen, final DbItemParse<? extends DbItem> table,
			final List<Token> annotation, final String annotArg) {
		// When par is not null it is used as the token range of the argument list: tokens before
		// par[0] form the annotation name, and par[0] through par[1] are the existing arguments. A
		// null par means the annotation has none.
		final int[] par = Token.findParent(annotation, 0);
		final StringBuilder annotArgs = new StringBuilder();
		// When the name part is long, it may contain qualified types, so each simple X.Y pair in
		// it is imported. Otherwise token 1, the name after '@', is imported from
		// javax.persistence.
		if (annotation.size() > 2 && (par == null || par[0] > 3))
			for (int i = 0; i < annotation.size() && (par == null || i < par[0]); i++) {
				if (annotation.get(i).getToken() == Tokenizer.TOK_POINT && this.isSimpleClassname(annotation, i)) {
					gen.writeImport(table, this.getOrder(), "javax.persistence." + annotation.get(i - 1).getOrgValue());
				}
			}
		else
			gen.writeImport(table, this.getOrder(), "javax.persistence." + annotation.get(1).getOrgValue());
		final String annotName;
		if (par != null) {
			// A qualified constant inside the arguments imports its type, e.g. FetchType.LAZY
			// imports javax.persistence.FetchType.
			for (int i = par[0]; i < par[1]; i++) {
				if (annotation.get(i).getToken() == Tokenizer.TOK_POINT && this.isSimpleClassname(annotation, i)) {
					gen.writeImport(table, this.getOrder(), "javax.persistence." + annotation.get(i - 1).getOrgValue());
				}
			}
			annotName = table.getTokenizer().toStringAll(annotation, 0, par[0] - 1, 256);
			annotArgs.append(table.getTokenizer().toStringAll(annotation, par[0], par[1], 256));
			// The comma separating annotArg from the existing arguments is added only when that
			// range is not empty.
			if (annotArg != null && par[0] != par[1])
				annotArgs.insert(0, ',');
		} else
			annotName = table.getTokenizer().toStringAll(annotation, 256);
		// The result is the name, then '(', annotArg, ',', the existing arguments and ')'.
		// annotArg or the comma is left out when absent.
		if (annotArg != null)
			annotArgs.insert(0, annotArg);
		annotArgs.insert(0, '(');
		annotArgs.append(')');
		return annotName + annotArgs.toString();
	}

	private boolean isSimpleClassname(final List<Token> tok, final int iPoint) {
		// if it's a simple classname
		final char c1 = tok.get(iPoint - 1).getValue().charAt(0);
		final char c2 = tok.get(iPoint + 1).getValue().charAt(0);
		// Both neighbours must start with a character equal to its upper case (digits and symbols
		// pass too), and the token before X must not be a point. FetchType.LAZY passes, while the
		// second point in a.B.C fails, and a point at index 1 is always rejected.
		if (Character.toUpperCase(c1) == c1 && Character.toUpperCase(c2) == c2) {
			if (iPoint >= 2 && tok.get(iPoint - 2).getToken() != Tokenizer.TOK_POINT)
				return true;
		}
		return false;
	}

	/**
	 * Builds the qualified reference to a ColumnMetadata constant, skipping the package or table
	 * part when it is null, e.g. ("owner", "Car", "p") gives "p.Car.ColumnMetadata.owner".
	 */
	static public String columnConstant(final String colName, final String tableName, final String aPackage) {
		final StringBuilder sb = new StringBuilder();
		if (aPackage != null) {
			sb.append(aPackage);
			sb.append('.');
		}
		if (tableName != null) {
			sb.append(INTERFACE.getClassname(tableName));
			sb.append('.');
		}
		sb.append("ColumnMetadata.");
		sb.append(colName);
		return sb.toString();
	}

	static public void annotateEjb(final GenJava gen, final DbItemParse<? extends DbItem> item, final int order) {
		final String name = item.getName();
		// Only annotations directly below the item (depth 1) are considered.
		final DbItemParse<? extends DbItem>[] annots = item.findDown(Annotation.class, 1);
		if (order == ENTITY.getOrder()) {
			gen.writeImport(item, order, "javax.persistence.Entity");
			gen.writeImport(item, order, "javax.persistence.Table");
			gen.write(item, order, null, "@Entity", "13", 0);
			gen.write(item, order, null, "@Table(name=\"" + name + "\")", "13", 0);
		}
		for (final DbItemParse<? extends DbItem> annot : annots)
			if (JavaEntity.ANNOTTYPE_JPA_UTILITY.equalsIgnoreCase(annot.getName())) {
				// The first source token of the annotation holds the whole multi-line text. i
				// counts every line, including blank and import lines, and orders the generated
				// methods.
				final String[] lines = annot.getTokenSource().get(0).getValue().split("\n");
				int i = 0;
				for (String s : lines) {
					s = s.trim();
					int indent = -1;
					String subsort = null;

					if (s.startsWith("import ")) {
						// Index 6 is just past "import". Whitespace after it is skipped and a
						// trailing ';' dropped, so "import java.util.Date;" imports
						// java.util.Date.
						int fi = 6;
						final int l = s.length();
						while (fi < s.length() && s.charAt(fi) <= ' ')
							fi++;
						if (s.charAt(l - 1) == ';') s = s.substring(0, l - 1);
						indent = 0;
						subsort = "11";
						gen.writeImport(item, order, s.substring(fi));
					} else if (s.trim().length() > 0) {
						indent = 1;
						subsort = "3";
						final List<Token> tok = Parser.parse(item.getTokenizer(), s);
						// A method declaration is recognised by a leading "public" and a final ")"
						// ";" token pair. tok.get(1) is taken as the return type, so a void method
						// gets no "return".
						if ("public".equals(tok.get(0).getValue()) && tok.get(tok.size() - 2).getToken() == Tokenizer.TOK_RPAREN
								&& tok.get(tok.size() - 1).getToken() == Tokenizer.TOK_SEMICOLON) {
							String ret = "";
							final String args = GenJava.extractArgumentListFromFunction(tok);
							final int par = Token.find(tok, 0, Tokenizer.TOK_LPAREN);
							if (!"void".equals(tok.get(1).getValue()))
								ret = "return ";
							// The body replaces the trailing ';' and calls the method of the same
							// name on itsUtilObject; that name is the token before the first '('.
							// The eighth line (i = 7) gets the key "3/07", because 100 + 7 gives
							// "107" and its first digit is dropped.
							if (order == ENTITY.getOrder())
								gen
										.write(
												item,
												order,
												null,
												s.substring(0, s.length() - 1) + "{\n" + "\t" + ret + "itsUtilObject."
														+ tok.get(par - 1).getValue() + "(" + args + ");\n" + "}\n", subsort + '/'
														+ Integer.toString(100 + i).substring(1),
												indent);
						}
						// Interface files receive every non-import, non-blank line unchanged at
						// sort "3", whether or not it matched the method pattern.
						if (order == INTERFACE.getOrder())
							gen.write(item, order, null, s + '\n', subsort, indent);
					}

					i++;
				}
			}
	}

	/**
	 * Writes a class or interface skeleton: the header built from modifiers, extends and
	 * implements, a closing brace, and optionally the generated-file warning, the package line and
	 * a serialVersionUID field.
	 */
	public void writeClass(final GenJava gen, final DbItemParse<? extends DbItem> table, final int modifier, final String pack,
			final String classname, final String baseclass, final String iface, final boolean serialize, final String sort,
			final int indent, final boolean warnComment) {
		final StringBuilder sortu = new StringBuilder(sort);
		final StringBuilder cl = new StringBuilder();
		final int order = getOrder();
		JavaEntity.createModifier(cl, modifier);
		cl.append(Modifier.isInterface(modifier) ? "interface " : "class ");
		cl.append(classname);
		cl.append(' ');
		if (baseclass != null) {
			cl.append("extends ");
			cl.append(baseclass);
			cl.append(' ');
		}
		// java.io.Serializable comes after the interfaces, with a comma only when iface was given,
		// e.g. "implements p.Order ,java.io.Serializable ".
		if (iface != null || serialize) {
			cl.append("implements ");
			if (iface != null) {
				cl.append(iface);
				cl.append(' ');
			}
			if (serialize) {
				if (iface != null)
					cl.append(',');
				cl.append("java.io.Serializable ");
			}
		}
		cl.append('{');

		if (warnComment) {
			// Each part appends its suffix to sort, and the builder is cut back to sort's length
			// afterwards, so suffixes never pile up. The suffixes are: warning "00", package "01",
			// header "20", closing brace "9", serialVersionUID "21" (one indent deeper).
			sortu.append("00");
			gen
					.write(
							table,
							order,
							null,
							"/*============== W A R N I N G ==============\n"
									+ "This file is generated from the utility dzo.\n"
									+ "Do not put this file under revision control, regenerate it when it's needed.\n"
									+ "Do not make any changes in the file because the changes will be overwritten.\n" + "*/\n",
							sortu.toString(), indent);
			sortu.setLength(sort.length());
		}
		if (pack != null) {
			sortu.append("01");
			gen.write(table, order, null, "package " + pack + ';', sortu.toString(), indent);
			sortu.setLength(sort.length());
		}

		sortu.append("20");
		gen.write(table, order, null, cl.toString(), sortu.toString(), indent);
		sortu.setLength(sort.length());
		sortu.append('9');
		gen.write(table, order, null, "}", sortu.toString(), indent);
		sortu.setLength(sort.length());
		if (serialize) {
			sortu.append("21");
			cl.setLength(0);
			// Writes "private static final " followed by the declaration text that
			// gen.serialVersionUID returns for this class and package.
			JavaEntity.createModifier(cl, Modifier.PRIVATE | Modifier.FINAL | Modifier.STATIC);
			cl.append(gen.serialVersionUID(classname, pack));
			gen.write(table, order, null, cl.toString(), sortu.toString(), indent + 1);

		}
	}

	/**
	 * Writes one ColumnMetadata constant, such as name("name", 0, String.class), at sort "811"
	 * inside the enum.
	 */
	public void writeColumnConstant(final GenJava gen, final DbItemParse<? extends DbItem> tableItem, final int order,
			final String columnname, final String datatype, int flags) {
		final String flagx;
		if (flags != 0) {
			// Every COLLECTION_* flag also carries bit 30. Without clearing that bit, each
			// COLLECTION_* name would match any collection; after clearing, only the flag with the
			// specific bit is named.
			flags &= ~ColumnFlags.COLLECTION.getFlag();
			final StringBuilder sb = new StringBuilder();
			// Worked case for a List relation: bits 0, 2 and 5 remain, giving PSEUDO_COLUMN,
			// COLLECTION_LIST and RELATION joined by "| ", in the declaration order of
			// ColumnFlags.
			for (final ColumnFlags flag : ColumnFlags.values())
				if ((flags & flag.getFlag()) != 0) {
					if (sb.length() > 0)
						sb.append("| ");
					// Flags are always in the interface
					sb.append("DzoUtil.DzoColumnMetadata.");
					sb.append(flag.toString());
				}
			flagx = sb.toString();
		} else
			flagx = "0";
		gen.write(tableItem, order, null, columnname + "(\"" + columnname + "\", " + flagx + ", " + datatype + ".class),", "811", 2);
	}

	/**
	 * Writes the getter at sort + "/1" and a setter taking "returnType newValue" at sort + "/2".
	 * With sort "52", the getter header lands at "52/11", its body at "52/15" and its brace at
	 * "52/19".
	 */
	public void writeSetGetMethod(final GenJava gen, final DbItemParse<? extends DbItem> tableOrColumn, final int modifier,
			final String annot, final String name, final String returnType, final String sort, final int indent, final String getCode,
			final String setCode) {
		this.writeMethod(gen, tableOrColumn, modifier, annot, "get" + name, returnType, null, sort + "/1", indent, getCode);
		this.writeMethod(gen, tableOrColumn, modifier, null, "set" + name, "void", returnType + " newValue", sort + "/2", indent,
				setCode);
	}

	/**
	 * Like writeSetGetMethod, but both types come from resultClassname, and the annotation goes on
	 * the getter only.
	 */
	public void writeSetGetCheckListenerMethod(final GenJava gen, final DbItemParse<? extends DbItem> tableOrColumn,
			final int modifier, final String annot, final String name, final String classname, final String resultClassname,
			final String sort, final int indent, final String getCode, final String setCode) {
		this.writeMethod(gen, tableOrColumn, modifier, annot, "get" + name, resultClassname, null, sort + "/1", indent, getCode);

		final StringBuilder sb = new StringBuilder();
		sb.append(setCode);
		this.writeMethod(
				gen,
				tableOrColumn,
				modifier,
				null,
				"set" + name,
				"void",
				resultClassname + " newValue",
				sort + "/2",
				indent,
				sb.toString());
	}

	public void writeSetCheckListenerMethod(final GenJava gen, final DbItemParse<? extends DbItem> tableOrColumn, final int modifier,
			final String annot, final String methodName, final String returnType, final String arg, final String sort,
			final int indent, final String code) {
	}

	/**
	 * Assembles the annotation, modifiers, return type, name and argument list. A null returnType
	 * yields a constructor header.
	 */
	public void writeMethod(final GenJava gen, final DbItemParse<? extends DbItem> tableOrColumn, final int modifier,
			final String annot, final String methodName, final String returnType, final String arg, final String sort,
			final int indent, final String code) {
		final StringBuilder sortu = new StringBuilder(sort);
		final StringBuilder cl = new StringBuilder();
		final int order = getOrder();
		if (annot != null) {
			cl.append(annot);
			// An annotation that ends in a newline already stands on its own line; otherwise a
			// space separates it from the modifiers.
			if (annot.charAt(annot.length() - 1) != '\n')
				cl.append(' ');
		}
		JavaEntity.createModifier(cl, modifier);
		if (returnType != null) {
			cl.append(returnType);
			cl.append(' ');
		}
		cl.append(methodName);
		cl.append('(');
		if (arg != null)
			cl.append(arg);
		cl.append(')');
		// Interface or abstract methods, and any call without code, become a declaration ending in
		// ';' with no brace and no body.
		final boolean body = code != null && !Modifier.isInterface(modifier) && !Modifier.isAbstract(modifier);
		cl.append(body ? '{' : ';');
		// Keys are: header sort + '1', body sort + '5' at one more indent, closing brace sort +
		// '9'. Lines written elsewhere with sort + '6', such as the constructor additions at
		// "306", land between the body and the brace.
		sortu.append('1');
		gen.write(tableOrColumn, order, null, cl.toString(), sortu.toString(), indent);
		sortu.setLength(sort.length());
		if (body) {
			sortu.append('9');
			gen.write(tableOrColumn, order, null, "}", sortu.toString(), indent);
			sortu.setLength(sort.length());
			if (code != null) {
				sortu.append('5');
				gen.write(tableOrColumn, order, null, code, sortu.toString(), indent + 1);
				sortu.setLength(sort.length());
			}
		}
	}

	/**
	 * Adds value-based hashCode and equals, the itsColumnValues field, and a constructor that
	 * creates that field as a DzoUtil built with this instance.
	 */
	public void writeColumnValueBase(final GenJava gen, final DbItemParse<? extends DbItem> tableItem, final String tableName,
			final String sort, final int indent) {
		final int order = getOrder();
		this.writeMethod(gen, tableItem, 0, "@Override", "hashCode", "int", "", sort + "22", indent + 1,
				"return itsColumnValues.hashCode();");
		// equals compares the value holders; when the other object is not of this class, null is
		// passed instead.
		this.writeMethod(gen, tableItem, 0, "@Override", "equals", "boolean", "Object obj", sort + "23", indent + 1,
				"return itsColumnValues.equals(obj instanceof " + tableName + " ? ((" + tableName + ")obj).itsColumnValues : null);");
		// The table name used as the method name, with a null return type, makes this the
		// constructor.
		this.writeMethod(gen, tableItem, 0, null, tableName, null, null, sort + "30", indent + 1, "itsColumnValues = new "
				+ DZO_UTILITY.getClassname(tableName) + "(this);");
		gen.write(tableItem, order, null, "protected final " + DZO_UTILITY.getClassname(tableName) + " itsColumnValues;", sort + "21",
				indent + 1);
	}

	/**
	 * The getter casts itsColumnValues.get(constant) to datatype. The setter passes the value as
	 * Object, with true as the last argument.
	 */
	public void writeSetGetValueColumnMethod(final GenJava gen, final DbItemParse<? extends DbItem> item, final String tablename,
			final String columnname, final String datatype, final String sort, final int indent) {
		final String aPackage = gen.getPackage();
		this.writeSetGetMethod(gen, item, 0, null, columnname, datatype, sort, indent, "return (" + datatype + ")itsColumnValues.get("
				+ JavaEntity.columnConstant(columnname, tablename, aPackage) + ");", "itsColumnValues.setValue("
				+ JavaEntity.columnConstant(columnname, tablename, aPackage) + ", (Object)newValue, true);");
	}

	/**
	 * Writes the access modifier first (public unless protected or private is set), then abstract,
	 * static and final. For example, PRIVATE | FINAL | STATIC gives "private static final ".
	 */
	static public void createModifier(final StringBuilder s, final int modifier) {
		if (Modifier.isProtected(modifier))
			s.append("protected ");
		else if (Modifier.isPrivate(modifier))
			s.append("private ");
		else
			s.append("public ");
		if (Modifier.isAbstract(modifier))
			s.append("abstract ");
		if (Modifier.isStatic(modifier))
			s.append("static ");
		if (Modifier.isFinal(modifier))
			s.append("final ");
	}

	/**
	 * Lowercases the name, capitalises the first character and each character after an underscore,
	 * and drops those underscores, so ORDER_LINE gives OrderLine. A trailing underscore is kept,
	 * and an empty name gives an empty string.
	 */
	static public String toJavaName(final String sqlName) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sqlName.length(); i++) {
			char ch = Character.toLowerCase(sqlName.charAt(i));
			if (i <= 0)
				ch = Character.toUpperCase(ch);
			else if (ch == '_') {
				if (i + 1 < sqlName.length()) {
					i++;
					ch = Character.toUpperCase(sqlName.charAt(i));
				}
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * The added underscore is treated as the first character, so it survives and the real first
	 * letter stays lower case. Dropping the underscore gives lower camel case, e.g. ORDER_LINE
	 * gives orderLine.
	 */
	static public String toRoleName(final String sqlName) {
		final String s = JavaEntity.toJavaName('_' + sqlName);
		return s.substring(1);
	}

	/**
	 * Bit flags of the ColumnMetadata entries. Generated code refers to them by constant name
	 * through DzoUtil.DzoColumnMetadata.
	 */
	static public enum ColumnFlags {
		COLLECTION(1 << 30), // Is it a collection what is changed?
		PSEUDO_COLUMN(1 << 0), // Put this if it's a virtual column instead an exact
		// column
		COLLECTION_COLLECTION(COLLECTION.getFlag() | 1 << 1), // If Collection is used
		COLLECTION_LIST(COLLECTION.getFlag() | 1 << 2), // If List is used
		COLLECTION_SET(COLLECTION.getFlag() | 1 << 3), // If Set is used
		COLLECTION_MAP(COLLECTION.getFlag() | 1 << 4), // If Map is used

		RELATION(1 << 5), // If relation column is used
		IDENTIFIER(1 << 6); // If unique identifier

		int itsFlag;

		ColumnFlags(final int flag) {
			this.itsFlag = flag;
		}

		public int getFlag() {
			return this.itsFlag;
		}
	}

	/**
	 * Collection interfaces supported for to-many relations. Each has the concrete class used to
	 * initialise the field and a ColumnFlags value.
	 */
	static public enum Collect {
		COLLECTION("Collection", "ArrayList") {
			@Override
			public int getColumnFlag() {
				return ColumnFlags.COLLECTION_COLLECTION.getFlag();
			}
		},
		LIST("List", "ArrayList") {
			@Override
			public int getColumnFlag() {
				return ColumnFlags.COLLECTION_LIST.getFlag();
			}
		},
		SET("Set", "HashSet") {
			@Override
			public int getColumnFlag() {
				return ColumnFlags.COLLECTION_SET.getFlag();
			}
		},
		MAP("Map", "HashMap") {
			@Override
			public String getDatatype(final String tablename, final List<Token> collectionType, final DbItemParse<? extends DbItem> column,
					final String ownPackage) {
				String datatype = null;
				// A map key is written as "Map : key" in the arguments: token 2 is the colon and
				// token 3 names the key. Without it, the key type is Unknown.
				if (collectionType.size() > 3 && collectionType.get(2).getToken() == Tokenizer.TOK_COLON) {
					final String s = collectionType.get(3).getOrgValue();
					// First choice: a plain column of the owning table with that name supplies its
					// Java datatype through Column.toJavaDatatype.
					final DbItemParse<? extends DbItem>[] cols = column.getFather().findDown(Column.class, 1);
					for (final DbItemParse<? extends DbItem> col : cols)
						if (s.equals(col.getName())) {
							datatype = ((Column) col.getDbItem()).toJavaDatatype(col);
						}
					// Otherwise the key may be a to-one role. Each jpa annotation on the table's
					// columns whose name ends in One is parsed; its role is argument 0 when there
					// is one argument, or the last token when there are two. A matching role
					// yields the target table's Java name, prefixed with ownPackage, which ENTITY
					// passes ending in '.'.
					if (datatype == null)
						for (final DbItemParse<? extends DbItem> col : cols) {
							final DbItemParse<? extends DbItem>[] dtypes = col.findDown(Annotation.class, 1);
							for (final DbItemParse<? extends DbItem> d : dtypes)
								if (ANNOTTYPE_JPA.equalsIgnoreCase(d.getName())) {
									final AnnotationLine al = new AnnotationLine(column.getTokenizer(), d.getName(), d
											.getTokenSource().get(0).getValue());
									if (al.getName().endsWith("One")) {
										String rolename = null;
										switch (al.getArgSize()) {
										case 1:
											rolename = al.getArg().get(0).getOrgValue();
											break;
										case 2:
											rolename = al.getArg().get(al.getArg().size() - 1).getOrgValue();
											break;
										}
										if (s.equals(rolename)) {
											final String od = JavaEntity.toJavaName(al.getArg().get(0).getOrgValue());
											if (ownPackage != null)
												datatype = ownPackage + od;
											else
												datatype = od;
										}
									}
								}
						}
				} else
					datatype = "Unknown";
				// The key type comes before the element type; for example, a to-one role on table
				// PRODUCT, with ownPackage "p.", gives "<p.Product,p.Item>".
				final StringBuilder sb = new StringBuilder();
				sb.append('<');
				sb.append(datatype);
				sb.append(',');
				sb.append(tablename);
				sb.append('>');
				return sb.toString();
			}

			@Override
			public void addListener(final DbItemParse<? extends DbItem> table, final GenJava gen, final int order,
					final String roleName, final AnnotationLine annot, final String roleNameRev, final AnnotationLine annotRev) {
				final String aPackage = gen.getPackage();
				// tableNameRev is the table named by the to-one line's first argument, which owns
				// the map; tableName is the table that holds the to-one column.
				final String tableNameRev = JavaEntity.toJavaName(annot.getArg().get(0).getOrgValue());
				final String tableName = JavaEntity.toJavaName(table.getName());
				String keyCol = null;
				// Take the mapKey from the many-annotation
				if (annotRev.getArg().size() > 3 && ":".equals(annotRev.getArg().get(2).getOrgValue())) keyCol = JavaEntity
						.toJavaName(annotRev.getArg().get(3).getOrgValue());

				// The keys include both role names, so several maps on one table get separate
				// slots after the constructor body at "305". The suffix '1' opens the block, '2'
				// and '3' register the listeners, and '9' closes it.
				final String sort = "306/M" + roleName + "/" + roleNameRev + "/";
				// The braces form a block that scopes the local evt, so several such blocks in one
				// constructor don't clash.
				gen
						.write(
								table,
								order,
								null,
								"{\n"
										+ "DzoUtil.DzoColumnChangeEvent evt = new DzoUtil.DzoMapKeyColumnChange("
										+ JavaEntity.columnConstant(roleNameRev, tableNameRev, aPackage)
										+ ", "
										+ JavaEntity.columnConstant(roleName, tableName, aPackage)
										+ ", "
										+ JavaEntity.columnConstant(keyCol, tableName, aPackage) + ");",
								sort + '1',
								2);
				// Listen on both the map and its key column
				gen.write(table, order, null, "itsColumnValues.addListener("
						+ JavaEntity.columnConstant(roleName, tableName, aPackage) + ", evt);", sort + '2', 2);
				gen.write(table, order, null, "itsColumnValues.addListener("
						+ JavaEntity.columnConstant(keyCol, tableName, aPackage) + ", evt);", sort + '3', 2);
				gen.write(table, order, null, "}", sort + '9', 2);
			}

			@Override
			public String writeAnnot(final DbItemParse<? extends DbItem> item, final GenJava gen, final int order,
					final List<Token> collectionType) {
				// Uses the same ": key" test as getDatatype; the key column name goes unchanged
				// into @MapKey(name=...).
				if (collectionType.size() > 3 && collectionType.get(2).getToken() == Tokenizer.TOK_COLON) {
					gen.writeImport(item, order, "javax.persistence.MapKey");
					return "@MapKey(name=\"" + collectionType.get(3).getOrgValue() + "\")";
				}
				return null;
			}

			@Override
			public int getColumnFlag() {
				return ColumnFlags.COLLECTION_MAP.getFlag();
			}
		};

		private String itsIface;
		private String itsClass;

		Collect(final String iface, final String cl) {
			this.itsIface = iface;
			this.itsClass = cl;
		}

		public String getConcreteClass() {
			return this.itsClass;
		}

		public abstract int getColumnFlag();

		/**
		 * Element type only, e.g. "<p.Item>"; column and ownPackage matter only for MAP.
		 */
		public String getDatatype(final String tablename, final List<Token> collectionType, final DbItemParse<? extends DbItem> column,
				final String ownPackage) {
			final StringBuilder sb = new StringBuilder();
			sb.append('<');
			sb.append(tablename);
			sb.append('>');
			return sb.toString();
		}

		/**
		 * Registers, in the column's own table, a DzoCollectionColumnChange on the to-one role.
		 * The listener points at the collection role of the table named by the to-one line's first
		 * argument, and is written in the constructor at sort "306".
		 */
		public void addListener(final DbItemParse<? extends DbItem> table, final GenJava gen, final int order, final String roleName,
				final AnnotationLine annot, final String roleNameRev, final AnnotationLine annotRev) {
			final String aPackage = gen.getPackage();
			final String tableName = JavaEntity.toJavaName(annot.getArg().get(0).getOrgValue());
			gen
					.write(
							table,
							order,
							null,
							"itsColumnValues.addListener("
									+ JavaEntity.columnConstant(roleName, JavaEntity.toJavaName(table.getName()),
											aPackage) + ", new DzoUtil.DzoCollectionColumnChange("
									+ JavaEntity.columnConstant(roleNameRev, tableName, aPackage) + "));",
							"306",
							2);
		}

		public String writeAnnot(final DbItemParse<? extends DbItem> item, final GenJava gen, final int order,
				final List<Token> collectionType) {
			return null;
		}

		/**
		 * Cuts the text at the first ':' and matches the interface name exactly, case included, so
		 * "Map:key" finds MAP. Any other name throws, with the full text in the message.
		 */
		static public Collect find(final String cl) {
			int i = cl.indexOf(':');
			String s = cl;
			if (i >= 0) s = cl.substring(0, i);
			for (final Collect c : Collect.values())
				if (c.itsIface.equals(s)) return c;
			throw new RuntimeException("Interface " + cl + " is not supported as collection type");
		}
	}
}
