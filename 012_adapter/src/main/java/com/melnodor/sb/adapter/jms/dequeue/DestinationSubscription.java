package com.melnodor.sb.adapter.jms.dequeue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.jms.common.JMSServer;
import com.melnodor.sb.adapter.common.jms.dequeue.ToJMSMessageConverter;
import com.melnodor.sb.operator.Operator;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Represents a JMS Destination that tuples are sent to, and its associated Adapter.
 */
public final class DestinationSubscription
			extends com.melnodor.sb.adapter.common.jms.common.DestinationSubscription {

		private ToJMSMessageConverter _messageConverter;
		private JMSWriterBase adapter;
		/**
		 * The debug flag is read once at construction, so later logger level changes do not affect
		 * tracing here.
		 */
		private boolean isDebugEnabled;

		/**
		 * @param	name		The name to be used to identify this DestinationSubscription. By default this is the JMS destination (topic or
		 * 						queue name), but can be overridden.
		 * @param	server		The JMSServer instance connected with this Destination.
		 * @param	adapter		The writer adapter instance to which this DestinationSubscription is associated.
		 */
		public DestinationSubscription(final String name, final JMSServer server, final Operator adapter) {
			super(name, server, true);
			this.adapter = (JMSWriterBase)adapter;
			isDebugEnabled = this.adapter.getLogger().isDebugEnabled();
		}

		/**
		 * Sends a Tuple through a producer to the queue or topic.
		 * 
		 * @param tuple	Tuple to be sent.
		 *
		 */
		public void send(final int inputPort, final Tuple tuple) {

			if(isDebugEnabled)
				adapter.getLogger().trace(_name + " sending tuple " + tuple);

			String errorMsg = null;

			try {
				// Tuples are dropped without an error when the subscription is paused or cleared
				// (no converter), or when the server is missing or not running.
				if (_messageConverter == null || _server == null || !_server.isRunning()) return;

				final Message message = _messageConverter.convertToJMSMessage(tuple);
				_producer.send(message);
				if(isDebugEnabled)
					adapter.getLogger().trace("Sent tuple as JMS message " + message);

			} catch (JMSException jmsException) {
				errorMsg = String.format("Failed to send message %s to destination %s: %s", tuple, _name, jmsException.getLocalizedMessage());

			} catch (StreamBaseException sbe) {
				errorMsg = String.format("Failed to convert tuple %s to message for destination %s: %s", tuple,_name, sbe.getLocalizedMessage()); 
			} catch (Exception e) {
				errorMsg = String.format("Failed to convert tuple %s to message for destination %s: %s", tuple,_name, e.getLocalizedMessage());
			} finally {
				// Every conversion or send failure is logged and also emitted on the error output,
				// so send never throws to the caller.
				if (errorMsg != null) {
					adapter.getLogger().error(errorMsg);
					adapter.sendErrorOutput(errorMsg);
				}
			}
		}

		@Override
		public String toString(){
			return _name;
		}
		
		/**
		 * Update this DestinationSubscription instance with the new ToJMSMessageConverter instance
		 * that describes the latest information from the corresponding destination record in the
		 * configuration file.
		 * 
		 * @param converter ToJMSMessageConverter to be utilized for all subsequent outgoing tuples for
		 * the given destination.
		 */
		public void setMessageConverter(ToJMSMessageConverter converter){
			_messageConverter = converter;
		}
		
		/**
		 * Clears the message converter and the base subscription state.
		 */
		@Override
		public void clear(){
			
			// With the converter nulled, send returns early for any tuple that still reaches this
			// subscription.
			_messageConverter = null;
			super.clear();
		}

}
