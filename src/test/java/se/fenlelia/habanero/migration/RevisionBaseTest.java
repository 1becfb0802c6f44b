package se.fenlelia.habanero.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

class RevisionBaseTest {

    /** A jar holding a Revision class whose tag is the given one. */
    static URL revisionJar(Path dir, String tag) throws Exception {
        // Each tag gets its own class folder and jar, so two calls with different tags don't
        // overwrite each other.
        Path classes = Files.createDirectories(dir.resolve(tag));
        DzoRun.compile(classes, "Revision.java", "package se.fenlelia.habanero.migration;\n"
                + "public class Revision { public static String getTag() { return \"" + tag + "\"; } }");
        Path jar = dir.resolve(tag + ".jar");
        // The entry path must match the package, or the class loader will not find Revision in the
        // jar.
        String entry = "se/fenlelia/habanero/migration/Revision.class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(Files.readAllBytes(classes.resolve(entry)));
        }
        return jar.toUri().toURL();
    }

    @Test
    void findsEachCopyWithItsOwnTag() throws Exception {
        // With only the test's own classpath, a single Revision is found.
        assertFalse(RevisionBase.toManyDzoJars());
        Path dir = new DzoRun().dir;
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // The jars sit in a child of the context loader, so the copy already on the classpath
        // comes first and the jars follow in the order given.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { revisionJar(dir, "t1"), revisionJar(dir, "t2") }, before));
        try {
            assertTrue(RevisionBase.toManyDzoJars());
            String[] found = RevisionBase.findDzoRevisionsInClasspath();
            // Three copies are expected: the classpath's own and one per jar, each shown as
            // "location -> tag".
            assertEquals(3, found.length, Arrays.toString(found));
            assertTrue(found[1].endsWith("t1.jar -> t1"), found[1]);
            assertTrue(found[2].endsWith("t2.jar -> t2"), found[2]);
        } finally {
            // Restored so later tests on this thread do not see the extra copies.
            Thread.currentThread().setContextClassLoader(before);
        }
    }
}
