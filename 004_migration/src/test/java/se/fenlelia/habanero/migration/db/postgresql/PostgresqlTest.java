package se.fenlelia.habanero.migration.db.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import se.fenlelia.habanero.migration.DzoRun;

class PostgresqlTest {

    static final String A = "create table dept (\n id integer not null,\n name varchar(30) default 'x' not null,\n primary key (id)\n);\n"
            + "create table emp (\n id integer not null,\n dept_id integer,\n ename varchar(20),\n salary integer,\n primary key (id),\n"
            + " constraint emp_dept_fk foreign key (dept_id) references dept(id),\n constraint emp_sal_ck check (salary >= 0)\n);\n"
            + "create index emp_sal_ix on emp(salary);\n"
            + "create sequence seq1 start with 10 increment by 5;\n"
            + "create view v_emp as select id, ename from emp;\n"
            + "create function add_one(x integer) returns integer as $$ select x + 1 $$ language sql;\n"
            + "create function emp_trg() returns trigger as $$ begin return new; end $$ language plpgsql;\n"
            + "create trigger emp_t before insert on emp for each row execute procedure emp_trg();\n"
            + "grant select on emp to public;\n";

    @Test
    void writesSourceBack() {
        DzoRun run = new DzoRun();
        String a = "src;postgresql;" + run.file("a.sql", A);
        String src = run.dzo(a);
        assertTrue(src.contains("\t,name varchar(30)\n\t\tnot null\n"), src);
        assertTrue(src.contains("\t,constraint emp_sal_ck check (salary >=0)\n"), src);
        assertTrue(src.contains("execute procedure emp_trg()\n;\ngrant select on emp to public;"), src);
        assertTrue(src.contains("create view v_emp(id, ename)as\nselect id, ename from emp\n;"), src);
        assertEquals("", DzoRun.statements(run.dzo(a, "src;postgresql;" + run.file("a2.sql", src))));
    }

    @Test
    void comparePrintsAlter() {
        DzoRun run = new DzoRun();
        String b = A.replace("ename varchar(20),", "ename varchar(40),").replace("select x + 1", "select x + 2")
                .replace("check (salary >= 0)", "check (salary >= 0),\n constraint emp_name_ck check (ename <> '')");
        String out = run.dzo("src;postgresql;" + run.file("a.sql", A), "src;postgresql;" + run.file("b.sql", b));
        String alter = DzoRun.statements(out);
        // only a view has a postExecute
        assertFalse(out.contains("FUNC"), out);
        assertTrue(alter.contains("alter table emp alter column ename type varchar(40)"), alter);
        assertTrue(alter.contains("alter table emp add constraint emp_name_ck check (ename <> '')"), alter);
        assertTrue(alter.contains("create or replace function add_one(x int)returns int\nlanguage sql\nas $$select x + 2$$"), alter);
    }

    /** A column inserted in the middle rebuilds the table, which gets its keys and not null again. */
    @Test
    void rebuildsATableWithItsKeys() {
        DzoRun run = new DzoRun();
        String a = "create table item (\n id integer not null,\n title varchar(40) not null,\n primary key (id),\n unique (title)\n);\n";
        String alter = DzoRun.statements(run.dzo("src;postgresql;" + run.file("a.sql", a),
                "src;postgresql;" + run.file("b.sql", a.replace(" title", " code varchar(10),\n title"))));
        assertTrue(alter.contains("alter table item_dzo rename to item"), alter);
        assertTrue(alter.contains("alter table item alter column id set not null"), alter);
        assertTrue(alter.contains("alter table item alter column title set not null"), alter);
        assertTrue(alter.contains("alter table item add constraint item_pk primary key(id)"), alter);
        assertTrue(alter.contains("unique(title)"), alter);
    }

    /** Against the PostgreSQL that .ci/run starts on 127.0.0.1:5432, role and database dzotest. */
    @Test
    void readsTheDatabase() throws Exception {
        String url = "jdbc:postgresql://127.0.0.1:5432/dzotest";
        try (Connection c = DriverManager.getConnection(url, "dzotest", "dzotest"); Statement st = c.createStatement()) {
            st.execute("drop schema public cascade");
            st.execute("create schema public");
            st.execute(A);
        }
        String src = new DzoRun().dzo("db;" + url + ";dzotest/dzotest");
        assertTrue(src.contains("create table emp\n(\n\tid integer\n\t\tnot null\n\t,dept_id integer\n"), src);
        assertTrue(src.contains("\t,constraint emp_pkey primary key(id)\n\t,constraint emp_dept_fk foreign key(dept_id)references dept(id)\n"), src);
        assertTrue(src.contains("create function add_one(x int)returns int\nas $$select x + 1$$\nlanguage sql\n;"), src);
        assertFalse(src.contains("create table dept\n(\n)"), src);
        assertTrue(src.contains("create index emp_sal_ix on emp(salary)"), src);
        // a view's columns are no table's, and leave what follows them
        assertTrue(src.contains("grant select on emp to public;"), src);
        // an item that fails to read is reported on its one line, and leaves the next one
        for (String line : src.split("\n"))
            assertEquals(line.indexOf("#error"), line.lastIndexOf("#error"), line);
    }
}
