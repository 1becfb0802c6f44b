package se.fenlelia.habanero.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DzoCommandTest {

    static final String A = "create table t1 (a int not null, primary key(a)) engine=InnoDB;\n";
    static final String B = "create table t1 (a int not null, b int, primary key(a)) engine=InnoDB;\n";

    @Test
    void includePathOption() throws Exception {
        DzoRun run = new DzoRun();
        Files.createDirectories(run.dir.resolve("inc"));
        run.file("inc/part.sql", "create table incl (x int not null, primary key(x)) engine=InnoDB;\n");
        String src = run.dzo("-I", run.dir.resolve("inc").toString(), "src;mysql;" + run.file("c.sql", "#include 'part.sql'\n" + A));
        assertTrue(src.contains("create table incl"), src);
        // a statement may follow the include on its line
        src = run.dzo("-I", run.dir.resolve("inc").toString(), "src;mysql;" + run.file("d.sql", "#include 'part.sql' " + A));
        assertTrue(src.contains("create table incl") && src.contains("create table t1"), src);
    }

    @Test
    void goesOnFromCompareStage() {
        DzoRun run = new DzoRun();
        String a = "src;mysql;" + run.file("a.sql", A), b = "src;mysql;" + run.file("b.sql", B);
        String direct = run.dzo(a, b);
        assertTrue(direct.contains("alter table t1 add column b int"), direct);
        for (String stage : new String[] { "diffH", "diffHU" }) {
            String stageFile = run.file(stage + ".dzo", run.dzo("-h", stage, a, b));
            assertEquals(direct, run.dzo("dzo;" + stage + ";" + stageFile), stage);
        }
        String xml = run.file("b.xml", run.dzo("-g", "xml", b));
        assertEquals(direct, run.dzo(a, "xml;" + xml));
        assertEquals(direct, run.dzo("xml;" + run.file("a.xml", run.dzo("-g", "xml", a)), b));
    }

    @Test
    void severalComparisonsInOneRun() {
        DzoRun run = new DzoRun();
        String a = "src;mysql;" + run.file("a.sql", A), b = "src;mysql;" + run.file("b.sql", B);
        String alter = DzoRun.statements(run.dzo(a, b, b, a));
        assertTrue(alter.contains("alter table t1 add column b int"), alter);
        assertTrue(alter.contains("alter table t1 drop column b"), alter);
    }

    @Test
    void convertOnOneLineAndSqlBlock() {
        DzoRun run = new DzoRun();
        String b = "src;mysql;" + run.file("b.sql", A + "#sql begin\ninsert into t1 values (1);\n#sql end\n#convert t1 c1 update t1 set a = a + 1;\n"
                + "#convert t1 c2\n#sql begin\nupdate t1 set a = a * 2;\nrunTheSql\n#sql end\n");
        String alter = run.dzo("src;mysql;" + run.file("a.sql", A), b);
        assertTrue(alter.contains("'CONVERT', null, 't1', 'c1', 11001\n\t,'update t1 set a=a +1 ;'"), alter);
        assertTrue(alter.contains("'insert into t1 values (1);'"), alter);
        assertTrue(alter.contains("'#sql end'"), alter);
        // a new conversion runs its SQL; one that the from-schema holds already does not
        assertTrue(alter.contains("\nupdate t1 set a=a +1 ;\nrunTheSql\n"), alter);
        assertTrue(alter.contains("\n#sql begin\nupdate t1 set a = a * 2;\nrunTheSql\n#sql end\n"), alter);
        assertEquals("", DzoRun.statements(run.dzo(b, b)));
    }
}
