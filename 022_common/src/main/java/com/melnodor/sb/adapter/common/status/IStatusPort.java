package com.melnodor.sb.adapter.common.status;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

import org.slf4j.Logger;

/**
 * Adapater status notification interface.
 */
public interface IStatusPort {

	/**
	 * Get the adapter's output port number.
	 * @return Output port number (-1 indicates logging only).
	 */
	public int getPortNumber();
	
	/**
	 * Gets the port's parent operator instance.
	 * @return Operator instance.
	 */
	public Operator getOperator();
	
	/**
	 * Gets the port's schema.
	 * @return Port's schema.
	 */
	public Schema getSchema();
	
	/**
	 * Sets the port's schema.
	 * @param schema - Schema.
	 */
	public void setSchema(Schema schema);
	
	/**
	 * Gets the port's logger instance.
	 * @return Logger instance
	 */
	public Logger getLogger();
	
	/**
	 * Sends a status message to the status port without generating a log message
	 * with specified message information.  The notification is sent synchronously
	 * (i.e., will block until data is accepted into the StreamBase queue).
	 * @param status - Status message
	 * @param info - Message information (nameValueList: name/value pairs).
	 * @return Tuple that was sent to the port.
	 */
	public Tuple onStatus(String status
			, String... info);

	/**
	 * Sends a status message to the status port without generating a log message
	 * with specified message information.
	 * @param async - Flag that determines if notification is asynchronous or not.
	 * @param status - Status message
	 * @param info - Message information (nameValueList: name/value pairs).
	 * @return Tuple that was sent to the port.
	 */
	public Tuple onStatus(boolean async
			, String status
			, String... info);
	
	/**
	 * Sends a status message to the status port with specified message information and
	 * logs the message using the specified log level.  The notification is sent 
	 * synchronously (i.e., will block until data is accepted into the StreamBase queue).
	 * @param logLevel StreamBase log level.
	 * @param status Status message.
	 * @param info Message information (nameValueList: name/value pairs).
	 * @return Tuple that was sent to the port.
	 */
	public Tuple onStatus(Operator.LogLevel logLevel
			, String status
			, String... info);

	/**
	 * Sends a status message to the status port with specified message information and
	 * logs the message using the specified log level.  The notification is sent 
	 * synchronously (i.e., will block until data is accepted into the StreamBase queue).
	 * @param logLevel - StreamBase log level.
	 * @param exception - Exception instance (can be <code>null</code>)
	 * @param status - Status message.
	 * @param info - Message information (nameValueList: name/value pairs).
	 * @return Tuple that was sent to the port.
	 */
	public Tuple onStatus(Operator.LogLevel logLevel
			, Exception exception
			, String status
			, String... info);

    /**
     * Sends a status message to the status port with specified message information and
     * logs the message using the specified log level.
     * @param logLevel - StreamBase log level.
     * @param async - Flag that determines if notification is asynchronous or not.
     * @param exception - Exception instance (can be <code>null</code>).
     * @param status - Status message.
     * @param info - Message information (nameValueList: name/value pairs).
     * @return Tuple that was sent to the port.
     */
	public Tuple onStatus(Operator.LogLevel logLevel
			, boolean async
			, Exception exception
			, String status
			, String... info);
}
