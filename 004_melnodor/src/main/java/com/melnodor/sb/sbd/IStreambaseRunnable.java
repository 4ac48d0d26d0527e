package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This interface defines the signature of a runnable that can throw the two
 * core StreamBase exceptions.
 */

public interface IStreambaseRunnable {

    /**
     * May report progress to the monitor and abort with either checked exception.
     */
    void run(IProgressMonitor monitor) throws StreamBaseException, InterruptedException ;
}
