package com.melnodor.sb.adapter.ibmwebspheremq;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * The interface for the IBMWebSphereMQOutput adapter class to interact with whatever MQ
 * implementation it needs to use.
 *
 */
public interface MQOutputManager {

	/**
	 * When implemented, this method should sleep and send messages on MQ when they
	 * become available. 
	 * 
	 * It is important that the implementation of this function not  throw an exception 
	 * without a valid connection to MQ (or throw an exception at all)
	 */
	public void run();

	/**
	 * This method is called for each incoming tuple. It should 
	 * be able to buffer tuples if needed as well as handle all of the connection and audit
	 * port information.
	 * @param portIndex The index of the input port that received the Tuple
	 * @param tuple The Tuple to process
	 * @throws StreamBaseException
	 */
	public void processTuple(int portIndex, Tuple tuple) throws StreamBaseException;

	/**
	 * Shut down the MQOutputManager while no messages are being sent.
 	 */
	public void shutdown();

}
