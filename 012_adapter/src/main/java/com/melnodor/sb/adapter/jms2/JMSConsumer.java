package com.melnodor.sb.adapter.jms2;

/**
 * Consumer for JMS events
 */
public class JMSConsumer extends JMSConsumerBase {

    private static final long serialVersionUID = 2080125004007470611L;

    protected static final String ADAPTER_SHORT_NAME = "JMS Consumer";

    /**
     * Adapter Catalog Name
     */
    protected static final String ADAPTER_NAME = "TIBCO StreamBase Adapter for JMS";

    /**
     * Concrete consumer operator. It passes its display names to the base class.
     */
    public JMSConsumer() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
    }

    /**
     * Program entry point for testing or command-line usage
     * 
     * @param args
     *            Command line arguments
     */
    public static void main(String[] args) {

        // With fewer than three arguments the program exits with status 0 and does nothing.
        if (args.length < 3) {
            System.exit(0);
        }

        // The only accepted first argument is --test-connection, in any case; anything else exits
        // with -1.
        if (args[0].compareToIgnoreCase("--test-connection") != 0) {
            System.err.println("Unrecognized option " + args[0]);
            System.exit(-1);
        }

        // Try to instantiate the class
        JMSConsumer writer = new JMSConsumer();

        // Test the connection
        writer.testConnection(args);

    }

}
