package com.ibm.sysmgmt.install;

import com.ibm.sysmgmt.build.ManifestUpdate;
import com.ibm.sysmgmt.build.MergeException;
import com.ibm.sysmgmt.install.utils.Unpacker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.configuration.ILocalSite;
import org.eclipse.update.core.BaseInstallHandler;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureContentConsumer;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IInstallHandlerEntry;
import org.eclipse.update.core.INonPluginEntry;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.IVerificationListener;
import org.eclipse.update.core.InstallMonitor;
import org.eclipse.update.core.SiteManager;

/**
 *  The non-plug-in data installer/uninstaller.
 *  
 *  Main entry points:
 * 		{@link InstallHandler#nonPluginDataDownloaded(org.eclipse.update.core.INonPluginEntry[], org.eclipse.update.core.IVerificationListener)}
 *      {@link InstallHandler#uninstallInitiated()}
 *  	
 *  Other entry points are not used for non-plug-in data install.
 *  
 */
public class InstallHandler extends BaseInstallHandler {

	/**
	 * Cached value of logger class - use this instead of getting it all the time.
	 */
	private final String CLASS = InstallHandler.class.getName();

	/**
	 * Logger.
	 */
	protected static final Logger logger = Logger.getLogger(InstallConstants.LOGGER_NAME);

	/**
	 * If true, another version of the feature already has been installed.
	 */
	protected boolean update = false;

	// The list of non-plug-in data files, represented as File objects
	private File[] nonPluginData;

	// The location of the non-plug-in data (optional)
	private String installLocation;

	// Relative paths of the files installed by copyAllToRootDir.
	// This list is then written to the properties file.
	private List m_installedFiles = new LinkedList();

	// File separator
	private static final String FS = InstallConstants.FS;

	/**
	 * INTERNAL method
	 */
	public void initialize(int type, IFeature feature, IInstallHandlerEntry entry, InstallMonitor monitor) throws CoreException {
		this.type = type;
		this.feature = feature;
		this.entry = entry;
		this.monitor = monitor;
		this.update = isUpdate(feature);
	}

	/**
	 * 
	 */
	public void installInitiated() throws CoreException {
	}

	/**
	 * 
	 */
	public void pluginsDownloaded(IPluginEntry[] plugins) throws CoreException {
		this.pluginEntries = plugins;
	}

	/**
	 * 
	 * Notifies the handler that non-plug-in data (scripts, properties files, etc.) was downloaded.
	 * The files are copied into the root install directory, or into a temporary directory
	 * when a previous version of the feature is installed.
	 */
	public void nonPluginDataDownloaded(INonPluginEntry[] nonPluginData, IVerificationListener listener) throws CoreException {
		final String METHOD = "nonPluginDataDownloaded"; 
		this.nonPluginEntries = nonPluginData;
		try {
			// A fresh install copies straight to the root. When another version is present, files
			// are staged in the per-version temporary directory and only the immediate files are
			// applied.
			if (!update) {
				copyAllToRootDir();
			} else { // perform update
				copyAllToTempDir();
			} // End update

		} catch (CoreException ce) {
			logger.logp(Level.SEVERE, CLASS, METHOD, "Unexpected exception occurred installing non-plugin data: ", ce);
			throw ce;
		} catch (Throwable t) {
			logger.logp(Level.SEVERE, CLASS, METHOD, "Unexpected exception occurred installing non-plugin data: ", t);
			throw new CoreException(new Status(IStatus.ERROR, "Non-plug-in install", 0,
					"Unexpected rrror attempting to install non-plug-in data. ", t));
		}
	}

	/**
	 * INTERNAL method
	 */
	public void completeInstall(IFeatureContentConsumer consumer) throws CoreException {
		final String METHOD = "completeInstall";
		// A feature with no non-plug-in entries writes neither the properties file nor a
		// pending-updates record.
		if (nonPluginEntries.length != 0) {
			try {
				// The properties file is only created for a fresh install, not for an update
				if (!update) {
					// create the properties file
					createPropertiesFile();
				}

				// update pending-updates.txt
				writePendingUpdatesFile();
			} catch (CoreException ce) {
				logger.logp(Level.SEVERE, CLASS, METHOD, "Unexpected core exception completing install: ", ce);
				throw ce;
			} catch (Throwable t) {
				logger.logp(Level.SEVERE, CLASS, METHOD, "Unexpected exception occurred completing non-plugin data install: ", t);
				throw new CoreException(new Status(IStatus.ERROR, "Non-plug-in install", 0,
						"Unexpected error completing install of non-plugin data.", t));
			}
		}
	}

	/**
	 * INTERNAL method
	 */
	public void installCompleted(boolean success) throws CoreException {
		
	}

	/**
	 * INTERNAL method
	 */
	public void configureInitiated() throws CoreException {
	}

	/**
	 * INTERNAL method
	 */
	public void completeConfigure() throws CoreException {
	}

	/**
	 * INTERNAL method
	 */
	public void configureCompleted(boolean success) throws CoreException {
	}

	/**
	 * INTERNAL method
	 */
	public void unconfigureInitiated() throws CoreException {
	}

	/**
	 * INTERNAL method
	 */
	public void completeUnconfigure() throws CoreException {
	}

	/**
	 * INTERNAL method
	 */
	public void unconfigureCompleted(boolean success) throws CoreException {

	}

	/**
	 * INTERNAL method
	 */
	public void uninstallInitiated() throws CoreException {
		final String METHOD = "uninstallInitiated";
		try {
			// The uninstall action is recorded before any files are touched, so the
			// pending-updates file reflects it even if cleanup fails.
			writePendingUpdatesFile();
			
			if (!update) {
				// Remove the files recorded in the feature's properties file
				cleanupNonPlugins();
			} else {
				// Roll back the immediate update files
				logSummaryInformation();
				uninstallUpdateFiles();
				// Install/uninstall pairs are cleaned only after the immediate files have been
				// rolled back.
				cleanupInstallUninstallPair();
			}
		} catch (CoreException ce) {
			logger.logp(Level.SEVERE, CLASS, METHOD, "Unexpected core exception during uninstall: ", ce);
			throw ce;
		} catch (Throwable t) {
			logger.logp(Level.SEVERE, CLASS, METHOD, "Unexpected exception during uninstall: ", t);
			throw new CoreException(new Status(IStatus.ERROR, "Non-plug-in install", 0,
					"Unexpected error completing install of non-plugin data.", t));
		}
	}

	/**
	 * INTERNAL method
	 */
	public void completeUninstall() throws CoreException {
	}

	/**
	 * INTERNAL method
	 */
	public void uninstallCompleted(boolean success) throws CoreException {
	}

	/**
	 * Returns an array of java.io.File objects representing the non-plug-in data files for this feature.
	 * Uses the non-plug-in entries and feature.getURL()
	 */
	public File[] getNonPluginData() throws CoreException {
		// nonPluginData is set only by copyAllToRootDir. Until then the paths are rebuilt on each
		// call and not cached.
		if (this.nonPluginData != null) {
			return this.nonPluginData;
		}

		File[] files = new File[super.nonPluginEntries.length];

		String featurePath = super.feature.getURL().toString();
		// Drop the last 4 characters of the feature identifier if it ends with ".jar" or ".zip"
		if (featurePath.endsWith(".jar") || featurePath.endsWith(".zip")) {
			// Example: "file:/opt/f/foo_1.0.jar" becomes "file:/opt/f/foo_1.0", and after the next
			// step "/opt/f/foo_1.0".
			featurePath = featurePath.substring(0, featurePath.length() - 4);
		}

		if (featurePath.startsWith("file:")) {
			featurePath = featurePath.substring(5, featurePath.length());
		}

		for (int i = 0; i < nonPluginEntries.length; i++) {
			File nonPlugin = new File(featurePath + File.separator + nonPluginEntries[i].getIdentifier());
			files[i] = nonPlugin;
		}
		return files;
	}

	/**
	 * copy files from a source file to a target file
	 * 
	 * @param source
	 *            the source file
	 * @param dest
	 *            the target file
	 * @throws IOException
	 */
	public void copy(File source, File dest) throws IOException {
		FileInputStream in = new FileInputStream(source);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dest);

			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream. A zero-length read cannot happen with a non-empty
			// buffer, so "> 0" ends the loop only at end of stream.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Copies the non-plug-in data into the root install directory (or the optional install location).
	 * Zip files are unpacked; files below an OS folder are only copied when the folder matches the local OS.
	 * The installed files are recorded for the properties file.
	 */
	private void copyAllToRootDir() throws CoreException {
		List nonPluginDataList = this.getUpdateNonPluginData();
		this.nonPluginData = new File[nonPluginDataList.size()];
		for (int i = 0; i < nonPluginDataList.size(); i++) {
			this.nonPluginData[i] = (File)nonPluginDataList.get(i);
		}

		String baseDirString = "";
		if (this.installLocation == null) {
			// With no install location override, the root comes from the "twg.directory.root"
			// system property. Both being absent is an error.
			baseDirString = System.getProperty("twg.directory.root");
		} else {
			baseDirString = this.installLocation;
		}

		if (baseDirString == null) {
			throw new CoreException(new Status(IStatus.ERROR, "Non-plug-in install", 0,
					"Error attempting to install non-plug-in data. Could not determine root install directory. ", null));
		}

		File baseDir = new File(baseDirString);
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}

		String featureName = super.feature.getURL().toString();
		if (featureName.endsWith(".jar") || featureName.endsWith(".zip")) {
			featureName = featureName.substring(0, featureName.length() - 4);
		}
		// A trailing "/" is dropped so that lastIndexOf("/") finds the folder name of a feature folder.
		if (featureName.endsWith("/")) {
			featureName = featureName.substring(0, featureName.length() - 1);
		}
		featureName = featureName.substring(featureName.lastIndexOf("/") + 1, featureName.length());

		File source = null;
		File dest = null;
		String absPath = null;
		String relativePath =  null;
		List installedFiles = new LinkedList();
		try {
			for (int i = 0; i < this.nonPluginData.length; i++) {
				dest = null;

				source = this.nonPluginData[i].getAbsoluteFile();
				absPath = source.getAbsolutePath();
				// Example: for a source "/opt/f/foo_1.0/win32/bin/a.sh" and featureName "foo_1.0",
				// this leaves "/win32/bin/a.sh", and the next line cuts the file name to leave
				// "/win32/bin/". The last occurrence of the feature name is used, so the path must
				// contain it.
				absPath = absPath.substring(absPath.lastIndexOf(featureName) + featureName.length(), absPath.length());
				absPath = absPath.substring(0, absPath.lastIndexOf(source.getName()));

				if (source.getName().endsWith(".zip")) {
					dest = new File(baseDirString + absPath);
					if (installLocation != null) {
						// A non-default install location switches the Unpacker's proddata handling
						// off before unzipping.
						Unpacker.prodDataUpdate(false);
					}
					// Zip archives are unpacked in place of a copy. Their extracted paths are
					// added to installedFiles by the Unpacker.
					File result = Unpacker.unzip(source, dest, installedFiles);
					if (result == null) {
						throw new CoreException(new Status(IStatus.ERROR, "Non-plug-in instal", 0,
								"Error attempting to install non-plug-in data.", null));
					}
				} else {
					// The first folder may name an OS; such files are only copied on a matching OS
					String firstFolder = "";
					if (absPath.startsWith(File.separator)) {
						absPath = absPath.substring(1, absPath.length());
					}
					// The first path segment decides OS filtering: "win32/bin/" gives "win32". A
					// file in an OS folder that does not match the local OS leaves dest null and
					// is skipped. A file directly in the feature folder has no first folder.
					if (absPath.indexOf(File.separator) != -1) {
						firstFolder = absPath.substring(0, absPath.indexOf(File.separator));
					}
					firstFolder = firstFolder.toLowerCase();

					if (InstallUtilities.matchesLocalOS(firstFolder)) {
						// A matching OS folder is dropped from the target path, so "win32/bin/"
						// installs into "<base>/bin/".
						absPath = absPath.substring(absPath.indexOf(File.separator) + 1);
						relativePath = absPath + source.getName();
						absPath = baseDirString + File.separator + absPath;
						File absPathFile = new File(absPath);
						absPathFile.mkdirs();
						dest = new File(absPath + source.getName());
					} else if (!InstallUtilities.isOsIdentifier(firstFolder)) {
						// Append the absPath to the baseDirString
						relativePath = absPath + source.getName();
						absPath = baseDirString + File.separator + absPath;
						File absPathFile = new File(absPath);
						absPathFile.mkdirs();
						dest = new File(absPath + source.getName());
					}

					/*
					 *  Existing files below "data" are not replaced, in case they were changed by a user.
					 */
					if (dest != null) {
						if (dest.exists()) {
							// An existing file is overwritten unless it lies below "data", and it
							// is not added to installedFiles. Uninstall therefore removes only
							// files this install created.
							if (!relativePath.startsWith("data")) {
								copy(source, dest);
							}
						} else {
							// Only newly created files are recorded, so the properties file lists
							// exactly what uninstall may delete.
							installedFiles.add(relativePath);
							copy(source, dest);
						}
						
						// also copy proddata defaults to their data location if not there yet
						if ((installLocation == null) && (InstallUtilities.isProddataDefaults(relativePath))) {
							String dataDirectoryPath = InstallUtilities.getDataPath(relativePath);
							dest = new File(baseDirString + FS + dataDirectoryPath);
							
							if (!dest.exists()) {
								installedFiles.add(dataDirectoryPath);
								copy(source, dest);								
							}
						} // End if install to default location
					} // End if check for dest != null
				}
			}

			// Move the overwrite files to their final location
			InstallUtilities.moveOverwriteFiles(baseDirString);
			
			Iterator iter = installedFiles.iterator();
			while (iter.hasNext()) {
				String installedFile = (String)iter.next();
				// The "overwrite" prefix plus one separator is dropped so the recorded path
				// matches the final location: "overwrite/x.cfg" becomes "x.cfg", a cut of 9 + 1
				// characters.
				if (installedFile.startsWith("overwrite")) {
					m_installedFiles.add(installedFile.substring("overwrite".length() + 1));
				} else {
					m_installedFiles.add(installedFile);
				}
			}
		} catch (IOException ioe) {
			final String METHOD = "copyAllToRootDir";
			logger.logp(Level.SEVERE, CLASS, METHOD, "Unexpected exception installing non-plugin data: ", ioe);
			throw new CoreException(new Status(IStatus.ERROR, "Non-plug-in install", 0, "Error attempting to install non-plug-in data. "
					+ ioe.toString(), ioe));
		} finally {
			// Clean up the temp directory
			cleanupNonPluginData();			
		}
	}

	/**
	 * creates a properties file in the data/featureInstallData folder that lists the full path of each
	 * installed feature file, and a backup of it in proddata/defaults/featureInstallData.
	 * 
	 * Each line is the full path to an installed file (can be a directory).
	 */
	private void createPropertiesFile() throws CoreException {
		try {
			String propFileBaseDir = getPropFileBaseDir();

			String featureName = super.feature.getURL().toString();
			if (featureName.endsWith(".jar") || featureName.endsWith(".zip")) {
				featureName = featureName.substring(0, featureName.length() - 4);
			}
			// A trailing "/" is dropped so that lastIndexOf("/") finds the folder name of a feature folder.
			if (featureName.endsWith("/")) {
				featureName = featureName.substring(0, featureName.length() - 1);
			}
			featureName = featureName.substring(featureName.lastIndexOf("/") + 1, featureName.length());
			// The properties file is named after the feature id without its version: "foo_1.0.0"
			// becomes "foo". The cut is at the last "_".
			String propFileName = featureName.substring(0, featureName.lastIndexOf("_"));

			File propFolder = new File(propFileBaseDir);
			if (!propFolder.exists()) {
				propFolder.mkdirs();
			}
			File propFile = new File(propFileBaseDir + File.separator + propFileName + ".properties");
			if (!propFile.exists()) {
				propFile.createNewFile();
			}

			PrintWriter pw = new PrintWriter(new FileWriter(propFile));
			String baseDir = "";
			if (this.installLocation == null) {
				baseDir = System.getProperty("twg.directory.root");
			} else {
				baseDir = this.installLocation;
			}
			if (baseDir == null) {
				throw new CoreException(new Status(IStatus.ERROR, "Non-plug-in install", 0,
						"Error attempting to install non-plug-in data. Could not determine root install directory. ", null));
			}

			// Now add the installed files to the file, each as a full path.
			Iterator iter = m_installedFiles.iterator();
			while (iter.hasNext()) {
				String installedFile = (String)iter.next();
				pw.println(baseDir + FS + installedFile);
			}
			pw.flush();
			pw.close();

			createPropertiesFileBackup(propFile);
		} catch (IOException ioe) {
			final String METHOD = "createPropertiesFile";
			logger.logp(Level.SEVERE, CLASS, METHOD, "Error occurred creating properties file: ", ioe);
			throw new CoreException(new Status(IStatus.ERROR, "Non-plug-in install", 0, "Error attempting to create properties file. "
					+ ioe.toString(), ioe));
		}
	}

	/**
	 * Deletes the files listed in the feature's properties file, then the properties file itself.
	 */
	private void cleanupNonPlugins() throws CoreException {
		String propFileBaseDir = getPropFileBaseDir();

		String featureName = super.feature.getURL().toString();
		if (featureName.endsWith(".jar") || featureName.endsWith(".zip")) {
			featureName = featureName.substring(0, featureName.length() - 4);
		}
		// A trailing "/" is dropped here so that lastIndexOf("/") finds the folder name rather
		// than an empty string.
		if (featureName.endsWith("/")) {
			featureName = featureName.substring(0, featureName.length() - 1);
		}
		featureName = featureName.substring(featureName.lastIndexOf("/") + 1, featureName.length());
		// This must give the same name createPropertiesFile used, or the properties file is not
		// found.
		featureName = featureName.substring(0, featureName.lastIndexOf("_"));

		File propFile = new File(propFileBaseDir + File.separator + featureName + ".properties");

		BufferedReader in;
		try {
			in = new BufferedReader(new FileReader(propFile));
		} catch (FileNotFoundException fnfe) {
			// With no properties file, nothing was recorded, so nothing is removed.
			return;
		}
		String line = "";
		List saveForLater = new ArrayList(); // A list of Files (directories) that can't be removed yet because their
												// contents are still there
		String mfmergeDir = System.getProperty("twg.directory.root") + File.separator + "proddata" + File.separator + "mfmerge";
		try {
			while ((line = in.readLine()) != null) {
				File remove = new File(line);
				// A non-empty directory is deferred, since deleting its listed files may empty it
				// later.
				if (remove.exists() && remove.isDirectory()) {
					// Check if it's empty first
					String[] list = remove.list();
					if (list.length != 0) {
						saveForLater.add(remove);
					} else {
						remove.delete();
						attemptToRemoveParents(remove);
					}
				} else if (remove.exists()) {
					remove.delete();
					attemptToRemoveParents(remove);
					// If remove is in the proddata/mfmerge directory and it ends with a ".mf" extension,
					// delete the matching file in the mfmerge directory too.
					if (remove.getPath().toLowerCase().startsWith(mfmergeDir.toLowerCase())
							&& (remove.getName().toLowerCase().endsWith(".mf"))) {
						File manifest = new File(mfmergeDir + File.separator + remove.getName());
						if (manifest.exists()) {
							manifest.delete();
							attemptToRemoveParents(manifest);
						}
					}
				}
			}

			// Deferred directories are retried round-robin. Any removal resets loop to 0, and two
			// full passes with no progress end the retry, leaving the remaining directories in
			// place.
			int pos = 0;
			int loop = 0;
			boolean done = false;
			while (!done) {
				if (saveForLater.size() == 0) {
					break; // nothing left to do
				}
				// pos always indexes a live element here: the list is non-empty, and pos is reset
				// to 0 whenever it reaches the size.
				File dir = (File)saveForLater.get(pos);
				if (dir.exists()) {
					String[] list = dir.list();
					if (list.length == 0) {
						// After a removal the element at pos is a different one, so pos is not
						// advanced.
						saveForLater.remove(pos);
						loop = 0;
						if (dir.exists()) {
							attemptToRemoveParents(dir);
						}
					} else {
						pos++;
					}
				} else {
					saveForLater.remove(pos);
					loop = 0;
					if (dir.exists()) {
						attemptToRemoveParents(dir);
					}
				}
				// A wrap-around counts as one pass.
				if (pos >= saveForLater.size()) {
					pos = 0;
					loop++;
				}
				// Give up after two passes without progress
				if (loop == 2) {
					saveForLater.clear();
					done = true;
				}
			}
			in.close();
			// The properties file is deleted last, after all listed entries have been processed.
			propFile.delete();
			attemptToRemoveParents(propFile);
		} catch (IOException ioe) {
			// A read error ends cleanup quietly, and the properties file is kept.
			return;
		} finally {
			try {
				in.close();
			} catch (IOException ioe) {
				logger.logp(Level.WARNING, CLASS, "cleanupNonPlugins", "Unable to close the properties file " + propFile, ioe);
			}
		}
	}

	/**
	 * manifest file merge handler. The input file should be backed up and then merged into the kernel files.
	 * 
	 * @param filename
	 *            the path of the file to merge into the kernel, relative to the root directory
	 * @throws CoreException
	 *             if something goes wrong
	 */
	private void manifestMerge(String filename) throws CoreException {
		String root = System.getProperty("twg.directory.root");
		IFeatureReference currentKernel = getFeatureVersion("com.ibm.usmi.kernel.USMIKernel.feature", InstallConstants.FEATURE_NEWEST, null);
		String kernelManifest = getKernelManifestPath(currentKernel.getFeature(null));

		String entry = root + FS + filename;
		String backupDir = root + FS + "proddata" + FS + "manifest";
		File backupDirFile = new File(backupDir);
		if (!backupDirFile.exists()) {
			backupDirFile.mkdirs();
		}

		File entryFile = new File(entry);
		File backupManifest = new File(backupDir + File.separator + entryFile.getName());

		// An existing backup of the same entry name makes the merge fail, so one entry is never
		// merged twice.
		if (backupManifest.exists()) {
			throw new CoreException(new Status(IStatus.ERROR, "Non-plug-in install", 0, "Error attempting to merge manifest. ", null));
		}
		try {
			ManifestUpdate.mergeManifest(kernelManifest, entry, backupDir);
		} catch (MergeException me) {
			// If the merge fails, both the entry and its backup are removed so a retry starts
			// clean.
			if (entryFile.exists()) {
				entryFile.delete();
			}
			if (backupManifest.exists()) {
				backupManifest.delete();
			}
			throw new CoreException(new Status(IStatus.ERROR, "Non-plug-in install", 0, "Error attempting to merge manifest. "
					+ me.toString(), null));
		}
	}

	/**
	 * This walks upward, deleting each parent that has become empty, and stops at the first
	 * non-empty one.
	 */
	private void attemptToRemoveParents(File remove) {
		File parent = remove.getParentFile();
		String[] contents = parent.list();
		if (contents.length == 0) {
			parent.delete();
			attemptToRemoveParents(parent);
		}
	}

	/**
	 * 
	 * @return the directory of the properties files that track which files were installed. 
	 * @throws CoreException
	 */
	private String getPropFileBaseDir() throws CoreException {
		// Get base directory to write property file into.
		String baseDir = System.getProperty("twg.directory.root");

		if (baseDir == null) {
			throw new CoreException(new Status(IStatus.ERROR, "Non-plug-in install", 0,
					"Error attempting to install non-plug-in data. Could not determine root install directory. ", null));
		}

		String propFileBaseDir = baseDir + File.separator + "data" + File.separator + "featureInstallData";
		
		return propFileBaseDir;
	}

	private void createPropertiesFileBackup(File source) throws IOException {
		String rootDir = System.getProperty("twg.directory.root");
		String backupDir = rootDir + FS + "proddata" + FS + "defaults" + FS + "featureInstallData";

		File backup = new File(backupDir);
		if (!backup.exists()) {
			backup.mkdirs();
		}

		File backupFile = new File(backupDir + FS + source.getName());
		copy(source, backupFile);
	}

	/**
	 * Prints the backup manifest file path to the given writer
	 * 
	 * @param filename
	 *            The manifest file that was updated during the current feature install (relative to rootDir)
	 * @param pw
	 *            A PrintWriter pointing to the stream the line should be written to.
	 */
	private void printManifestBackup(String filename, PrintWriter pw) throws IOException {
		String rootDir = System.getProperty("twg.directory.root");
		// replaceAll takes a regular expression. The plain word "mfmerge" maps
		// "proddata/mfmerge/a.mf" to "proddata/manifest/a.mf", which is where manifestMerge keeps
		// backups.
		String updatedFile = filename.replaceAll("mfmerge", "manifest");
		updatedFile = rootDir + File.separator + updatedFile;
		pw.println(updatedFile);
	}

	
	/**
	 * @return the File that points to the root directory.
	 */
	public File getRootDirectory() {
		File root = new File(System.getProperty("twg.directory.root"));
		return root;
	}

	/**
	 * Sets an optional install location that overrides the root directory.
	 */
	public void setInstallLocation(String installLocation) {
		this.installLocation = installLocation;
	}
	
	/**
	 * Checks whether a different version of the installing feature is already installed.
	 * 
	 * @return true if an update has been initiated
	 */
	protected boolean isUpdate(IFeature currentFeature) throws CoreException {
		final String METHOD = "isUpdate";
		logger.entering(CLASS, METHOD);

		String featureID = feature.getVersionedIdentifier().getIdentifier();
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS, METHOD, "Checking for previously installed version of feature: ''{0}''", 
					new String[] {featureID});
		}

		// Get a reference to the Local Site Manager and find the default local site
		ILocalSite lsite = SiteManager.getLocalSite();

		// Get the currently committed install configuration
		IInstallConfiguration installConfiguration = lsite.getCurrentConfiguration();

		// Retrieve the configured sites in the current installation configuration
		IConfiguredSite[] sites = installConfiguration.getConfiguredSites();

		boolean result = false;
		
		for (int i = 0; i < sites.length; i++) {

			// Get the ith configured site
			IConfiguredSite site = sites[i];

			// Retrieve the features on the current site
			IFeatureReference[] references = site.getFeatureReferences();

			for (int j = 0; j < references.length; j++) {

				// Get the jth feature reference
				IFeatureReference reference = references[j];
				String comparisonFeatureID = reference.getVersionedIdentifier().getIdentifier();

				if (comparisonFeatureID.equals(featureID)) {
					// Only the same id with a different version counts as an update. The identical
					// version already configured does not.
					if (!feature.getVersionedIdentifier().equals(reference.getVersionedIdentifier())) {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS, METHOD,
									"A previous version of the currently installing feature was found.  Previous feature: ''{0}''", new String[] {reference.getVersionedIdentifier().toString()});
						}
						result = true;
						// This break leaves only the inner loop; the outer loop stops through the
						// result check below.
						break;
					}
				}
			} // End for(j...)

			if (result) {
				break;
			}
		} // End for(i..)

		if (!result) {
			logger.logp(Level.FINE, CLASS, METHOD, "Did not find a previously installed version of the feature: ''{0}''", new String[] {featureID});
		}

		logger.exiting(CLASS, METHOD);
		return result;
	}

	/**
	 * Copies the non-plug-in data of an update to the feature's temporary directory, then installs
	 * the immediate update files (manifest entries and executable jars) from there.
	 * On failure the temporary directory is removed.
	 */
	private void copyAllToTempDir() throws CoreException {
		final String METHOD = "copyAllToTempDir";
		logger.entering(CLASS, METHOD);

		// Summary logging happens before any staging, so the inputs are on record even if staging
		// fails.
		logSummaryInformation();
		
		// The files to copy over
		List sourceFiles = null; 
		try {
			sourceFiles = this.getUpdateNonPluginData();

			String tempDirectoryPath = getTemporaryDirectory();
			File tempDirectory = new File(tempDirectoryPath);
			if (!tempDirectory.exists()) {
				boolean success = tempDirectory.mkdirs();
				if (!success) {
					throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
						"Error occurred creating directory " + tempDirectoryPath, null));
				}
			}

			String featureName = super.feature.getURL().toString();
			if (featureName.endsWith(".jar") || featureName.endsWith(".zip")) {
				featureName = featureName.substring(0, featureName.length() - 4);
			}
			// A trailing "/" is dropped so that lastIndexOf("/") finds the folder name of a feature folder.
			if (featureName.endsWith("/")) {
				featureName = featureName.substring(0, featureName.length() - 1);
			}
			featureName = featureName.substring(featureName.lastIndexOf("/") + 1, featureName.length());

			File sourceFile = null;
			File dest = null;
			String targetSubdirectory = null;
			String relativePath = null;
			for (int i = 0; i < sourceFiles.size(); i++) {
				dest = null;
				sourceFile = (File)sourceFiles.get(i);

				targetSubdirectory = sourceFile.getAbsolutePath();
				// The same derivation as in copyAllToRootDir: the subpath between the feature
				// folder and the file name.
				targetSubdirectory = targetSubdirectory.substring(targetSubdirectory.lastIndexOf(featureName) + featureName.length(),
						targetSubdirectory.length());
				targetSubdirectory = targetSubdirectory.substring(0, targetSubdirectory.lastIndexOf(sourceFile.getName()));

				if (sourceFile.getName().endsWith(".zip")) {
					dest = new File(tempDirectoryPath + targetSubdirectory);
					File result = Unpacker.unzip(sourceFile, dest);
					if (result == null) {
						throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
							"The Unzip utility class detected an error unzipping the file: " + sourceFile.getCanonicalPath(), null));
					}
				} else {

					// The first folder may name an OS; such files are only copied on a matching OS
					String firstFolder = "";
					if (targetSubdirectory.startsWith(FS)) {
						targetSubdirectory = targetSubdirectory.substring(1, targetSubdirectory.length());
					}

					if (targetSubdirectory.indexOf(FS) != -1) {
						firstFolder = targetSubdirectory.substring(0, targetSubdirectory.indexOf(FS));
					}
					firstFolder = firstFolder.toLowerCase();

					if (InstallUtilities.matchesLocalOS(firstFolder)) {
						targetSubdirectory = targetSubdirectory.substring(targetSubdirectory.indexOf(FS) + 1);
						// relativePath adds FS between the folder and the name. The folder usually
						// already ends in a separator, so doubled separators may occur.
						relativePath = targetSubdirectory + FS + sourceFile.getName();
						targetSubdirectory = tempDirectoryPath + FS + targetSubdirectory;						
						File absPathFile = new File(targetSubdirectory);						
						if (!absPathFile.exists()) {
							boolean success = absPathFile.mkdirs();
							if (!success) {
								throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
									"Unable to create directory " + targetSubdirectory, null));
							}
						}
						dest = new File(targetSubdirectory + sourceFile.getName());
					} else if (!InstallUtilities.isOsIdentifier(firstFolder)) {
						// Append the targetSubdirectory to the temporary directory
						relativePath = targetSubdirectory + FS + sourceFile.getName();
						targetSubdirectory = tempDirectoryPath + FS + targetSubdirectory;
						File absPathFile = new File(targetSubdirectory);
						absPathFile.mkdirs();
						dest = new File(targetSubdirectory + sourceFile.getName());
					}
					if (dest != null) {
						copy(sourceFile, dest);

						// also copy proddata defaults to their data location
						if ((installLocation == null) && (InstallUtilities.isProddataDefaults(relativePath))) {
							// On an update the data-location copy is staged in the temporary
							// directory as well, and it is written even if a copy already exists.
							relativePath = InstallUtilities.getDataPath(relativePath);
							dest = new File(tempDirectoryPath + FS + relativePath);
							copy(sourceFile, dest);
						}
					} // End if check for dest != null
				}
			}

			// Immediate files are applied only after every file is staged. A failure in staging
			// skips them entirely.
			installUpdateFiles();
		} catch (Exception ce) {
			logger.logp(Level.SEVERE, CLASS, METHOD, "Error occurred copying update data to temp directory.", ce);
			
			String tempPath = null;
			try {
				// Clean up the temp directory
				tempPath = getTemporaryDirectory();
				InstallUtilities.removeDirectory(tempPath);
			} catch (Exception e) {
				logger.logp(Level.SEVERE, CLASS, METHOD, "Unexpected exception cleaning up temp directory ''{0}''", new String[] {tempPath});
			}
			throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
				"Error occurred attempting to install non-plugin data", ce));
		} finally {
			// Clean up the extracted data
			cleanupNonPluginData();
		}
		
		logger.exiting(CLASS, METHOD);
	}

	/**
	 * Returns the non-plugin files of the feature, extracting them first if the feature is a jar
	 */
	private List getUpdateNonPluginData() throws CoreException {
		List files = null;

		// Determine whether the feature is jar/zipped or not.  If a jar, then unzip the necessary files.
		String featureUrl = super.feature.getURL().toString();
		// A jarred feature has its non-plug-in entries extracted from
		// "features/<id>_<version>/<entry>" into TEMP_DIRECTORY/<id>_<version> under the product
		// path.
		if (featureUrl.startsWith("jar:file:")) {
			String sourceZip = InstallUtilities.getFeatureArtifact(featureUrl);
			String targetPath = getProductPath() + FS + InstallConstants.TEMP_DIRECTORY + FS + feature.getVersionedIdentifier().toString();

			// Determine the full path of each non-plug-in file in the jar.  These will be in the form:
			//   features/<feature>_<version>/path....
			List entryNames = new LinkedList();
			for (int i = 0; i < nonPluginEntries.length; i++) {
				entryNames.add("features/" + feature.getVersionedIdentifier().toString() + "/" + nonPluginEntries[i].getIdentifier());
			}

			File targetDirectory = new File(targetPath);
			try {
				// Create the target directory, then extract the files.
				InstallUtilities.createDirectory(targetDirectory);
				files = InstallUtilities.extractFiles(sourceZip, entryNames, targetPath);
			} catch (IOException ioe) {			
				final String METHOD = "getUpdateNonPluginData";
				logger.logp(Level.SEVERE, CLASS, METHOD, "Unexpected error extracting information.", ioe);
	
				throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
						"An error occurred attempting to extract non-plugin data from the feature artifact for feature " +  feature.getVersionedIdentifier().toString(), ioe));
			} 
		} else if (featureUrl.startsWith("file:")) {
			String nonPluginDirectory = featureUrl;
    		files = new LinkedList();
		    		
			// Drop the last 4 characters of the feature identifier if it ends with ".jar" or ".zip"
			if (featureUrl.endsWith(".jar") || featureUrl.endsWith(".zip")) {
				nonPluginDirectory = featureUrl.substring(0, featureUrl.length() - 4);
			}

			// Dropping 5 characters removes the "file:" scheme: "file:/opt/f/foo_1.0" becomes
			// "/opt/f/foo_1.0".
			nonPluginDirectory = nonPluginDirectory.substring(5, nonPluginDirectory.length());
			File nonPluginFile = null;
			for (int i = 0; i < nonPluginEntries.length; i++) {
				nonPluginFile = new File(nonPluginDirectory + FS + nonPluginEntries[i].getIdentifier());
				files.add(nonPluginFile);
			}

		} else {
			// Any other URL scheme is rejected rather than guessed.
			throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
					"Unknown feature URL format, expecting either jar:file: or file: at beginning of feature: " + feature, null));
		}
		
		return files;
	}	

	private void cleanupNonPluginData() throws CoreException {
		// Clean up the temp directory
		String targetPath = getProductPath() + FS + InstallConstants.TEMP_DIRECTORY;
		
		File targetDirectory = new File(targetPath);		
		// This removes all of TEMP_DIRECTORY, not just this feature's subfolder.
		if (targetDirectory.exists()) {
			try {
				InstallUtilities.removeDirectory(targetPath);
			} catch (IOException ioe) {
				throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
					"Error cleaning up extracted non-plugin data for feature " + feature.getVersionedIdentifier().toString(), ioe));
			}
		}
	}
	
	/**
	 * Writes out information about the update being installed.
	 */
	private void logSummaryInformation()
	{
		final String METHOD = "logSummaryInformation";

		// The whole summary is built only when WARNING is loggable, and it is logged at WARNING so
		// it appears under default levels.
		if (logger.isLoggable(Level.WARNING)) {
			String NL = System.getProperty("line.separator"); 
			String INDENT = "   ";
			
			StringBuffer buffer = new StringBuffer("Install handler launched for feature installation or uninstallation.");
			
			buffer.append(NL);
			buffer.append(INDENT);
			buffer.append("Install handler for feature: ");
			buffer.append(feature.getVersionedIdentifier().toString());
			
			buffer.append(NL);
			buffer.append(INDENT);
			// type holds the handler action code passed to initialize; the mapping in this label
			// is what the log reports.
			buffer.append("Action type (install = 1, configure = 2, unconfigure = 3, uninstall = 4): ");
			buffer.append(String.valueOf(type));			

			buffer.append(NL);
			buffer.append(INDENT);
			buffer.append("Feature update URL: ");
			buffer.append(super.feature.getURL().toString());	
			
			buffer.append(NL);
			buffer.append(INDENT);
			buffer.append("Optional install location override: ");
			buffer.append(installLocation);	
			
			buffer.append(NL);
			buffer.append(INDENT);
			buffer.append("Update files backup location: ");
			buffer.append(getProductPath());
			buffer.append(FS);
			buffer.append(InstallConstants.UPDATEDATA_DIRECTORY);			
			
			buffer.append(NL);
			if ((nonPluginEntries == null) || (nonPluginEntries.length == 0)) {
				buffer.append(INDENT);
				buffer.append("Update contains no non-feature data.");

				buffer.append(NL);
			} else {
				for (int i = 0; i < nonPluginEntries.length; i++) {
					buffer.append(INDENT);
					buffer.append("Non-feature data file: ");
					buffer.append(nonPluginEntries[i].getIdentifier());
					
					buffer.append(NL);
				}					
			}
			
			String property = "twg.directory.root";
			buffer.append(INDENT);
			buffer.append("System property " + property + ": ");
			buffer.append(System.getProperty(property));
			buffer.append(NL);
			
			property = "lwi.install.dir";
			buffer.append(INDENT);
			buffer.append("System property " + property + ": ");
			buffer.append(System.getProperty(property));
			buffer.append(NL);
			
			property = "InstallDirectory";
			buffer.append(INDENT);
			buffer.append("System property " + property + ": ");
			buffer.append(System.getProperty(property));
			buffer.append(NL);

			property = "twg.lwi.root";
			buffer.append(INDENT);
			buffer.append("System property " + property + ": ");
			buffer.append(System.getProperty(property));
			buffer.append(NL);

			property = "os.name";
			buffer.append(INDENT);
			buffer.append("System property " + property + ": ");
			buffer.append(System.getProperty(property));
			buffer.append(NL);
			
			buffer.append(INDENT);
			buffer.append("OS type: ");
			buffer.append(InstallUtilities.getOSType()); 
			buffer.append(NL);
			
			logger.logp(Level.WARNING, CLASS, METHOD, buffer.toString());
		}
	}

	/**
	 * Installs any 'immediate' update files for the current feature.
	 */
	private void installUpdateFiles() throws CoreException {
		final String METHOD = "installImmediateFiles";
		logger.entering(CLASS, METHOD);
		
		String tempDirectory = getTemporaryDirectory();
		String backupDirectory = getBackupDirectory(feature);
		// Example: "<root>/<UPDATEDATA_DIRECTORY>/foo_1.0.immediate.properties". Uninstall reads
		// the same path back, so both must stay in step.
		String immediatePropertiesPath = getProductPath() + FS + InstallConstants.UPDATEDATA_DIRECTORY + FS + feature.getVersionedIdentifier().toString() + ".immediate.properties";
		File immediatePropertiesFile = new File(immediatePropertiesPath);
		
		// Manifest entries are merged before the executable jars are moved. Both append the paths
		// they install to the immediate properties file.
		installManifestEntries(immediatePropertiesFile, tempDirectory, backupDirectory);		
		installExecutableJars(immediatePropertiesFile, tempDirectory, backupDirectory);
		
		logger.exiting(CLASS, METHOD);
	}
	
	/**
	 * Performs rollback for 'immediate' non-feature data portion of update/uninstall.
	 */
	private void uninstallUpdateFiles() throws CoreException
	{
		final String METHOD = "uninstallUpdateFiles";
		logger.entering(CLASS, METHOD);

		String backupDirectory = getBackupDirectory(feature);
		List lines = getImmediateFiles(feature);
		
		for (Iterator iter = lines.iterator(); iter.hasNext();) {
			String currentPath = (String) iter.next();

			String relativePath = null;
			try {
				// Paths in the properties file are absolute. They are made relative to the product
				// path to find the matching backup under the feature's backup directory.
				relativePath = InstallUtilities.getRelativePath(getProductPath(), currentPath);
			} catch (IOException ioe) {
				logger.logp(Level.SEVERE, CLASS, METHOD, "Error resolving path " + currentPath, ioe);
				throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
					"Error attempting to locate files.", ioe));
			}
			
			// If this is a manifest entry, then perform unmerge on it
			if (isManifestEntry(relativePath)) {				
				String entryBackupPath = backupDirectory + FS + relativePath;	
				uninstallManifestEntry(currentPath, entryBackupPath);
			} else {

				// Delete the installed file
				File currentFile = new File(currentPath);
				// The installed file is deleted before the backup is renamed over it. renameTo
				// generally fails onto an existing target.
				deleteFile(currentFile);

				// Rename the backup
				String backupPath = backupDirectory + FS + relativePath;
				File backupFile = new File(backupPath);
				
				// Without a backup, the file was new to this update and simply stays deleted.
				if (backupFile.exists()) {
					boolean success = backupFile.renameTo(currentFile);
					
					if (!success) {
						throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
							"Non-plug-in update uninstall: unable to restore the backup file: " + backupPath, null));
					}
				}
			}
		}
		
		// Delete the properties file
		String propertiesPath = getProductPath() + FS + InstallConstants.UPDATEDATA_DIRECTORY + FS + feature.getVersionedIdentifier().toString() + ".immediate.properties";
		File propertiesFile = new File(propertiesPath);
		// The properties file is removed only after every listed file has been rolled back. A
		// failure earlier keeps it for a later attempt.
		deleteFile(propertiesFile);
		
		logger.exiting(CLASS, METHOD);
	}
	
	/**
	 * Called after an uninstall of an update.
	 * Removes matching install/uninstall pairs from the pending updates file and
	 * deletes the non-plugin data directories of the removed actions.
	 */
	private void cleanupInstallUninstallPair() throws CoreException {
		final String METHOD = "cleanupInstallUninstallPair";
				
		InstallPendingFile pendingUpdatesFile = new InstallPendingFile(getProductPath() + FS + InstallConstants.PENDING_UPDATES_FILE);
		try {
			// The actions removed from the pending file name the features whose staged data
			// directories are now obsolete.
			List removedActions = pendingUpdatesFile.cleanInstallUninstallPairs(getLogHandler());
			
			// Delete the contents of the non-plugin data directory
			for (int i = 0; i < removedActions.size(); i++) {
				
				InstallPendingFile.InstallAction removedAction = (InstallPendingFile.InstallAction) removedActions.get(i);
				String pendingNonPluginData = getProductPath() + FS + InstallConstants.UPDATEDATA_DIRECTORY + FS + removedAction.getFeature();
				// A missing staging directory is logged and skipped rather than treated as an
				// error.
				if (!(new File(pendingNonPluginData).exists())) {
					logger.logp(Level.SEVERE, CLASS, METHOD, "Unable to find non-plugin data directory " + pendingNonPluginData);
				} else {
					InstallUtilities.removeDirectory(pendingNonPluginData);
				}
			}
		} catch (IOException ioe) {
			logger.logp(Level.SEVERE, CLASS, METHOD, "An error occurred attempting to remove unnecessary install/rollback pairs.  Continuing.", ioe);
			
			throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
					"An error occurred attempting to remove pending non-plugin data for the feature " + feature.getVersionedIdentifier().toString(), ioe));
		}
	}

	/**
	 * Unmerge the installed manifest entry and re-merge its backed up predecessor, if any.
	 */
	private void uninstallManifestEntry(String manifestEntryPath, String backupEntryPath) throws CoreException
	{
		final String METHOD = "uninstallManifestEntry";		
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS, METHOD, "About to unmerge entry file: ''{0}''  File contents: "  + InstallConstants.NEWLINE + " ''{1}''", 
				new String[] { manifestEntryPath, getFileContents(manifestEntryPath) });
		}
		// Step 1. Unmerge the entry. If the unmerge fails, log the failure, but continue.
		try {
			// A failed unmerge is tolerated so the entry file and backup are still processed.
			manifestMerge(manifestEntryPath, true);
		} catch (CoreException ce) {
			logger.logp(Level.WARNING, CLASS, METHOD, "Warning: unmerge of " + manifestEntryPath + " failed, continuing.", ce);
		}

		// Step 2: Delete the entry file
		File manifestEntryFile = new File(manifestEntryPath);
		deleteFile(manifestEntryFile);
		
		// Step 3: Re-merge the backed up entry (if any) and delete the backup
		File backupFile = new File(backupEntryPath);
		
		if (backupFile.exists()) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS, METHOD, "About to re-merge previous entry file: ''{0}''  File contents: "  + InstallConstants.NEWLINE + " ''{1}''", 
					new String[] { backupEntryPath, getFileContents(backupEntryPath) });
			}
			
			// The re-merge of the previous entry is not tolerated; its failure propagates and the
			// backup is kept.
			manifestMerge(backupEntryPath, false);
			
			deleteFile(backupFile);
		}
	}

	/**
	 * Delete the specified file.
	 */
	private void deleteFile(File file) throws CoreException {
		// A file that is already absent counts as deleted. Only a failed delete of an existing
		// file raises an error.
		if (file.exists()) {
			boolean success = file.delete();
			
			if (!success) {
				throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
					"Unable to delete the file: " + file.getAbsolutePath(), null));
			}
		}
	}


	/**
	 * Returns the list of 'immediate' non-feature update files, if any, that need to be processed.
	 */
	private List getImmediateFiles(IFeature feature) throws CoreException
	{
		final String METHOD = "getImmediateFiles";
		
		String propertiesPath = getProductPath() + FS + InstallConstants.UPDATEDATA_DIRECTORY + FS + feature.getVersionedIdentifier().toString() + ".immediate.properties";
		File propertiesFile = new File(propertiesPath);
		
		// A missing properties file means no immediate files, and an empty list is returned.
		if (!propertiesFile.exists()) {
			return new LinkedList();
		}

		List result = null;
		
		try {
			result = InstallUtilities.readFile(propertiesFile);
		} catch (IOException ioe) {
			logger.logp(Level.SEVERE, CLASS, METHOD, "Error reading the properties file " + propertiesPath, ioe);
			throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
					"Error attempting to read the file " + propertiesPath, ioe));
		} 
					
		return result;
	}

	/**
	 * Indicates whether the file path indicates a kernel manifest entry or not
	 */
	private boolean isManifestEntry(String relativePath)
	{
		String entryBackupPath = InstallConstants.ENTRIES_BACKUP_DIRECTORY;
		
		// Normalize the file separators - to avoid failures if the paths use different separators.
		String normalizedPath = relativePath;
		// Both sides use "/" and the comparison ignores case, so "Entries\A.MF" and "entries/a.mf"
		// match a prefix of "entries".
		entryBackupPath = entryBackupPath.replace('\\', '/');	
		normalizedPath = normalizedPath.replace('\\', '/');	
		
		boolean result = false;
		if (normalizedPath.toLowerCase().startsWith(entryBackupPath.toLowerCase())) {
			result = true;
		}
		
		return result;
	}

	/** Returns the product installation location.  Will normally be the same as twg.directory.root.
	 *  Provided as an abstraction point for testcases.
	 */
	protected String getProductPath() {
		return System.getProperty("twg.directory.root");
	}

	/**
	 * Merges the entry file into the kernel manifest, or unmerges it from the kernel manifest.
	 * The entries backup directory is used as backup directory. A merge fails if a backup
	 * of the entry file already exists.
	 */
	protected void manifestMerge(String filename, boolean unmerge) throws CoreException {

		final String METHOD = "manifestMerge";
		logger.entering(CLASS, METHOD);
		
		// get the kernel path...
		IFeatureReference currentKernel = getFeatureVersion("com.ibm.usmi.kernel.USMIKernel.feature", InstallConstants.FEATURE_NEWEST, null);
		String kernelManifest = getKernelManifestPath(currentKernel.getFeature(null));

		String backupDir = getProductPath() + FS + InstallConstants.ENTRIES_BACKUP_DIRECTORY;
		
		File backupDirFile = new File(backupDir);
		if (!backupDirFile.exists()) {
			backupDirFile.mkdirs();
		}

		File entryFile = new File(filename);
		File backupManifest = new File(backupDir + FS + entryFile.getName());

		// Only a merge checks for an existing backup. An unmerge needs the backup to be present.
		if ((!unmerge) && (backupManifest.exists())) {
			throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
					"Error attempting to merge manifest file.  Backup " + backupDir + FS + entryFile.getName() + " already exists.", null));
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS, METHOD, "About to ''{0}'' manifest entry file ''{1}'' with the kernel manifest file ''{2}''.  Using entry backup directory: ''{3}", 
				new String[] {unmerge? "UNMERGE" : "MERGE", filename, kernelManifest, backupDir});
		}
		
		try {
			if (unmerge) {
				// ManifestUpdate uses backupDir in both directions, so merge and unmerge must use
				// the same directory.
				ManifestUpdate.unmergeManifest(kernelManifest, filename, backupDir);
			} else {
				ManifestUpdate.mergeManifest(kernelManifest, filename, backupDir);
			}
		} catch (MergeException me) {			
			throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
					"Error attempting to merge manifest entries.", me));
		}
		
		logger.exiting(CLASS, METHOD);
	}

	/**
	 * @param kernelFeature
	 *            The latest kernel feature
	 * @return the absolute path to the kernel manifest, built from the kernel plugin entry of the feature.
	 */
	protected String getKernelManifestPath(IFeature kernelFeature) {
		final String METHOD = "getKernelManifestPath";
		logger.entering(CLASS, METHOD, kernelFeature.getVersionedIdentifier().toString());
		
		IPluginEntry[] plugins = kernelFeature.getPluginEntries();
		IPluginEntry kernelPlugin = null;
		for (int i = 0; i < plugins.length; i++) {
			if ("com.ibm.usmi.kernel.USMIKernel".equals(plugins[i].getVersionedIdentifier().getIdentifier())) {
				kernelPlugin = plugins[i];
				break;
			}
		}
		// Example: "<root>/<USMIKERNEL_PLUGIN_PARENT>/<kernel
		// id>_<version>/<USMIKERNEL_MANIFEST>". The version comes from the kernel plug-in entry of
		// the highest kernel feature found.
		String path = getProductPath() + 
						FS + InstallConstants.USMIKERNEL_PLUGIN_PARENT + 
						FS + kernelPlugin.getVersionedIdentifier().toString() + 
						FS + InstallConstants.USMIKERNEL_MANIFEST;
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS, METHOD, "Path to kernel plugin associated with current feature: ''{0}''",  
				new String[] {path});	
		}
		
		return path;
	}

	private void installManifestEntries(File immediatePropertiesFile, String tempDirectory, String backupDirectory) throws CoreException
	{
		final String METHOD = "installKernelManifestEntries";
		logger.entering(CLASS, METHOD);
		
		// For each kernel manifest entry file, merge it in and record it in the properties file
		String newEntriesPath = tempDirectory + FS + InstallConstants.NEW_ENTRIES_DIRECTORY;		
		File newEntriesDirectory = new File(newEntriesPath);
				
		if (newEntriesDirectory.exists()) {
			File[] contents = newEntriesDirectory.listFiles();
			for (int i = 0; i < contents.length; i++) {
				
				File newEntryFile = contents[i];				
				
				// Ignore the copied files that aren't manifests
				if (newEntryFile.getName().toLowerCase().endsWith("mf")) {
					// Calculate the path to the existing entry file
					String existingEntriesPath = getProductPath() + FS + InstallConstants.ENTRIES_BACKUP_DIRECTORY;
					String existingEntryFilePath = existingEntriesPath + FS + newEntryFile.getName();
					
					// The entry is merged before it is recorded, so the properties file lists only
					// entries that merged.
					installManifestEntry(newEntryFile, existingEntryFilePath, backupDirectory);					
					
					try {
						InstallUtilities.appendFile(immediatePropertiesFile, existingEntryFilePath);
					} catch (IOException ioe) {
						throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
								"Unable to write to the non-plugin data properties file.", ioe));
					}
				}
			}			
			
			// Delete the new entries directory
			try {
				// The staged entries are removed once merged; the merged copies live in
				// ENTRIES_BACKUP_DIRECTORY.
				InstallUtilities.removeDirectory(newEntriesPath);
			} catch (IOException ioe) {
				throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
						"Unable to clean up merged entry files from " + newEntriesPath, ioe));
			}
		}
		
		logger.exiting(CLASS, METHOD);
	}
	
	private void installManifestEntry(File newEntryFile, String existingEntryFilePath, String backupDirectory) throws CoreException
	{
		final String METHOD = "installManifestEntry";
		
		String entryName = newEntryFile.getName();
		
		File existingEntriesFile = new File(existingEntryFilePath);
		// When an entry of the same name is already merged, it is copied into the feature's backup
		// directory first. uninstallManifestEntry re-merges it from there.
		if (existingEntriesFile.exists()) {
			
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS, METHOD, "About to unmerge existing entry file: ''{0}''  File contents: "  + InstallConstants.NEWLINE + " ''{1}''", 
					new String[] { existingEntryFilePath, getFileContents(existingEntryFilePath) });
			}
			
			// Step 1. Backup previous manifest entry 
			String backupEntryFilePath = backupDirectory + FS + InstallConstants.ENTRIES_BACKUP_DIRECTORY + FS + entryName; 	
			File backupEntryFile = new File(backupEntryFilePath);
			
			File existingEntryFile = new File(existingEntryFilePath);
			
			createDirectoryAndCopy(existingEntryFile, backupEntryFile);
			
			// Step 2. Unmerge previous manifest entry.
			manifestMerge(backupEntryFilePath, true);
		}
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS, METHOD, "About to merge new entry file: ''{0}''  File contents: "  + InstallConstants.NEWLINE + " ''{1}''", 
				new String[] { newEntryFile.getAbsolutePath(), getFileContents(newEntryFile.getAbsolutePath()) });
		}
		// Step 3. Install (merge) new manifest entry
		manifestMerge(newEntryFile.getAbsolutePath(), false);	
	}
	
	private String getFileContents(String file) {
		final String METHOD = "getFileContents";
		
		List lines = null;
		try {
			lines = InstallUtilities.readFile(new File(file));
		} catch (IOException e) {
			logger.logp(Level.SEVERE, CLASS, METHOD, "Unable to read contents of file.", e);
			// null is returned and only appears in FINE log output.
			return null;
		}
		
		Iterator iter = lines.iterator();
		StringBuffer buffer = new StringBuffer();
		
		while (iter.hasNext()) {
			buffer.append(iter.next());
			buffer.append(InstallConstants.NEWLINE);
		}
		
		return buffer.toString();
	}
	
	private void installExecutableJars(final File immediatePropertiesFile, String tempDirectory, String backupDirectory)
	{
		final String METHOD = "installExecutableJars";
		logger.entering(CLASS, METHOD);
		
		String exejarsPath = null;
		
		// On a server the executable jars sit below "lwi"; on an agent LWI install they are
		// directly under the root.
		if (isServer()) {
			exejarsPath = "lwi" + FS + InstallConstants.EXEJARS_DIRECTORY;
		} else {
			exejarsPath = InstallConstants.EXEJARS_DIRECTORY;
		}
		
		File exejarsTempDirectory = new File(tempDirectory + FS + exejarsPath); 
		if (exejarsTempDirectory.exists()) {
			
			// Records each moved file in the properties file
			InstallUtilities.ISimpleFileHandler handler = new InstallUtilities.ISimpleFileHandler() {
				// Each moved file is appended to the immediate properties file so
				// uninstallUpdateFiles can restore its backup. A write failure is logged and the
				// move goes on.
				public void handleFile(String file) {
					try {
						InstallUtilities.appendFile(immediatePropertiesFile, file);
					} catch (IOException e) {
						logger.logp(Level.SEVERE, CLASS, "handleFile", "Unable to write to properties file: " + file, e);
					}
				}
			};
			
			
			String sourcePath = getTemporaryDirectory() + FS + exejarsPath;
			String targetPath = getRootDirectory() + FS + exejarsPath;
			String backupPath = getBackupDirectory(feature) + FS + exejarsPath;
			
			try {
				// An IOException from the move is swallowed, so executable jar problems never fail
				// the update.
				InstallUtilities.moveDirectoryAndBackup(sourcePath, targetPath, backupPath, getLogHandler(), handler);
			} catch (IOException ioe) {
				// ignored
			}
			
		}
			
		logger.exiting(CLASS, "installExecutableJars");
	}
	
	private InstallUtilities.ISimpleLogger getLogHandler() {
		InstallUtilities.ISimpleLogger logHandler = new InstallUtilities.ISimpleLogger() {
			public void log(boolean error, String message) {
				if (error) {
					logger.logp(Level.SEVERE, CLASS, "log", message);
				} else if (logger.isLoggable(Level.INFO)) {
					logger.logp(Level.INFO, CLASS, "log", message);
				}
			}

			public void log(boolean error, String message, Throwable t) {
				logger.logp(Level.SEVERE, CLASS, "log", message);
			}
		};
		
		return logHandler;
	}

	/**
	 * @param featureParameter
	 *            The feature that needs a backup directory
	 * @return The backup directory of the feature.
	 */
	private String getBackupDirectory(IFeature featureParameter) {
		// Example: "<root>/<BACKUP_DIRECTORY>/foo_1.0". Each feature version gets its own backup
		// directory.
		return getProductPath() + FS + InstallConstants.BACKUP_DIRECTORY + FS + featureParameter.getVersionedIdentifier().toString();
	}

	/**
	 * @return false if the product root is an agent LWI install, otherwise true
	 */
	private boolean isServer() {
		final String METHOD = "isServer";
		logger.entering(CLASS, METHOD);

		String productRoot = getProductPath();

		if (InstallUtilities.isAgentLWI(productRoot)) {
			logger.exiting(CLASS, METHOD, Boolean.FALSE);
			return false;
		}
		logger.exiting(CLASS, METHOD, Boolean.TRUE);
		return true;

	}

	/**
	 * Gets the temporary directory for a specific feature (based on feature version).
	 */
	private String getTemporaryDirectory() {
		final String METHOD = "getTemporaryDirectory";
		logger.entering(CLASS, METHOD);

		String featureAndVersion = feature.getVersionedIdentifier().toString();		
		// Example: "<root>/<UPDATEDATA_DIRECTORY>/foo_1.0". This is also the directory
		// cleanupInstallUninstallPair removes for paired actions.
		String result = getProductPath() + FS + InstallConstants.UPDATEDATA_DIRECTORY + FS + featureAndVersion;
		
		logger.exiting(CLASS, METHOD);

		return result;
	}

	/**
	 * Writes the feature update information to a pending updates file for use in
	 * future rollback operations.
	 */
	private void writePendingUpdatesFile() throws CoreException {
		final String METHOD = "writePendingUpdatesFile";
		logger.entering(CLASS, METHOD);
		
		String pendingUpdatesFile = getProductPath() + FS + InstallConstants.PENDING_UPDATES_FILE;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS, METHOD, "Writing to pending updates file: ''{0}''", new String[] { pendingUpdatesFile });
		}
		InstallPendingFile file = new InstallPendingFile(pendingUpdatesFile);
		String target = null;
		
		// The recorded target is the install location override when one is set, otherwise the
		// product path.
		if (installLocation != null) {
			target = installLocation;
		} else {
			target = getProductPath();
		}

		try {
			// The same method records install and uninstall; type tells them apart in the pending
			// file.
			file.addFeatureUpdate(feature, type, target);
		} catch (IOException ioe) {
			logger.logp(Level.SEVERE, CLASS, METHOD, "Unable to write to the pending updates file.", ioe);
			throw new CoreException(new Status(Status.ERROR, "Non-plugin data install handler", 0,
					"Error occurred trying to add entries to the pending-updates.txt file.", ioe));
		}

		logger.exiting(CLASS, METHOD);
	}

	/**
	 * Searches the configured sites for a version of the given feature.
	 * 
	 * @param versionType 0 - highest version, 1 - highest version lower than the comparison feature's version,
	 *       2 - lowest version
	 */
	protected IFeatureReference getFeatureVersion(String featureID, int versionType, IFeature comparisonFeature) throws CoreException {
		IFeatureReference match = null;
		PluginVersionIdentifier comparisonVersion = null;
		
		if (comparisonFeature != null) {
			comparisonVersion = comparisonFeature.getVersionedIdentifier().getVersion();
		}		

		// Get a reference to the Local Site Manager and find the default local site
		ILocalSite lsite = SiteManager.getLocalSite();

		// Get the currently committed install configuration
		IInstallConfiguration installConfiguration = lsite.getCurrentConfiguration();

		// Retrieve the configured sites in the current installation configuration
		IConfiguredSite[] sites = installConfiguration.getConfiguredSites();

		for (int i = 0; i < sites.length; i++) {

			// Get the ith configured site
			IConfiguredSite site = sites[i];

			// Retrieve the features on the current site
			IFeatureReference[] references = site.getFeatureReferences();

			for (int j = 0; j < references.length; j++) {

				// Get the jth feature reference
				IFeatureReference found = references[j];
				String foundID = found.getVersionedIdentifier().getIdentifier();

				if (foundID.equals(featureID)) {
					PluginVersionIdentifier foundVersion = found.getVersionedIdentifier().getVersion();
					
					switch (versionType) {
						case InstallConstants.FEATURE_NEWEST:
							// A break inside the if leaves the switch, so the first match is taken
							// without comparison.
							if (match == null) {
								match = found;
								break;
							}
							
							if (foundVersion.isGreaterThan(match.getVersionedIdentifier().getVersion())) {
								match = found;
							}
							break;
						case InstallConstants.FEATURE_PREVIOUS:
							// FEATURE_PREVIOUS reads comparisonVersion, so it requires a non-null
							// comparisonFeature.
							if (comparisonVersion.isGreaterThan(foundVersion)) {
								if (match == null) {
									match = found;
									break;
								}
								
								if (foundVersion.isGreaterThan(match.getVersionedIdentifier().getVersion())) {
									match = found;
								}
							}
							break;
						case InstallConstants.FEATURE_BASE:
							if (match == null) {
								match = found;
								break;
							}
							
							// Lowest version: the match is replaced when it is greater than the
							// found version.
							if (match.getVersionedIdentifier().getVersion().isGreaterThan(foundVersion)) {
								match = found;
							}
							break;
						default: {
							
						}
					} // End switch
				}
			} // End for(j...)
		} // End for(i..)

		// null is returned when no configured site has the feature or none qualifies. Callers here
		// dereference the result directly.
		return match;
	}

	/**
	 * Creates the parent directory of the target file, then copies the source file to the target file. 
	 */
	protected void createDirectoryAndCopy(File sourceFile, File targetFile) throws CoreException {
		try {
			// The parent directory is created first because the copy does not create directories.
			InstallUtilities.createDirectory(targetFile.getParentFile());
		} catch (IOException ioe) {
			throw new CoreException(new Status(IStatus.ERROR, "Non-plugin data install handler", 0,
					"Error creating directory to hold target file: " + targetFile.getParentFile().getAbsolutePath(), ioe));
		}

		try {
			InstallUtilities.copyFile(sourceFile, targetFile);
		} catch (IOException ioe) {
			throw new CoreException(new Status(IStatus.ERROR, "Non-plugin data install handler", 0,
					"Error copying file '" + sourceFile + "' to location '" + targetFile + "'", ioe));
		}
	}

	/**
	 * Returns the directory into which the non-plug-in data is first copied: the temporary
	 * directory for an update, otherwise the install location override or the product path.
	 * 
	 * @return location into which non-plug-in data should be copied or uncompressed
	 */
	protected String getInitialDirectory() {
		
		String result = null;
		
		// There is only a temporary directory if it is an update to an existing non-plug-in data feature.
		if (update) {
			// An update stages into the per-version temporary directory, matching
			// copyAllToTempDir.
			result = getTemporaryDirectory();
		} else if (installLocation != null) {
			result = installLocation;			
		} else {
			result = getProductPath();
		}
		
		return result;
	}

}
