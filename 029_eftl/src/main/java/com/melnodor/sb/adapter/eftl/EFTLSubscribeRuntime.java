package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator.LogLevel;
import com.melnodor.sb.util.Util;
import com.tibco.eftl.Connection;
import com.tibco.eftl.EFTL;
import com.tibco.eftl.Message;
import com.tibco.eftl.SubscriptionListener;

import java.util.Properties;

/**
 * Handles the subscriptions of a subscribe operator and turns the messages they receive into tuples of its data
 * port, converted by {@link EFTLDataConverter}.
 */
public class EFTLSubscribeRuntime extends EFTLRuntime implements IEFTLSubscribeRuntime {

	public EFTLSubscribeRuntime(IEFTLOperator operator) {
		super(operator);
	}

	/**
	 * On its own connection, subscribes to what the connect parameters carry: the subscriptions held before a
	 * reconnect, or the one of the operator's properties (none when its matcher is empty).
	 */
	@Override
	protected void onConnected(Connection conn, EFTLConnectParams connectParams) {
		if (connectParams instanceof EFTLSubscribeConnectParams) {
			for (SubscriptionDetails details : ((EFTLSubscribeConnectParams) connectParams).getSubscriptionDetails()) {
				if (!Util.isEmpty(details.getMatcher())) {
					subscribe(details.getMatcher(), details.getDurableName(), details.getDurableType(), details.getDurableKey());
				}
			}
		}
	}

	@Override
	public IEFTLSubscribeOperator getSubscribeOperator() {
		return (IEFTLSubscribeOperator) operator;
	}

	@Override
	public void subscribe(final String matcher, final String durableName, final String durableType, final String durableKey) {
		if (!isConnected()) {
			operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Subscribe", matcher,
					String.format("Not connected"));
			return;
		}
		Properties props = new Properties();
		if (!Util.isEmpty(durableType)) {
			props.setProperty(EFTL.PROPERTY_DURABLE_TYPE, durableType);
		}
		if (!Util.isEmpty(durableKey)) {
			props.setProperty(EFTL.PROPERTY_DURABLE_KEY, durableKey);
		}
		final SubscriptionDetails details = new SubscriptionDetails(matcher, durableName, durableType, durableKey);
		connection.get().subscribe(matcher, Util.isEmpty(durableName) ? null : durableName, props, new SubscriptionListener() {
			@Override
			public void onSubscribe(String subscriptionId) {
				// Kept by subscription id, so it can be ended by id and made again after a reconnect.
				getSubscribeOperator().addSubscription(subscriptionId, details);
				operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, LogLevel.DEBUG, "Subscribed", subscriptionId,
						String.format("Subscribed to id \"%s\" Matcher \"%s\" DurableName \"%s\"", subscriptionId, matcher, durableName));
			}

			@Override
			public void onError(String subscriptionId, int code, String reason) {
				operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Subscribe", "" + code,
						String.format("Subscribe failed for matcher \"%s\": %s", matcher, reason));
			}

			@Override
			public void onMessages(Message[] messages) {
				for (Message message : messages) {
					receive(message);
				}
			}
		});
	}

	/**
	 * Converts a message to a tuple of the data port (message fields by name, others left null, and the store message
	 * id when its field is named) and sends it.
	 */
	protected void receive(Message message) {
		if (operator.getLogStatusManager().getLogger().isTraceEnabled()) {
			operator.getLogStatusManager().getLogger().trace(String.format("Received message %s", message));
		}
		try {
			Schema schema = getSubscribeOperator().getOutputSchema();
			CompleteDataType type = CompleteDataType.forTuple(schema);
			Tuple tuple = (Tuple) EFTLDataConverter.converters.get(type).fromEFTL(message, null, type);
			String idField = getSubscribeOperator().getStoreLocalMessageIdFieldName();
			if (!Util.isEmpty(idField)) {
				tuple.setLong(idField, message.getStoreMessageId());
			}
			getSubscribeOperator().sendMessageOutput(tuple);
		} catch (StreamBaseException | RuntimeException e) {
			operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Subscribe", "",
					String.format("Failed to convert message %s: %s", message, e.getMessage()), e);
		}
	}

	@Override
	public void unsubscribe(String subscriptionId) {
		Connection conn = connection.get();
		if (conn == null || !isConnected()) {
			operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Unsubscribe", subscriptionId,
					String.format("Not connected"));
			return;
		}
		conn.unsubscribe(subscriptionId);
	}

	@Override
	public void unsubscribeAll() {
		Connection conn = connection.get();
		if (conn == null || !isConnected()) {
			operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Unsubscribe", "",
					String.format("Not connected"));
			return;
		}
		conn.unsubscribeAll();
	}
}
