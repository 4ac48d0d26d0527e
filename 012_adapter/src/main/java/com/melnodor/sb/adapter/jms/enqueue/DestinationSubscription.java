/*
 * Listens on one JMS destination and turns each message into a tuple for the reader adapter's
 * first output port. setConsumer registers the instance as the consumer's message listener, after
 * which onMessage runs for each delivery. Messages are dropped while the server is absent or
 * stopped, or while no converter is set. When the server's acknowledge mode requires it, the tuple
 * is sent synchronously and the message is then acknowledged. Otherwise it is sent asynchronously
 * without acknowledgement. Conversion, send and acknowledge failures are logged and reported
 * through the adapter's error output.
 */
package com.melnodor.sb.adapter.jms.enqueue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.jms.common.JMSServer;
import com.melnodor.sb.adapter.common.jms.enqueue.FromJMSMessageConverter;
import com.melnodor.sb.operator.Operator;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

public class DestinationSubscription extends com.melnodor.sb.adapter.common.jms.common.DestinationSubscription implements MessageListener
{
	// Receives tuples from JMS server and converts them to StreamBase tuples
	//
	private FromJMSMessageConverter _messageConverter;

	// My parent adapter instance
	//
	private final JMSReaderBase		_adapter;

	/**
	 * Read once in the constructor; later changes to the logger level do not affect it.
	 */
	private boolean isDebugEnabled;
	/** True if the JMS server was configured to require acknowledge for each message */
	private boolean shouldAck = false;
	
	public DestinationSubscription (String name, JMSServer server, Operator adapter) throws StreamBaseException
	{
		// 'false' means this connection does NOT have a TupleToMessageConverter that makes messages and sends them.
		//
		super(name, server, false);
		// The operator must be a JMSReaderBase, or this cast throws ClassCastException.
		_adapter = (JMSReaderBase) adapter;
		isDebugEnabled = _adapter.getLogger().isDebugEnabled();
		// 2 is Session.CLIENT_ACKNOWLEDGE; 4 and 23 are provider-specific acknowledge modes
		shouldAck = (server.config._acknowledgeMode == 2) ||
			    (server.config._acknowledgeMode == 4) ||
			    (server.config._acknowledgeMode == 23);
	}


	@Override
	public void setConsumer(MessageConsumer msgConsumer) throws StreamBaseException
	{
		super.setConsumer(msgConsumer);

		try
		{
			// From here on the provider can call onMessage, so the converter must already be set.
			msgConsumer.setMessageListener(this);	
		}
		catch (JMSException jmsException)
		{
			throw new StreamBaseException("Could not set message listener for destination " + _name, jmsException);
		}
	}

    private Destination testDest(Tuple t) throws StreamBaseException, JMSException {
        if (t.getSchema().hasField("JMSReplyTo")) {
            String replyTo = t.getString("JMSReplyTo");
            Destination d = _server._messageConsumingSession.createQueue(replyTo);
            System.out.println("-------------- WOOOOOOT! --------------");
            return d;
        }
        return null;
    }
    
	/* (non-Javadoc)
	 * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
	 */
	@Override
    public void onMessage(Message message)
	{
	    // Trace output depends on the debug flag captured at construction, not on the current
	    // logger level.
	    if (isDebugEnabled)
			_adapter.getLogger().trace(_name + " received message " + message);
		
		// Messages that arrive while the server is missing or stopped are dropped without
		// acknowledgement.
		if ((_server == null) || ( !_server.isRunning() ))
			return;
		
		if (_messageConverter == null)
		{
		    return;
		}
	
		Tuple tupleToSend = null;
		
		try
		{
			tupleToSend = (Tuple) _messageConverter.convertFromJMSMessage(message);
		}
		catch (StreamBaseException e)
		{
			String msg = "Error converting JMS message " + message + " to tuple";
			_adapter.getLogger().error(msg, e);
			_adapter.sendErrorOutput(msg + ": " + e.toString());
			return;
		}
		
		// A null result means the converter produced no tuple; the message is neither sent nor
		// acknowledged.
		if (tupleToSend == null)
		{
			return;
		}
        try {
            this.testDest(tupleToSend);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
		try
		{
			// The message is acknowledged only after sendOutput returns normally. If sending
			// throws, the catch below runs and no acknowledgement is made.
			if (shouldAck){
				_adapter.sendOutput(0, tupleToSend);
				try {
				    message.acknowledge();
				} catch (JMSException e) {
					String msg = "Error acknowledging JMS message " + message;
					_adapter.getLogger().error(msg, e);
					_adapter.sendErrorOutput(msg + ": " + e.toString());
				}
			} else {
				// Without acknowledgement the tuple is queued asynchronously, and onMessage can
				// return before the application handles it.
				_adapter.sendOutputAsync(0, tupleToSend);
			}
			
			
		}
		catch (StreamBaseException e)
		{
			// The tuple is formatted with toString(true), and that text is both logged and sent to
			// the error output.
			String msg = String.format("Error sending tuple to the application.\nTuple: %s", tupleToSend.toString(true));
			_adapter.getLogger().error(msg, e);
			_adapter.sendErrorOutput(msg);
		}
	}

	@Override
	public String toString()
	{ 
		return _name;
	}

	/**
	 * Must be called before setConsumer so that no message reaches onMessage with a null
	 * converter.
	 */
	public void setMessageConverter(FromJMSMessageConverter converter)
	{
	    _messageConverter = converter;
	}
}
