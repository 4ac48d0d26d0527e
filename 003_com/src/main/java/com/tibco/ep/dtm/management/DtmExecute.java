package com.tibco.ep.dtm.management;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract class that executes a {@link DtmCommand}.
 * <p>
 * Each command gets its own worker thread for its execution.
 */
abstract class DtmExecute extends Thread {
	protected static final String DTM_MESSAGE_SOURCE = "dtm";
	static final String TRACE_PREFIX = "TRACE: ";

    /**
     * Starts a daemon thread that copies in to out until in ends, so that a process's pipe
     * never fills while its other output is read.
     * @param in the stream to drain
     * @param out where what was read is kept
     * @return the started thread
     */
    protected static Thread drain(final InputStream in, final ByteArrayOutputStream out) {
        final Thread reader = new Thread(() -> {
            final byte[] buffer = new byte[4096];
            try {
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            } catch (final IOException ex) {
                // Stream closed with the process; what was read is kept.
            }
        });
        reader.setDaemon(true);
        reader.start();
        return reader;
    }

    /**
     * Create the executor thread.
     * @param command the command to execute
     * @param progress the progress interface
     */
    protected DtmExecute( final DtmCommand command, final IDtmProgress progress ) {
        // Checked only when assertions are enabled; otherwise a null is stored and fails later.
        assert command != null;
        assert progress != null;
        m_command = command;
        m_progress = progress;
        // Thread name shows command and target, for example "Executing display services".
        setName("Executing " + m_command.getCommand() + " " + m_command.getTarget());
    }

    @Override
    public String toString() {
        return "DtmExecute" + '{' +
            ", m_progress=" + m_progress +
           '}'
           ;

    }

    /**
     * Get the command this executor was constructed with.
     * @return the command this executor was constructed with
     */
    protected final DtmCommand getCommand() {
        return m_command;
    }
    
    /**
     * Get the progress this executor was constructed with.
     * @return the progress interface passed to the worker thread
     */
    protected final IDtmProgress getProgress() {
        return m_progress;
    }


    /**
     * Handle a failure, reporting the exception's class name and message
     * as an error to the progress interface.
     * @param rc the error code
     * @param exception the exception which caused the failure.
     */
    final void reportFailure(final int rc, final Throwable exception) {
    	final StringBuilder reason = new StringBuilder();
    	reason.append(exception.getClass().getName());
    	reason.append(":");
    	// Reason reads like "java.io.IOException:message". A missing message appends "null".
    	reason.append(exception.getLocalizedMessage());
        // The reason is sent first, so progress receives it before failed and before the command
        // goes idle.
        getProgress().error(getCommand().getDestination().getName(), reason.toString());
        reportFailure(rc);
    }


    /**
     * Handle a failure using the specified rc.
     * @param rc the error code.
     */
    final void reportFailure(final int rc) {
        // failed is reported before the command returns to idle with rc.
        getProgress().failed(rc);
        getCommand().setIdle(rc);
    }

    private final DtmCommand m_command;
    private final IDtmProgress m_progress;

}
