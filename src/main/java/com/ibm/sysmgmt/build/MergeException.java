package com.ibm.sysmgmt.build;

/**
 * Thrown when a manifest entry file cannot be merged into, or unmerged from, the kernel manifest.
 */
public class MergeException extends Exception {

    /**
     * @param message What went wrong
     * @param cause The underlying exception, or null
     */
    public MergeException(String message, Throwable cause) {
        // The cause is kept so the I/O or parse error shows beneath this one.
        super(message, cause);
    }
}
