package com.ibm.sysmgmt.install;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A set of common utility methods for installation.
 */
public final class InstallUtilities {

    final static String COPYRIGHT = "(C) Copyright Example Corp. 2008."; //$NON-NLS-1$

    /** Disallow instantiation. */
    private InstallUtilities() {}

    private static final String FS = InstallConstants.FS;

    private static final int BUFFER_SIZE = 16384;

    /**
     * Callback interface for whenever we want a callback for each file in a directory
     * tree.  The handler's method will be called once per file.
     */
    public interface ISimpleFileHandler {
        /**
         * Called once for each file.
         * @param file The path of the file
         */
        public void handleFile(String file);
    }

    /**
     * Logger for messages about the status of the installation.
     */
    public interface ISimpleLogger {
        /**
         * Log a message of the status of the installation.
         * @param isWarning The log message is a warning
         * @param message Log message
         */
        public void log(boolean isWarning, String message);

        /**
         * Log a message of the status of the installation and include the exception in the log.
         * @param isWarning The log message is a warning
         * @param message Log message
         * @param throwable The exception to include in the log.
         */
        public void log(boolean isWarning, String message, Throwable throwable);
    }

    /**
     * Removes the specified directory and all subdirectories of it from disk.  All contents will be lost!
     * @param sourceDirectory The directory to remove.
     * @throws IOException Unable to delete files within the directory.
     */
    public static void removeDirectory(String sourceDirectory) throws IOException {
        boolean success = false;
        /* First, get a handle to the directory in question */
        File directory = new File(sourceDirectory);
        /* If the directory doesn't exist anyway, we're done */
        if (!directory.exists()) {
            return;
        }
        /* Next, get a handle to each file contained in the directory */
        File[] contents = directory.listFiles();
        /* A path that is not a readable directory has no contents to walk */
        if (contents == null) {
            throw new IOException("Unable to list the directory: " + directory.getCanonicalPath()); //$NON-NLS-1$
        }
        /* Walk through each of the files */
        for (int i = 0; i < contents.length; i++) {
            /* Get the file */
            File file = contents[i];
            /* If this file is actually a subdirectory, then recursively delete it */
            if (file.isDirectory()) {
                // Subdirectories are deleted first, so the directory itself is empty by the time
                // it is deleted. The first file that cannot be deleted aborts the walk and leaves
                // a partial tree behind.
                removeDirectory(file.getAbsolutePath());
            } else {
                /* This file is not a directory, it must be a file, try to delete it */
                success = file.delete();
                /* If we couldn't delete the file, throw an exception */
                if (!success) {
                    throw new IOException("Unable to delete the file: " + file.getCanonicalPath()); //$NON-NLS-1$
                }
            }
        }
        /* Now that the directory is empty, try to delete the directory itself */
        success = directory.delete();
        /* If we couldn't delete the directory, throw an exception */
        if (!success) {
            throw new IOException("Unable to remove the directory: " + directory.getCanonicalPath()); //$NON-NLS-1$
        }
    }

    /**
     * Recursively copies all of the files and directories from sourceDirectory to targetDirectory.  If any conflicts
     * occur in the target directory, sourceDirectory will take precedence; that is, the file in targetDirectory
     * will be over-written.  However, the original file (if any) will be also copied to backupDirectory.  New
     * subdirectories will be created if needed.  The logger will be used to record a record of the installation.
     * @param sourceDirectory The directory of files and subdirectories to be copied.
     * @param targetDirectory The directory of files and subdirectories to copy to.
     * @param backupDirectory The directory to copy any overwritten files into.
     * @param logger A logger to handle any messages or errors.
     * @param completionHandler A simple callback handler for whenever a single file is copied.
     * @throws IOException One or more of the required files or directories could not be accessed.
     */
    public static void copyDirectoryAndBackup(final String sourceDirectory, final String targetDirectory, final String backupDirectory, final ISimpleLogger logger,
                    final ISimpleFileHandler completionHandler) throws IOException {
        copyDirectoryAndBackup(sourceDirectory, targetDirectory, backupDirectory, false, false, logger, completionHandler);
    }

    /**
     * Recursively copies all of the files and directories from sourceDirectory to targetDirectory, backing up any
     * over-written files to backupDirectory.  Existing files beneath the top-level data subdirectory of
     * targetDirectory are never over-written.  New subdirectories will be created if needed.  The logger will be
     * used to record a record of the installation.
     * @param sourceDirectory The directory of files and subdirectories to be copied.
     * @param targetDirectory The directory of files and subdirectories to copy to.
     * @param backupDirectory The directory to copy any overwritten files into.
     * @param logger A logger to handle any messages or errors.
     * @param completionHandler A simple callback handler for whenever a single file is copied.
     * @throws IOException One or more of the required files or directories could not be accessed.
     */
    public static void copyToProductDirectoryAndBackup(final String sourceDirectory, final String targetDirectory, final String backupDirectory, final ISimpleLogger logger,
                    final ISimpleFileHandler completionHandler) throws IOException {
        copyDirectoryAndBackup(sourceDirectory, targetDirectory, backupDirectory, true, false, logger, completionHandler);
    }

    /**
     * Internal method for copying a directory and it's contents, including any subdirectories.  Existing files will be
     * backed up to the backup directory before being over-written, except within the data directory, where they are left in place.
     * @param sourceDirectory The directory of files and subdirectories to be copied.
     * @param targetDirectory The directory of files and subdirectories to copy to.
     * @param backupDirectory The directory to copy any overwritten files into.
     * @param topLevel Indicates that this is the top level folder. When this flag is set, a "data"
     * subdirectory is treated as the data directory.
     * @param inDataDirectory Indicates that we're in the data sub-directory already and so any existing files should not be overwritten.
     * @param logger A logger to handle any messages or errors.
     * @param completionHandler A simple callback handler for whenever a single file is copied.
     * @throws IOException One or more of the required files or directories could not be accessed.
     */
    private static void copyDirectoryAndBackup(final String sourceDirectory, final String targetDirectory, final String backupDirectory, boolean topLevel,
                    boolean inDataDirectory, final ISimpleLogger logger, final ISimpleFileHandler completionHandler) throws IOException {
        File currentDirectory = new File(sourceDirectory);
        if (!currentDirectory.exists()) {
            // A missing source directory is logged and skipped rather than thrown, so callers see
            // no exception.
            logger.log(true, "Unexpected error: temporary directory for update non-feature data not found: " + sourceDirectory); //$NON-NLS-1$
            return;
        }
        /* Next, get a handle to each file contained in the directory */
        File[] files = currentDirectory.listFiles();
        if (files == null) {
            logger.log(true, "Unexpected error: unable to read files contained in directory: " + sourceDirectory); //$NON-NLS-1$
            return;
        }
        for (int i = 0; i < files.length; i++) {
            // The flag is per entry: a top-level "data" directory must not mark its sibling files
            // as data.
            boolean myInDataDirectory = inDataDirectory;
            File file = files[i];
            String current = FS + file.getName();
            if (file.isDirectory()) {
                /* If we're at the top level, check to see whether this directory is the data directory.   If
                 * it is, then existing files beneath it must not be overwritten.
                 */
                if (topLevel && "data".equals(file.getName())) { //$NON-NLS-1$
                    myInDataDirectory = true;
                }
                /* The file is a directory, recursively call the copyDirectoryAndBackup method */
                copyDirectoryAndBackup(sourceDirectory + current, targetDirectory + current, backupDirectory + current, false, myInDataDirectory, logger, completionHandler);
            } else {
                /* The file is a normal file, copy it instead */
                copyFileAndBackup(sourceDirectory + current, targetDirectory + current, backupDirectory + current, myInDataDirectory, logger, completionHandler);
            }
        }
    }

    public static void copyFileAndBackup(final String sourcePath, final String targetPath, final String backupPath, final boolean inDataDirectory, final ISimpleLogger logger,
                    final ISimpleFileHandler completionHandler) throws IOException {

        /* Get handles for the source and target files */
        File source = new File(sourcePath);
        File target = new File(targetPath);
        File backup = new File(backupPath);

        /* First, if needed, create a new directory in the target directory to hold the file's parent */
        createDirectory(target.getParentFile());

        /* If the target file already exists, we need to back it up potentially */
        if (target.exists()) {
            /* However, if we're in the data directory and we overwrite data files, that would be bad */
            if (inDataDirectory) {
                /* Skip copying the file, we'll leave the original in place */
                logger.log(true, "The file already exists in the data directory, it will not be overwritten: " + targetPath); //$NON-NLS-1$
                // Inside the data directory an existing file is kept. The completion handler is
                // not called, so only copied files are reported.
                return;
            }
            /* We need to backup the original data */
            logger.log(false, "Backing up existing file: " + target); //$NON-NLS-1$
            /* Since we will be copying the target file to the backup directory, we need to make sure that directory exists first */
            createDirectory(backup.getParentFile());
            /* Copy the existing file to the backup directory */
            try {
                copyFile(target, backup);
            } catch (IOException e) {
                logger.log(true, "Unexpected exception while copying file '" + target.getAbsolutePath() + "' to '" + backup.getAbsolutePath() + "' :", e); //$NON-NLS-1$
                // A failed backup skips the overwrite, so the existing target is never replaced
                // without a copy of it being kept. The failure is logged rather than thrown, and
                // the handler is not called.
                return;
            }
        }
        logger.log(false, "Copying new file to: " + target); //$NON-NLS-1$
        try {
            copyFile(source, target);
        } catch (IOException e) {
            logger.log(true, "Unexpected exception while copying file '" + source.getAbsolutePath() + "' to '" + target.getAbsolutePath() + "' :", e); //$NON-NLS-1$
            // Copy failures are logged rather than thrown, so the rest of the tree still gets
            // copied.
            return;
        }
        completionHandler.handleFile(targetPath);
    }

    /**
     * Copies srcFile to tgtFile
     * @param srcFile The source file to be copied.
     * @param tgtFile The target file to be copied to
     * @throws IOException thrown if there is a problem copying the file.
     */
    public static void copyFile(File srcFile, File tgtFile) throws IOException {
        FileInputStream fis = new FileInputStream(srcFile);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(tgtFile);
        } catch (IOException e) {
            /* The try block below has not started yet, so fis is closed here */
            fis.close();
            throw e;
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        try {
            // pumpStreamBytes flushes bos itself. That is why closing fos before bos in the
            // finally block loses no data, and moving the flush out of the pump would break this
            // ordering.
            pumpStreamBytes(bis, bos);
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.close();
            }
            if (bis != null) {
                bis.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
    }

    /**
     * Pump all the bytes in an input stream to an output stream.
     * @param is The input stream to read bytes from.
     * @param os The output stream to send bytes to.
     * @throws IOException Thrown when an error occurs reading from or writing to one of the streams.
     * @see java.io.InputStream
     * @see java.io.OutputStream
     */
    public static void pumpStreamBytes(BufferedInputStream is, BufferedOutputStream os) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int length = is.read(buffer);
        while (length != -1) {
            os.write(buffer, 0, length);
            length = is.read(buffer);
        }
        // The flush is needed because callers close the underlying stream before the buffered one.
        os.flush();
    }

    /** 
     * Ensure that the given directory exists, creating it and any parent directories as needed.
     * @param d The directory to create
     * @throws IOException A problem occurred attempting to create the directory.
     */
    static void createDirectory(File d) throws IOException {
        boolean success = false;
        /* If the target directory doesn't exist, try to create it */
        if (!d.exists()) {
            success = d.mkdirs();
            /* If we were unable to create the needed directory, thrown an exception */
            if (!success) {
                throw new IOException("Unable to create directory: " + d.getCanonicalPath()); //$NON-NLS-1$
            }
        }
    }

    /**
     * Recursively copies all of the files and directories from sourceDirectory to targetDirectory.  If any conflicts
     * occur in the target directory, sourceDirectory will take precedence; that is, the file in targetDirectory
     * will be over-written.  New subdirectories will be created if needed.
     * @param sourceDirectory The directory of files and subdirectories to be copied.
     * @param targetDirectory The directory of files and subdirectories to copy to.
     * @param completionHandler Callback handler for each file.  Can be null if not needed.
     * @throws IOException One or more of the required files or directories could not be accessed.
     */
    public static void copyDirectory(final String sourceDirectory, final String targetDirectory, final ISimpleFileHandler completionHandler) throws IOException {
        copyDirectory(sourceDirectory, targetDirectory, completionHandler, true);
    }

    /**
     * Recursively copies all of the files and directories from sourceDirectory to targetDirectory.  If any conflicts
     * occur in the target directory and overWriteExisting is set, sourceDirectory will take precedence; that is, the
     * file in targetDirectory will be over-written.  New subdirectories will be created if needed.
     * @param sourceDirectory The directory of files and subdirectories to be copied.
     * @param targetDirectory The directory of files and subdirectories to copy to.
     * @param completionHandler Callback handler for each file.  Can be null if not needed.
     * @param overWriteExisting true if we should over-write any existing file.
     * @throws IOException One or more of the required files or directories could not be accessed.
     */
    public static void copyDirectory(final String sourceDirectory, final String targetDirectory, final ISimpleFileHandler completionHandler, boolean overWriteExisting)
                    throws IOException {
        /* First, get a handle to the source directory in question */
        File directory = new File(sourceDirectory);
        /* Next, get a handle to each file contained in the directory */
        File[] contents = directory.listFiles();
        /* Nothing to copy if the directory is missing or unreadable */
        if (contents == null) {
            return;
        }
        /* Walk through each of the files */
        for (int i = 0; i < contents.length; i++) {
            /* Get the file */
            File file = contents[i];
            String current = FS + file.getName();
            /* If this file is actually a subdirectory, then recursively copy it */
            if (file.isDirectory()) {
                createDirectory(new File(targetDirectory + current));
                copyDirectory(sourceDirectory + current, targetDirectory + current, completionHandler, overWriteExisting);
            } else {
                /* This file is not a directory, it must be a file, copy it */
                String targetPath = targetDirectory + current;
                /* Get a handle for the target file */
                File target = new File(targetPath);
                /* If the parent direcory of the target file doesn't exist, create it */
                File parent = target.getParentFile();
                if (!parent.exists()) {
                    // The result of mkdirs is ignored here. If it fails, the copy that follows
                    // throws.
                    parent.mkdirs();
                }
                // With overWriteExisting false an existing target is kept, but the handler is
                // still called for it.
                if (overWriteExisting || !target.exists()) {
                    copyFile(new File(sourceDirectory + current), target);
                }
                if (completionHandler != null) {
                    completionHandler.handleFile(targetPath);
                }
            }
        }
    }

    /**
     * Append the given text to a file.  The file will be created if needed.  If the file already contains contents,
     * the additional text will be appended on a new line.
     * @param target The file whose contents we want to append.
     * @param text The text to append.
     * @throws java.io.IOException The file could not be found or opened.
     */
    public static void appendFile(File target, String text) throws IOException {
        FileOutputStream fos = null;
        OutputStreamWriter osWr = null;
        PrintWriter output = null;
        String charset = "UTF-8"; //$NON-NLS-1$
        try {
            fos = new FileOutputStream(target, true);
            // charset is always non-null here, so the default-encoding branch never runs.
            if (charset != null) {
                osWr = new OutputStreamWriter(fos, charset);
            } else {
                osWr = new OutputStreamWriter(fos);
            }
            // Closing the PrintWriter also closes the writers beneath it. The later closes are
            // extra and only surface an IOException if one is thrown.
            output = new PrintWriter(osWr, true);
            output.println(text);
        } finally {
            if (output != null) {
                output.close();
            }
            IOException ex = null;
            try {
                if (osWr != null) {
                    osWr.close();
                }
            } catch (IOException e) {
                ex = e;
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                ex = e;
            }
            // When more than one close fails, only the last exception is rethrown.
            if (ex != null) {
                throw ex;
            }
        }
    }

    /**
     * Get the LWI's location.
     * @return The location of the LWI.   Will never return null.
     * @throws Exception Thrown if we can't find lwi.install.dir, InstallDirectory or twg.lwi.root.
     */
    public static String getLwiPath() throws Exception {
        //If we have a system property pointing to lwi.install.dir, use that.
        String lwiPath = System.getProperty("lwi.install.dir"); //$NON-NLS-1$
        //If lwi.install.dir didn't work, try InstallDirectory
        if (lwiPath == null || "".equals(lwiPath)) { //$NON-NLS-1$
            lwiPath = System.getProperty("InstallDirectory"); //$NON-NLS-1$
        }
        //Then try twg.lwi.root
        if (lwiPath == null || "".equals(lwiPath)) { //$NON-NLS-1$
            lwiPath = System.getProperty("twg.lwi.root"); //$NON-NLS-1$
        }
        //If the system property exists
        if (lwiPath != null && !"".equals(lwiPath)) { //$NON-NLS-1$
            //Use that location.
            return lwiPath;
        }
        //Otherwise ... give up.
        throw new Exception("Error attempting to install non-plug-in data.  Could not find property lwi.install.dir, twg.lwi.home, or twg.lwi.root."); //$NON-NLS-1$
    }

    /**
     * Copies a file or directory structure to a new location while backing up any existing files to the overwritten
     * directory, then removes the directory structure from the original location.
     * @param sourcePath The existing directory of files and directories to move.
     * @param targetPath The target directory of files and directories.
     * @param backupPath The directory to store any existing files which are over-written.
     * @param logger Logs messages during installation
     * @param completionHandler Called for each file copied.
     * @throws IOException Any errors during the copy operation or the removal of the original directory structure.
     */
    public static void moveDirectoryAndBackup(final String sourcePath, final String targetPath, final String backupPath, final ISimpleLogger logger, final ISimpleFileHandler completionHandler)
                    throws IOException {
        /* First, copy the directory to the new location, noting each file that could not be backed up or copied */
        final boolean[] failed = new boolean[1];
        ISimpleLogger failureLogger = new ISimpleLogger() {
            public void log(boolean isWarning, String message) {
                logger.log(isWarning, message);
            }

            public void log(boolean isWarning, String message, Throwable throwable) {
                failed[0] = true;
                logger.log(isWarning, message, throwable);
            }
        };
        copyDirectoryAndBackup(sourcePath, targetPath, backupPath, false, false, failureLogger, completionHandler);
        /* A file that was not copied exists only in the old location, so it is kept */
        if (failed[0]) {
            throw new IOException("Unable to copy every file from " + sourcePath + " to " + targetPath + ", the directory is kept"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        /* Then delete the old location directory structure */
        removeDirectory(sourcePath);
    }

    /**
     * Reads the contents of the given file and returns a list of lines in the file.
     * @param file The file to read.
     * @return a list of lines in the file.  (Could be empty.)
     * @throws IOException Any problems reading the file.
     */
    public static List readFile(File file) throws IOException {
        List result = new LinkedList();
        // A missing file gives an empty list rather than an exception.
        if (!file.exists()) {
            return result;
        }
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bis = null;
        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8"); //$NON-NLS-1$
            bis = new BufferedReader(isr);
            String line = bis.readLine();
            while (line != null) {
                result.add(line);
                line = bis.readLine();
            }
        } finally {
            IOException ex = null;
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                ex = e;
            }
            try {
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException e) {
                ex = e;
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                // When more than one close fails, only the last exception is rethrown.
                ex = e;
            }
            if (ex != null) {
                throw ex;
            }
        }
        return result;
    }

    /**
     * Determine the relative path from a base directory to a child directory, both given a full path.
     * @param basePath The base directory.
     * @param childPath The child directory.
     * @return The relative path (will not start with a file system separator character) comprised of the
     * portion of the child path relative to the base path.
     * @throws IOException Any problems getting the canonical version of either file.
     */
    public static String getRelativePath(String basePath, String childPath) throws IOException {
        String canonicalBasePath = new File(basePath).getCanonicalPath();
        String canonicalChildPath = new File(childPath).getCanonicalPath();
        // Assumes childPath lies strictly under basePath. For base "/opt/a" and child
        // "/opt/a/b/c.txt" the canonical base is 6 characters long, so the substring starts at
        // index 7 and gives "b/c.txt". The extra 1 drops the separator that follows the base. If
        // the child is not deeper than the base, substring throws.
        String relativePath = canonicalChildPath.substring(canonicalBasePath.length() + 1);
        return relativePath;
    }

    /**
     * Turns a feature's jar: URL into the path of the zip file containing it.
     * @param featureUrl The url of a resource inside a zip file
     * @return A string containing the path to that zip file
     */
    public static String getFeatureArtifact(String featureUrl) {
        /* Strip the "jar:" prefix */
        String fileUrl = featureUrl.substring(4);
        URL url = null;
        try {
            url = new URL(fileUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // When the URL is malformed the exception is only printed, so url stays null here and
        // getPath throws NullPointerException.
        String path = url.getPath();

        int index = path.indexOf(".zip!"); //$NON-NLS-1$
        // index + 4 keeps ".zip" and drops the "!" and the entry path after it. For
        // "/x/f.zip!/a/b" the index is 4, so the result is "/x/f.zip". If ".zip!" is absent, index
        // is -1 and substring(0, 3) returns the first three characters.
        path = path.substring(0, index + 4);
        return path;
    }

    /**
     * Extracts the named files from sourceZip (which must be a ZIP file)
     * and copies them into targetPath.
     * The names must match exactly.
     *
     * @param sourceZip The ZIP file from which we are extracting files.
     *
     * @param entryNames The names of the files to copy. Must be valid ZIP entry
     * names (e.g. can use forward slashes, not back slashes a la Windows, for separators).
     * (Note that extracting a directory in this way does not automatically recreate its contents.
     * To recreate the contents, you also need entries for each of the files that it contains.)
     *
     * @param targetPath The path of a directory into which the files should be copied.
     *
     * @return A list of File objects for the extracted items.
     *
     * @throws IOException If there are any problems along the way.
     */
    public static List extractFiles(String sourceZip, List entryNames, String targetPath) throws IOException {

        //We'll use this object to access the zip file.

        ZipFile zp = new ZipFile(sourceZip);
        Enumeration e = zp.entries();

        // Keys come from entryNames, so duplicate names collapse into one key. Each duplicate
        // still gets its own slot in the result list, filled with the same File.
        Map entryNamesToFiles = new HashMap();             //Initially maps ZIP entry names to nulls, then to Files.
        for (Iterator iter = entryNames.iterator(); iter.hasNext();)
            entryNamesToFiles.put(iter.next(), null);

        //For each zip entry
        while (e.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) e.nextElement();

            //Consider copying the entry only
            //if its name is within the name set we were given.

            if (entryNamesToFiles.containsKey(entry.getName())) {
                //Set up the destination for the extracted file
                File target = new File(targetPath + FS + entry.getName());

                //If it's a directory
                if (entry.isDirectory()) {
                    //make sure it exists and continue
                    createDirectory(target);
                    // Directory entries are created but never recorded in the map, so their result
                    // slots stay null.
                    continue;
                }
                //It's just a file. Create its destination path if it doesn't exist.
                createDirectory(target.getParentFile());

                //Open a stream for its current location in the zip file.
                InputStream is = null;
                FileOutputStream fos = null;
                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                try {
                    is = zp.getInputStream(entry);
                    //Open a stream for the file to extract.
                    fos = new FileOutputStream(target);
                    bis = new BufferedInputStream(is);
                    bos = new BufferedOutputStream(fos);

                    // The file streams are closed before the buffered wrappers in the finally
                    // block. The data is still complete because pumpStreamBytes has already
                    // flushed bos before returning.
                    pumpStreamBytes(bis, bos);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                }

                //Bookkeeping: We'll include the created file in the returned set.
                entryNamesToFiles.put(entry.getName(), target);
            }
        }
        zp.close();

        //Translate the name-to-file map into a collaborating list of File objects
        //that's in the same order as the original list of ZIP entry names.
        //In other words, make sure the n-th item in the list is the File object that
        //matches the n-th item in the list of ZIP entry names (provided the correspondence exists).

        List results = new ArrayList(entryNames.size());
        for (Iterator iter = entryNames.iterator(); iter.hasNext();) {
            //At this point every item in the map is either a File object or null.
            results.add(entryNamesToFiles.get(iter.next()));
        }

        return results;
    }

    /**
     * Answers a boolean describing whether the LWI installed at the given location is actually an agent.
     */
    public static boolean isAgentLWI(String lwiPath) {
        File agentSubdirectory = new File(lwiPath + FS + InstallConstants.AGENT_INDICATOR_FILE);
        return agentSubdirectory.exists();
    }

    /**
     * Moves the specified source file to the specified target file.  If the target file already exists,
     * then the moved file will take precedence.  The parent directory of the target file
     * will be created if needed.  The source file will be deleted after the move.
     * @param sourceFile The source.  It must exist.
     * @param targetFile The target.
     * @throws IOException Any errors during the copy operation.
     * Errors during the removal of the original file are reported.
     */
    public static void moveFile(File sourceFile, File targetFile) throws IOException {
        //Make sure the parent directory of the target file exists
        // and, if needed, create it.
        File parent = targetFile.getParentFile();
        // Assumes targetFile has a parent; a bare file name has none and this line throws
        // NullPointerException.
        if (!parent.exists()) {
            boolean success = parent.mkdirs();
            //If we were unable to create the needed directory, thrown an exception
            if (!success) {
                throw new IOException("Unable to create the directory " + parent.getAbsolutePath()); //$NON-NLS-1$
            }
        }
        //Stream the source file to the target file
        InstallUtilities.copyFile(sourceFile, targetFile);
        //and delete the original source file now that is has been copied.
        boolean success = sourceFile.delete();
        // The copy has already finished at this point, so a failed delete leaves the file in both
        // places.
        if (!success) {
            throw new IOException("Unable to delete the file " + sourceFile.getAbsolutePath()); //$NON-NLS-1$
        }
    }

    /**
     * Recursively compares the directory tree found under targetDirectory, and for each file, where a file with the same name exists in
     * in the directory tree under sourceDirectory, call the callback handler with the name of the file found in the sourceDirectory
     * @param sourceDirectory The directory to search for files to compare with the targetDirectory
     * @param targetDirectory The directory and subdirectories of files that we are looking for in sourceDirectory
     * @param handler The callback that handles each matching file found.
     */
    public static void findMatchingFiles(final String sourceDirectory, final String targetDirectory, final ISimpleFileHandler handler) {
        /* First, find out if the targetDirectory exists */
        File target = new File(targetDirectory);
        /* If the target doesn't exist, then there are no matches */
        if (!target.exists()) {
            return;
        }
        /* Setup an internal handler for each file in the target directory */
        ISimpleFileHandler checkForMatchHandler = new ISimpleFileHandler() {
            public void handleFile(String file) {
                /* First, construct the full path of the file in the source directory */
                File sourceFile = new File(sourceDirectory + FS + file);
                /* If this target file matches an existing file */
                if (sourceFile.exists()) {
                    /* tell our handler */
                    handler.handleFile(sourceFile.getAbsolutePath());
                }
            }
        };
        /* Finally, enumerate the files in the target directory and search for matches */
        enumerateFiles(target, checkForMatchHandler, null);
    }

    /**
     * Recursively calls the callback handler for each file and optionally prepending the file name with path
     * @param directory The directory and subdirectories to search for files
     * @param handler The callback that handles each matching file found.
     * @param pathPrefix The root path to prepend to each file.  May be null if not needed.
     */
    public static void enumerateFiles(final File directory, final ISimpleFileHandler handler, String pathPrefix) {
        /* First, find out if the directory exists */
        if (!directory.exists()) {
            return;
        }
        // The prefix accumulates directory names with FS, so the handler receives paths relative
        // to the starting directory, such as "sub/f.txt".
        String prefix = pathPrefix;
        if (prefix == null) {
            prefix = ""; //$NON-NLS-1$
        }
        /* Get the files currently contained in the directory */
        File[] files = directory.listFiles();
        /* If there is a problem reading the contents of the directory, like no READ permission */
        if (files == null) {
            return;
        }
        /* For each file in the directory */
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            /* Check it out */
            if (file.isFile()) {
                /* This is a file, tell our callback handler */
                handler.handleFile(prefix + file.getName());
            }
            if (file.isDirectory()) {
                /* This is a directory, then recursively handle it's contents */
                enumerateFiles(file, handler, prefix + file.getName() + FS);
            }
        }
    }

    /**
     * Copy the overwrite data over the installed data.
     * @param directory Location where you want to copy from and to
     * @throws IOException Thrown if there is a problem copying files
     */
    public static void moveOverwriteFiles(String directory) throws IOException {
        /* First, copy the files in the overwrite/proddata/defaults to overwrite/data/ */
        String sourceDirectory = directory + FS + "overwrite" + FS + "proddata/defaults/"; //$NON-NLS-1$ //$NON-NLS-2$
        String targetDirectory = directory + FS + "overwrite" + FS + "data"; //$NON-NLS-1$ //$NON-NLS-2$
        /* Do the copy without over-writing any existing files in the overwrite directory */
        InstallUtilities.copyDirectory(sourceDirectory, targetDirectory, null, false);

        /* Next, copy everything under overwrite/ to install root */
        sourceDirectory = directory + FS + "overwrite"; //$NON-NLS-1$
        targetDirectory = directory;
        /* Do the copy, overriding existing files */
        InstallUtilities.copyDirectory(sourceDirectory, targetDirectory, null, true);

        /* Finally, remove the overwrite directory */
        InstallUtilities.removeDirectory(directory + FS + "overwrite"); //$NON-NLS-1$
    }

    /**
    * Compares an OS type from a file set descriptor with the OS type
    * of the local computer and answers a boolean describing whether
    * the file set should be installed.
    * @param fileOsType An OS type designator from a file set descriptor.
    *  The designator may be a specific OS - windows, linux, xlinux,
    * aix, ibmi -, or common for a platform-agnostic file set.
    * @return True if the file set designated by the given OS type token
    *  matches the OS type of the local computer or is common/platform-agnostic to
    * all OS's; false otherwise.
    */
    public static boolean matchesLocalOS(String fileOsType) {
        String localOsType = getOSType();

        boolean match = false;
        // getOSType returns forms such as "windows64" or "xlinux32". The generic tokens below
        // therefore match by substring, and "common" matches every platform. An unrecognised local
        // OS gives "", which only an empty token matches, and "common" still matches it.
        if (fileOsType.equalsIgnoreCase(localOsType)) {
            match = true;
        } else if ("common".equals(fileOsType)) { //$NON-NLS-1$
            match = true;
        } else if ("linux".equals(fileOsType) && (localOsType.indexOf("linux") > -1)) { //$NON-NLS-1$ //$NON-NLS-2$
            match = true;
        } else if ("windows".equals(fileOsType) && (localOsType.indexOf("windows") > -1)) { //$NON-NLS-1$ //$NON-NLS-2$
            match = true;
        } else if ("xlinux".equals(fileOsType) && (localOsType.indexOf("xlinux") > -1)) { //$NON-NLS-1$ //$NON-NLS-2$
            match = true;
        }

        return match;
    }

    /**
     * Strips leading slash characters ("/" or "\") from a string.
     *
     * @param name The name to strip slashes from.
     *
     * @return The given name with leading slashes removed.
     */
    private static String trimLeadingSlash(String name) {
        String result = name;
        // Removes every leading slash, not only the first one, so "//a" becomes "a".
        while (result.startsWith("\\") || result.startsWith("/")) //$NON-NLS-1$ //$NON-NLS-2$
            result = result.substring(1);

        return result;
    }

    /**
    * Answers a boolean describing whether the given path starts with "proddata/defaults/".
    *
    * @param path The path to check.
    *
    * @return True if the given path starts with "proddata/defaults/".
    */
    public static boolean isProddataDefaults(String path) {
        if (path == null)
            return false;
        String normalPath = trimLeadingSlash(path.replace('\\', '/'));
        if (normalPath.startsWith("proddata/defaults/")) //$NON-NLS-1$
            return true;
        else
            return false;
    }

    /**
     * Maps a path that starts with "proddata/defaults/"
     * into an equivalent path that starts with "data".
     *
     * @param path the path to convert.
     *
     * @return The converted path.
     */
    public static String getDataPath(String path) {
        String normalPath = trimLeadingSlash(path);
        String result = "data" //$NON-NLS-1$
        + normalPath.substring("proddata/defaults/".length() - 1, normalPath.length()); //$NON-NLS-1$
        return result;
    }

    /**
    * Answers the OS type of the local computer.
    * The OS type designator may be a specific OS - windows, linux, xlinux,
    * plinux (powerpc), zlinux, aix, ibmi -, or an empty string if the OS is not recognized.
    * @return A string representing the type of local OS.
    */
    static String getOSType() {
        String osType = ""; //$NON-NLS-1$

        // Architectures are classified by substring: "x86_64" and "amd64" give "xlinux64" on Linux,
        // "x86" alone gives "xlinux32".
        String name = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
        String arch = System.getProperty("os.arch").toLowerCase(); //$NON-NLS-1$

        //Set the OS type for Windows.
        if (name.indexOf("windows") != -1) { //$NON-NLS-1$
            if (arch.indexOf("64") != -1) { //$NON-NLS-1$
                osType = "windows64"; //$NON-NLS-1$
            } else {
                osType = "windows32"; //$NON-NLS-1$
            }
        }

        //Set the OS type for Linux.
        //There are separate xLinux32 and xLinux64.
        else if (name.indexOf("linux") != -1) { //$NON-NLS-1$
            if (arch.indexOf("86") != -1 || arch.indexOf("amd64") != -1) { //$NON-NLS-1$ //$NON-NLS-2$
                if (arch.indexOf("64") != -1) { //$NON-NLS-1$
                    osType = "xlinux64"; //$NON-NLS-1$
                } else {
                    osType = "xlinux32"; //$NON-NLS-1$
                }
            } else if (arch.indexOf("ppc") != -1) { //$NON-NLS-1$
                osType = "plinux"; //$NON-NLS-1$
            } else if (arch.indexOf("s390") != -1) { //$NON-NLS-1$
                osType = "zlinux"; //$NON-NLS-1$
            } else {
                osType = "linux"; //$NON-NLS-1$
            }
        }

        //Set the OS type for AIX.
        else if (name.indexOf("aix") != -1) { //$NON-NLS-1$
            osType = "aix"; //$NON-NLS-1$
        }

        //Set the OS type for IBM i.
        else if (name.indexOf("os/400") != -1) { //$NON-NLS-1$
            osType = "ibmi"; //$NON-NLS-1$
        }

        return osType;
    }

    /**
     * Determine whether a string is a valid operating system identifier, one of the allowable values for the OS="" attribute
     * of a feature.
     */
    public static boolean isOsIdentifier(String identifier) {
        boolean match = false;

        if ("common".equals(identifier) || "linux".equals(identifier) || "xlinux".equals(identifier) || "xlinux32".equals(identifier) || "xlinux64".equals(identifier)
                        || "plinux".equals(identifier) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
                        || "zlinux".equals(identifier) || "aix".equals(identifier) //$NON-NLS-1$ //$NON-NLS-2$
                        || "windows".equals(identifier) || "windows32".equals(identifier) || "windows64".equals(identifier)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            match = true;
        }

        return match;
    }
}
