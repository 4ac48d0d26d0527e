/*
 * Provides a writer adapter variant that ties the base JMS writer to one fixed provider entry,
 * supplies its canvas and palette icons, and offers a command-line connection test. All tuple
 * handling is inherited from JMSWriterBase.
 */
package com.melnodor.sb.adapter.jms.dequeue;

import com.melnodor.sb.adapter.jms.common.JMSProvider;
import com.melnodor.sb.operator.Operator;

import java.net.URL;

public class EMSWriter extends JMSWriterBase {
	public static final long serialVersionUID = 1201233743678L;

	private static final String ADAPTER_SHORT_NAME = "Legacy EMS Writer";
	private static final String ADAPTER_NAME = "TIBCO StreamBase Legacy EMS Writer Output Adapter";

	public EMSWriter() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
	}

	/*
	 * OPERATOR BASE CLASS PUBLIC INTERFACE
	 */

	@Override
	public String getExpectedJMSProvider() {
		// Configuration passes this package root to every JMSServer it builds as the expected
		// provider.
		return JMSProvider.EMS.packageRoot;
	}

	@Override
	public String[] getSupportedProviders() {
		// Only one provider name is reported as supported.
		String[] providers = {JMSProvider.EMS.userReadableName};
		return providers;
	}

	public URL getIconResource(Operator.IconKind iconType) {
		switch (iconType) {
			case CANVAS_OVERLAY_ICON: {
				return this.getClass().getResource( "/com/melnodor/sb/adapter/jms/common/ems_24x24.png" );
			}
			case PALETTE_ICON_LARGE: {
				return this.getClass().getResource( "/com/melnodor/sb/adapter/jms/common/ems_32x32.png" );
			}
			case PALETTE_ICON_SMALL: {
				return this.getClass().getResource( "/com/melnodor/sb/adapter/jms/common/ems_16x16.png" );
			}
		}
		// Any icon kind other than the three handled above yields null.
		return null;
	}

	public static void main(String[] args)
	{
		// With fewer than three arguments the process exits with status 0 and tests nothing. An
		// unrecognized first option exits with -1. Otherwise the whole argument array goes to
		// testConnection.
		if (args.length < 3)
		{
			System.exit(0);
		}

		if (args[0].compareToIgnoreCase("--test-connection") != 0)
		{
			System.err.println("Unrecognized option " + args[0]);
			System.exit(-1);
		}

		EMSWriter writer = new EMSWriter();
		writer.testConnection(args);
	}
}
