/*
 * Runs kernel updates and rollbacks through a Host fixture on a temporary directory. Each test
 * installs two kernel versions, optionally with a feature f.k whose 2.0.0 carries a manifest merge
 * file. It then checks the live kernel manifest, the saved manifests and what a rollback restores.
 */
package com.ibm.sysmgmt.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Attributes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** KernelInstallHandler's kernel updates and rollbacks, run in the update manager. */
class KernelInstallHandlerIT {

    @TempDir
    Path dir;

    /**
     * Installs kernel 1.0.0, then f.k 1.0.0 and 2.0.0 with the given files when the map is not
     * empty, then kernel 2.0.0. The saved manifests under kernelmanifest must each hold their own
     * Bundle-Version and no X-Entry, so the merged entries reach only the live manifest.
     */
    private Host installKernels(Map<String, ?> entry) throws Exception {
        Host host = new Host(dir);
        host.feature(Host.KERNEL, "1.0.0", "KernelInstallHandler", Map.of(), Map.of());
        host.feature(Host.KERNEL, "2.0.0", "KernelInstallHandler", Map.of(), Map.of());
        host.install(Host.KERNEL, "1.0.0");
        // An empty map skips f.k entirely, leaving nothing to merge.
        if (!entry.isEmpty()) {
            host.feature("f.k", "1.0.0", "InstallHandler", Map.of(), Map.of());
            host.feature("f.k", "2.0.0", "InstallHandler", entry, Map.of());
            host.install("f.k", "1.0.0");
            host.install("f.k", "2.0.0");
        }
        host.install(Host.KERNEL, "2.0.0");
        for (String version : new String[] {"1.0.0", "2.0.0"}) {
            Attributes saved = Host.manifest(host.file("proddata/updatedata/kernelmanifest/" + Host.KERNEL + "_" + version + ".MANIFEST.MF"));
            assertEquals(version, saved.getValue("Bundle-Version"));
            assertNull(saved.getValue("X-Entry"));
        }
        return host;
    }

    @Test
    void aKernelUpdateCarriesTheMergedEntriesAndItsRollbackRestoresTheOldManifest() throws Exception {
        // The key is a file path under proddata/mfmerge and the value is its manifest header text.
        Host host = installKernels(Map.of("proddata/mfmerge/x.mf", "X-Entry: merged\n"));
        assertEquals("merged", host.kernelManifest("2.0.0").getValue("X-Entry"));

        Path oldManifest = host.eclipse().resolve("plugins/" + Host.KERNEL_PLUGIN + "_1.0.0/META-INF/MANIFEST.MF");
        // The old plugin's manifest is overwritten first, so the checks below show that rollback
        // rebuilds it from the saved copy rather than reusing the plugin file.
        Files.writeString(oldManifest, "Manifest-Version: 1.0\nX-Changed: yes\n");
        host.rollback(Host.KERNEL, "2.0.0", "1.0.0");

        Attributes restored = host.kernelManifest("1.0.0");
        assertEquals("1.0.0", restored.getValue("Bundle-Version"));
        assertNull(restored.getValue("X-Changed"));
        // The merged entry is applied again on top of the restored 1.0.0 manifest.
        assertEquals("merged", restored.getValue("X-Entry"));
    }

    @Test
    void aReMergeThatStopsOnABadEntryKeepsTheEntriesItDidNotMerge() throws Exception {
        Host host = installKernels(Map.of("proddata/mfmerge/x.mf", "X-Entry: merged\n"));
        // A line that is not a header in proddata/manifest makes the re-merge during rollback
        // fail, which the fixture reports as an AssertionError.
        Files.writeString(host.file("proddata/manifest/bad.mf"), "not a header\n");
        assertThrows(AssertionError.class, () -> host.rollback(Host.KERNEL, "2.0.0", "1.0.0"));
        // After the failure both the bad file and x.mf are still in proddata/manifest.
        assertTrue(Files.exists(host.file("proddata/manifest/bad.mf")));
        assertTrue(Files.exists(host.file("proddata/manifest/x.mf")));
    }

    @Test
    void aKernelUpdateWithNothingMergedInstalls() throws Exception {
        // Passes when the checks inside installKernels hold with no merged entries.
        installKernels(Map.of());
    }
}
