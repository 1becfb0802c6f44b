package se.fenlelia.habanero.migration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.fenlelia.habanero.migration.process.Process;

class DzoConfTest {

    @Test
    void mainParsesAndMergesItsSample() {
        // main writes to System.err. It is captured here and restored in finally, so a failure
        // cannot leave stderr redirected.
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            DzoConf.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        String out = buf.toString();
        assertFalse(out.contains("Exception"), out);
        assertTrue(out.contains("<dzoBean>"), out);
        assertTrue(out.contains("<source>"), out);
        // the merge keeps its own application only, and acceptChange="false" keeps DB2 out
        assertFalse(out.contains("voff2"), out);
        assertTrue(out.contains("name=DB1"), out);
        assertFalse(out.contains("DB2"), out);
    }

    static final String CONF = "<dzo><login><user name=\"dba\" password=\"pw\"/></login>"
            + "<application name=\"shop\" mailhost=\"127.0.0.1\"><inform><email>ops@mail.example</email></inform>"
            + "<database name=\"shopdb\" dbType=\"hsqldb\"><jdbcDriver>org.hsqldb.jdbc.JDBCDriver</jdbcDriver>"
            + "<jdbcUrl>jdbc:hsqldb:mem:confdb</jdbcUrl><user>SA/</user><source>shop.sql</source>"
            + "<bean><dzoBean>Dzo/remote</dzoBean><source>bean.sql</source></bean></database></application></dzo>";

    static DzoConf conf() throws Exception {
        DzoConf conf = new DzoConf();
        conf.parseXml(new StringReader(CONF));
        return conf;
    }

    @Test
    void mergesAndWalksTheConfiguration() throws Exception {
        DzoConf conf = conf();
        // The merged logdb has no url, user or source, hence the nulls expected below.
        conf.mergeXml(new StringReader("<dzo><application name=\"shop\"><database name=\"logdb\" dbType=\"mysql\"/></application></dzo>"));
        List<String> seen = new ArrayList<>();
        new DzoConfIter(conf, null) {
            @Override
            public void databaseBegin(String name, String type, String driver, String url, String user, String ds, String dbaDs) {
                seen.add(name + " " + type + " " + url + " " + user);
            }

            @Override
            public void addFilename(String filename) {
                seen.add("file " + filename);
            }

            @Override
            public void addBean(String bean, String filename) {
                seen.add("bean " + bean + " " + filename);
            }
        }.iterate();
        // The walk gives a database, then its files and beans, then the merged database.
        assertEquals(List.of("shopdb hsqldb jdbc:hsqldb:mem:confdb SA/", "file shop.sql", "bean Dzo/remote bean.sql", "logdb mysql null null", "file null"), seen);
    }

    @Test
    void comparesTheDatabasesItNames() throws Exception {
        DzoConf conf = conf();
        // Only shopdb is given a source. The result holds a create, so ITEM is not yet in confdb.
        Map<String, Reader> sources = Map.of("shopdb", new StringReader("create table item (id integer not null, primary key (id));\n"));
        Process p = Process.compareDB("shop", conf, sources, null, null, false, new PrintWriter(System.err));
        String alter = String.join("\n", p.getSchema(0).getDest().getResult());
        assertTrue(alter.contains("create table ITEM"), alter);
        // A source for a name that is not in the configuration is rejected.
        IOException e = assertThrows(IOException.class,
                () -> Process.compareDB("shop", conf, Map.of("nodb", new StringReader("")), null, null, false, new PrintWriter(System.err)));
        assertEquals("Cannot find database with name nodb in dzo.xml", e.getMessage());
    }
}
