package com.melnodor.sb.adapter.iex.streaming.marketdata;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.iex.IIEXOperator;

/**
 * Interface used to send tuples from the SSE handlers to the operator
 *
 */
public interface IStreamingMarketDataOperator extends IIEXOperator {
	
	/**
	 * Sends a tuple from the specified port.
	 * 
	 * @param portNum Port from which the tuple will be sent.
	 * @param tuple Tuple to be sent out the operator.
	 * @param messageType String containing the specific message type to be sent out.
	 */
	public void sendTuple(int portNum, Tuple tuple, String messageType);

}
