package com.tibco.ep.dtm.management;

/**
 * Abstract class that executes a {@link DtmCommand}.
 * <p>
 * Each command gets its own worker thread for its execution.
 */
abstract class DtmExecute extends Thread {
	protected static final String DTM_MESSAGE_SOURCE = "dtm";
	static final String TRACE_PREFIX = "TRACE: ";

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
