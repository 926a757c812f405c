/*
 * Runs RCSDCMFeatureInstallHandler.completeConfigure on a database.properties file under
 * lwi/conf/overrides, below a root set through a system property. The expected output shows rcs.*
 * settings copied to matching ui_read.* keys, while a file that already has ui_read settings, an
 * empty file or a missing file is left as it was.
 */
package com.ibm.sysmgmt.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RCSDCMFeatureInstallHandlerTest {

    @TempDir
    Path root;

    private Path properties;

    @BeforeEach
    void setRoot() throws Exception {
        // The handler finds the file through twg.directory.root, which is cleared after each test
        // so it does not leak into others.
        System.setProperty("twg.directory.root", root.toString());
        properties = Files.createDirectories(root.resolve("lwi/conf/overrides")).resolve("database.properties");
    }

    @AfterEach
    void clearRoot() {
        System.clearProperty("twg.directory.root");
    }

    /**
     * Writes the given text, runs the handler and returns the file's text afterwards.
     */
    private String configure(String content) throws Exception {
        Files.writeString(properties, content);
        new RCSDCMFeatureInstallHandler().completeConfigure();
        return Files.readString(properties);
    }

    @Test
    void aFileWithUiReadSettingsGetsNoNewCopies() throws Exception {
        String content = "rcs.maxActive=20\nui_read.url=jdbc:db2://db/rcs\n";
        // Once any ui_read key is present the file is left byte for byte.
        assertEquals(content, configure(content));
    }

    @Test
    void withoutTheDb2ProviderMaxOpenPreparedStatementsIsNotTouched() throws Exception {
        String written = configure("rcs.maxOpenPreparedStatements=100\n");
        // Each setting is written as "key = value" after a blank line. With no Db2 provider
        // setting, the value 100 is copied unchanged.
        assertEquals("\nrcs.maxOpenPreparedStatements = 100\n\nui_read.maxOpenPreparedStatements = 100\n", written);
    }

    @Test
    void aBackslashInAValueIsWrittenSoThatItReadsBackTheSame() throws Exception {
        // The Java literal holds the file text C:\\db, which reads as C:\db. The output keeps the
        // doubled backslash, so reading it back gives the same value.
        String written = configure("rcs.url=C:\\\\db\n");
        assertEquals("\nrcs.url = C:\\\\db\n\nui_read.url = C:\\\\db\n", written);
    }

    @Test
    void aMissingOrEmptyFileChangesNothing() throws Exception {
        // An empty file stays empty, and a deleted file is not created again.
        assertEquals("", configure(""));
        Files.delete(properties);
        new RCSDCMFeatureInstallHandler().completeConfigure();
        assertFalse(Files.exists(properties));
    }
}
