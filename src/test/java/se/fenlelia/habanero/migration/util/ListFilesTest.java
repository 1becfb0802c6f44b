package se.fenlelia.habanero.migration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class ListFilesTest {

    @Test
    void queuesARedeployOnceTheDzoSettles() throws Exception {
        Path dir = Files.createTempDirectory("deploy");
        Files.writeString(dir.resolve("shop.war"), "war");
        Files.writeString(dir.resolve("shop.war.dzo"), "dzo");
        // The .dzo and .dzz files sit beside the war, yet shop is shown only once.
        Files.writeString(dir.resolve("shop.war.dzz"), "old");
        ListFiles files = new ListFiles(dir.toFile(), new String[] { ".war" });
        List<ApplicationInfo> shown = new ArrayList<>();
        List<ApplicationInfo> redeploy = new ArrayList<>();
        files.refresh();
        files.update(shown, redeploy);
        assertEquals(1, shown.size());
        assertEquals("shop", shown.get(0).getName());
        assertTrue(shown.get(0).isRunning());

        // A changed .dzo marks the application as changing but queues no redeploy yet.
        Files.writeString(dir.resolve("shop.war.dzo"), "dzo changed");
        files.refresh();
        files.update(shown, redeploy);
        assertTrue(shown.get(0).getIsDzoChanging());
        assertTrue(redeploy.isEmpty());

        // A refresh that finds no further change lets the .dzo settle, and the redeploy is queued.
        files.refresh();
        files.update(shown, redeploy);
        assertEquals(List.of(shown.get(0)), redeploy);
    }

    /** An .ear, here a jar without manifest, has its own deployed and .dzo entries. */
    @Test
    void showsAnEarWithoutManifest() throws Exception {
        Path dir = Files.createTempDirectory("deploy");
        // The zip holds one entry and no manifest, so the revision read below is empty.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("crm.ear")))) {
            zip.putNextEntry(new ZipEntry("a.txt"));
        }
        Files.writeString(dir.resolve("crm.ear.dzo"), "dzo");
        ListFiles files = new ListFiles(dir.toFile(), new String[] { ".war", ".ear" });
        files.refresh();
        ApplicationInfo crm = files.getNames()[0];
        assertEquals("crm", crm.getName());
        assertTrue(crm.getDeployed().exists());
        // getName returns the full path, not the file name.
        assertEquals(dir.resolve("crm.ear").toString(), crm.getDeployed().getName());
        assertEquals(dir.resolve("crm.ear.dzo").toString(), crm.getDzo().getName());
        assertEquals("", crm.getDeployed().getRevision());
    }
}
