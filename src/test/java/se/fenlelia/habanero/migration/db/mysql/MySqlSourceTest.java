package se.fenlelia.habanero.migration.db.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import se.fenlelia.habanero.migration.DzoRun;

class MySqlSourceTest {

    static final String A = "create table dept (\n id int not null auto_increment,\n name varchar(30) not null,\n primary key (id)\n) engine=InnoDB;\n"
            + "create table emp (\n id int not null,\n dept_id int,\n ename varchar(20) default 'x',\n primary key (id),\n"
            + " constraint emp_dept_fk foreign key (dept_id) references dept(id)\n) engine=InnoDB;\n"
            + "create index emp_name_ix on emp(ename);\n"
            + "create function f(x int) returns int deterministic return x * 2;\n";

    /**
     * B widens dept.name, adds column loc and adds table proj. emp is left as in A, so the
     * comparison must print nothing about it.
     */
    static final String B = A.replace("name varchar(30) not null,", "name varchar(60) not null,\n loc varchar(10),")
            + "create table proj (\n pid int not null,\n title varchar(40),\n primary key (pid)\n) engine=InnoDB;\n";

    @Test
    void writesSourceBack() {
        DzoRun run = new DzoRun();
        String src = run.dzo("src;mysql;" + run.file("a.sql", A));
        assertTrue(src.contains("create table dept"), src);
        assertTrue(src.contains("constraint emp_dept_fk foreign key(dept_id)references dept(id)"), src);
        assertTrue(src.contains("create index emp_name_ix on emp(ename);"), src);
        assertTrue(src.contains("create function f(x int)returns int\n\tdeterministic\nreturn x * 2"), src);
        // Reading the written source back must give the same model, so comparing it with the
        // original yields no statements at all.
        assertEquals("", DzoRun.statements(run.dzo("src;mysql;" + run.file("a.sql", A), "src;mysql;" + run.file("a2.sql", src))));
    }

    @Test
    void comparePrintsAlter() {
        DzoRun run = new DzoRun();
        String alter = DzoRun.statements(run.dzo("src;mysql;" + run.file("a.sql", A), "src;mysql;" + run.file("b.sql", B)));
        assertTrue(alter.contains("alter table dept modify column name varchar(60)"), alter);
        assertTrue(alter.contains("alter table dept add column loc varchar(10)"), alter);
        assertTrue(alter.contains("create table proj"), alter);
        // proj's key has no name in B, yet the alter names it proj_pk.
        assertTrue(alter.contains("alter table proj add constraint proj_pk primary key(pid)"), alter);
        assertFalse(alter.contains("emp"), alter);
    }
}
