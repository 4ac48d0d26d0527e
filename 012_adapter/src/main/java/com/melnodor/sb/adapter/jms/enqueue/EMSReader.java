/*
 * Specializes the JMS reader adapter for the EMS provider, while the base class keeps the
 * configuration, typechecking and message handling. It passes its display names to the base
 * constructor and limits the provider choice, which the base leaves open. It also maps icon kinds
 * to bundled images and offers a command-line connection test.
 */
package com.melnodor.sb.adapter.jms.enqueue;

import com.melnodor.sb.adapter.jms.common.JMSProvider;
import com.melnodor.sb.operator.Operator;

import java.net.URL;

public class EMSReader extends JMSReaderBase
{

    private static final long serialVersionUID = 4L;
    private static final String ADAPTER_SHORT_NAME = "Legacy EMS Reader";
    private static final String ADAPTER_NAME = "TIBCO StreamBase Legacy EMS Reader Input Adapter";

    /**
     * Default constructor.
     */
    public EMSReader()
    {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
    }


    @Override
    public String getExpectedJMSProvider()
    {
        // The package root, not the display name, is what testConnection passes to the connection
        // tester as the expected provider.
        return JMSProvider.EMS.packageRoot;
    }

    @Override
    public String[] getSupportedProviders()
    {
        // With this single entry, the base getSearchKeywords collects keywords for this provider
        // alone.
        return new String[] { JMSProvider.EMS.userReadableName };
    }
    
    public URL getIconResource(Operator.IconKind iconType) {

       // Compute the paths to our icons at runtime based on the dimensions requested.
       switch (iconType) {
       case CANVAS_OVERLAY_ICON:
            return getClass().getResource("/com/melnodor/sb/adapter/jms/common/ems_24x24.png");
       case PALETTE_ICON_LARGE:
            return this.getClass().getResource("/com/melnodor/sb/adapter/jms/common/ems_32x32.png");
       case PALETTE_ICON_SMALL:
            return this.getClass().getResource("/com/melnodor/sb/adapter/jms/common/ems_16x16.png");
       // Icon kinds other than these three get no icon.
       default: return null;
       }
    }
    

    public static void main(String[] args)
    {
        // testConnection reads args[1] as the server name and passes args[2] first to the tester,
        // so fewer than three arguments cannot be tested.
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

        EMSReader reader = new EMSReader();
        reader.testConnection(args);
    }

}
