/*
 * Runs InstallHandler through the update manager on sites that Host builds. The tests cover a
 * fresh install, an uninstall, an update that stages files and merges a manifest entry, rollbacks,
 * and sites given as plain folders or as a zip. installFresh and installUpdate set up shared
 * starting states. The tests then read files under the product root and compare them with the
 * handler's layout rules.
 */
package com.ibm.sysmgmt.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** InstallHandler's install, uninstall, update and rollback, run in the update manager. */
class InstallHandlerIT {

    @TempDir
    Path dir;

    private Host installFresh() throws Exception {
        Host host = new Host(dir);
        // The data covers each case the handler treats differently: common/ and windows/ paths, a
        // plain folder, a file already in the root, a defaults file, a zip and a top-level file.
        host.feature("f.a", "1.0.0", "InstallHandler", Map.of("common/bin/a.sh", "a", "windows/bin/w.bat", "w", "plain/p.txt", "p",
                "data/keep.txt", "new", "proddata/defaults/x.cfg", "x", "pack.zip", Host.zip(Map.of("common/lib/z.txt", "z")), "top.txt", "t"), Map.of());
        // This file is written before install, to show that an existing file is kept.
        Host.write(host.file("data/keep.txt"), "user's".getBytes());
        host.install("f.a", "1.0.0");
        return host;
    }

    @Test
    void freshInstallLaysTheDataIntoTheRoot() throws Exception {
        Host host = installFresh();

        // The common/ prefix is dropped, so common/bin/a.sh lands at bin/a.sh.
        assertEquals("a", host.read("bin/a.sh"));
        assertEquals("p", host.read("plain/p.txt"));
        assertEquals("t", host.read("top.txt"));
        assertFalse(Files.exists(host.file("bin/w.bat")));
        // pack.zip is unpacked rather than copied, and its own common/ prefix is dropped too.
        assertEquals("z", host.read("lib/z.txt"));
        assertEquals("user's", host.read("data/keep.txt"));
        // proddata/defaults/x.cfg stays where it is and is also copied to data/x.cfg.
        assertEquals("x", host.read("data/x.cfg"));
        String listed = host.read("data/featureInstallData/f.a.properties");
        // The list holds absolute paths of every file the install wrote, but not the kept file or
        // the zip; it is compared as a set, so order does not count.
        assertEquals(Stream.of("bin/a.sh", "plain/p.txt", "top.txt", "proddata/defaults/x.cfg", "data/x.cfg", "lib/z.txt").map(f -> host.root + "/" + f)
                .collect(Collectors.toSet()), Set.copyOf(listed.lines().collect(Collectors.toList())));
        assertEquals(listed, host.read("proddata/defaults/featureInstallData/f.a.properties"));
        // Each action appends a line of the form feature_version:ACTION:root.
        assertEquals("f.a_1.0.0:INSTALL:" + host.root + "\n", host.read("proddata/updatedata/pending-updates.txt"));
    }

    @Test
    void uninstallRemovesTheListedFilesAndTheFoldersTheyEmptied() throws Exception {
        Host host = installFresh();
        host.act("disable", "f.a", "1.0.0");
        host.act("uninstall", "f.a", "1.0.0");

        // Emptied folders such as bin go too, but data stays, because keep.txt was never listed
        // and is still in it.
        for (String gone : List.of("bin", "plain", "lib", "top.txt", "data/x.cfg", "proddata/defaults/x.cfg", "data/featureInstallData")) {
            assertFalse(Files.exists(host.file(gone)), gone);
        }
        assertEquals("user's", host.read("data/keep.txt"));
        assertTrue(host.read("proddata/updatedata/pending-updates.txt").endsWith("f.a_1.0.0:UNINSTALL:" + host.root + "\n"));
    }

    private Host installUpdate() throws Exception {
        Host host = new Host(dir);
        host.feature(Host.KERNEL, "1.0.0", "InstallHandler", Map.of(), Map.of());
        host.feature("f.u", "1.0.0", "InstallHandler", Map.of("lwi/conf/exejars/tool.jar", "tool 1"), Map.of());
        // Version 2.0.0 replaces tool.jar, adds new files, and brings a manifest entry with a
        // continuation line.
        host.feature("f.u", "2.0.0", "InstallHandler", Map.of("lwi/conf/exejars/tool.jar", "tool 2", "common/bin/b.sh", "b", "top.txt", "t",
                "proddata/mfmerge/x.mf", "Require-Bundle: x.one,\n x.two\nX-Entry: merged\n"), Map.of());
        host.install(Host.KERNEL, "1.0.0");
        host.install("f.u", "1.0.0");
        host.install("f.u", "2.0.0");
        return host;
    }

    @Test
    void updateStagesItsFilesAndAppliesTheImmediateOnes() throws Exception {
        Host host = installUpdate();

        // The update stages its files under proddata/updatedata/f.u_2.0.0, with common/ dropped,
        // rather than writing them into the root.
        assertEquals("b", host.read("proddata/updatedata/f.u_2.0.0/bin/b.sh"));
        assertEquals("t", host.read("proddata/updatedata/f.u_2.0.0/top.txt"));
        assertFalse(Files.exists(host.file("bin/b.sh")));
        Attributes kernel = host.kernelManifest("1.0.0");
        // The entry's x.one and its continuation x.two are merged into the kernel plugin's
        // manifest, and a record of the entry is kept in proddata/manifest.
        assertEquals("x.one,x.two", kernel.getValue("Require-Bundle"));
        assertEquals("merged", kernel.getValue("X-Entry"));
        assertTrue(Files.exists(host.file("proddata/manifest/x.mf")));
        // tool.jar is applied at once, and the 1.0.0 copy is kept in the update's backup folder.
        assertEquals("tool 2", host.read("lwi/conf/exejars/tool.jar"));
        assertEquals("tool 1", host.read("proddata/updatedata/backup/f.u_2.0.0/lwi/conf/exejars/tool.jar"));
        // The immediate list names the manifest record and then tool.jar, in that order.
        assertEquals(List.of(host.root + "/proddata/manifest/x.mf", host.root + "/lwi/conf/exejars/tool.jar"),
                Files.readAllLines(host.file("proddata/updatedata/f.u_2.0.0.immediate.properties")));
    }

    @Test
    void rollingTheUpdateBackRestoresVersionOne() throws Exception {
        Host host = installUpdate();
        host.rollback("f.u", "2.0.0", "1.0.0");

        Attributes kernel = host.kernelManifest("1.0.0");
        // Both merged headers are gone, since the kernel manifest had neither before the update.
        assertNull(kernel.getValue("Require-Bundle"));
        assertNull(kernel.getValue("X-Entry"));
        assertEquals("tool 1", host.read("lwi/conf/exejars/tool.jar"));
        assertFalse(Files.exists(host.file("proddata/updatedata/f.u_2.0.0.immediate.properties")));
        assertFalse(Files.exists(host.file("proddata/updatedata/f.u_2.0.0")));
        // The pending updates file holds only the 1.0.0 line.
        assertEquals("f.u_1.0.0:INSTALL:" + host.root + "\n", host.read("proddata/updatedata/pending-updates.txt"));
    }

    @Test
    void rollingBackMergesTheEntryOfVersionOneAgain() throws Exception {
        Host host = new Host(dir);
        host.feature(Host.KERNEL, "1.0.0", "InstallHandler", Map.of(), Map.of());
        host.feature("f.r", "1.0.0", "InstallHandler", Map.of(), Map.of());
        host.feature("f.r", "1.1.0", "InstallHandler", Map.of("proddata/mfmerge/x.mf", "X-Entry: one\n"), Map.of());
        host.feature("f.r", "1.2.0", "InstallHandler", Map.of("proddata/mfmerge/x.mf", "X-Entry: two\n"), Map.of());
        host.install(Host.KERNEL, "1.0.0");
        for (String version : List.of("1.0.0", "1.1.0", "1.2.0")) {
            host.install("f.r", version);
        }
        // X-Entry is two, not one,two, so the 1.2.0 entry did not simply add to the 1.1.0 one.
        assertEquals("two", host.kernelManifest("1.0.0").getValue("X-Entry"));

        host.rollback("f.r", "1.2.0", "1.1.0");
        assertEquals("one", host.kernelManifest("1.0.0").getValue("X-Entry"));
    }

    @Test
    void featureFoldersOnASiteWithoutSiteXmlInstallAndUpdate() throws Exception {
        Host host = new Host(dir);
        Path site = Files.createDirectories(dir.resolve("folders")).toRealPath();
        for (String version : List.of("1.0.0", "2.0.0")) {
            // Each feature is a folder named id_version that holds feature.xml, a copy of the
            // built handler jar and its data; no site.xml is written.
            Path feature = Files.createDirectories(site.resolve("features/f.d_" + version));
            Files.writeString(feature.resolve("feature.xml"), "<feature id=\"f.d\" version=\"" + version + "\"><license>Test</license>"
                    + "<install-handler library=\"handler.jar\" handler=\"com.ibm.sysmgmt.install.InstallHandler\"/><data id=\"common/d.sh\"/></feature>");
            Files.copy(Path.of(System.getProperty("handler.jar")), feature.resolve("handler.jar"));
            Host.write(feature.resolve("common/d.sh"), version.getBytes());
            host.install("f.d", version, "file:" + site + "/");
        }

        // 1.0.0 is laid into the root and listed, while 2.0.0, as an update, is staged.
        assertEquals("1.0.0", host.read("d.sh"));
        assertEquals(host.root + "/d.sh\n", host.read("data/featureInstallData/f.d.properties"));
        assertEquals("2.0.0", host.read("proddata/updatedata/f.d_2.0.0/d.sh"));
    }

    @Test
    void aFeatureFromAnArchivedSiteIsTakenFromTheZip() throws Exception {
        Host host = new Host(dir);
        host.feature("f.z", "1.0.0", "InstallHandler", Map.of("common/bin/z.sh", "z"), Map.of());
        Path archive = dir.resolve("site.zip");
        // The whole site folder is zipped, with paths relative to the site.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(archive)); Stream<Path> files = Files.walk(host.site)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                out.putNextEntry(new ZipEntry(host.site.relativize(file).toString()));
                Files.copy(file, out);
            }
        }
        // A jar: URL ending in !/ makes the zip's root the site.
        host.install("f.z", "1.0.0", "jar:file:" + archive + "!/");

        assertEquals("z", host.read("bin/z.sh"));
    }
}
