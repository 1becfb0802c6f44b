package se.fenlelia.habanero.migration.db.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import se.fenlelia.habanero.migration.DzoRun;

class OracleSourceTest {

    /**
     * Both tests read the schema from the /oracle.sql resource. comparePrintsAlter derives its
     * second schema from this text with replace.
     */
    static String a() throws Exception {
        return Files.readString(Path.of(OracleSourceTest.class.getResource("/oracle.sql").toURI()));
    }

    @Test
    void writesSourceBack() throws Exception {
        DzoRun run = new DzoRun();
        String a = "src;oracle;" + run.file("a.sql", a());
        String src = run.dzo(a);
        assertTrue(src.contains("\t,NAME varchar(30)\n\t\tnot null\n\t\tdefault 'x'\n"), src);
        assertTrue(src.contains("\t,constraint EMP_DEPT_FK foreign key(DEPT_ID)references DEPT(ID)on delete CASCADE\n"), src);
        assertTrue(src.contains("\t,constraint EMP_SAL_CK check(SALARY >=0) disable\n"), src);
        assertTrue(src.contains("create function ADD_ONE(X number)RETURN number is\nbegin\n  return x + 1;\nend;\n/"), src);
        assertTrue(src.contains("create context APP_CTX using PKG;"), src);
        assertTrue(src.contains("comment on table EMP is 'Employees';"), src);
        // Comparing the written source with the original may print only the tool's own statements,
        // never one naming a schema object.
        String alter = DzoRun.statements(run.dzo(a, "src;oracle;" + run.file("a2.sql", src)));
        // what stays is the tool's own bookkeeping
        for (String name : new String[] { "DEPT", "EMP ", "EMP_", "ADD_ONE", "RAISE_ALL", "PKG", "SEQ1", "V_EMP", "APP_CTX", "revoke" })
            assertFalse(alter.contains(name), alter);
    }

    @Test
    void comparePrintsAlter() throws Exception {
        DzoRun run = new DzoRun();
        // String.replace leaves the text as it is when the pattern is not found. A resource edit
        // that breaks one of these patterns shows up only as failing asserts below.
        String b = a().replace("ename varchar2(20),", "ename varchar2(40),\n  mgr_id number(10),").replace("return x + 1;", "return x + 2;")
                .replace("constraint emp_uq unique (ename),", "constraint emp_uq unique (ename) disable,\n  constraint emp_mgr_fk foreign key (mgr_id) references emp(id),")
                .replace("check (salary >= 0) disable", "check (salary >= 10)")
                .replace("primary key (id)\n);", "primary key (id) deferrable\n);");
        String a = "src;oracle;" + run.file("a.sql", a()), bSrc = "src;oracle;" + run.file("b.sql", b);
        // The direct comparison is kept so that the xml route at the end can be checked against
        // it.
        String direct = run.dzo(a, bSrc);
        String alter = DzoRun.statements(direct);
        // a changed key is dropped and added again
        assertTrue(alter.contains("alter table DEPT drop constraint DEPT_PK"), alter);
        // Constraints are added disabled and enabled afterwards in a separate statement.
        assertTrue(alter.contains("alter table DEPT add constraint DEPT_PK primary key(ID)DEFERRABLE disable"), alter);
        assertTrue(alter.contains("alter table EMP drop constraint EMP_SAL_CK"), alter);
        assertTrue(alter.contains("alter table EMP add constraint EMP_SAL_CK check(SALARY >=10) disable"), alter);
        assertTrue(alter.contains("alter table EMP enable constraint EMP_SAL_CK"), alter);
        // mgr_id is inserted after ename, so EMP is rebuilt and its columns are added to EMP_dzo.
        assertTrue(alter.contains("alter table EMP_dzo add (ENAME varchar(40))"), alter);
        assertTrue(alter.contains("alter table EMP add constraint EMP_MGR_FK foreign key(MGR_ID)references EMP(ID) disable"), alter);
        assertTrue(alter.contains("alter table EMP enable constraint EMP_MGR_FK"), alter);
        // EMP_UQ is disabled in b, so it is never enabled.
        assertFalse(alter.contains("enable constraint EMP_UQ"), alter);
        // the rebuilt table gets its default, comment and trigger again
        assertTrue(alter.contains("alter table EMP modify (SALARY default 0)"), alter);
        assertTrue(alter.contains("comment on table EMP is 'Employees'"), alter);
        assertTrue(alter.contains("create or replace trigger EMP_T before insert on EMP for each row\nbegin\n  null;\nend;"), alter);
        assertTrue(alter.contains("create or replace function ADD_ONE(X number)RETURN number is\nbegin\n  return x + 2;\nend;"), alter);
        // the xml holds the constraints' status too, so that the new ones are enabled
        assertEquals(direct, run.dzo(a, "xml;" + run.file("b.xml", run.dzo("-g", "xml", bSrc))));
    }
}
