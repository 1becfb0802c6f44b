package se.fenlelia.habanero.migration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import se.fenlelia.habanero.migration.db.hsqldb.HsqldbColumn;
import se.fenlelia.habanero.migration.db.mysql.MySqlColumn;
import se.fenlelia.habanero.migration.db.mysql.MySqlView;
import se.fenlelia.habanero.migration.db.postgresql.PostgresqlColumn;
import se.fenlelia.habanero.migration.db.postgresql.PostgresqlFunctionAttrib;
import se.fenlelia.habanero.migration.db.sqlserver.SqlServerView;
import se.fenlelia.habanero.migration.process.ProcessStage;

class DocTest {

    interface Writer {
        void doc(PrintWriter wr) throws Exception;
    }

    /**
     * Gathers what one doc method writes, so each doc can be checked as a single string.
     */
    static String doc(Writer writer) throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter wr = new PrintWriter(sw);
        writer.doc(wr);
        // Flushed before the StringWriter is read, so nothing written stays behind in the
        // PrintWriter.
        wr.flush();
        return sw.toString();
    }

    @Test
    void writesTheReferenceDoc() throws Exception {
        // Every doc method takes a PrintWriter, so it fits Writer as a method reference.
        String options = doc(Dzo.Option::doc);
        assertTrue(options.contains("<filename>-I</filename> or <filename>--includepath</filename>"), options);
        assertTrue(options.contains(" -N jpaNaming"), options);
        String stages = doc(ProcessStage::doc);
        assertTrue(stages.contains("diffH") && stages.contains("Result from compare with header"), stages);
        assertTrue(doc(Substitute::doc).contains("<section>"));
        String mysql = doc(MySqlColumn::doc);
        assertTrue(mysql.contains("Map from java datatypes to MySQL SQL datatypes"), mysql);
        assertTrue(mysql.contains("<entry>Long</entry>"), mysql);
        assertTrue(doc(PostgresqlColumn::doc).contains("PostgreSQL"));
        assertTrue(doc(HsqldbColumn::doc).contains("HSQLDB"));
        assertTrue(doc(MySqlView::doc).contains("MySQL"));
        assertTrue(doc(SqlServerView::doc).contains("SQL Server"));
        assertTrue(doc(PostgresqlFunctionAttrib::doc).contains("postgresql-function-attrib = "));
    }

    /** The generators' docs run from srcgen, where their sample schemas are. */
    @Test
    void writesEachGeneratorWithItsExample() throws Exception {
        // The generator docs run in a separate JVM because their working directory must be srcgen,
        // and a running JVM cannot change its own.
        Path classes = Files.createTempDirectory("docs");
        DzoRun.compile(classes, "Docs.java", "import se.fenlelia.habanero.migration.gen.*;\n"
                + "public class Docs { public static void main(String[] a) throws Exception {\n"
                + "java.io.PrintWriter wr = new java.io.PrintWriter(System.out);\n"
                + "Gen.doc(wr); GenAlter.doc(wr); GenDiff.doc(wr); GenXml.doc(wr); GenSrc.doc(wr); GenJava.doc(wr); wr.flush(); } }");
        // The child's classpath is the folder holding the compiled Docs class plus the test's own
        // classpath, so the gen classes are found; only its standard output is read.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                classes + File.pathSeparator + System.getProperty("java.class.path"), "Docs").directory(new File("srcgen")).start();
        String doc = new String(p.getInputStream().readAllBytes());
        assertTrue(doc.contains("(represents toSchema)") && doc.contains("> create index person_name on person(name, phone);"), doc);
        assertTrue(doc.contains("alter table person add column phone varchar(20)"), doc);
        assertTrue(doc.contains("+ Column                  phone"), doc);
        assertTrue(doc.contains("<Column name=\"phone\""), doc);
        assertTrue(doc.contains("create index person_name on person(name, phone);"), doc);
        assertTrue(doc.contains("public String getPhone();"), doc);
    }
}
