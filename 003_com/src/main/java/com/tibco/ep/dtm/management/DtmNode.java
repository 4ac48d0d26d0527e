package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.List;

/**
 * The domain object for the definition of a Node.
 */
public final class DtmNode extends DtmDestination {

	/**
     * The possible states of a Node.
     */
    public static enum State {
        /**
         * NOT_DISCOVERED is also what getState returns when no result row was delivered.
         */
        NOT_DISCOVERED,
        STARTED,
        STOPPED,
    }

    /**
     * Create a DtmNode object.
     * @param nodeName the name of the node
     * @param context the DtmContext to use with the node
     */
    public DtmNode( final String nodeName, final DtmContext context ) {
        super(nodeName,context);
    }

    /**
     * Create a DtmNode object using authentication.
     * <p>The username and password values must be valid Strings.
     * @param nodeName the name of the node
     * @param context the DtmContext to use with the node
     * @param username the Username for Node Authentication (valid String value required)
     * @param password the Password for Node Authentication (valid String value required)
    */
    public DtmNode( final String nodeName, final DtmContext context, final String username, final String password ) {
    	super(nodeName,context,username,password);
    }

    /**
     * Return the state of the Node as reported by a "display node" command.
     * @return the state of the node
     */
    public State getState() {

        // Blocks until a new "display node" process finishes, so every call runs the executable
        // again.
        final DtmCommand command = new DtmCommand("display", "node", this );
        final Monitor monitor = new Monitor();
        command.execute(null, monitor);
        final int rc = command.waitForCompletion();
        // On a nonzero rc the state must still be NOT_DISCOVERED. Collected status messages
        // explain the assertion failure.
        assert rc == 0 || monitor.m_state == State.NOT_DISCOVERED : monitor.getMessages();
        return monitor.getState();
    }

    /**
     * Sets the administration port for creating EP Engine using Installation.
     * <p>This value is the admin port as viewed by the host where the EP Engine will be created.
     * @param port the admin port for the node
     */
    public void setAdministrationPort(final int port) {
    	m_administrationPort = port;
    }

    /**
     * Gets the administration port for creating EP Engine using Installation.
     * <p>This value is the admin port as viewed by the host where the EP Engine will be created.
     * @return the admin port for the node
     */
    public int getAdministrationPort() {
        return m_administrationPort;
    }

    /**
     * Sets the hostname value to use for the administration host for creating EP Engine using Installation.
     * <p>This value is the hostname value as viewed by the host where the EP Engine will be created.
     * @param hostname the hostname to use
     */
    public void setHostName(final String hostname) {
        m_hostName = hostname;
    }

    /**
     * Gets the hostname value to use for the administration host for creating EP Engine using Installation.
     * <p>This value is the hostname value as viewed by the host where the EP Engine will be created.
     * @return the hostname to use
     */
    public String getHostName() {
        return m_hostName;
    }

    @Override
    public String toString() {
        return "DtmNode" + '{' +
                ", m_administrationPort=" + m_administrationPort +
                ", m_hostName=" + m_hostName +
                '}';
    }

    private static class Monitor implements IDtmProgress {

        @Override
        public void start() {
        }

        @Override
        public void results(final DtmResults results) {
        	// The state column is located by its header text, and exactly one row is expected.
        	final int index = results.getHeaderColumn(_NODE_STATE_HEADER_VALUE);
        	assert index != -1 : results;
            assert results.getResultSet().getRows().size() == 1 : results;
            final DtmRow row = results.getResultSet().getRow(0);
            final String state = row.getColumn(index);
            // Any value other than "Stopped" becomes STARTED; "Started" is checked only when
            // assertions are enabled.
            if (state.equals("Stopped")) {
                m_state = State.STOPPED;
            } else {
                assert state.equals("Started") : state;
                m_state = State.STARTED;
            }
        }

        @Override
        public void status(final String source, final String message) {
            // Messages are kept only for the assertion text in getState; the source is ignored.
            m_messages.add(message);
        }

        @Override
        public void cancel() {
        }

        @Override
        public void complete() {
        }

        private String getMessages() {
            final StringBuilder builder = new StringBuilder();
            for(final String s : m_messages) {
                builder.append(s);
                builder.append("\n");
            }
            return builder.toString();
        }

        private State getState() {
            return m_state;
        }
        private final List<String> m_messages = new ArrayList<>();
        private State m_state = State.NOT_DISCOVERED;
    }
    private static final String _NODE_STATE_HEADER_VALUE = "Node State";
    /**
     * 0 equals UNASSIGNED_PORT, so install omits adminport until a port is set.
     */
    private int m_administrationPort = 0;
    /**
     * Empty by default, so install omits adminhost until a host name is set.
     */
    private String m_hostName = DtmDestination.UNASSIGNED_HOST_NAME;
}
