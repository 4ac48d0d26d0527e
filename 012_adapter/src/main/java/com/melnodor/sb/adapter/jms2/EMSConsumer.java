/*
 * Consumer operator preset for the EMS provider. It reports the package root of JMSProvider.EMS as
 * the expected provider, lists only its readable name as supported, maps icon kinds to images, and
 * can run a connection test from the command line.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.adapter.jms.common.JMSProvider;
import com.melnodor.sb.operator.Operator;

import java.net.URL;

public class EMSConsumer extends JMSConsumerBase
{
	private static final long serialVersionUID = 2080125774017470611L;
	protected static final String ADAPTER_SHORT_NAME = "EMS Consumer";
	protected static final String ADAPTER_NAME = "TIBCO StreamBase Consumer Operator for TIBCO EMS";

	public EMSConsumer()
	{
		super(ADAPTER_SHORT_NAME,ADAPTER_NAME);
		
	}
	
    public String getExpectedJMSProvider()
    {
    	return JMSProvider.EMS.packageRoot;
    }
    
	public String [] getSupportedProviders()
	{
		return new String [] {JMSProvider.EMS.userReadableName};
	}
	
	/**
	 * Any icon kind other than the three handled sizes returns null.
	 */
	public URL getIconResource(Operator.IconKind iconType) {
	    switch (iconType) {
	        case CANVAS_OVERLAY_ICON:
	            return getClass().getResource("/com/melnodor/sb/adapter/jms/common/new-ems_48x48.png");
	        case PALETTE_ICON_LARGE:
	            return getClass().getResource("/com/melnodor/sb/adapter/jms/common/new-ems_32x32.png");
	        case PALETTE_ICON_SMALL:
	            return getClass().getResource("/com/melnodor/sb/adapter/jms/common/new-ems_16x16.png");
	        default:
	            return null;
	    }
	}	
	
	public static void main(String [] args) {
    	// Fewer than three arguments ends the process quietly with status 0, before the option is
    	// even checked.
    	if (args.length < 3)
    		System.exit(0);
    	// The option match ignores case, so --Test-Connection is accepted; anything else exits
    	// with -1. The whole array, option included, then goes to the inherited testConnection.
    	if (args[0].compareToIgnoreCase("--test-connection")!=0){
    		System.err.println("Unrecognized option " + args[0]);
    		System.exit(-1);
    	}
    	EMSConsumer writer = new EMSConsumer();

    	writer.testConnection(args);


	}
}
