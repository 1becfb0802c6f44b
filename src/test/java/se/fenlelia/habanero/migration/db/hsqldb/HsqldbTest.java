package se.fenlelia.habanero.migration.db.hsqldb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import se.fenlelia.habanero.migration.DzoRun;

class HsqldbTest {

    /**
     * A holds one of each object kind that is read and written back: a default, unique and check
     * constraints, a foreign key, an index, a sequence, a view, and a function and a procedure
     * with specific names.
     */
    static final String A = "create table dept (\n id integer not null,\n name varchar(30) default 'x' not null,\n primary key (id)\n);\n"
            + "create table emp (\n id integer not null,\n dept_id integer,\n ename varchar(20),\n salary integer,\n primary key (id),\n"
            + " constraint emp_uq unique (ename),\n constraint emp_dept_fk foreign key (dept_id) references dept(id),\n"
            + " constraint emp_sal_ck check (salary >= 0)\n);\n"
            + "create index emp_sal_ix on emp(salary);\n"
            + "create sequence seq1 start with 10 increment by 5;\n"
            + "create view v_emp as select id, ename from emp;\n"
            + "create function add_one(x integer) returns integer\n specific add_one_1\n language sql deterministic contains sql\n return x + 1;\n"
            + "create procedure raise_all(in pct integer)\n specific raise_all_1\n modifies sql data\n"
            + " begin atomic\n  update emp set salary = salary + pct;\n end;\n";

    /**
     * B adds a column and an index and changes the function body; the procedure stays the same, so
     * it must not appear in the ALTER.
     */
    static final String B = A.replace("salary integer,", "salary integer, bonus integer,").replace("return x + 1", "return x + 2")
            + "create index emp_name_ix on emp(ename);\n";

    @Test
    void writesSourceBack() {
        DzoRun run = new DzoRun();
        String a = "src;hsqldb;" + run.file("a.sql", A);
        String src = run.dzo(a);
        // Names are written back in upper case, and not null comes before default whatever order
        // the source used.
        assertTrue(src.contains("\t,NAME varchar(30)\n\t\tnot null\n\t\tdefault 'x'\n"), src);
        assertTrue(src.contains(",constraint EMP_SAL_CK check (SALARY >=0)"), src);
        assertTrue(src.contains("create index EMP_SAL_IX on EMP(SALARY);"), src);
        // Sequence options are written with increment first.
        assertTrue(src.contains("create sequence SEQ1 increment by 5 start with 10;"), src);
        assertTrue(src.contains("specific ADD_ONE_1\nreturn x + 1\n;"), src);
        // The written source, read again, must compare equal to the original.
        assertEquals("", DzoRun.statements(run.dzo(a, "src;hsqldb;" + run.file("a2.sql", src))));
    }

    @Test
    void comparePrintsAlter() {
        DzoRun run = new DzoRun();
        String alter = DzoRun.statements(run.dzo("src;hsqldb;" + run.file("a.sql", A), "src;hsqldb;" + run.file("b.sql", B)));
        assertTrue(alter.contains("alter table EMP add column BONUS int"), alter);
        assertTrue(alter.contains("create index EMP_NAME_IX on EMP(ENAME)"), alter);
        // A changed function is dropped by its specific name and then created again.
        assertTrue(alter.contains("drop specific routine ADD_ONE_1"), alter);
        assertTrue(alter.contains("return x + 2"), alter);
        assertFalse(alter.contains("RAISE_ALL"), alter);
    }

    @Test
    void changesAndReadsTheDatabase() {
        DzoRun run = new DzoRun();
        // The form is "db;url;user/password" with an empty password; each test uses its own
        // in-memory database name.
        String db = "db;jdbc:hsqldb:mem:hsqldbtest;SA/", a = "src;hsqldb;" + run.file("a.sql", A), b = "src;hsqldb;" + run.file("b.sql", B);
        // The chgdb stage applies the difference to the database.
        run.dzo("-h", "chgdb", db, a);
        String src = run.dzo(db);
        assertTrue(src.contains(",constraint EMP_DEPT_FK foreign key(DEPT_ID)references DEPT(ID)"), src);
        // Read from the database, integer comes back as int and routine bodies come back in upper
        // case without spaces.
        assertTrue(src.contains("\tID int\n\t\tnot null\n"), src);
        assertTrue(src.contains("create index EMP_SAL_IX on EMP(SALARY);"), src);
        assertTrue(src.contains("specific ADD_ONE_1\nRETURN X+1\n;"), src);
        // After each chgdb, the database must compare equal to the source it was changed to.
        assertEquals("", DzoRun.statements(run.dzo(db, a)));
        run.dzo("-h", "chgdb", db, b);
        assertEquals("", DzoRun.statements(run.dzo(db, b)));
    }

    /** A column inserted in the middle rebuilds the table: its rows, keys, checks, not null and defaults stay. */
    @Test
    void rebuildsATableWithItsRows() throws Exception {
        DzoRun run = new DzoRun();
        String db = "db;jdbc:hsqldb:mem:rebuild;SA/";
        String a = "create table item (\n id integer not null,\n title varchar(40),\n price decimal(8,2) default 0 not null,\n primary key (id),\n"
                + " constraint item_title_uq unique (title),\n constraint item_price_ck check (price >= 0)\n);\n";
        // code is inserted before title, so the new column is not at the end and the table is
        // rebuilt.
        String b = "src;hsqldb;" + run.file("b.sql", a.replace(" title", " code varchar(10),\n title"));
        // a is reused: the raw text has already gone into b, and a now becomes the input spec.
        a = "src;hsqldb;" + run.file("a.sql", a);
        run.dzo("-h", "chgdb", db, a);
        assertEquals("", DzoRun.statements(run.dzo(db, a)));
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:rebuild", "SA", ""); Statement st = c.createStatement()) {
            // Rows are inserted before the rebuild with price left to its default of 0.
            st.execute("insert into item(id, title) values (1, 'pen'), (2, 'ink')");
            run.dzo("-h", "chgdb", db, b);
            assertEquals("", DzoRun.statements(run.dzo(db, b)));
            // Both rows must survive the rebuild with their default intact.
            ResultSet rs = st.executeQuery("select count(*) from item where price = 0");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
    }
}
