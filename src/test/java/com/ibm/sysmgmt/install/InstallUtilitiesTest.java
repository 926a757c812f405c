/*
 * Exercises the static helpers of InstallUtilities against real files in a temporary directory.
 * The tests cover OS folder matching driven by system properties, moving or copying a tree into a
 * target while backing up replaced files, the failure path of a move, and the mapping of proddata
 * paths.
 */
package com.ibm.sysmgmt.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallUtilitiesTest {

    /**
     * A logger that discards every message, so the tests check only files and results.
     * InstallPendingFileTest also passes it.
     */
    static final InstallUtilities.ISimpleLogger LOG = new InstallUtilities.ISimpleLogger() {
        public void log(boolean isWarning, String message) {
        }

        public void log(boolean isWarning, String message, Throwable throwable) {
        }
    };

    @TempDir
    Path dir;

    /**
     * Creates any missing parent folders and returns the absolute path as a string, in the same
     * form the utilities report back through their callbacks.
     */
    private String file(String relative, String content) throws IOException {
        Path path = dir.resolve(relative);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content).toString();
    }

    private String read(String relative) throws IOException {
        return Files.readString(dir.resolve(relative));
    }

    @Test
    void theOsTypeFollowsTheArchitectureAndDecidesWhichFoldersMatch() {
        String name = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        // os.name and os.arch are JVM-wide, so the finally block restores them and other tests see
        // the real values.
        try {
            System.setProperty("os.name", "Linux");
            System.setProperty("os.arch", "amd64");
            // Linux on amd64 maps to "xlinux64". That name, its shorter forms "xlinux" and
            // "linux", and "common" all count as matching, while another OS's folder does not.
            assertEquals("xlinux64", InstallUtilities.getOSType());
            for (String folder : new String[] {"xlinux64", "xlinux", "linux", "common"}) {
                assertTrue(InstallUtilities.matchesLocalOS(folder), folder);
            }
            assertFalse(InstallUtilities.matchesLocalOS("windows"));

            // On aarch64 the type drops back to plain "linux", so the x-prefixed folders stop
            // matching.
            System.setProperty("os.arch", "aarch64");
            assertEquals("linux", InstallUtilities.getOSType());
            assertFalse(InstallUtilities.matchesLocalOS("xlinux64"));
            assertFalse(InstallUtilities.matchesLocalOS("xlinux"));
        } finally {
            System.setProperty("os.name", name);
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    void moveDirectoryAndBackupBacksUpWhatItReplacesAndReportsEachCopy() throws Exception {
        file("source/a.jar", "new a");
        file("source/sub/b.jar", "b");
        String replaced = file("target/a.jar", "old a");
        List<String> handled = new ArrayList<>();

        // The last argument is called once per file written into the target.
        InstallUtilities.moveDirectoryAndBackup(dir.resolve("source").toString(), dir.resolve("target").toString(),
                dir.resolve("backup").toString(), LOG, handled::add);

        assertEquals("new a", read("target/a.jar"));
        assertEquals("b", read("target/sub/b.jar"));
        // Only a.jar, which already existed in the target, is backed up. b.jar is new, so no
        // backup/sub folder is made, and the source tree is removed after the move.
        assertEquals("old a", read("backup/a.jar"));
        assertFalse(Files.exists(dir.resolve("backup/sub")));
        assertFalse(Files.exists(dir.resolve("source")));
        assertEquals(2, handled.size());
        // Each call passes the target path of the copied file, whether it replaced a file or was
        // new. A set is compared because the order of the calls is not fixed.
        assertEquals(Set.of(replaced, dir.resolve("target/sub/b.jar").toString()), Set.copyOf(handled));
    }

    @Test
    void moveDirectoryAndBackupKeepsTheSourceWhenAFileIsNotCopied() throws Exception {
        String source = file("source/a.jar", "new a");
        // A directory standing where target/a.jar would go makes the copy of a.jar fail.
        Files.createDirectories(dir.resolve("target/a.jar"));

        assertThrows(IOException.class, () -> InstallUtilities.moveDirectoryAndBackup(dir.resolve("source").toString(),
                dir.resolve("target").toString(), dir.resolve("backup").toString(), LOG, path -> { }));

        // After the failure the source file still exists, so the new content is not lost.
        assertEquals("new a", Files.readString(Path.of(source)));
    }

    @Test
    void copyToProductDirectoryKeepsExistingFilesUnderTheTopLevelDataFolder() throws Exception {
        file("source/data/d.cfg", "new d");
        file("source/conf/c.cfg", "new c");
        file("target/data/d.cfg", "user's d");
        file("target/conf/c.cfg", "old c");

        InstallUtilities.copyToProductDirectoryAndBackup(dir.resolve("source").toString(), dir.resolve("target").toString(),
                dir.resolve("backup").toString(), LOG, path -> { });

        // A file already present under the target's top-level data folder keeps the user's
        // content. A file elsewhere, such as under conf, is replaced and its old copy goes to the
        // backup.
        assertEquals("user's d", read("target/data/d.cfg"));
        assertEquals("new c", read("target/conf/c.cfg"));
        assertEquals("old c", read("backup/conf/c.cfg"));
    }

    @Test
    void pathsAreMappedAsTheCommentsSay() throws Exception {
        // The relative path uses the platform separator FS, not a fixed slash.
        assertEquals("b" + InstallConstants.FS + "c.txt", InstallUtilities.getRelativePath(dir.toString(), dir.resolve("b/c.txt").toString()));
        assertTrue(InstallUtilities.isProddataDefaults("/proddata/defaults/x.cfg"));
        // Both slash styles are recognised, with or without a leading separator, and null gives
        // false.
        assertTrue(InstallUtilities.isProddataDefaults("proddata\\defaults\\x.cfg"));
        assertFalse(InstallUtilities.isProddataDefaults("proddata/x.cfg"));
        assertFalse(InstallUtilities.isProddataDefaults(null));
        // The leading "/proddata/defaults" is turned into "data", and the rest of the path keeps
        // its forward slashes.
        assertEquals("data/sub/x.cfg", InstallUtilities.getDataPath("/proddata/defaults/sub/x.cfg"));
    }
}
