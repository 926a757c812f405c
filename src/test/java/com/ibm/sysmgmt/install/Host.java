/*
 * Builds an update site and an empty product root in a test's temporary folder, and runs the
 * update manager script on them through bash. feature writes a feature jar and its data files,
 * then rewrites site.xml to list every feature added so far. install, act and rollback become
 * command lines for run, which fails the test on a nonzero exit. The other helpers resolve, read
 * and write files under the root and build zips in memory.
 */
package com.ibm.sysmgmt.install;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * An update site and a product root in a temporary folder, with update-manager.sh run on them.
 * Each feature's handler library is the built handler jar, with any extra resources added.
 */
final class Host {
    static final String KERNEL_PLUGIN = "com.ibm.usmi.kernel.USMIKernel";
    static final String KERNEL = KERNEL_PLUGIN + ".feature";

    final Path root;
    final Path site;
    /**
     * This grows with each call to feature, because site.xml is rewritten whole every time.
     */
    private final StringBuilder siteFeatures = new StringBuilder();

    Host(Path dir) throws IOException {
        root = Files.createDirectories(dir.resolve("root")).toRealPath();
        site = Files.createDirectories(dir.resolve("site")).toRealPath();
    }

    /** Adds a feature to the site; data values are file contents, a String or the bytes of a zip. */
    void feature(String id, String version, String handler, Map<String, ?> data, Map<String, String> resources) throws IOException {
        String name = id + "_" + version;
        StringBuilder xml = new StringBuilder("<feature id=\"" + id + "\" version=\"" + version + "\" label=\"" + id + "\">\n"
                + "<install-handler library=\"handler.jar\" handler=\"com.ibm.sysmgmt.install." + handler + "\"/>\n<license>Test</license>\n");
        // Only the kernel feature gets a plugin; it is unpacked on install, and its jar holds a
        // minimal bundle manifest that kernelManifest later reads from the unpacked folder.
        if (id.equals(KERNEL)) {
            xml.append("<plugin id=\"" + KERNEL_PLUGIN + "\" version=\"" + version + "\" download-size=\"1\" install-size=\"1\" unpack=\"true\"/>\n");
            write(site.resolve("plugins/" + KERNEL_PLUGIN + "_" + version + ".jar"), zip(Map.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n"
                    + "Bundle-ManifestVersion: 2\nBundle-SymbolicName: " + KERNEL_PLUGIN + "\nBundle-Version: " + version + "\n")));
        }
        // Data files are not put in the feature jar. They go in a folder named like the jar,
        // beside it, and each one is declared by a data element.
        for (Map.Entry<String, ?> file : data.entrySet()) {
            xml.append("<data id=\"" + file.getKey() + "\"/>\n");
            write(site.resolve("features/" + name + "/" + file.getKey()), bytes(file.getValue()));
        }
        Map<String, Object> library = new LinkedHashMap<>();
        // The built handler jar is named by the handler.jar system property. Its files are copied
        // into a map so that resources can be added before it is zipped again.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get(System.getProperty("handler.jar"))))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                if (!entry.isDirectory()) {
                    library.put(entry.getName(), in.readAllBytes());
                }
            }
        }
        // A resource with the same path as a jar entry replaces that entry.
        library.putAll(resources);
        // The feature jar holds only feature.xml and the handler library, under the name
        // handler.jar that the install-handler element gives.
        write(site.resolve("features/" + name + ".jar"), zip(Map.of("feature.xml", xml + "</feature>\n", "handler.jar", zip(library))));
        siteFeatures.append("<feature url=\"features/" + name + ".jar\" id=\"" + id + "\" version=\"" + version + "\"/>\n");
        write(site.resolve("site.xml"), bytes("<site>\n" + siteFeatures + "</site>\n"));
    }

    void install(String id, String version) throws Exception {
        install(id, version, "file:" + site + "/");
    }

    void install(String id, String version, String from) throws Exception {
        run("-command", "install", "-featureId", id, "-version", version, "-from", from);
    }

    /** Runs enable, disable or uninstall on an installed feature. */
    void act(String command, String id, String version) throws Exception {
        // These commands address the installed feature through the root's eclipse folder, not the
        // site.
        run("-command", command, "-featureId", id, "-version", version, "-to", "file:" + eclipse() + "/");
    }

    /** Rolls an update back the way the handlers expect it. */
    void rollback(String id, String from, String to) throws Exception {
        // Disables the newer version, enables the older one, then uninstalls the newer one, in
        // that order.
        act("disable", id, from);
        act("enable", id, to);
        act("uninstall", id, from);
    }

    String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("bash", System.getProperty("update.manager")));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("TWG_ROOT", root.toString());
        Process process = builder.start();
        // All output is read before waitFor, so a full pipe cannot stall the script; errors are
        // merged into that output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit fails the test, with the arguments and the whole output as the message.
        assertEquals(0, process.waitFor(), String.join(" ", args) + ":\n" + output);
        return output;
    }

    Path eclipse() {
        return root.resolve("lwi/runtime/USMiMain/eclipse");
    }

    Path file(String relative) {
        return root.resolve(relative);
    }

    String read(String relative) throws IOException {
        return Files.readString(file(relative));
    }

    Attributes kernelManifest(String version) throws IOException {
        return manifest(eclipse().resolve("plugins/" + KERNEL_PLUGIN + "_" + version + "/META-INF/MANIFEST.MF"));
    }

    static Attributes manifest(Path path) throws IOException {
        return new Manifest(Files.newInputStream(path)).getMainAttributes();
    }

    static byte[] zip(Map<String, ?> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                // Entries are written in the map's iteration order; each value may be text or
                // bytes.
                out.putNextEntry(new ZipEntry(entry.getKey()));
                new ByteArrayInputStream(bytes(entry.getValue())).transferTo(out);
            }
        }
        return bytes.toByteArray();
    }

    static void write(Path path, byte[] content) throws IOException {
        // Missing parent folders are created first, so deep paths can be written into an empty
        // root or site.
        Files.createDirectories(path.getParent());
        Files.write(path, content);
    }

    private static byte[] bytes(Object content) {
        // A String becomes UTF-8 bytes; any other value must already be a byte array.
        return content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content;
    }
}
