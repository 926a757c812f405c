/*
 * Extracts a zip archive into a target folder, choosing each entry's destination from its first
 * path segment. Entries under a folder that matches the local OS lose that prefix, entries whose
 * first segment is no OS identifier keep their full name, and folders for other OSes are skipped.
 * Every resolved path is checked to stay inside the target folder. Files under "data" are never
 * overwritten, and while the static update flag is on, a proddata ".defaults" file also gets a
 * data copy; prodDataUpdate must be called before unzip to change that.
 */
package com.ibm.sysmgmt.install.utils;

import com.ibm.sysmgmt.install.InstallUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Unpacks zip archives; top-level OS folders allow support for multiple OSes.

public class Unpacker
{
    /**
     * Shared by every call in the JVM; only gates the extra ".defaults" copy, not normal
     * extraction.
     */
    private static boolean update = true;

    /**
     * Passes a null list, so created files are not recorded.
     */
    public static File unzip(File source, File dest)
    {
        return unzip(source, dest, null);
    }

    /**
     * Returns the target of the last entry handled, a File named "success" when that entry was
     * skipped, and null for a missing source, an empty archive or any failure.
     */
    public static File unzip(File source, File dest, List installedFiles)
    {
        if(!source.exists())
        {
            System.out.println("Sourcefile " + source.getAbsolutePath() +
                               " does not exist.");
            return null;
        }
        else
        {
            File outFile = null;
            String path = "";
            String relativePath = "";
            ZipFile zp = null;
            try
            {
                zp = new ZipFile(source);
                Enumeration e = zp.entries();
                while(e.hasMoreElements())
                {
                    ZipEntry ze = (ZipEntry)e.nextElement();
                    path = "";
                    outFile = null;
                    // First path segment, e.g. "linux/bin/tool" gives "linux"; a slash-free name
                    // is tested as a directory relative to the working directory, not inside the
                    // archive, and otherwise becomes "/".
                    String osNeeded = "";
                    if(ze.getName().indexOf("/") != -1)
                        osNeeded = ze.getName().substring(0, ze.getName().
                            indexOf("/"));
                    else
                    {
                        File tempFile = new File(ze.getName());
                        if(tempFile.isDirectory())
                            osNeeded = ze.getName();
                        else
                            osNeeded = "/";
                    }

                    osNeeded =  osNeeded.toLowerCase();
                    if(InstallUtilities.matchesLocalOS(osNeeded))
                    {
                        // A bare OS folder name equal to the whole entry name has nothing left to
                        // write after stripping, so it is skipped.
                        if(osNeeded.equals(ze.getName()))
                            outFile = null;
                        else
                        {
                            // Drops the OS prefix: "linux/bin/tool" becomes "bin/tool"; with no
                            // slash, indexOf gives -1 and the whole name is kept.
                            relativePath = ze.getName().substring(ze.getName().indexOf("/") + 1);
                            path = dest.getAbsolutePath() + File.separator + relativePath;
                            outFile = new File(path);
                        }
                    }
                    else if(!InstallUtilities.isOsIdentifier(osNeeded))
                    {
                        // Common entries keep their full name; entries for other OSes fall through
                        // with outFile null.
                        relativePath = ze.getName();
                        path = dest.getAbsolutePath() + File.separator + ze.getName();
                        outFile = new File(path);
                    }

                    if(outFile != null)
                    {
                        // Refuse entries that would land outside the target folder
                        String destRoot = dest.getCanonicalPath();
                        // An entry such as "../x" resolves outside the root, throws, and ends the
                        // whole unpack with null; entries already written stay on disk.
                        String outPath = outFile.getCanonicalPath();
                        if(!outPath.equals(destRoot)
                                && !outPath.startsWith(destRoot + File.separator))
                            throw new IOException("Entry is outside of the target folder: " + ze.getName());

                        if(ze.isDirectory())
                           outFile.mkdirs();
                        else
                        {
                            // The test is a plain prefix on the relative path, so any name
                            // starting with "data" is kept if it already exists.
                            if(!outFile.exists()
                                    || !relativePath.startsWith("data"))
                            {
                            	// Non-data files are always copied.  Files under the "data" 
                            	// folder may have been user-updated, and so should only get
                            	// overwritten by defaults if they do not exist.
                                outFile.getParentFile().mkdirs();
                                // Checked before createNewFile, so the list holds only newly
                                // created paths, not overwritten ones.
                                if (!outFile.exists() && installedFiles != null) {
                                	installedFiles.add(relativePath);
                                }
                                outFile.createNewFile();
                                FileOutputStream out = new FileOutputStream(outFile);
                                InputStream in = zp.getInputStream(ze);
                                pumpBytes(in, out);
                            }
                            if(update)
                            {
                            	// Lay down the data copy of a ".defaults" file
                            	// if it does not exist yet.
                            	if(InstallUtilities.isProddataDefaults(relativePath))
                            	{
                            	    // The data path is relative to dest, not to the OS folder.
                            	    relativePath = InstallUtilities.getDataPath(relativePath); 
                            		outFile = new File(dest, relativePath);
                            		if(!outFile.exists())
                            		{
                            		    outFile.getParentFile().mkdirs();
                                    if (!outFile.exists() && installedFiles != null) {
                                    	installedFiles.add(relativePath);
                                    }
                            			outFile.createNewFile();
                            			FileOutputStream out = new FileOutputStream(outFile);
                            			// A fresh stream is needed because pumpBytes closed the
                            			// previous one for this entry.
                            			InputStream in = zp.getInputStream(ze);
                            			pumpBytes(in, out);
                            		}
                            	}
                            } 
                        }
                    } else
                    {
                        // Marks a skipped entry so the caller gets a non-null result when the
                        // archive's last entry is skipped.
                        outFile = new File("success");
                    }
                }

                zp.close();
                return outFile;
            }
            catch(Throwable e)
            {
                // Any error, including the containment check, is logged and turned into a null
                // result; failures while cleaning up are swallowed.
                try
                {
                    // The archive is closed here when an entry stopped the unpacking.
                    if(zp != null)
                        zp.close();
                    Logger logger = Logger.getLogger ("com.ibm.sysmgmt.install");
                    logger.logp (Level.SEVERE, "Unpacker", "unzip",
                                 "Exception occurred unpacking file {0}.", new String[] {source != null ? source.getPath() : "null"});
                    logger.logp (Level.SEVERE, "Unpacker", "unzip", "Exception: ", e);
                }
                catch (Throwable ex) {}
                return null;
            }
        }
    }
    
    /**
     * Affects all later unzip calls until set again.
     */
    public static void prodDataUpdate( boolean val ) {
    	update = val;
    }

    private static void pumpBytes(InputStream in, OutputStream out)
        throws IOException
    {
        byte data[] = new byte[0x8000];
        // Copies in 32 KB blocks until end of stream, then closes both streams, also after an error.
        try
        {
            // read returns -1 at end of stream, which ends the loop.
            for(int count = in.read(data); count > 0; count = in.read(data))
                out.write(data, 0, count);
        }
        finally
        {
            in.close();
            out.close();
        }
    }
}
