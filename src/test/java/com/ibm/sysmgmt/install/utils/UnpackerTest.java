/*
 * Checks Unpacker.unzip against zips built in the temporary directory. The tests cover the folder
 * rules for OS-named folders, the rule that keeps existing files under data, and the refusal of
 * entries that point outside the target folder.
 */
package com.ibm.sysmgmt.install.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnpackerTest {

    @TempDir
    Path dir;

    /**
     * The arguments alternate between entry name and content, so an even count is needed. The
     * content is written as UTF-8.
     */
    private File zip(String... namesAndContents) throws IOException {
        Path zip = dir.resolve("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip.toFile();
    }

    private String read(String relative) throws IOException {
        return Files.readString(dir.resolve("dest").resolve(relative));
    }

    @Test
    void aMatchingOsFolderIsStrippedAnotherOsFolderSkippedAndAPlainFolderKept() throws Exception {
        List<String> unpacked = new ArrayList<>();
        // The third argument collects the relative path of each extracted file.
        File result = Unpacker.unzip(zip("common/bin/c.sh", "c", "windows/bin/w.bat", "w", "plain/p.txt", "p"), dir.resolve("dest").toFile(), unpacked);

        assertNotNull(result);
        // The matching "common/" prefix is stripped, the "windows/" folder is skipped here, and
        // "plain/" is not an OS folder, so it is kept as it is.
        assertEquals("c", read("bin/c.sh"));
        assertEquals("p", read("plain/p.txt"));
        assertFalse(Files.exists(dir.resolve("dest/bin/w.bat")));
        assertFalse(Files.exists(dir.resolve("dest/windows")));
        // The paths use forward slashes and follow the order of the entries in the zip.
        assertEquals(List.of("bin/c.sh", "plain/p.txt"), unpacked);
    }

    @Test
    void anExistingFileUnderDataIsNotOverwritten() throws Exception {
        Files.createDirectories(dir.resolve("dest/data"));
        Files.createDirectories(dir.resolve("dest/bin"));
        Files.writeString(dir.resolve("dest/data/d.cfg"), "user's");
        Files.writeString(dir.resolve("dest/bin/b.sh"), "old");

        // A non-null result means the unzip succeeded.
        assertNotNull(Unpacker.unzip(zip("data/d.cfg", "new", "bin/b.sh", "new"), dir.resolve("dest").toFile()));
        // The existing file under data keeps the user's content, while the one under bin is
        // overwritten.
        assertEquals("user's", read("data/d.cfg"));
        assertEquals("new", read("bin/b.sh"));
    }

    @Test
    void anEntryOutsideTheTargetFolderFailsTheUnzip() throws Exception {
        // An entry that climbs out with "../" makes unzip return null, and nothing is written
        // beside the target folder.
        assertNull(Unpacker.unzip(zip("../outside.txt", "x"), dir.resolve("dest").toFile()));
        assertFalse(Files.exists(dir.resolve("outside.txt")));
    }
}
