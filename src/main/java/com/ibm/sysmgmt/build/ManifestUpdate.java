package com.ibm.sysmgmt.build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Merges manifest entry files into the kernel manifest, and unmerges them again.
 * 
 * An entry file is a manifest fragment: "Name: value" headers, where a line that starts with one space
 * continues the one before.  Each value is a list of elements separated by commas outside double quotes.
 * A merge appends each element that the kernel manifest's header lacks, and adds a header that it lacks;
 * an unmerge removes the entry's elements again.  Manifest-Version is not merged.
 * 
 * The backup directory records what is merged: the kernel manifest as it was before the first merge
 * (MANIFEST.MF), and a copy of each merged entry file under its own name.
 */
public final class ManifestUpdate {

    private static final String CLASS = ManifestUpdate.class.getName();

    private static final Logger logger = Logger.getLogger("com.ibm.sysmgmt.install"); //$NON-NLS-1$

    /** The name of the kernel manifest saved before the first merge **/
    private static final String BASE_MANIFEST = "MANIFEST.MF"; //$NON-NLS-1$

    /** Disallow instantiation. */
    private ManifestUpdate() {}

    /**
     * Merges the entry file into the kernel manifest and records it in the backup directory.
     * @param kernelManifest The path of the kernel manifest
     * @param entry The path of the entry file
     * @param backupDir The directory that records the merged entries
     * @throws MergeException The kernel manifest or the entry cannot be read, or the result cannot be written.
     */
    public static void mergeManifest(String kernelManifest, String entry, String backupDir) throws MergeException {
        final String METHOD = "mergeManifest"; //$NON-NLS-1$
        logger.entering(CLASS, METHOD, new Object[] {kernelManifest, entry, backupDir});

        File entryFile = new File(entry);
        byte[] entryBytes = read(entryFile);
        // update writes the merged kernel manifest before anything goes to the backup directory,
        // and returns the bytes it read before that write, which are the manifest as it was before
        // this merge.
        byte[] original = update(new File(kernelManifest), entryBytes, true);

        // The kernel manifest without entries is saved once, before the first merge changed it.
        File baseManifest = new File(backupDir, BASE_MANIFEST);
        // Saved only while absent, so a later merge cannot replace the base with a manifest that
        // already holds an earlier entry.
        if (!baseManifest.exists()) {
            write(baseManifest, original);
        }
        // The copy of the entry records that it is merged.
        write(new File(backupDir, entryFile.getName()), entryBytes);

        logger.exiting(CLASS, METHOD);
    }

    /**
     * Unmerges the entry file from the kernel manifest and deletes its record from the backup directory.
     * @param kernelManifest The path of the kernel manifest
     * @param entry The path of the entry file, which may be the record itself
     * @param backupDir The directory that records the merged entries
     * @throws MergeException The entry is not recorded as merged, the kernel manifest or the entry cannot be
     * read, or the result cannot be written.
     */
    public static void unmergeManifest(String kernelManifest, String entry, String backupDir) throws MergeException {
        final String METHOD = "unmergeManifest"; //$NON-NLS-1$
        logger.entering(CLASS, METHOD, new Object[] {kernelManifest, entry, backupDir});

        File entryFile = new File(entry);
        File record = new File(backupDir, entryFile.getName());
        // The check comes before any read or write, so an entry that was never merged leaves the
        // kernel manifest untouched.
        if (!record.exists()) {
            throw new MergeException("Unable to unmerge the entry " + entry + ": an unmerge needs the backup " + record.getAbsolutePath() + " to be present.", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // The entry is read before the record is deleted, since the two may be the same file.
        update(new File(kernelManifest), read(entryFile), false);

        // A record that cannot be deleted is only logged; the kernel manifest is already unmerged
        // and no exception follows.
        if (!record.delete()) {
            logger.logp(Level.SEVERE, CLASS, METHOD, "Unable to delete the entry record ''{0}''", new String[] {record.getAbsolutePath()}); //$NON-NLS-1$
        }
        logger.exiting(CLASS, METHOD);
    }

    /**
     * Adds the entry's elements to the kernel manifest's headers, or removes them, and writes the kernel
     * manifest back.  A header left without elements is removed.
     * @return The kernel manifest as it was before the update
     */
    private static byte[] update(File kernelFile, byte[] entryBytes, boolean merge) throws MergeException {
        final String METHOD = "update"; //$NON-NLS-1$

        byte[] original = read(kernelFile);
        Manifest manifest = parse(original, kernelFile);
        Attributes headers = manifest.getMainAttributes();

        // A last line without a line end still counts, so one is added before parsing.
        byte[] entryText = new byte[entryBytes.length + 1];
        System.arraycopy(entryBytes, 0, entryText, 0, entryBytes.length);
        entryText[entryBytes.length] = '\n';
        // The entry is parsed as a manifest too; kernelFile is passed only to name a file in a
        // parse error.
        Iterator iter = parse(entryText, kernelFile).getMainAttributes().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry header = (Map.Entry) iter.next();
            Attributes.Name name = (Attributes.Name) header.getKey();
            // The kernel keeps its own Manifest-Version: an entry saying 2.0 leaves 1.0 in place.
            if (Attributes.Name.MANIFEST_VERSION.equals(name)) {
                continue;
            }
            // An absent header gives null and so an empty list, which a merge fills and so adds
            // the header.
            List elements = splitElements(headers.getValue(name));
            Iterator entryElements = splitElements((String) header.getValue()).iterator();
            while (entryElements.hasNext()) {
                String element = (String) entryElements.next();
                if (!merge) {
                    // Every equal copy goes, including one the kernel manifest held before the
                    // merge: kernel "a,b" with entry "b" unmerges to "a".
                    elements.removeAll(Collections.singleton(element));
                } else if (!elements.contains(element)) {
                    elements.add(element);
                }
            }
            // A header whose elements are all gone is dropped rather than written with an empty
            // value.
            if (elements.isEmpty()) {
                headers.remove(name);
            } else {
                // Elements are rejoined without spaces, so "a, b" is written back as "a,b".
                headers.put(name, joinElements(elements));
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS, METHOD, "Header ''{0}'' is now ''{1}''", new Object[] {name, headers.getValue(name)}); //$NON-NLS-1$
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Manifest.write emits every header again, wrapping lines longer than 72 bytes into
            // continuation lines.
            manifest.write(out);
        } catch (IOException ioe) {
            throw new MergeException("Unable to write the kernel manifest " + kernelFile.getAbsolutePath(), ioe); //$NON-NLS-1$
        }
        // The file is written only after every header is updated in memory, so a parse failure
        // leaves it as it was.
        write(kernelFile, out.toByteArray());
        return original;
    }

    /**
     * Splits a header value into its elements at the commas outside double quotes.
     * @return The trimmed elements; an empty list for a null value
     */
    private static List splitElements(String value) {
        // A double quote toggles a flag and commas inside quotes do not split: c;v="[1,2)",d gives
        // two elements. Blank elements, as from a trailing comma, are dropped.
        List result = new ArrayList();
        if (value == null) {
            return result;
        }
        boolean quoted = false;
        int start = 0;
        // The loop runs to i == length so the last element is taken without a closing comma.
        for (int i = 0; i <= value.length(); i++) {
            if (i == value.length() || (value.charAt(i) == ',' && !quoted)) {
                String element = value.substring(start, i).trim();
                if (element.length() > 0) {
                    result.add(element);
                }
                start = i + 1;
            } else if (value.charAt(i) == '"') {
                quoted = !quoted;
            }
        }
        return result;
    }

    /**
     * Joins with bare commas, giving back the value splitElements read when its elements had no
     * surrounding spaces.
     */
    private static String joinElements(List elements) {
        StringBuffer buffer = new StringBuffer();
        for (Iterator iter = elements.iterator(); iter.hasNext();) {
            buffer.append(iter.next());
            if (iter.hasNext()) {
                buffer.append(',');
            }
        }
        return buffer.toString();
    }

    private static Manifest parse(byte[] bytes, File kernelFile) throws MergeException {
        try {
            // Any exception from parsing, checked or runtime, becomes a MergeException naming the
            // kernel manifest, even when the entry is the bad input.
            return new Manifest(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            throw new MergeException("Unable to parse a manifest while updating " + kernelFile.getAbsolutePath(), e); //$NON-NLS-1$
        }
    }

    private static byte[] read(File file) throws MergeException {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException ioe) {
            throw new MergeException("Unable to read the file " + file.getAbsolutePath(), ioe); //$NON-NLS-1$
        }
    }

    private static void write(File file, byte[] bytes) throws MergeException {
        try {
            // Files.write creates or truncates the file but not its parent folders, so the backup
            // directory must already exist.
            Files.write(file.toPath(), bytes);
        } catch (IOException ioe) {
            throw new MergeException("Unable to write the file " + file.getAbsolutePath(), ioe); //$NON-NLS-1$
        }
    }
}
