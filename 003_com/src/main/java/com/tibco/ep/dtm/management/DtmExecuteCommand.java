package com.tibco.ep.dtm.management;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Executes a DTM command by running the DTM executable as a child process.
 */
final class DtmExecuteCommand extends DtmExecute implements IDtmExecute {

    /**
     * Create an executor that builds the command line from globals and parameters.
     * @param command the command to execute
     * @param globals the command line arguments to the DTM command that apply to the invocation of all sub-commands.
     * @param parameters the command line parameters to the DTM command
     * @param progress the progress interface
     *
     */
    DtmExecuteCommand(
        final DtmCommand command,
        final Map<String,String> globals,
        final Map<String,String> parameters,
        final IDtmProgress progress ) {
        super(command,progress);
        assert globals != null;
        m_globals = globals;
        // Parameters are copied into this executor's own map; null means none.
        if (parameters != null) {
        	m_parameters.putAll(parameters);
        }
        // An empty command string selects building the command line from globals and parameters.
        m_commandString = new String();
        m_outputParser = new DtmOutputParser(progress,command.hasSourcePrefix());
    }

    /**
     * Create an executor that runs the given command string.
     * @param command the command to execute
     * @param commandString the full Dtm command string
     * @param progress the progress interface
     *
     */
    DtmExecuteCommand(
        final DtmCommand command,
        final String commandString,
        final IDtmProgress progress ) {
        super(command,progress);
        // No globals in this mode, so commandString must be non-empty; an empty one would route to
        // buildCommand, which reads m_globals.
        m_globals = null;
        m_commandString = commandString;
        m_outputParser = new DtmOutputParser(progress,command.hasSourcePrefix());
    }

    @Override
    public void run() {
		// Canceled before starting: no process is created. finished is set so
		// getCommandOutputStream stops waiting.
		if ( m_canceled == true ) {
			m_finished = true;
			return;
		}
        final ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
        Thread errorReader = null;
        try {
            getProgress().start();
            traceCommand();
            // The executable is passed as one element, so a path with spaces stays whole. The
            // command string is split on whitespace into its arguments.
            if ( !m_commandString.isEmpty()) {
				final List<String> command = new ArrayList<>();
				command.add(getCommand().getDestination().getContext().getExecutable().toString());
				final java.util.StringTokenizer st = new java.util.StringTokenizer(m_commandString);
				while (st.hasMoreTokens()) command.add(st.nextToken());
				m_process = Runtime.getRuntime().exec(command.toArray(new String[0]),buildEnvironment());
            } else
               m_process = Runtime.getRuntime().exec(buildCommand(false),buildEnvironment());
            // A cancel that ran before the process existed is applied here.
            if ( m_canceled == true ) m_process.destroy();
            // Standard error is drained while standard output is read so neither pipe fills.
            errorReader = drain(m_process.getErrorStream(), errorOutput);
            m_outputParser.readOutput(m_process.getInputStream());
        } catch(final IOException ex) {
            reportFailure(-1,ex);
            m_finished = true;
            return;
        }
        try {
            final int rc = m_process.waitFor();
            // On cancel, rows already parsed are still delivered. The command idles with -100, and
            // neither complete nor failed is reported.
            if ( m_canceled == true ) {
            	assert getCommand().isIdleOrCanceling() : getCommand();
            	if ( m_outputParser.getRows().size() > 0 ) {
            		m_outputParser.deliverResults();
            	}
                getCommand().setIdle(-100);
                m_finished = true;
                return;
            }
            m_outputParser.deliverResults();
            if ( rc != 0 ) {
                // Standard error is passed to the parser only on a nonzero exit, before the failure is reported.
                errorReader.join();
                m_outputParser.readErrorOutput(new ByteArrayInputStream(errorOutput.toByteArray()));
                reportFailure(rc);
            } else {
                getProgress().complete();
            }
            getCommand().setIdle(rc);
        } catch(final InterruptedException ex) {
            // Interruption while waiting is reported as rc -1.
            reportFailure(-1,ex);
        }
        // Set on every exit path so getCommandOutputStream's polling loop ends.
        m_finished = true;
        assert getCommand().isIdle() : getCommand();
    }

    @Override
    public String toString() {
        return   "DtmExecuteCommand" + '{' +
             ", m_globals=" + m_globals +
             ", m_parameters=" + m_parameters +
             ", m_progress=" + getProgress() +
             ", m_process=" + m_process +
             ", m_canceled=" + m_canceled +
             ", m_rows=" + m_outputParser.getRows() + "} -->"
             + super.toString()
             ;

    }

    @Override
    public void cancel() {

    	final DtmCommand command = getCommand();
    	// Canceling is set before m_canceled so run's assertion isIdleOrCanceling holds. Without a
    	// process the command goes idle at once with -100.
    	command.setCanceling();
		m_canceled = true;
    	if ( m_process != null ) {
    		m_process.destroy();
    	} else {
    		final int rc = -100;
    		command.setIdle(rc);
    	}
        getProgress().cancel();
    }

    /**
     * Waits until the process has been started and returns the stream
     * connected to its standard input.
     * @return the process input stream, or null if execution finished
     * without starting a process
     */
    OutputStream getCommandOutputStream() {
    	// Polls every 100 ms and ignores interruption. Returns null if run ended without a
    	// process, for example after an early cancel or an exec failure.
    	while(m_process == null) {
			if ( m_finished == true ) return null;
			try { Thread.sleep(100); } catch (final InterruptedException e) {}
    	}
    	return m_process.getOutputStream();

    }

    /**
     * Order is executable, globals, command, target, then parameters. For trace, only the
     * executable's file name is used and password globals are left out.
     */
    private String[] buildCommand(final boolean trace) {
        final List<String> command = new ArrayList<>();
        final String[] a = new String[0];

        // Executable
        if ( trace ) {
        	command.add(getCommand().getDestination().getContext().getExecutable().getFileName().toString());
        }
        else {
        	command.add(getCommand().getDestination().getContext().getExecutable().toString());
        }
        // Command-string mode gives just two elements: executable and string.
        if ( m_commandString.length() > 0 ) {
        	command.add(m_commandString);
        	return command.toArray(a);
        }

        // Globals
        java.util.Iterator<Map.Entry<String,String>> it = m_globals.entrySet().iterator();
        while(it.hasNext()) {
            final Map.Entry<String,String> e = it.next();
            // Leave passwords out of the trace output.
            if ( trace && (e.getKey().equals("password")
                    || e.getKey().equals("keystorepassword")
                    || e.getKey().equals("truststorepassword")) ) continue;
            command.add(e.getKey() + '=' + e.getValue());
        }

        // Command
        command.add(getCommand().getCommand());

        // Target
        command.add(getCommand().getTarget());

        // Parameters
        it = m_parameters.entrySet().iterator();
        while(it.hasNext()) {
            final Map.Entry<String,String> e = it.next();
            command.add(e.getKey() + '=' + e.getValue());
        }

        return command.toArray(a);
    }

	private void traceCommand() {
		// Trace goes out as a status message with the "TRACE: " prefix, only when tracing is
		// enabled.
		if ( !getCommand().getDestination().getContext().isTracingEnabled() ) return;
		final String[] command = buildCommand(true);
		final StringBuilder value = new StringBuilder();
		for (final String s : command) { value.append(s); value.append(" "); }
		getProgress().status(getCommand().getDestination().getName(), TRACE_PREFIX + value);
	}

	String[] buildEnvironment() {

		// A non-null environment array replaces the parent's environment, so the child sees only
		// these variables.
		final ArrayList<String> environment = new ArrayList<>();
		// User Defined
		final Map<String,String> userValues = getCommand().getDestination().getContext().getEnvironment();
		for ( final Map.Entry<String,String> e : userValues.entrySet()) {
			environment.add(e.getKey() + "=" + e.getValue());
		}

		// Install
		environment.add("TIBCO_EP_HOME=" + getCommand().getDestination().getContext().getInstallationPath());

		// JavaHome
		environment.add("JAVA_HOME=" + getCommand().getDestination().getContext().getJavaHome());

		// sw_debug
		final String swDebug = System.getenv("SW_DEBUG");
		// SW_DEBUG is passed through only when set in this process.
		if ( swDebug != null) {
			environment.add("SW_DEBUG=" + swDebug);
		}

		final String[] a = new String[0];
		return environment.toArray(a);
	}

    private final Map<String,String> m_parameters = new HashMap<>();
    private final Map<String,String> m_globals;
    private final String m_commandString;
    private volatile Process m_process = null;
    private volatile boolean m_canceled = false;
    private volatile boolean m_finished = false;
    private final DtmOutputParser m_outputParser;
}
