package com.ibm.sysmgmt.install;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IInstallHandler;

/**
 * Manages the Pending Updates File.  The Pending Updates File records any
 * updates that have been installed, but for which the processing of the
 * updates have not yet completed.
 *
 */
public class InstallPendingFile
{
    /**
     * Same statement as InstallConstants.IBM_COPYRIGHT_STATEMENT, held locally so the class
     * carries it without the other class.
     */
    static final String COPYRIGHT = "(C) Copyright IBM Corp. 2008.";
    /**
     * Class name passed to logp, entering and exiting so log records name this class as the
     * source.
     */
    private static final String CLASS = InstallPendingFile.class.getName();
    /**
     * One static lock shared by every instance, so two objects built for the same path still
     * serialize reads, appends and deletes of that file.
     */
    private static final Object SYNC_POINT = new Object();

    /**
     * Every operation acts on this file; the constructor expects an absolute path, and
     * checkFileExists needs a parent directory, so a bare file name with no parent would fail
     * there.
     */
    private File m_pendingUpdatesFile = null;
    /**
     * Shares the package-wide installer logger named by InstallConstants.LOGGER_NAME.
     */
    private Logger m_logger = Logger.getLogger(InstallConstants.LOGGER_NAME);

    /**
     * Creates a new InstallPendingFile object for the specified Pending Updates File.
     * @param absoluteFilePath The absolute path to the Pending Updates File
     */
    public InstallPendingFile(String absoluteFilePath)
    {
        m_pendingUpdatesFile = new File(absoluteFilePath);
    }

    /**
     * Adds an entry to the Pending Updates File to indicate that the specified action
     * was processed during the update process.
     * @param feature
     * @param handlerAction The integer action type (4 for uninstall, any other value for install).
     * @param targetDirectory The absolute path of the target directory for dropin plugins,
     *                        or null for any other feature type.
     * @throws IOException If an error occurs writing the file
     */
    public void addFeatureUpdate(IFeature feature, int handlerAction, String targetDirectory) throws IOException
    {
        // The versioned identifier text is what is recorded, so the later pairing and lookups
        // compare feature name plus version.
        String featureVersionString = feature.getVersionedIdentifier().toString();
        addFeatureUpdate(featureVersionString, handlerAction, targetDirectory);
    }

    /**
     * Adds an entry to the Pending Updates File to indicate that the specified action
     * was processed during the update process.
     * @param featureVersionString The name of the feature, including the version number
     * @param handlerAction The integer action type (4 for uninstall, any other value for install).
     * @param targetDirectory The absolute path of the target directory for dropin plugins,
     *                        or null for any other feature type.
     * @throws IOException If an error occurs writing the file
     */
    public void addFeatureUpdate(String featureVersionString, int handlerAction, String targetDirectory) throws IOException
    {
        String METHOD = "addFeatureUpdate";
        m_logger.entering(CLASS, METHOD);

        // Creating the file and appending the line are held under one lock so a concurrent delete
        // or rewrite cannot fall between them.
        synchronized(SYNC_POINT)
        {
            // Creates the parent directories and an empty file first, so the first entry can be
            // appended to a file that did not yet exist.
            checkFileExists(m_pendingUpdatesFile);

            String updateLine = buildPendingUpdateEntry(featureVersionString, handlerAction, targetDirectory);
            if (m_logger.isLoggable(Level.FINE))
            {
                // The line is passed as a parameter so the quotes, doubled for MessageFormat,
                // surround the entry in the log text.
                m_logger.logp(Level.FINE, CLASS, METHOD, "About to add this entry to the pending updates file: ''{0}''", new String[] {updateLine});
            }

            try
            {
                InstallUtilities.appendFile(m_pendingUpdatesFile, updateLine);
            }
            catch (IOException e)
            {
                // Logged here and rethrown so the caller still sees the failure and can stop the
                // update.
                m_logger.logp(Level.SEVERE, CLASS, METHOD, "Error occurred writing to the pending updates file: ", e);
                throw e;
            }
        }

        m_logger.exiting(CLASS, METHOD);
    }

    /**
     * Adds an entry to the Pending Updates File for each action in the provided List.
     * @param actions The actions to write to the file.
     * @throws IOException If an error occurs writing the file
     */
    private void addFeatureUpdates(List actions) throws IOException
    {
        // Each entry goes through addFeatureUpdate, so every line takes the lock and the existence
        // check on its own rather than the list as one unit.
        Iterator iterator = actions.iterator();
        while (iterator.hasNext())
        {
            InstallAction action = (InstallAction)iterator.next();
            addFeatureUpdate(action.getFeature(), action.getActionType(), action.getTargetDirectory());
        }
    }

    /**
     * Builds a Pending Updates File line entry for the specified values
     * @param featureVersionString The name of the feature, including the version number
     * @param handlerAction The integer action type (4 for uninstall, any other value for install).
     * @param targetDirectory The absolute path of the target directory for dropin plugins,
     *                        or null for any other feature type.
     * @return The line entry
     */
    private String buildPendingUpdateEntry(String featureVersionString, int handlerAction, String targetDirectory)
    {
        // Only 4 maps to UNINSTALL; any other value, including 0 or a negative number, is written
        // as INSTALL.
        String actionString = null;
        if (handlerAction == IInstallHandler.HANDLER_ACTION_UNINSTALL)
            actionString = InstallConstants.UNINSTALL_ACTION;
        else
            actionString = InstallConstants.INSTALL_ACTION;

        String line = null;
        // Format is feature:ACTION or feature:ACTION:directory, e.g. "a.b.c_1.0.0:INSTALL:/opt/x".
        // getInstallActions splits on the first two colons only, so the directory may itself
        // contain colons, but the feature string must not.
        if (targetDirectory == null)
            line = featureVersionString + ':' + actionString;
        else
            line = featureVersionString + ':' + actionString + ':' + targetDirectory;
        return line;
    }

    /**
     * Ensures the specified file exists, creating it if necessary.
     * @param file The file to check
     * @throws IOException If an error occurs creating the file
     */
    private void checkFileExists(File file) throws IOException
    {
        boolean success = false;
        File parent = file.getParentFile();
        // A parent of null, from a path without a directory part, would throw NullPointerException
        // here.
        if (!parent.exists())
        {
            success = parent.mkdirs();
            if (!success)
                throw new IOException("Unable to create directories for path: " + parent.getCanonicalPath());
        }

        if (!file.exists())
        {
            // A false result when the file was created by someone else between the check and this
            // call is also reported as a failure.
            success = file.createNewFile();
            if (!success)
                throw new IOException("Unable to create pending updates file with the path: " + file.getCanonicalPath());
        }
    }

    /**
     * Gets the List of InstallAction objects that represent the unprocessed actions
     * found in the Pending Updates File.
     * @return A List of InstallAction objects
     * @throws IOException If an error occurs processing the Pending Updates File
     */
    public List getInstallActions() throws IOException
    {
        List result = new LinkedList();
        InstallAction action = null;

        synchronized(SYNC_POINT)
        {
            // A missing file means nothing is pending; an empty list is returned rather than an
            // exception.
            if (!m_pendingUpdatesFile.exists())
                return result;

            List lines = InstallUtilities.readFile(m_pendingUpdatesFile);
            Iterator iter = lines.iterator();
            boolean pathIncluded;
            String line, feature, actionString, path;
            int featureEnd, actionEnd, actionType;

            while (iter.hasNext())
            {
                line = (String)iter.next();
                // A line with no colon gives -1 here and substring(0, -1) below throws
                // StringIndexOutOfBoundsException, so every line, blank ones too, must hold at
                // least one colon.
                featureEnd = line.indexOf(':');
                actionEnd = line.indexOf(':', featureEnd + 1);
                pathIncluded = false;
                // actionEnd can only be -1 or greater than featureEnd, so a positive value means a
                // third field holding the target directory is present.
                if (actionEnd > 0)
                    pathIncluded = true;

                feature = line.substring(0, featureEnd);
                actionString = null;
                if (pathIncluded)
                    actionString = line.substring(featureEnd + 1, actionEnd);
                else
                    actionString = line.substring(featureEnd + 1);

                // 1 = install, 4 = uninstall, 0 for an unrecognised action string
                actionType = 0;
                // Only the exact strings written by buildPendingUpdateEntry are recognised;
                // anything else stays 0, which InstallAction treats as an install but
                // removeInstallUninstallPair will not pair.
                if (InstallConstants.INSTALL_ACTION.equals(actionString))
                {
                    actionType = IInstallHandler.HANDLER_ACTION_INSTALL;
                }
                else if (InstallConstants.UNINSTALL_ACTION.equals(actionString))
                {
                    actionType = IInstallHandler.HANDLER_ACTION_UNINSTALL;
                }

                path = null;
                if (pathIncluded)
                    path = line.substring(actionEnd + 1);

                action = new InstallAction(feature, actionType, path);
                result.add(action);
            }

            return result;
        }
    }

    /**
     * Indicates whether the Pending Updates File exists
     * @return true if the Pending Updates File exists; false otherwise.
     */
    public boolean exists()
    {
        synchronized(SYNC_POINT)
        {
            return m_pendingUpdatesFile.exists();
        }
    }

    /**
     * Deletes the Pending Updates File
     * @return true if the file was successfully deleted
     */
    public boolean delete()
    {
        synchronized(SYNC_POINT)
        {
            return m_pendingUpdatesFile.delete();
        }
    }

    /**
     * Searches the contents of the Pending Updates File for install/uninstall action pairs
     * and removes them.  The Pending Updates File is then deleted and rewritten with the
     * remaining actions.
     * @param logger The logger to use to communicate discovered matching actions
     * @return A List of InstallAction objects that were removed
     */
    public List cleanInstallUninstallPairs(InstallUtilities.ISimpleLogger logger) throws IOException
    {
        List actions = getInstallActions();
        List result = new LinkedList();

        // Each pass removes at most one pair and restarts the scan, since removal shifts indexes;
        // the loop ends when a pass finds none.
        boolean dirty = true;
        while (dirty)
        {
            InstallAction removedAction = removeInstallUninstallPair(actions, logger);
            if (removedAction != null)
                result.add(removedAction);
            else
                dirty = false;
        }

        // The file is removed and recreated empty so the rewrite does not append to the old lines.
        // If a write fails part way, entries not yet written are lost from the file.
        delete();
        checkFileExists(m_pendingUpdatesFile);
        addFeatureUpdates(actions);

        return result;
    }

    /**
     * Searches the provided List of actions for an install/uninstall pair and removes the pair
     * if one exists.
     * @param actions A List containing InstallAction objects
     * @param logger The logger to use to communicate discovered matching actions
     * @return The removed install action, or null if no pair was found
     */
    private InstallAction removeInstallUninstallPair(List actions, InstallUtilities.ISimpleLogger logger)
    {
        InstallAction removed = null;

        for (int i = 0; i < actions.size(); i++)
        {
            InstallAction action = (InstallAction)actions.get(i);
            if (action.getActionType() == IInstallHandler.HANDLER_ACTION_UNINSTALL)
            {
                // Looks back for the nearest earlier action on the same feature ID, any version;
                // only that one may pair with this uninstall.
                int previous = getNextAction(actions, i, false);
                if (previous > -1)
                {
                    InstallAction previousAction = (InstallAction)actions.get(previous);
                    // The pair needs the same full feature string, version included, and type
                    // exactly 1, so an earlier 0 or a different version blocks the match.
                    if (previousAction.getActionType() == IInstallHandler.HANDLER_ACTION_INSTALL
                        && action.getFeature().equals(previousAction.getFeature()))
                    {
                        if (action.targetDirectoryMatches(previousAction))
                        {
                            logger.log(false,
                                       "A matching install and rollback were found for feature \'"
                                       + action.getFeature()
                                       + "\', this install and rollback will be ignored.");
                            // The higher index i is removed first so that index previous, which is
                            // lower, still points at the install action.
                            removed = previousAction;
                            actions.remove(i);
                            actions.remove(previous);
                            return removed;
                        }
                    }
                }
            }
        }

        return removed;
    }

    /**
     * Gets the List of InstallAction objects that represent the unprocessed install actions
     * for the specified feature found in the pending updates file, ignoring version numbers.
     * @param featureId The base featureID (the part before the version suffix)
     * @return A List of InstallAction objects
     * @throws IOException If an error occurs processing the Pending Updates File
     */
    public List getInstallActionsForFeature(String featureId) throws IOException
    {
        List actionsForFeature = new LinkedList();
        List actions = getInstallActions();
        String featureIdToCheck = null;
        InstallAction action;

        Iterator iterator = actions.iterator();
        while (iterator.hasNext())
        {
            action = (InstallAction)iterator.next();
            featureIdToCheck = action.getFeatureId();
            // Comparison is on the ID with the version removed, so every version of the feature is
            // returned, in file order.
            if (featureId.equals(featureIdToCheck))
                actionsForFeature.add(action);
        }
        
        return actionsForFeature;
    }  

    /**
     * Searches the provided List of actions for an action of the correct type with the specified
     * feature string. This method assumes that there will be at most one action of the specified
     * action type for the provided feature string.
     * @param actions A List of InstallAction objects
     * @param featureVersionString The name of the feature (including the version number)
     * @param installAction The integer representation of the action.
     * @return The index of the located action in the actions list or -1 if no match was found.
     */
    public static int getAction(List actions, String featureVersionString, int installAction)
    {
        int result = -1;
        
        InstallAction action;
        int size = actions.size();
        for (int i = 0; i < size; i++)
        {
            action = (InstallAction)actions.get(i);
            // Returns only the first match; later actions of the same feature and type are
            // ignored.
            if (featureVersionString.equals(action.getFeature()) && (action.getActionType() == installAction))
            {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Gets the index in the provided actions List of the next or previous action
     * for the same feature (ignoring versions).
     * @param actions The list of actions
     * @param index The index of the action to check.
     * @param forward true to find the next action, false to find the previous action.
     * @return The index of the next or previous action, or -1 if there is no next action.
     */
    public static int getNextAction(List actions, int index, boolean forward)
    {
        if (forward)
        {
            // Edge checks keep start inside the list; an index outside 0..size-1 is not checked
            // and fails in actions.get.
            if (index == actions.size() - 1)
                return -1;
        }
        else
        {
            if (index == 0)
                return -1;
        }

        InstallAction current = (InstallAction)actions.get(index);
        String featureId = current.getFeatureId();

        // Initialize the for loop properties appropriately for the search direction
        int start = -1;
        int increment = -1;
        int boundary = -1;
        if (forward)
        {
            start = index + 1;
            increment = 1;
            boundary = actions.size();
        }
        else
        {
            start = index -1;
            increment = -1;
            boundary = -1;
        }

        InstallAction comparison;
        String comparisonFeatureId;
        // Walking back ends at -1 and walking forward at size, so the first match is the one
        // nearest the index.
        for (int i = start; i != boundary; i += increment)
        {
            comparison = (InstallAction)actions.get(i);
            comparisonFeatureId = comparison.getFeatureId();
            if (featureId.equals(comparisonFeatureId))
                return i;
        }

        return -1;
    }

    /**
     * Represents an install or uninstall action that was completed, but
     * which has not yet been fully processed.
     */
    public static class InstallAction
    {
        /** The name of the feature, including the version number **/
        private String m_feature = null;

        /*
        * Values for m_actionType:
        *
        *  0 or 1 for install actions (actions that bring a new feature/plugin to the
        *  system or update a previously installed feature/plugin)
        *
        *  4 for uninstall actions
        */

        /** The integer representing the action to be performed on the feature **/
        private int m_actionType = -1;

        /** The name of the directory where the feature was or is to have been installed **/
        private String m_targetDirectory = null;


        /**
         * Creates a new InstallAction object from the provided parameters.
         * @param feature The name of the feature, including the version
         * @param actionType The action type
         * @param targetDirectory The absolute path of the target directory for dropin plugins,
         *                        or null for any other feature type.
         */
        public InstallAction(String feature, int actionType, String targetDirectory)
        {
            m_feature = feature;
            m_actionType = actionType;
            m_targetDirectory = targetDirectory;
        }

        /**
         * Gets the featureID for this action (i.e. the feature name, with the
         * version string removed).
         * @return The featureID
         */
        public String getFeatureId()
        {
            String components[] = m_feature.split("_\\d+\\.");

            // An empty feature name or one starting with the version suffix gives an empty first
            // element, which is returned as the ID.
            if (components.length > 0)
                return components[0];

            return m_feature;
        }

        /**
         * Indicates whether this instance's targetDirectory value matches the targetDirectory
         * value from the specified other instance. For this method, both values must be null
         * OR both values must be equal Strings.
         * @param other The other InstallAction to check against
         * @return true if both targetDirectories are null or equal; false otherwise
         */
        public boolean targetDirectoryMatches(InstallAction other)
        {
            String otherTarget = other.getTargetDirectory();

            // Null matches only null, so a dropin action never pairs with one that has no target
            // directory.
            if (m_targetDirectory == null && otherTarget == null)
                return true;
            else if (m_targetDirectory != null && m_targetDirectory.equals(otherTarget))
                return true;

            return false;
        }

        /**
         * Gets the integer representation of the action to be performed
         * on the feature.
         * @return The action type
         */
        public int getActionType()
        {
            return m_actionType;
        }


        /**
         * Gets the name of the feature, with the version string.
         * @return The feature name
         */
        public String getFeature()
        {
            return m_feature;
        }

        /**
         * Gets the absolute path of the target directory for dropin plugins, or null
         * for any other type of feature.
         * @return The target directory
         */
        public String getTargetDirectory()
        {
            return m_targetDirectory;
        }
    }
}
