package se.fenlelia.habanero.migration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ListFilesTest {

    @Test
    void queuesARedeployOnceTheDzoSettles() throws Exception {
        Path dir = Files.createTempDirectory("deploy");
        Files.writeString(dir.resolve("shop.war"), "war");
        Files.writeString(dir.resolve("shop.war.dzo"), "dzo");
        Files.writeString(dir.resolve("shop.war.dzz"), "old");
        ListFiles files = new ListFiles(dir.toFile(), new String[] { ".war" });
        List<ApplicationInfo> shown = new ArrayList<>();
        List<ApplicationInfo> redeploy = new ArrayList<>();
        files.refresh();
        files.update(shown, redeploy);
        assertEquals(1, shown.size());
        assertEquals("shop", shown.get(0).getName());
        assertTrue(shown.get(0).isRunning());

        Files.writeString(dir.resolve("shop.war.dzo"), "dzo changed");
        files.refresh();
        files.update(shown, redeploy);
        assertTrue(shown.get(0).getIsDzoChanging());
        assertTrue(redeploy.isEmpty());

        files.refresh();
        files.update(shown, redeploy);
        assertEquals(List.of(shown.get(0)), redeploy);
    }
}
