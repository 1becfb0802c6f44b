package se.fenlelia.habanero.migration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class JpaIncludeTest {

    /**
     * title is unique, so Category gets a unique index besides its table.
     */
    static final String CATEGORY = "package shop;\nimport javax.persistence.*;\n@Entity\npublic class Category {\n"
            + " @Id private long id;\n @Column(length = 40, nullable = false, unique = true) private String title;\n}\n";
    static final String ITEM = "package shop;\nimport javax.persistence.*;\n@Entity\npublic class Item {\n public enum Status { NEW, SOLD }\n"
            + " @Id private long id;\n @Column(length = 80) private String name;\n"
            + " @Enumerated(EnumType.STRING) @Column(length = 10) private Status status;\n"
            + " private Status previous;\n"
            + " @ManyToOne private Category category;\n @Transient private String note;\n}\n";

    @Test
    void tablesFromEntityClasses() throws Exception {
        DzoRun run = new DzoRun();
        Path classes = Files.createDirectories(run.dir.resolve("classes"));
        DzoRun.compile(classes, "Category.java", CATEGORY, "Item.java", ITEM);
        // The source holds only the #jpainclude with a package prefix; its tables come from the
        // classes found through -J.
        String f = "src;mysql;" + run.file("f.sql", "#jpainclude 'shop.'\n");
        String src = run.dzo("-J", classes.toString(), f);
        assertTrue(src.contains("create table Category\n(\n\tid bigint\n\t\tnot null\n\t,title varchar(40)\n\t\tnot null\n"
                + "\t,constraint Category_pk primary key(id)\n)"), src);
        assertTrue(src.contains("create unique index Category__Itplk7 on Category(title);"), src);
        // The columns after id are expected in alphabetical order, not declaration order;
        // previous, lacking @Enumerated, becomes int.
        assertTrue(src.contains("create table Item\n(\n\tid bigint\n\t\tnot null\n\t,category_id bigint\n\t,name varchar(80)\n\t,previous int\n\t,status varchar(10)\n"), src);
        assertTrue(src.contains("foreign key(category_id)references Category(id)"), src);
        assertTrue(!src.contains("note"), src);

        String e = "src;mysql;" + run.file("e.sql", "create table other (a int not null, primary key(a)) engine=InnoDB;\n");
        // With naming ONETWO the table names come out in upper case while the column names stay as
        // written; e has no entity tables, so they appear as new.
        String alter = DzoRun.statements(run.dzo(e, "-J", classes.toString(), "-N", "ONETWO",
                "src;mysql;" + run.file("f2.sql", "create table other (a int not null, primary key(a)) engine=InnoDB;\n#jpainclude 'shop.'\n")));
        assertTrue(alter.contains("create table CATEGORY"), alter);
        assertTrue(alter.contains("create table ITEM"), alter);
        assertTrue(alter.contains("alter table ITEM add column category_id bigint"), alter);
    }
}
