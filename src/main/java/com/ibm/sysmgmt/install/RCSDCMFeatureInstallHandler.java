package com.ibm.sysmgmt.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

/**
 * <pre>
 *  This class is an install handler that is used to update the database.properties file
 *  when the RCS/DCM feature is configured.
 * 
 * </pre>
 */
public class RCSDCMFeatureInstallHandler extends InstallHandler {
	
	private final String CLASSNAME = RCSDCMFeatureInstallHandler.class.getName();
	
	public void completeConfigure() throws CoreException {
		final String method = "completeConfigure";

        logger.entering(CLASSNAME, method);

        // The ui_read settings are written first. updateDB2MaxOpenPreparedStatements then reloads
        // the file, so it sees those settings and can rewrite them as well.
        updateDatabasePropertiesConfig();
        updateDB2MaxOpenPreparedStatements();
        
        logger.exiting(CLASSNAME, method);
		
	}

   public void completeUnconfigure() throws CoreException {
		// Nothing to do on unconfigure.
	}

	/**
	 * If the database properties have not yet been updated with the RCS settings, 
	 * update them now.  This requires 2 steps:  first, add a ui_read setting for each
	 * RCS setting, then change the maxActive and maxIdle levels in the ui_read set.
	 * 
	 * @throws CoreException
	 */
	private void updateDatabasePropertiesConfig() throws CoreException {
		final String method = "updateDatabasePropertiesConfig";
		
        logger.entering(CLASSNAME, method);

        Properties props = new Properties();
        File dbPropFile = loadProps(props);

        if(dbPropFile != null) {
            boolean foundUIReadSettings = false;
            Map uiReadSettings = new HashMap();
            
        	// Collect a ui_read entry for each rcs setting, stopping once a ui_read setting is found.
        	Iterator it = props.keySet().iterator();
        	// The loop exits as soon as any ui_read key is found. That key makes the update count
        	// as already applied, and the whole batch is discarded, so running configure again
        	// does not duplicate or overwrite the settings.
        	while(it.hasNext() && !foundUIReadSettings) {
        		String key = (String) it.next();
        		String value = props.getProperty(key);
        		
        		if(key.startsWith("ui_read")) {
        			foundUIReadSettings = true;
        		}

        		if(key.startsWith("rcs")) {
        			// Create a new entry, replacing the rcs prefix with ui_read.
        			int dotSpot = key.indexOf(".");
        			// Everything after the first dot is kept. For example, "rcs.maxActive" becomes
        			// "ui_read.maxActive", and "rcs.a.b" becomes "ui_read.a.b".
        			String variable = key.substring(dotSpot+1).trim();

        			// Now, if we're looking at the the maxActive or maxIdle setting, update the value
        			// for the ui_read key as well.
        			if(variable.equalsIgnoreCase("maxActive") || variable.equalsIgnoreCase("maxIdle")) {
        				// For the ui_read set, maxActive and maxIdle are forced to 3; every other
        				// value is copied unchanged from its rcs key.
        				value = "3";
        			}

        			uiReadSettings.put("ui_read." + variable, value);        		  
        		} // close if we're looking at rcs* setting
        	} // looking through properties for existing RCS settings
        	
        	if(!foundUIReadSettings) {
        		props.putAll(uiReadSettings);
        		rewritePropertiesFile(props, dbPropFile);
        	}
        } // we found the database.properties file, so we must now manipulate it.
        
        logger.exiting(CLASSNAME, method);
	}
	
	private void updateDB2MaxOpenPreparedStatements() throws CoreException {
		final String method = "updateDB2MaxOpenPreparedStatements";
		
        logger.entering(CLASSNAME, method);

        Properties props = new Properties();
        File dbPropFile = loadProps(props);
        boolean isDB2 = false;
        
        Map updatedSettings = new HashMap();
        
        if(dbPropFile != null) {
            Iterator it = props.keySet().iterator();
            while(it.hasNext()) {
            	String key = (String) it.next();
            	String value = props.getProperty(key);
            	
            	
            	// Only a value that names the DB2 provider class marks the file as DB2. Without
            	// it, nothing is written, even when maxOpenPreparedStatements keys are present.
            	if(value != null && value.indexOf("com.ibm.lwi.database.providers.DB2Provider") != -1) {
            		isDB2 = true;
            	}
            	
            	if(key != null && key.endsWith("maxOpenPreparedStatements")) {
            		// Every key ending in maxOpenPreparedStatements is set to 1344, whatever its
            		// group prefix.
            		updatedSettings.put(key,  "1344");
            	}
            	            	
            }
        }
        
        if(isDB2) {
        	props.putAll(updatedSettings);
        	rewritePropertiesFile(props, dbPropFile);
        }

        logger.exiting(CLASSNAME, method);
	}
	
	private File loadProps(Properties props) {
		final String method = "loadProps";

        String FS = InstallConstants.FS;

    	String dbPropPath = getProductPath() + FS + "lwi" + FS + "conf" + FS + "overrides" + FS + "database.properties";
        File dbPropFile = new File(dbPropPath);
        if(!dbPropFile.exists() || !dbPropFile.isFile()) {
        	String msg = "Error locating database.properties file: " + dbPropPath;
        	logger.logp(Level.SEVERE, CLASSNAME, method, msg);
        	// Returning null tells both callers to skip their update without raising an error.
        	return null;
        }
        else {
        	try {
        		FileInputStream in = new FileInputStream(dbPropFile);
        		try {
        			props.load(in);
        		} finally {
        			in.close();
        		}
			} catch (FileNotFoundException e) {
				String msg = "Error locating database.properties file: " + dbPropPath;
	        	logger.logp(Level.SEVERE, CLASSNAME, method, msg, e);
	        	// When loading fails, null is returned as for a missing file, so the caller does not
	        	// rewrite the file from a partial load.
	        	return null;
			} catch (IOException e) {
				String msg = "Error loading database.properties file: " + dbPropPath;
	        	logger.logp(Level.SEVERE, CLASSNAME, method, msg, e);
	        	return null;
			}
        }

        // A file that exists but contains no properties is treated like a missing file.
        if(props.isEmpty()) {
        	return null; // Signal that there was a problem.
        }
        else {
        	return dbPropFile;
        }
	}

	private void rewritePropertiesFile(Properties props, File dbPropFile) throws CoreException {
		final String method = "rewritePropertiesFile";
		
		// Delete the existing file.
        dbPropFile.delete();
    	
    	// Now, re-write the database.properties file.
        String FS = InstallConstants.FS;
    	String dbPropPath = getProductPath() + FS + "lwi" + FS + "conf" + FS + "overrides" + FS + "database.properties";
        dbPropFile = new File(dbPropPath);

        try {
        	FileWriter fw = new FileWriter(dbPropFile);
        	PrintWriter pw = new PrintWriter(fw);

        	// Sorting by key keeps each group, meaning the text before the first dot, together. A
        	// blank line is written whenever the group changes, and one blank line is always
        	// written first.
        	SortedMap m = new TreeMap(props);
        	String lastKey = null;

        	// Now, go through an write the settings out..  Using a TreeMap, the keys 
        	// for database.properties values will be sorted alphabetical, where the 
        	// segment of the property before the "." serves as the group.  The sorting
        	// will allow us to separate groups of properties with a blank line.
        	Iterator it = m.keySet().iterator();
        	while(it.hasNext()) {
        		String key = (String) it.next();
        		String value = (String) m.get(key);
        			
        		String nextKey = key.split("\\.")[0];
        		if(lastKey == null || !lastKey.equalsIgnoreCase(nextKey)) {
        			pw.println();
        		}
        		lastKey = nextKey;
        			
        		// Each line is written as "key = value". A backslash is doubled, so that loading
        		// the file gives the same value; other special characters go out as they are.
        		pw.println(key.replace("\\", "\\\\") + " = " + value.replace("\\", "\\\\"));
        	}
    		pw.close();
    		fw.close();
    		// PrintWriter does not throw on a failed write; it reports it through checkError.
    		if (pw.checkError()) {
    			throw new IOException("Error writing to database.properties file: " + dbPropPath);
    		}
        } catch (IOException e) {
        	logger.logp(Level.SEVERE, CLASSNAME, method, "Error writing to database.properties file: " + dbPropPath, e);
        	throw new CoreException(new Status(Status.ERROR, "RCS/DCM feature install handler", 0, "Error writing to database.properties file: " + dbPropPath, e));
        }
	}

}
