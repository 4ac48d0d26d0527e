/*
 * Runs a deploy command as a child process, feeding its output to an output parser and ending the
 * command with a return code. The object's monitor guards m_process and m_canceled, so a cancel
 * cannot fall between run's cancel check and the process start. A cancel either destroys the
 * running process or, when none was started, sets the command idle itself. A canceled execution
 * ends with -100, and a start or read failure is reported with -1.
 */
package com.tibco.ep.dtm.management;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Executes a deploy command by running the DTM executable as a child process
 * with the command name followed by the deploy arguments, in their order.
 */
final class DtmExecuteDeploy extends DtmExecute implements IDtmExecute {

    /**
     * Create the deploy executor.
     * @param command the deploy command
     * @param arguments the deploy arguments: parameters, execution options, target and fragment arguments
     * @param progress the progress interface
     */
    DtmExecuteDeploy( final DtmCommand command, final String[] arguments, final IDtmProgress progress ) {
        super(command, progress);
        // The array is cloned so later changes to the caller's array cannot alter the command
        // line.
        m_arguments = arguments.clone();
        m_outputParser = new DtmOutputParser(progress, command.hasSourcePrefix());
    }

    @Override
    public void run() {
        final Process process;
        synchronized (this) {
            // Cancel got here first with no process, so it has already set the command idle with
            // -100.
            if ( m_canceled ) {
                return;
            }
            try {
                getProgress().start();
                final DtmContext context = getCommand().getDestination().getContext();
                final List<String> commandLine = new ArrayList<>();
                commandLine.add(context.getExecutable().toString());
                commandLine.add(getCommand().getCommand());
                commandLine.addAll(Arrays.asList(m_arguments));
                if ( context.isTracingEnabled() ) {
                    // Leave passwords out of the trace output.
                    final StringBuilder trace = new StringBuilder(TRACE_PREFIX);
                    for ( final String s : commandLine ) {
                        // An argument is left out when its whole text is password=,
                        // keystorepassword= or truststorepassword= followed by anything.
                        if ( !s.matches("(keystore|truststore)?password=.*") ) {
                            trace.append(s).append(' ');
                        }
                    }
                    getProgress().status(getCommand().getDestination().getName(), trace.toString());
                }
                // The child sees only these variables, as with the other commands.
                final ProcessBuilder builder = new ProcessBuilder(commandLine);
                final Map<String,String> environment = builder.environment();
                environment.clear();
                environment.putAll(context.getEnvironment());
                // These puts come after putAll, so they override same-named variables from the
                // context environment.
                environment.put("TIBCO_EP_HOME", context.getInstallationPath().toString());
                environment.put("JAVA_HOME", context.getJavaHome());
                if ( System.getenv("SW_DEBUG") != null ) {
                    environment.put("SW_DEBUG", System.getenv("SW_DEBUG"));
                }
                m_process = builder.start();
            } catch ( final IOException ex ) {
                reportFailure(-1, ex);
                return;
            }
            // Copied under the lock so the rest of run holds no monitor, leaving cancel free to
            // destroy the process while run waits on it.
            process = m_process;
        }
        // Standard error is drained while standard output is read so neither pipe fills.
        final ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
        final Thread errorReader = drain(process.getErrorStream(), errorOutput);
        try {
            m_outputParser.readOutput(process.getInputStream());
            final int rc = process.waitFor();
            m_outputParser.deliverResults();
            // A process destroyed by cancel usually exits with a nonzero code; checking the flag
            // first ends with -100 instead of a failure report.
            if ( m_canceled ) {
                getCommand().setIdle(-100);
                return;
            }
            if ( rc != 0 ) {
                // Joining the drain thread ensures all standard error has been collected before it
                // is parsed.
                errorReader.join();
                m_outputParser.readErrorOutput(new ByteArrayInputStream(errorOutput.toByteArray()));
                reportFailure(rc);
                return;
            }
            getProgress().complete();
            getCommand().setIdle(rc);
        } catch ( final IOException | InterruptedException ex ) {
            reportFailure(-1, ex);
        }
    }

    @Override
    public void cancel() {
        // Marking the command canceling first means it no longer counts as running while the
        // cancel proceeds.
        getCommand().setCanceling();
        synchronized (this) {
            m_canceled = true;
            if ( m_process != null ) {
                m_process.destroy();
            } else {
                // No process exists yet, so run will stop at its m_canceled check and never set
                // the command idle.
                getCommand().setIdle(-100);
            }
        }
        getProgress().cancel();
    }

    @Override
    public String toString() {
        return "DtmExecuteDeploy" + '{' +
            "m_arguments=" + Arrays.toString(m_arguments) +
            ", m_process=" + m_process +
            ", m_canceled=" + m_canceled +
            "} -->" + super.toString();
    }

    private final String[] m_arguments;
    private final DtmOutputParser m_outputParser;
    private Process m_process = null;
    /**
     * Volatile because run reads it after leaving the monitor.
     */
    private volatile boolean m_canceled = false;
}
