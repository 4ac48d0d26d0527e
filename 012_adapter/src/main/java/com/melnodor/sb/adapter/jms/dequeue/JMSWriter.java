/*
 * Provides the generic JMS writer adapter: a typecheck that requires a license feature, plus the
 * same command-line connection test entry point. Tuple processing is inherited from JMSWriterBase.
 */
package com.melnodor.sb.adapter.jms.dequeue;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class JMSWriter extends JMSWriterBase {
	public static final long serialVersionUID = 1208203743678L;

	private static final String ADAPTER_SHORT_NAME = "Legacy JMS Writer";
	private static final String ADAPTER_NAME = "TIBCO StreamBase Adapter for JMS";

	public JMSWriter() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
	}

	/*
	 * OPERATOR BASE CLASS PUBLIC INTERFACE
	 */

	@Override
	public void typecheck() throws TypecheckException {
		// The license check runs before the base typecheck, so an unlicensed operator fails before
		// any schema or configuration check.
		if (!LicenseHolder.allowFeature("JMS publish")) {
			throw new TypecheckException("A license is required to use the " + this.getDisplayName());
		}
		super.typecheck();
	}

	public static void main(String[] args)
	{
		// Fewer than three arguments exit quietly with status 0. A first option other than
		// --test-connection, compared case-insensitively, exits with -1.
		if (args.length < 3)
		{
			System.exit(0);
		}

		if (args[0].compareToIgnoreCase("--test-connection") != 0)
		{
			System.err.println("Unrecognized option " + args[0]);
			System.exit(-1);
		}

		JMSWriter writer = new JMSWriter();
		writer.testConnection(args);
	}
}
