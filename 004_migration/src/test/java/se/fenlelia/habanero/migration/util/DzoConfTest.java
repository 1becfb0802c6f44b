package se.fenlelia.habanero.migration.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DzoConfTest {

    @Test
    void mainParsesAndMergesItsSample() {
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
}
