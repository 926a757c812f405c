package com.ibm.sysmgmt.install;

import java.io.File;

/**
 * Contains constants for use by the installer.
 * All Fields in this class that are of a
 * primitive type are constant and can be
 * accessed without synchronizing.
 */
public final class InstallConstants
{
    /**
     * Private so the class is only a holder of static constants and is never instantiated.
     */
    private InstallConstants()  {}

    /** The platform-dependent file separator (ex: "/") **/
    public static final String FS = File.separator;

    /** The platform-dependent line separator **/
    public static final String NEWLINE = System.getProperty("line.separator");

    /** The directory where data files are stored */
    public static final String DATA_DIRECTORY = "data";

    /** The directory where the installer's update data is stored. It contains
     * the backup, temporary and kernel manifest directories as well as the
     * pending updates file.
     */
    public static final String UPDATEDATA_DIRECTORY = "proddata" + FS + "updatedata";

    /** The backup subdirectory **/
    public static final String BACKUP_DIRECTORY = UPDATEDATA_DIRECTORY + FS + "backup";

    /** The path to the log file to be used by the installer, relative to the product home directory **/
    public static final String LOG_FILE = "log" + FS + "updateinstaller.log";

    /** The path to the marker file used to indicate that debug information should be displayed **/
    public static final String DEBUG_MARKER_FILE = "log" + FS + "updateinstaller.debug";

    /** The path to the file used by the installer to keep track of updates that have been installed but not
     *  completely processed. **/
    public static final String PENDING_UPDATES_FILE = UPDATEDATA_DIRECTORY + FS + "pending-updates.txt";

    /** The directory where the new feature entries will be stored. */
    public static final String NEW_ENTRIES_DIRECTORY = "proddata" + FS + "mfmerge";

    /** The directory where the old feature entries will be stored. */
    public static final String ENTRIES_BACKUP_DIRECTORY = "proddata" + FS + "manifest";

    /** The installer's temporary directory **/
    public static final String TEMP_DIRECTORY = UPDATEDATA_DIRECTORY + FS + "temp";

    /** The directory for storing kernel manifest backups **/
    public static final String KERNELMANIFEST_DIRECTORY = UPDATEDATA_DIRECTORY + FS + "kernelmanifest";

    /** The directory where restart handler jar files will be stored **/
    public static final String RESTART_HANDLER_DIRECTORY = "proddata" + FS + "restarthandler";

    /** The directory where restart handler jar files will be stored temporarily while being checked **/
    public static final String RESTART_HANDLER_TEMP_DIRECTORY = "tempdata" + FS + "restarthandler";

    /** The exejars directory, relative to the product home directory **/
    public static final String EXEJARS_DIRECTORY = "conf" + FS + "exejars";

    /** The file that indicates the install is running from an agent location **/
    public static final String AGENT_INDICATOR_FILE = "conf" + FS + "overrides" + FS + "agent.path";

    /** The suffix for a .properties file **/
    public static final String PROPERTIES_FILE_SUFFIX = ".properties";
    /**
     * Ends with PROPERTIES_FILE_SUFFIX as well, so a check for ".properties" alone also matches
     * these names; test for this longer suffix first when the two must be told apart.
     */
    public static final String IMMEDIATE_PROPERTIES_FILE_SUFFIX = ".immediate.properties";

    /** The suffix for a .jar file **/
    public static final String JAR_SUFFIX = ".jar";

    /** The suffix for a .zip file **/
    public static final String ZIP_SUFFIX = ".zip";

    /** The suffix for a .MF (manifest) file **/
    public static final String MANIFEST_SUFFIX = ".MF";

    /** The name of a manifest file within a jar **/
    public static final String MANIFEST_MF = "MANIFEST.MF";

    /** The suffix for a .class file **/
    public static final String CLASS_SUFFIX = ".class";

    /** The property used to found the lwi home directory **/
    public static final String LWI_HOME_PROPERTY = "lwi.install.dir";

    /**
     * Alternate properties used to find the lwi home directory.
     */
    public static final String LWI_HOME_PROPERTY_ALTERNATE1 = "InstallDirectory";
    /**
     * Alternate names for the home directory property, kept separate from LWI_HOME_PROPERTY so
     * each can be looked up in turn when the primary one is not set.
     */
    public static final String LWI_HOME_PROPERTY_ALTERNATE2 = "twg.lwi.root";

    /** The name of the logger to be used with this class **/
    public static final String LOGGER_NAME = InstallConstants.class.getPackage().getName();

    /** The string to use to represent 'install' operations **/
    public static final String INSTALL_ACTION = "INSTALL";

    /** The string to use to represent 'uninstall' or 'rollback' operations **/  
    public static final String UNINSTALL_ACTION = "UNINSTALL";

    /** The UTF-8 character set **/
    public static final String UTF_8_CHARSET = "UTF-8";

    /** The directory name prefix for AIX **/
    public static final String AIX_PATH_PREFIX = "aix";

    /** The directory name prefix for Linux **/
    public static final String LINUX_PATH_PREFIX = "linux";

    /** The directory name prefix for Windows **/
    public static final String WINDOWS_PATH_PREFIX = "windows";

    /** The directory name prefix for common files **/
    public static final String COMMON_PATH_PREFIX = "common";

    /** The proddata prefix **/
    public static final String PRODDATA_PREFIX = "proddata/defaults/";

    /** The prefix for identifying a zipped feature **/
    public static final String ZIPPED_FEATURE_PREFIX = "jar:file:";

    /** The prefix for identifying an unzipped feature **/
    public static final String UNZIPPED_FEATURE_PREFIX = "file:";

    /**
     * The feature ID for the hardcoded USMiKERNEL feature during early
     * initialization.
     **/
    public static final String USMIKERNEL_FEATURE_ID = "com.ibm.usmi.kernel.USMIKernel.feature"; //$NON-NLS-1$

    /**
     * The plugin ID for the USMiKERNEL plugin feature during early
     * initialization.
     **/
    public static final String USMIKERNEL_PLUGIN_ID = "com.ibm.usmi.kernel.USMIKernel"; //$NON-NLS-1$

    /** The directory containing the USMiKERNEL plugin, relative to the product home directory. **/
    public static final String USMIKERNEL_PLUGIN_PARENT = "lwi" + FS + "runtime" + FS + "USMiMain" + FS + "eclipse" + FS + "plugins";

    /** The path for the manifest file inside the USMIKernel jar **/
    public static final String USMIKERNEL_MANIFEST = "META-INF" + FS + "MANIFEST.MF";

    /** The suffic for kernel manifest backups **/
    public static final String KERNELMANIFEST_BACKUP_SUFFIX = ".MANIFEST.MF";

    /** The USMiKERNEL feature ID with version 1.0.0.2 **/
    public static final String USMIKERNEL_FEATURE_ID_1002 = "com.ibm.usmi.kernel.USMIKernel.feature_1.0.0.2"; //$NON-NLS-1$

    /** Indicates the newest version of the USMiKernel feature **/
    public static final int FEATURE_NEWEST = 0;

    /** Indicates the previous version of the USMiKernel feature **/
    public static final int FEATURE_PREVIOUS = 1;

    /** Indicates the initial version of the USMiKernel feature shipped with the image **/
    public static final int FEATURE_BASE = 2;

    /** Provide the name of the override files to copy **/
    public static final String[] OVERRIDE_FILE_LIST = {"data/snmp/snmpdevice/*.*", "data/directormap/*.*", "data/msgRegistries/*.*"};

    /** The full path of the lwideploy.jar, relative to the product home directory **/
    public static final String LWI_DEPLOY_JAR = "lwi" + FS + "runtime" + FS + "core" + FS + "rcp" + FS + "eclipse" + FS + "plugins" + FS + "com.ibm.lwi.deployment_7.1.1.0-LWI" + FS + "lwideploy.jar";

    /** The full path of the liblwisecurity.windows.x64.dll, relative to the product home directory **/
    public static final String LWI_DLL_2 = "lwi" + FS + "native" + FS + "liblwisecurity.windows.x64.dll";

    /** The full path of the liblwisecurity.windows.x86.dll, relative to the product home directory **/
    public static final String LWI_DLL_1 = "lwi" + FS + "native" + FS + "liblwisecurity.windows.x86.dll";

    /** Prefix used to identify actions of type overwrite */
    public static final String PREFIX_OVERWRITE = "overwrite";

    /** The string used to indicate the common platform **/
    public static final String OS_COMMON = "common";

    /** The string used to indicate Windows platform **/
    public static final String OS_WINDOWS = "windows";

    /** The string used to indicate Windows 32-bit platform **/
    public static final String OS_WINDOWS32 = "windows32";

    /** The string used to indicate Windows 64-bit platform **/
    public static final String OS_WINDOWS64 = "windows64";

    /** The string used to indicate Linux platform **/
    public static final String OS_LINUX = "linux";

    /** The string used to indicate xLinux platform **/
    public static final String OS_XLINUX = "xlinux";

    /** The string used to indicate xLinux-32 platform **/
    public static final String OS_XLINUX32 = "xlinux32";

    /** The string used to indicate xLinux-64 platform **/
    public static final String OS_XLINUX64 = "xlinux64";

    /** The string used to indicate pLinux platform **/
    public static final String OS_PLINUX = "plinux";

    /** The string used to indicate zLinux platform **/
    public static final String OS_ZLINUX = "zlinux";

    /** The string used to indicate AIX platform **/
    public static final String OS_AIX = "aix";

    /** The string used to indicate IBMi platform **/
    public static final String OS_IBMI = "ibmi";
    
    /** The string used to indicate IBMi OS name */
    public static final String OS_NAME_OS400 = "os/400";
    
    /** The system property holding the OS name */
    public static final String SYSTEM_PROPERTY_OS_NAME = "os.name";
    
    /** The system property holding the OS architecture */
    public static final String SYSTEM_PROPERTY_OS_ARCH = "os.arch";
    
    /** The restart handler attribute in the feature manifest */
    public static final String MANIFEST_PROPERTY_RESTART_HANDLER = "Restart-Handler";

    /** The (C) IBM_COPYRIGHT_STATEMENT **/
    public static final String IBM_COPYRIGHT_STATEMENT = "(C) Copyright IBM Corp. 2008.";    
}
