package com.melnodor.sb.adapter.jms.enqueue;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * This class implements a receiving JMS adapter for StreamBase.
 *
 * <BR><BR>
 * This class is a StreamBase adapter designed to work with the JMS
 * (Java Messaging Service). It accepts any message that complies with the
 * canonical Message class as defined by JMS (e.g., BytesMessage, MapMessage,
 * ObjectMessage, StreamMessage, and TextMessage). The schema of the output
 * stream connected on this adapter must contain all anticipated fields (with
 * appropriate data types) or else type conversion will fail.
 * </P>
 *
 */
public class JMSReader extends JMSReaderBase
{

    private static final long serialVersionUID = 3L;
    private static final String ADAPTER_SHORT_NAME = "Legacy JMS Reader";
    private static final String ADAPTER_NAME = "TIBCO StreamBase Adapter for JMS";


    /**
     * Default constructor.
     */
    public JMSReader()
    {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
    }

    /**
     * The license check runs before the base typecheck, so a missing license fails whatever the
     * configuration is.
     */
    @Override
    public void typecheck() throws TypecheckException
    {
        // a license for the JMS subscribe feature is required
        if ( !LicenseHolder.allowFeature("JMS subscribe") )
        {
            throw new TypecheckException( "A license is required to use the TIBCO StreamBase Adapter for JMS" );
        }
        super.typecheck();
    }

    /**
     * Same argument rules and exit codes as the other reader's main.
     */
    public static void main(String[] args)
    {
        if (args.length < 3)
        {
            // exit silently when too few arguments are given
            System.exit(0);
        }

        if (args[0].compareToIgnoreCase("--test-connection") != 0)
        {
            System.err.println("Unrecognized option " + args[0]);
            System.exit(-1);
        }

        JMSReader reader = new JMSReader();
        reader.testConnection(args);
    }
}
