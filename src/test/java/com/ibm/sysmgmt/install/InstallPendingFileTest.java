/*
 * Checks that InstallPendingFile reads each colon-separated pending-update line back as an action,
 * and that cleanInstallUninstallPairs drops install/uninstall pairs and rewrites the file with the
 * lines left. Each test first writes its lines to a temporary file and builds the object from that
 * file's path.
 */
package com.ibm.sysmgmt.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallPendingFileTest {

    @TempDir
    Path dir;

    /**
     * Writes each argument as one line of pending-updates.txt in the temporary directory, then
     * passes the written path to the constructor as a string.
     */
    private InstallPendingFile pendingFile(String... lines) throws Exception {
        return new InstallPendingFile(Files.write(dir.resolve("pending-updates.txt"), List.of(lines)).toString());
    }

    @Test
    void linesAreReadBackAsActions() throws Exception {
        // The first line has four colon-separated parts, but the expected target "C:/root:x" shows
        // that everything after the second colon is kept whole as the target.
        List<?> actions = pendingFile("f.a_1.0.0:INSTALL:C:/root:x", "f.a_1.0.0:UNINSTALL").getInstallActions();

        InstallPendingFile.InstallAction install = (InstallPendingFile.InstallAction) actions.get(0);
        assertEquals("f.a_1.0.0", install.getFeature());
        assertEquals("f.a", install.getFeatureId());
        // INSTALL is read as action type 1 and UNINSTALL as 4, and the feature id is the feature
        // name without its "_1.0.0" version suffix.
        assertEquals(1, install.getActionType());
        assertEquals("C:/root:x", install.getTargetDirectory());
        InstallPendingFile.InstallAction uninstall = (InstallPendingFile.InstallAction) actions.get(1);
        assertEquals(4, uninstall.getActionType());
        // A line with no third part leaves the target directory null.
        assertNull(uninstall.getTargetDirectory());
    }

    @Test
    void cleanInstallUninstallPairsRemovesOnlyPairsOfTheSameVersionAndTarget() throws Exception {
        // These lines must survive: b's install and uninstall have different versions, and c's
        // have different targets. d's 1.0.0 install and uninstall are also expected to stay, with
        // a d 2.0.0 install between them.
        List<String> kept = List.of("b_1.0.0:INSTALL:/r", "b_2.0.0:UNINSTALL:/r", "c_1.0.0:INSTALL:/r", "c_1.0.0:UNINSTALL:/other",
                "d_1.0.0:INSTALL:/r", "d_2.0.0:INSTALL:/r", "d_1.0.0:UNINSTALL:/r");
        InstallPendingFile file = pendingFile("a_1.0.0:INSTALL:/r", "a_1.0.0:UNINSTALL:/r", kept.get(0), kept.get(1), kept.get(2),
                kept.get(3), "e_1.0.0:INSTALL:/r", "e_1.0.0:UNINSTALL:/r", kept.get(4), kept.get(5), kept.get(6));

        List<?> removed = file.cleanInstallUninstallPairs(InstallUtilitiesTest.LOG);

        // One action is returned for each removed pair, in file order, so a and e appear once
        // each.
        assertEquals(List.of("a_1.0.0", "e_1.0.0"), removed.stream().map(a -> ((InstallPendingFile.InstallAction) a).getFeature()).collect(Collectors.toList()));
        // The file is rewritten with only the kept lines, in their original order.
        assertEquals(kept, Files.readAllLines(dir.resolve("pending-updates.txt")));
    }
}
