package se.fenlelia.habanero.migration.db.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.fenlelia.habanero.migration.DzoRun;

/** Against the MariaDB that .ci/run starts on 127.0.0.1:3306, user dzotest/dzotest. */
class MySqlLiveTest {

    /**
     * The form is "db;url;user/password".
     */
    static final String DB = "db;jdbc:mysql://127.0.0.1:3306/dzolive;dzotest/dzotest";

    @BeforeEach
    void fill() throws Exception {
        // Connects without a database, so that dzolive can be dropped and created.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "dzotest", "dzotest");
                Statement st = c.createStatement()) {
            // Each test starts on a fresh dzolive, because several tests change the database.
            st.execute("drop database if exists dzolive");
            st.execute("create database dzolive");
            st.execute("use dzolive");
            st.execute("create table dept (id int not null auto_increment, name varchar(30) not null, primary key (id)) engine=InnoDB");
            st.execute("create table emp (id int not null, dept_id int, ename varchar(20), primary key (id),"
                    + " constraint emp_dept_fk foreign key (dept_id) references dept(id)) engine=InnoDB");
            st.execute("create index emp_name_ix on emp(ename)");
            st.execute("create view v_emp as select id, ename from emp");
            st.execute("create procedure p1(in x int) begin select x; end");
        }
    }

    @Test
    void readsTheDatabase() {
        // Reading only a database writes it out as source.
        String src = new DzoRun().dzo(DB);
        assertTrue(src.contains("create table dept"), src);
        assertTrue(src.contains("auto_increment"), src);
        assertTrue(src.contains("constraint emp_dept_fk foreign key(dept_id)references dept(id)"), src);
        assertTrue(src.contains("create index emp_name_ix on emp(ename);"), src);
        // The view is expected as it reads back: VIEW in capitals and the name quoted.
        assertTrue(src.contains("create VIEW `v_emp`"), src);
        assertTrue(src.contains("create procedure p1(in x int)"), src);
    }

    @Test
    void changesTheDatabase() {
        DzoRun run = new DzoRun();
        String src = run.dzo(DB);
        // The dump is edited as text: a column after ename, a new table, and a procedure in a
        // DELIMITER block.
        String f = "src;mysql;" + run.file("f.sql", src.replace(",ename varchar(20)", ",ename varchar(20)\n\t,salary int")
                + "create table proj (pid int not null, title varchar(40), primary key (pid)) engine=InnoDB;\n"
                + "DELIMITER $$\ncreate procedure p2() begin select 2; end $$\nDELIMITER ;\n");
        String alter = DzoRun.statements(run.dzo(DB, f));
        assertTrue(alter.contains("alter table emp add column salary int"), alter);
        assertTrue(alter.contains("create table proj"), alter);
        assertTrue(alter.contains("create procedure p2()"), alter);
        // chgdb must report no error lines, and a compare afterwards must be empty.
        assertEquals("", errors(run.dzo("-h", "chgdb", DB, f)));
        assertEquals("", DzoRun.statements(run.dzo(DB, f)));
    }

    /** A source as a user writes it: a second compare after each chgdb is empty. */
    @Test
    void changesToAUsersSource() {
        DzoRun run = new DzoRun();
        String a = "create table customer (\n id int not null auto_increment,\n name varchar(40) not null,\n balance decimal(10,2) default 0,\n"
                + " created datetime default current_timestamp,\n primary key (id)\n) engine=InnoDB;\n"
                + "create view rich as select id, name from customer where balance > 100;\n"
                + "create function f(x int) returns int deterministic return x * 2;\n";
        // b inserts phone before balance, widens balance to a precision of 12, and adds a table.
        String b = a.replace(" balance decimal(10,2)", " phone varchar(20),\n balance decimal(12,2)")
                + "create table note (id int not null, primary key (id)) engine=InnoDB;\n";
        // a is applied to the fresh database and then b over it, so b checks changes made to what
        // a created.
        for (String text : new String[] { a, b }) {
            String f = "src;mysql;" + run.file("f.sql", text);
            assertEquals("", errors(run.dzo("-h", "chgdb", DB, f)));
            assertEquals("", DzoRun.statements(run.dzo(DB, f)));
        }
    }

    /** A trigger whose body is one statement, without and with the delimiter, is created and changed. */
    @Test
    void changesAOneStatementTrigger() throws Exception {
        DzoRun run = new DzoRun();
        String table = "create table orders (id int not null, total decimal(12,2) not null, primary key (id)) engine=InnoDB;\n";
        // a's trigger has no delimiter; b's uses the custom delimiter defineCode.
        String a = table + "create trigger trg_orders before insert on orders for each row set new.total = abs(new.total);\n";
        String b = table + "delimiter defineCode\ncreate trigger trg_orders before insert on orders for each row set new.total = abs(new.total) + 1;\n"
                + "defineCode\ndelimiter ;\ncreate table other (id int not null, primary key (id)) engine=InnoDB;\n";
        for (String text : new String[] { a, b }) {
            String f = "src;mysql;" + run.file("f.sql", text);
            assertEquals("", errors(run.dzo("-h", "chgdb", DB, f)));
            assertEquals("", DzoRun.statements(run.dzo(DB, f)));
            // The source written back from f must also compare equal to f.
            assertEquals("", DzoRun.statements(run.dzo(f, "src;mysql;" + run.file("w.sql", run.dzo(f)))));
        }
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/dzolive", "dzotest", "dzotest");
                Statement st = c.createStatement()) {
            // b's trigger stores abs(-5) + 1 = 6, which shows the changed trigger is the one in
            // force.
            st.execute("insert into orders values (1, -5)");
            ResultSet rs = st.executeQuery("select total from orders");
            assertTrue(rs.next());
            assertEquals(6, rs.getInt(1));
        }
    }

    @Test
    void readsThePersistenceUnit() {
        DzoRun run = new DzoRun();
        // The persistence unit named live must read the same database as DB.
        assertEquals(run.dzo(DB), run.dzo("dbpu;live"));
    }

    /** The lines of a chgdb run that are not comments, statements or delimiters: the errors. */
    static String errors(String out) {
        StringBuilder sb = new StringBuilder();
        // "rror" catches both "Error" and "error"; lines that start with "Can't" count as errors
        // too.
        for (String line : out.split("\n"))
            if (line.startsWith("Can't") || line.contains("rror"))
                sb.append(line).append('\n');
        return sb.toString();
    }
}
