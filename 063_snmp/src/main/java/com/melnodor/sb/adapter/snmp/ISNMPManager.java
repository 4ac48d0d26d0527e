package com.melnodor.sb.adapter.snmp;

import com.melnodor.sb.StreamBaseException;

import java.io.IOException;

/**
 * An interface for implementing an SNMP Input Adapter.
 */
public interface ISNMPManager {

	/**
	 * Initializes the implementing class instance.
	 * @param adapter The adapter that created this class instance.
	 * @throws StreamBaseException
	 */
	void init(SNMPInputAdapter adapter) throws StreamBaseException;
	
	/**
	 * Opens a connection using the parameters given to the init method
	 * by the adapter.
	 * @throws StreamBaseException
	 * @throws IOException
	 */
	void connect() throws StreamBaseException, IOException;
	
	/**
	 * Disconnects from the SNMP manager
	 * @throws StreamBaseException
	 * @throws IOException
	 */
	void disconnect() throws StreamBaseException, IOException;
	
	/**
	 * Resumes the flow of tuples from the SNMP manager to the StreamBase engine.
	 */
	void resume();
	
	/**
	 * Stops the flow of tuples from the SNMP manager to the StreamBase engine.
	 * The incoming SNMP messages still needs to be consumed so the SNMP library
	 * doesn't continue to notify errors or miss events.  While suspended, it is
	 * safe to read any properties of the adapter but no modifications should be
	 * made. 
	 */
	void suspend();
}
