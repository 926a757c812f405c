/*
 * Drives ManifestUpdate's merge and unmerge on a kernel manifest that is written fresh before each
 * test. Each test writes its entry to the same x.mf through entry, calls the static methods, and
 * then checks the kernel's main attributes through headers, or compares raw bytes.
 */
package com.ibm.sysmgmt.build;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestUpdateTest {

    private static final String KERNEL = "Manifest-Version: 1.0\nBundle-SymbolicName: kernel\nRequire-Bundle: a,b\n";

    @TempDir
    Path dir;

    private String kernel;
    private String backup;

    @BeforeEach
    void writeKernelManifest() throws IOException {
        // The kernel file has the same name, MANIFEST.MF, as the base copy that the first merge
        // saves, but the two sit in different folders: dir and dir/manifest.
        kernel = Files.writeString(dir.resolve("MANIFEST.MF"), KERNEL).toString();
        backup = Files.createDirectories(dir.resolve("manifest")).toString();
    }

    private String entry(String text) throws IOException {
        return Files.writeString(dir.resolve("x.mf"), text).toString();
    }

    private Attributes headers() throws IOException {
        try (InputStream in = Files.newInputStream(Path.of(kernel))) {
            return new Manifest(in).getMainAttributes();
        }
    }

    @Test
    void mergeAddsMissingHeadersAndAppendsOnlyMissingElements() throws Exception {
        // a continuation line, and a last line without a line end
        ManifestUpdate.mergeManifest(kernel, entry("Manifest-Version: 2.0\nRequire-Bundle: b,c,\n d\nX-Entry: e"), backup);

        Attributes headers = headers();
        // The entry's "b,c," plus the continuation "d" gives b, c and d; b is already present, so
        // only c and d are appended.
        assertEquals("a,b,c,d", headers.getValue("Require-Bundle"));
        assertEquals("e", headers.getValue("X-Entry"));
        // Manifest-Version is skipped by the merge, so the kernel keeps 1.0 rather than taking 2.0
        // from the entry.
        assertEquals("1.0", headers.getValue("Manifest-Version"));
        assertEquals(KERNEL, Files.readString(Path.of(backup, "MANIFEST.MF")));
        assertEquals(Files.readString(Path.of(backup, "x.mf")), Files.readString(dir.resolve("x.mf")));
    }

    @Test
    void aQuotedCommaStaysInsideItsElement() throws Exception {
        ManifestUpdate.mergeManifest(kernel, entry("Require-Bundle: c;bundle-version=\"[1.0,2.0)\",d;bundle-version=\"[1.0,2.0)\"\n"), backup);

        // Splitting happens only at the comma that is outside quotes, so each version range keeps
        // its inner comma and two elements are appended, not four.
        assertEquals("a,b,c;bundle-version=\"[1.0,2.0)\",d;bundle-version=\"[1.0,2.0)\"", headers().getValue("Require-Bundle"));
    }

    @Test
    void unmergeGivesBackTheKernelManifestsHeaders() throws Exception {
        Attributes before = headers();
        ManifestUpdate.mergeManifest(kernel, entry("Require-Bundle: c\nX-Entry: e\n"), backup);
        // The record in the backup folder is passed as the entry itself; this works because
        // unmerge reads it before deleting it.
        ManifestUpdate.unmergeManifest(kernel, Path.of(backup, "x.mf").toString(), backup);

        // Removing c leaves a,b, and X-Entry, now without elements, is removed, so the attributes
        // equal those read before the merge.
        assertEquals(before, headers());
        assertFalse(Files.exists(Path.of(backup, "x.mf")));
    }

    @Test
    void unmergeWithoutItsRecordThrowsAndChangesNothing() throws Exception {
        byte[] before = Files.readAllBytes(Path.of(kernel));
        String entry = entry("Require-Bundle: a\n");

        // No backup/x.mf record exists, so unmerge throws before it reads or writes the kernel
        // manifest.
        assertThrows(MergeException.class, () -> ManifestUpdate.unmergeManifest(kernel, entry, backup));
        assertArrayEquals(before, Files.readAllBytes(Path.of(kernel)));
    }
}
