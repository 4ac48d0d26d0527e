/*
 * Publishes StreamBase tuples as eFTL messages over the connection kept by the inherited runtime.
 * Each tuple is checked against the connection state, converted into a fresh message by the
 * converter chosen from its schema's data type, and then published asynchronously. A failure at
 * any step is reported through the operator's log and status manager and ends that tuple's
 * publish. The completion listener keeps the tuple so later success or error reports can be tied
 * back to it.
 */
package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator.LogLevel;
import com.tibco.eftl.CompletionListener;
import com.tibco.eftl.Message;

/**
 * Handles the publishing of eFTL messages.
 */
public class EFTLPublishRuntime extends EFTLRuntime implements IEFTLPublishRuntime {
	
	public EFTLPublishRuntime(IEFTLOperator operator) {
		super(operator);
	}
	
	@Override
	public void publishTuple(final Tuple tuple) {
		// Without a live connection the tuple is reported as an error and dropped, so nothing is
		// queued for a later reconnect.
		if (!isConnected()) {
			operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Publish", "",
					String.format("Not connected"));
			return;
		}
		
		Message msg = connection.get().createMessage();
		CompleteDataType completeDataType = CompleteDataType.forTuple(tuple.getSchema());
		try {
			// The converter is looked up by the tuple schema's complete data type and fills msg
			// from the tuple; a conversion exception returns before publish.
			EFTLDataConverter.converters.get(completeDataType).toEFTL(connection, msg, tuple, null, completeDataType);
		} catch (StreamBaseException e) {
			operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Publish", "",
	    			String.format("Publish failed to convert message: %s", e.getMessage()), e, tuple);
			return;
		}
		
		if (operator.getLogStatusManager().getLogger().isTraceEnabled()) {
			operator.getLogStatusManager().getLogger().trace(String.format("Publishing message %s\n", msg));
		}
		// Publish is asynchronous: this method returns at once, and the outcome arrives later
		// through the listener below.
		connection.get().publish(msg, new CompletionListener() {
			@Override
	    	public void onError(Message msg, int code, String reason) {
				// Code 12 is logged as "disallowed", 11 as "failed", and any other code as
				// "unknown"; in every case the numeric code goes out as the status detail.
				switch (code) {
				case 12:
					operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Publish", "" + code,
			    			String.format("Publish disallowed: %s", reason), tuple);
					break;
				case 11:
					operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Publish", "" + code,
			    			String.format("Publish failed: %s", reason), tuple);
					break;
				default:
					operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Publish", "" + code,
			    			String.format("Publish unknown error: %s", reason), tuple);
				}
	    	}

			@Override
			public void onCompletion(Message msg) {
				// Success is only reported when the publish operator asks for it, logged at INFO
				// with a DEBUG status level.
				if (getPublishOperator().getOutputPublishCompleteStatus()) {
					operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, LogLevel.DEBUG, "Published", "",
						String.format("Publish complete"), tuple);
				}
			}
		});
	}
	
	@Override
	public IEFTLPublishOperator getPublishOperator() {
		// Assumes the operator given to the constructor is an IEFTLPublishOperator; any other
		// operator makes this cast throw ClassCastException.
		return (IEFTLPublishOperator)operator;
	}
}
