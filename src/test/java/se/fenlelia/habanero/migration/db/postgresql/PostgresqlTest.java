package se.fenlelia.habanero.migration.db.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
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
        // a user setting is written whole, with all its values
        src = run.dzo("src;postgresql;" + run.file("u.sql", "create user appuser;\nalter user appuser set search_path = app, public;\n"));
        assertTrue(src.contains("\nalter user appuser set search_path = app, public\n;"), src);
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
        assertFalse(alter.contains("drop function"), alter);
        // a changed return type needs a drop, and a comma of the argument types is no grant's
        String f = "create function add_to(x integer, y integer) returns integer as $$ select x + y $$ language sql;\n";
        alter = DzoRun.statements(run.dzo("src;postgresql;" + run.file("f.sql", f), "src;postgresql;" + run.file("g.sql", f.replace("returns integer", "returns bigint"))));
        assertTrue(alter.contains("drop function add_to(int, int)\ncreate or replace function add_to(x int, y int)returns bigint"), alter);
    }

    /** A column inserted in the middle rebuilds the table, which gets its keys, not null, indexes and triggers again. */
    @Test
    void rebuildsATableWithItsKeys() {
        DzoRun run = new DzoRun();
        String a = "create table item (\n id integer not null,\n title varchar(40) not null,\n primary key (id),\n unique (title)\n);\n"
                + "create index item_ix on item(title);\n"
                + "create function item_trg() returns trigger as $$ begin return new; end $$ language plpgsql;\n"
                + "create trigger item_t before insert on item for each row execute function item_trg();\n";
        String alter = DzoRun.statements(run.dzo("src;postgresql;" + run.file("a.sql", a),
                "src;postgresql;" + run.file("b.sql", a.replace(" title", " code varchar(10),\n title"))));
        assertTrue(alter.contains("alter table item_dzo rename to item"), alter);
        assertTrue(alter.contains("alter table item alter column id set not null"), alter);
        assertTrue(alter.contains("alter table item alter column title set not null"), alter);
        assertTrue(alter.contains("alter table item add constraint item_pk primary key(id)"), alter);
        assertTrue(alter.contains("unique(title)"), alter);
        assertTrue(alter.contains("create index item_ix on item(title)"), alter);
        assertTrue(alter.contains("create trigger item_t before insert on item for row\nexecute function item_trg()"), alter);
    }

    /** The PostgreSQL that .ci/run starts on 127.0.0.1:5432, role and database dzotest. */
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/dzotest";

    static Statement empty(Connection c) throws Exception {
        Statement st = c.createStatement();
        st.execute("drop schema public cascade");
        st.execute("create schema public");
        return st;
    }

    @Test
    void readsTheDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "dzotest", "dzotest"); Statement st = empty(c)) {
            st.execute(A);
            st.execute("create table num (b bigint, s smallint, r real);\n"
                    + "create function add_to(x integer, y integer default 1 + 2) returns integer as $$ select x + y $$ language sql;");
        }
        String src = new DzoRun().dzo("db;" + URL + ";dzotest/dzotest");
        // types of a fixed size get no size, and a default keeps all its tokens
        assertTrue(src.contains("create table num\n(\n\tb bigint\n\t,s smallint\n\t,r real\n)"), src);
        assertTrue(src.contains("create function add_to(x int, y int=(1 +2))returns int"), src);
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

    /** A trigger in the older spelling is created, then changed: it is dropped and created again. */
    @Test
    void changesATrigger() throws Exception {
        DzoRun run = new DzoRun();
        String a = "create table orders (id integer not null, total numeric(12,2) not null, primary key (id));\n"
                + "create function fix_total() returns trigger as $$ begin new.total := abs(new.total); return new; end $$ language plpgsql;\n"
                + "create trigger trg_orders before insert on orders for each row execute procedure fix_total();\n";
        try (Connection c = DriverManager.getConnection(URL, "dzotest", "dzotest"); Statement st = empty(c)) {
            for (String text : new String[] { a, a.replace("before insert", "before insert or update") }) {
                String f = "src;postgresql;" + run.file("f.sql", text), db = "db;" + URL + ";dzotest/dzotest";
                assertFalse(run.dzo("-h", "chgdb", db, f).contains("ERROR"));
                assertFalse(DzoRun.statements(run.dzo(db, f)).contains("trigger"));
            }
            ResultSet rs = st.executeQuery("select pg_get_triggerdef(oid) from pg_trigger where tgname = 'trg_orders'");
            assertTrue(rs.next());
            assertTrue(rs.getString(1).contains("BEFORE INSERT OR UPDATE"), rs.getString(1));
        }
    }
}
