package se.fenlelia.habanero.migration.db.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import se.fenlelia.habanero.migration.DzoRun;

class SqlServerSourceTest {

    static final String A = "create login applogin with password = 'Secret1!';\ncreate user appuser for login applogin;\n"
            + "create table dept (\n id int identity(1,1) not null,\n name varchar(30) default 'x' not null,\n constraint dept_pk primary key (id)\n);\n"
            + "create table emp (\n id int not null,\n dept_id int,\n ename varchar(20),\n salary int,\n constraint emp_pk primary key (id),\n"
            + " constraint emp_dept_fk foreign key (dept_id) references dept(id),\n constraint emp_sal_ck check (salary >= 0)\n);\n"
            + "create index emp_sal_ix on emp(salary);\n"
            + "create view v_emp as select id, ename from emp\ngo\n"
            + "create procedure raise_all @pct int as update emp set salary = salary + @pct\ngo\n"
            + "create function add_one(@x int) returns int as begin return @x + 1 end\ngo\n"
            + "create trigger emp_t on emp after insert as begin set nocount on end\ngo\n"
            + "create synonym emp_syn for emp;\ngrant select on emp to appuser;\n";

    @Test
    void writesSourceBack() {
        DzoRun run = new DzoRun();
        String a = "src;sqlserver;" + run.file("a.sql", A);
        String src = run.dzo(a);
        assertTrue(src.contains("\t,name varchar(30)\n\t\tnot null\n"), src);
        assertTrue(src.contains("\t,constraint emp_sal_ck check (salary >=0)\n"), src);
        assertTrue(src.contains("create procedure raise_all @pct int as"), src);
        String alter = DzoRun.statements(run.dzo(a, "src;sqlserver;" + run.file("a2.sql", src)));
        // what stays is the tool's own login bookkeeping
        for (String name : new String[] { "emp", "dept", "raise_all", "add_one", "emp_t", "emp_syn", "appuser", "revoke" })
            assertFalse(alter.contains(" " + name), alter);
    }

    @Test
    void comparePrintsAlter() {
        DzoRun run = new DzoRun();
        String b = A.replace("ename varchar(20),", "ename varchar(40),").replace("salary + @pct", "salary + @pct + 1")
                .replace("check (salary >= 0)", "check (salary >= 0),\n constraint emp_name_ck check (ename <> '')")
                + "/* jobs\n*/\n/*/ one each */\ncreate table job (id int not null, emp_id int, constraint job_emp_fk foreign key (emp_id) references emp(id));\n";
        String a = "src;sqlserver;" + run.file("a.sql", A), bSrc = "src;sqlserver;" + run.file("b.sql", b);
        String direct = run.dzo(a, bSrc);
        String alter = DzoRun.statements(direct);
        assertTrue(alter.contains("alter table emp alter column ename varchar(40)"), alter);
        assertTrue(alter.contains("alter table emp add constraint emp_name_ck check (ename <> '')"), alter);
        assertTrue(alter.contains("alter procedure raise_all @pct int as\nupdate emp set salary = salary + @pct + 1"), alter);
        assertFalse(alter.contains("dept"), alter);
        assertTrue(alter.contains("alter table job with check check constraint job_emp_fk"), alter);
        // the xml holds the generated status of the key, so that it is checked
        assertEquals(direct, run.dzo(a, "xml;" + run.file("b.xml", run.dzo("-g", "xml", bSrc))));
        // a key that stays is disabled by its nocheck status
        alter = DzoRun.statements(run.dzo(a, "src;sqlserver;" + run.file("c.sql", A.replace("references dept(id),", "references dept(id) nocheck,"))));
        assertTrue(alter.contains("alter table emp with nocheck nocheck constraint emp_dept_fk"), alter);
    }
}
