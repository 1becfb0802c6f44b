package se.fenlelia.habanero.migration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import se.fenlelia.habanero.migration.db.hsqldb.HsqldbColumn;
import se.fenlelia.habanero.migration.db.mysql.MySqlColumn;
import se.fenlelia.habanero.migration.db.mysql.MySqlView;
import se.fenlelia.habanero.migration.db.postgresql.PostgresqlColumn;
import se.fenlelia.habanero.migration.db.sqlserver.SqlServerView;
import se.fenlelia.habanero.migration.process.ProcessStage;

class DocTest {

    interface Writer {
        void doc(PrintWriter wr) throws Exception;
    }

    static String doc(Writer writer) throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter wr = new PrintWriter(sw);
        writer.doc(wr);
        wr.flush();
        return sw.toString();
    }

    @Test
    void writesTheReferenceDoc() throws Exception {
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
    }
}
