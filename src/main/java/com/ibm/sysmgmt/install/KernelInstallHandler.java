package com.ibm.sysmgmt.install;

import com.ibm.sysmgmt.build.ManifestUpdate;
import com.ibm.sysmgmt.build.MergeException;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;

/**
 * <pre>
 * 
 *  This special install handler is used to update the kernel manifest
 *  as required during the installation and un-installation of kernel features. 
 *  This handler will use other util classes that are part of this project to do the updates.
 * 
 * </pre>
 */
public class KernelInstallHandler extends InstallHandler {
    final static String COPYRIGHT = "(C) Copyright Example Corp. 2008.";

    /**
     * CLASS is taken from InstallHandler, not this class, so every log record from this handler
     * names InstallHandler as its source class.
     */
    private final String CLASS = InstallHandler.class.getName();

    private static final String FS = InstallConstants.FS;

    /* (non-Javadoc)
     * @see com.ibm.sysmgmt.install.InstallHandler#installCompleted(boolean)
     */
    public void installCompleted(boolean success) throws CoreException {
        final String METHOD = "installCompleted";

        try {
            // The base class runs first; the manifest work below happens only when the install
            // succeeded and the update flag is set.
            super.installCompleted(success);
            if(success && update) {
                if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS, METHOD, "Kernel feature ''{0}'' just installed.  About to re-apply manifest entries.", 
                        new String[] { feature.getVersionedIdentifier().toString() } );
                
                // First, need to backup the current kernel manifest.
                backupKernelManifest(feature);
                
                // Now, need to backup the base kernel manifest, if it doesn't exist in the backup directory.
                backupBaseKernelManifest();
                
                // Finally, re-merge all backed up entries onto the new kernel manifest.
                remergeManifest(feature);
            }
        } catch (CoreException ce) {
            logger.logp(Level.SEVERE, CLASS, METHOD, "Unexpected exception re-merging kernel manifest entries: ", ce);
            // The failure is logged here and then rethrown unchanged so that the caller still sees
            // the install as failed.
            throw ce;
        }
    }

    /**
     * Makes sure the base version of the kernel manifest has been backed up into the kernel manifest directory.
     * 
     * If no backup exists yet, the manifest is taken from the backed-up entries directory, or, if it is not there,
     * from the base kernel feature itself.  If neither exists, an exception is thrown.
     * 
     * If the original base version exists, return silently.
     * 
     * @throws CoreException
     */
    private void backupBaseKernelManifest() throws CoreException {
        final String METHOD = "backupBaseKernelManifest";
        
        IFeatureReference baseKernel = getFeatureVersion(feature.getVersionedIdentifier().getIdentifier(), InstallConstants.FEATURE_BASE, null);
        
        // Check to see if the base version of the modified manifest file has been backed up to KernelManifestDirectory.
        String backupManifestPath = getProductPath() + FS + InstallConstants.KERNELMANIFEST_DIRECTORY + FS + baseKernel.getVersionedIdentifier().toString() + ".MANIFEST.MF";
        File backupManifest = new File(backupManifestPath);
        
        // The base backup is written only once. Later installs keep the first copy, so it always
        // holds the manifest as it was before any kernel update.
        if(!backupManifest.exists()) {
            // Look for the backed up current kernel manifest in the entries backup directory.
            String originalManifestPath = getProductPath() + FS + InstallConstants.ENTRIES_BACKUP_DIRECTORY + FS + "MANIFEST.MF";
            File originalManifest = new File(originalManifestPath);

            // The current manifest saved in the entries backup directory is preferred over the
            // base feature's own file, which is used only when that saved copy is missing.
            if(!originalManifest.exists()) {
                // The manifest doesn't exist here.. fall back to the base kernel's own manifest.
                originalManifestPath = getKernelManifestPath(baseKernel.getFeature(null));
                originalManifest = new File(originalManifestPath);
                
                if(!originalManifest.exists()) {
                    throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0, "Error: unable to find the base version of the kernel manifest: " + originalManifest.getAbsolutePath(), null));
                }
            }
            
            if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS, METHOD, "About to backup base version of the kernel manifest ''{0}'' to backup location ''{1}''.", 
                    new String[] {originalManifestPath, backupManifestPath} );

            // This runs after backupKernelManifest in installCompleted, so both the new kernel's
            // manifest and the base manifest are saved before remergeManifest changes anything.
            createDirectoryAndCopy(originalManifest, backupManifest);
        }
    }
    
    /* (non-Javadoc)
     * @see com.ibm.sysmgmt.install.InstallHandler#uninstallCompleted(boolean)
     */
    public void uninstallCompleted(boolean success) throws CoreException {
        final String METHOD = "uninstallCompleted";
        
        super.uninstallCompleted(success);
        if(success && update) {
            if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS, METHOD, "Kernel feature ''{0}'' just un-installed.  About to re-apply manifest entries.", 
                    new String[] { feature.getVersionedIdentifier().toString() } );
            
            // First, need to restore the manifest file that was saved from the last kernel to be installed.  This file was saved
            // off before entries were merged in.  Restoring this will prepare the file to now have entries merged in.
            IFeatureReference previousKernel = getFeatureVersion(feature.getVersionedIdentifier().getIdentifier(), InstallConstants.FEATURE_PREVIOUS, feature);
            // If no backup exists for the previous kernel, restoreSavedManifest only logs a
            // warning and returns. Entries are then merged onto whatever manifest is currently in
            // place.
            restoreSavedManifest(previousKernel);

            // Now, re-merge all backed up entries onto the restored kernel manifest.
            remergeManifest(previousKernel.getFeature(null));
        }
    }
    
    /**
     * Given the newly installed kernel feature, back-up the manifest to a directory that will
     * be used when re-merging entries after a feature install.
     * 
     * @param kernelFeature
     * @throws CoreException
     */
    private void backupKernelManifest(IFeature kernelFeature) throws CoreException {
        final String METHOD = "backupManifest";
        
        // The backup name is the versioned identifier plus ".MANIFEST.MF". restoreSavedManifest
        // builds the same name, so one kernel version maps to exactly one backup file.
        String backupManifestPath = getProductPath() + FS + InstallConstants.KERNELMANIFEST_DIRECTORY + FS + kernelFeature.getVersionedIdentifier().toString() + ".MANIFEST.MF";
        String currentManifestPath = getKernelManifestPath(kernelFeature);
        
        File backupManifest = new File(backupManifestPath);
        File currentManifest = new File(currentManifestPath);

        if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS, METHOD, "About to backup new kernel manifest ''{0}'' to backup location ''{1}''.", 
                new String[] {currentManifestPath, backupManifestPath} );

        // The copy is taken before any entries are merged in, so the backup holds the kernel's
        // unmerged manifest for a later uninstall to restore.
        createDirectoryAndCopy(currentManifest, backupManifest);
    }

    /**
     * Given the new previous kernel, restore the manifest from the backup file.
     * 
     * @param kernelFeature
     * @throws CoreException
     */
    private void restoreSavedManifest(IFeatureReference kernelFeature) throws CoreException {
        final String METHOD = "restoreSavedManifest";

        String backupManifestPath = getProductPath() + FS + InstallConstants.KERNELMANIFEST_DIRECTORY + FS + kernelFeature.getVersionedIdentifier().toString() + ".MANIFEST.MF";
        
        File backupManifest = new File(backupManifestPath);
        // A missing backup is not treated as an error; the restore is skipped.
        if(!backupManifest.exists()) {
            logger.logp(Level.WARNING, CLASS, METHOD, "The kernel manifest backup file ''{0}'' was not found.", new String[] { backupManifestPath });
            return;
        }
        
        String currentManifestPath = getKernelManifestPath(kernelFeature.getFeature(null));
        File currentManifest = new File(currentManifestPath);
        
        if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS, METHOD, "About to restore backed up manifest ''{0}'' to original location ''{1}''.", 
                new String[] {backupManifestPath, currentManifestPath} );

        try {
            InstallUtilities.copyFile(backupManifest, currentManifest);
        } catch (IOException e) {
            throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0, "Error copying backup kernel manifest '" + backupManifestPath + "' to original location '" + currentManifestPath + "'", e));
        }
    }
    
    /**
     * Merge all backed up manifest entries onto the manifest of the given kernel.
     * 
     * @param targetKernel
     * @throws CoreException
     */
    private void remergeManifest(IFeature targetKernel) throws CoreException {
        final String METHOD = "remergeManifest";
        
        try {
        	
            // If the temp directory exists from an earlier install or uninstall, delete it,
            // then rename the backed up entries directory to be the temp directory.
            String tempPath = getProductPath() + FS + InstallConstants.TEMP_DIRECTORY;
            File tempDirectory = new File(tempPath);
            // Stale temp contents from an earlier run are removed first, so they cannot be merged
            // a second time.
            if(tempDirectory.exists()) {
        		// If the temp directory existed from a prior run, remove it.
        		InstallUtilities.removeDirectory(tempPath);
            }
            
            // Now get the backed up entries directory, and rename it to be our new temp directory.
            String backupPath = getProductPath() + FS + InstallConstants.ENTRIES_BACKUP_DIRECTORY;
            File backupDirectory = new File(backupPath);

            backupDirectory.renameTo(tempDirectory);
            
            // Take the renamed backed up entries directory, and reference it as our backup directory again.  However,
            // we need to create this directory again since we just renamed it.
            File newBackupDirectory = new File(backupPath);
            // The entries backup directory is recreated empty because mergeManifest writes each
            // entry it merges back into it. After the loop it holds exactly the entries that were
            // re-applied.
            InstallUtilities.createDirectory(newBackupDirectory);
            
            // Finally, go through all the old entries, and re-merge them onto the manifest.
            File oldBackupDirectory = new File(tempPath);
            File[] oldEntryFiles = oldBackupDirectory.listFiles();
            // With no entries merged yet there is no backed up entries directory, and nothing to re-merge.
            if (oldEntryFiles == null) {
                oldEntryFiles = new File[0];
            }
            String kernelManifest = getKernelManifestPath(targetKernel);

            // Entries are merged in the order listFiles returns them, and java.io.File does not
            // guarantee any particular order.
            for(int i=0;i<oldEntryFiles.length;i++) {
                File oldEntryFile = oldEntryFiles[i];
                // Only plain files are merged; subdirectories inside the temp directory are
                // skipped.
                if(oldEntryFile.isFile()) {
                    String oldEntryPath = oldEntryFile.getAbsolutePath();

                    // Do not merge a backed up manifest itself onto the kernel manifest.
                    if(oldEntryFile.getName().equalsIgnoreCase("MANIFEST.MF")) {
                    	// The saved current manifest kept in the entries backup directory is
                    	// matched by name without regard to case and is never merged as an entry.
                    	continue;
                    }
                    
                    if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS, METHOD, "About to re-merge manifest entry file ''{0}'' with the kernel manifest file ''{1}''.  Using entry backup directory: ''{2}''", 
                            new String[] { oldEntryPath, kernelManifest, backupPath} );                    

                    try {
                        ManifestUpdate.mergeManifest(kernelManifest, oldEntryPath, backupPath);
                    } catch (MergeException me) {
                        // The first failed merge stops the loop. Every backed up entry that is not
                        // backed up again is put back, so the next re-merge applies it once more.
                        for(int j=0;j<oldEntryFiles.length;j++) {
                            File unmergedEntryFile = new File(backupPath, oldEntryFiles[j].getName());
                            if(oldEntryFiles[j].isFile() && !unmergedEntryFile.exists()) {
                                InstallUtilities.copyFile(oldEntryFiles[j], unmergedEntryFile);
                            }
                        }
                        throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0, "Error attempting to re-merge manifest entry.  Feature: '" + targetKernel.getVersionedIdentifier().toString() + "'  Entry file: '" + oldEntryFile.getAbsolutePath() + "' Target manifest file: " + kernelManifest, me));
                    }
                }
            }

            // Finally, remove the temp directory.
            InstallUtilities.removeDirectory(tempPath);
        } catch (IOException e) {
            throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0, "Error re-merging manifest entries with the new kernel manifest, see additional errors below.", e));
        }
    }
}
