/*
 * Completing configuration runs the database switch step, with both methods bracketing their work
 * in entry and exit trace records on the inherited logger; unconfiguring does nothing.
 */
package com.ibm.sysmgmt.install;

import org.eclipse.core.runtime.CoreException;

public class JPAInstallHandler extends InstallHandler {

    /**
     * Paired with each method's name in the logger's entering and exiting calls.
     */
    private final String CLASSNAME = JPAInstallHandler.class.getName();
    
    @Override
    public void completeConfigure() throws CoreException {
        
        final String method = "completeConfigure";   //$NON-NLS-1$
        logger.entering(CLASSNAME, method);
        
        // Called between this method's entry and exit records, so its own trace pair nests inside
        // them.
        switchDBToJPA();
        
        logger.exiting(CLASSNAME, method);
    }

    @Override
    public void completeUnconfigure() throws CoreException {
    }
    
    /**
     * Switches the database configuration to JPA.  Currently only traces entry and exit.
     * 
     * @throws CoreException
     */
    private void switchDBToJPA() throws CoreException {
        final String method = "switchDBToJPA";   //$NON-NLS-1$
        logger.entering(CLASSNAME, method);
        
        logger.exiting(CLASSNAME, method);
    }
}
