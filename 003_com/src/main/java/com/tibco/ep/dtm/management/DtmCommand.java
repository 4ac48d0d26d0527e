package com.tibco.ep.dtm.management;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An administration command: a command name (for example "display") and a
 * target (for example "node") dispatched to a {@link DtmDestination}.
 * <p>
 * A command runs one execution at a time, on its own worker thread; it is
 * idle again, with the return code of the execution, once that finishes or
 * is canceled.
 */
public class DtmCommand {

    private enum State { IDLE, RUNNING, CANCELING }

    /**
     * Create a command.
     * @param command the command name
     * @param target the command target
     * @param destination the destination the command is dispatched to
     */
    public DtmCommand( final String command, final String target, final DtmDestination destination ) {
        assert command != null;
        assert target != null;
        assert destination != null;
        m_command = command;
        m_target = target;
        m_destination = destination;
    }

    /**
     * @return the command name
     */
    public final String getCommand() {
        return m_command;
    }

    /**
     * @return the command target
     */
    public final String getTarget() {
        return m_target;
    }

    /**
     * @return the destination of the command
     */
    public final DtmDestination getDestination() {
        return m_destination;
    }

    /**
     * Execute the command with the given parameters.
     * @param parameters the command parameters, may be null
     * @param progress a callback that returns information about the result status of the command
     * @throws IllegalStateException if the command is not idle when this method is called
     */
    public void execute( final Map<String,String> parameters, final IDtmProgress progress ) throws IllegalStateException {
        validateExecuteParameters(parameters, progress);
        final Map<String,String> actual =
            updateParameters(parameters == null ? new LinkedHashMap<String,String>() : new LinkedHashMap<>(parameters));
        synchronized (this) {
            setExecutor(new DtmExecuteCommand(this, getGlobalParameters(true, actual), actual, progress));
            start();
        }
    }

    /**
     * Cancel the running execution, if any.
     */
    public void cancel() {
        final IDtmExecute executor;
        synchronized (this) {
            if (m_state != State.RUNNING) {
                return;
            }
            executor = (IDtmExecute) m_executor;
        }
        executor.cancel();
    }

    /**
     * Wait until the command is idle.
     * @return the return code of the last execution
     */
    public synchronized int waitForCompletion() {
        while (m_state != State.IDLE) {
            try {
                wait();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        return m_rc;
    }

    /**
     * @return true if the command is not executing
     */
    public synchronized boolean isIdle() {
        return m_state == State.IDLE;
    }

    synchronized boolean isIdleOrCanceling() {
        return m_state != State.RUNNING;
    }

    synchronized void setCanceling() {
        m_state = State.CANCELING;
    }

    /**
     * The execution finished.
     * @param rc its return code
     */
    synchronized void setIdle( final int rc ) {
        m_rc = rc;
        m_state = State.IDLE;
        notifyAll();
    }

    /**
     * @return true if the output lines of the command start with their source
     */
    boolean hasSourcePrefix() {
        return m_sourcePrefix;
    }

    protected final void setSourcePrefix( final boolean sourcePrefix ) {
        m_sourcePrefix = sourcePrefix;
    }

    /**
     * The parameters that apply to the invocation of the command itself rather
     * than to the command: the service name, credentials, discovery, keystore,
     * truststore and defaults file settings of the destination. A setting the
     * caller passes as a parameter is left to the parameter.
     * @param delimiter if true the names start with the -- delimiter
     * @param parameters the caller's parameters
     * @return the global parameters by name
     */
    protected Map<String,String> getGlobalParameters( final boolean delimiter, final Map<String,String> parameters ) {
        final Map<String,String> globals = new LinkedHashMap<>();
        final DtmDestination d = m_destination;
        if ( !d.isEmptyName() ) {
            globals.put("servicename", d.getName());
        }
        if ( !d.getUsername().isEmpty() ) {
            globals.put("username", d.getUsername());
        }
        if ( !d.getPassword().isEmpty() ) {
            globals.put("password", d.getPassword());
        }
        if ( d instanceof DtmNode ) {
            final DtmNode node = (DtmNode) d;
            if ( !node.getHostName().equals(DtmDestination.UNASSIGNED_HOST_NAME) ) {
                globals.put("adminhost", node.getHostName());
            }
            if ( node.getAdministrationPort() != DtmDestination.UNASSIGNED_PORT ) {
                globals.put("adminport", Integer.toString(node.getAdministrationPort()));
            }
        }
        if ( d.getDiscoveryPort() != DtmDestination.UNASSIGNED_PORT ) {
            globals.put("discoveryport", Integer.toString(d.getDiscoveryPort()));
        }
        if ( !d.getDiscoveryHosts().isEmpty() ) {
            globals.put("discoveryhosts", String.join(",", d.getDiscoveryHosts()));
        }
        if ( d.getDiscoveryTimeout().isPresent() ) {
            globals.put("discoverytimeout", Double.toString(d.getDiscoveryTimeout().getAsDouble()));
        }
        d.getKeystore().ifPresent(p -> globals.put("keystore", p.toString()));
        d.getKeystorePassword().ifPresent(p -> globals.put("keystorepassword", p));
        d.getTruststore().ifPresent(p -> globals.put("truststore", p.toString()));
        d.getTruststorePassword().ifPresent(p -> globals.put("truststorepassword", p));
        d.getDefaultsFile().ifPresent(p -> globals.put("defaultsfile", p.toString()));
        if ( d.getIgnoreDefaultsFile() ) {
            globals.put("ignoredefaultsfile", "true");
        }
        globals.keySet().removeAll(parameters.keySet());
        if ( !delimiter ) {
            return globals;
        }
        final Map<String,String> delimited = new LinkedHashMap<>();
        for ( final Map.Entry<String,String> e : globals.entrySet() ) {
            delimited.put("--" + e.getKey(), e.getValue());
        }
        return delimited;
    }

    /**
     * Complete the caller's parameters before the command runs.
     * @param parameters a copy of the caller's parameters
     * @return the parameters to run the command with
     */
    protected Map<String,String> updateParameters( final Map<String,String> parameters ) {
        return parameters;
    }

    /**
     * Check that the command can be executed.
     * @throws IllegalStateException if the command is not idle
     * @throws IllegalArgumentException if progress is null or a parameter has no name or value
     */
    final void validateExecuteParameters( final Map<String,String> parameters, final IDtmProgress progress ) {
        if ( progress == null ) {
            throw new IllegalArgumentException("progress is null");
        }
        if ( parameters != null ) {
            for ( final Map.Entry<String,String> e : parameters.entrySet() ) {
                if ( e.getKey() == null || e.getValue() == null ) {
                    throw new IllegalArgumentException("parameter " + e.getKey() + " has no value");
                }
            }
        }
        if ( !isIdle() ) {
            throw new IllegalStateException("Command is not idle: " + this);
        }
    }

    final synchronized void setExecutor( final DtmExecute executor ) {
        assert executor instanceof IDtmExecute : executor;
        if ( m_state != State.IDLE ) {
            throw new IllegalStateException("Command is not idle: " + this);
        }
        m_executor = executor;
    }

    /**
     * Start the executor set by setExecutor on its worker thread.
     */
    final void start() {
        synchronized (this) {
            if ( m_state != State.IDLE ) {
                throw new IllegalStateException("Command is not idle: " + this);
            }
            m_state = State.RUNNING;
        }
        m_executor.start();
    }

    @Override
    public String toString() {
        return "DtmCommand" + '{' +
            "m_command=" + m_command +
            ", m_target=" + m_target +
            ", m_destination=" + m_destination +
            ", m_state=" + m_state +
            ", m_rc=" + m_rc +
            '}';
    }

    private final String m_command;
    private final String m_target;
    private final DtmDestination m_destination;
    private boolean m_sourcePrefix = true;
    private State m_state = State.IDLE;
    private int m_rc = 0;
    private DtmExecute m_executor;
}
