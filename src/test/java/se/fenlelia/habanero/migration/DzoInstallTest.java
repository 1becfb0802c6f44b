package se.fenlelia.habanero.migration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.HeadlessException;

import org.junit.jupiter.api.Test;

class DzoInstallTest {

    @Test
    void picksTheFormByName() {
        // Set before the form is opened, so its window fails with HeadlessException instead of
        // appearing.
        System.setProperty("java.awt.headless", "true");
        // An unknown form name returns false instead of throwing.
        assertFalse(DzoInstall.form(new String[] { "xyz" }));
        // the Info form is found, and its window is what a headless machine refuses
        RuntimeException e = assertThrows(RuntimeException.class, () -> DzoInstall.form(new String[] { "-f", "18", "info" }));
        assertInstanceOf(HeadlessException.class, e.getCause());
    }
}
