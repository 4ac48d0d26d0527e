/*
 * Concrete JMS producer operator that passes its two names to the superclass constructor; main
 * handles only a --test-connection check.
 */
package com.melnodor.sb.adapter.jms2;

public class JMSProducer extends JMSProducerBase
{
	private static final long serialVersionUID = 2080127774007470611L;
	
	protected static final String ADAPTER_SHORT_NAME = "JMS Producer";
	protected static final String ADAPTER_NAME = "TIBCO StreamBase Adapter for JMS";
	
	public JMSProducer(){
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
	}
	
	public static void main(String[] args) {
		// With fewer than three arguments it exits silently with status 0.
		if(args.length < 3) System.exit(0);
		
		if(args[0].compareToIgnoreCase("--test-connection") != 0){
			System.err.println("Unrecognized option " + args[0]);
			System.exit(-1);
		}

		JMSProducer writer = new JMSProducer();
		writer.testConnection(args);
	}
}
