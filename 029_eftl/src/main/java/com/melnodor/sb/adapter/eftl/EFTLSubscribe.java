/*
 * Defines the subscribe operator that receives EFTL messages and emits them as tuples, and keeps a
 * map of the subscriptions it has made. typecheck fixes the data port's output schema, optionally
 * adding a long field for the store-local message id, and init reads that schema back for runtime
 * use. Control tuples drive subscribe, unsubscribe, connect and disconnect commands.
 * createConnectParams builds the subscriptions to make on connect, either from properties, from a
 * control tuple, or by replaying the recorded map. resume replays the same map when a shared
 * connection adapter is in use.
 */
package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subscribes to messages from the EFTL server.
 */
public class EFTLSubscribe extends EFTLPubSubBase implements Parameterizable, IEFTLSubscribeOperator {
	private static final String ADAPTER_SHORT_NAME = "eFTL Subscribe";
	private static final String ADAPTER_NAME = "TIBCO StreamBase Subscribe Adapter for TIBCO eFTL";

	/**
	 * Durable types supported by EFTL
	 * 
	 */
	public enum DurableType {
		/**
		 * The first value is the display text shown by toString; the second is the string passed
		 * to the server, and for None it is empty.
		 */
		DURABLE_TYPE_NONE("None", ""),
		DURABLE_TYPE_SHARED("Shared", "shared"),
		DURABLE_TYPE_LAST_VALUE("Last Value", "last-value");
		
		private String type;
		private String durableType;
		DurableType(String type,  String durableType) {
			this.type = type;
			this.durableType = durableType;
		}
		
		public String getDurableType() {
			return this.durableType;
		}
		
		@Override
		public String toString() {
			return type;
		}

	};

	
	/**
	 * "{}" is the default matcher; typecheck's error text describes it as matching all messages.
	 */
	protected String matcher = "{}";
	protected String durableName = "";
	protected DurableType durableType = DurableType.DURABLE_TYPE_NONE;
	protected String durableKey = "";

	protected Schema schema;
	protected Schema outputSchema;
	protected String storeLocalMessageIdFieldName = "";

	
	/**
	 * Subscriptions made by this component, kept so they can be restored after reconnecting.
	 */
	protected Map<String, SubscriptionDetails> subscriptions = new ConcurrentHashMap<String, SubscriptionDetails>();

	public EFTLSubscribe() {
		// Port hints of zero inputs and two outputs describe the maximum layout: the control input
		// and status output are optional.
		setPortHints(0, 2);
		setDisplayName(ADAPTER_NAME);
		setShortDisplayName(ADAPTER_SHORT_NAME);
		setClientId("StreambaseSubscriber");
	}

	@Override
	public int getNumInputPorts() {
		return getEnableControlPort() ? 1 : 0;
	}

	@Override
	public int getNumOutputPorts() {
		// With the status port enabled there are two outputs and the data port shifts to index 1,
		// as getDataOutputPortNumber mirrors.
		return getEnableStatusPort() ? 2 : 1;
	}

	@Override
	protected int getControlInputPortNumber() {
		return 0;
	}

	public int getDataOutputPortNumber() {
		return getEnableStatusPort() ? 1 : 0;
	}

	@Override
	protected Schema createControlPortSchema(String mainName) {
		// An empty mainName yields an unnamed schema rather than a name of just "ControlSchema".
		return new Schema(mainName != null && mainName.length() > 0 ? mainName + "ControlSchema" : "",
				new Schema.Field[] { new Schema.Field("command", CompleteDataType.forString()),
						new Schema.Field("url", CompleteDataType.forString()),
						new Schema.Field("clientId", CompleteDataType.forString()),
						new Schema.Field("authenticationKey", CompleteDataType.forString()),
						new Schema.Field("username", CompleteDataType.forString()),
						new Schema.Field("matcher", CompleteDataType.forString()),
						new Schema.Field("durableName", CompleteDataType.forString()),
						new Schema.Field("durableType", CompleteDataType.forString()),
						new Schema.Field("durableKey", CompleteDataType.forString()),
						new Schema.Field("subscriptionId", CompleteDataType.forString()),
						});
	}

	@Override
	protected Set<String> getOptionalControlPortFields() {
		// Adds the subscribe-specific fields to the base set so control tuples may leave them out.
		Set<String> optional = super.getOptionalControlPortFields();
		optional.add("matcher");
		optional.add("durableName");
		optional.add("durableType");
		optional.add("durableKey");
		optional.add("subscriptionId");

		return optional;
	}


	/**
	 * Copies every field in order and appends one long field, for example (symbol string, price
	 * double) with name "msgId" becomes (symbol, price, msgId long); the result has a null schema
	 * name.
	 */
	public Schema createOutputSchemaWithMessageId(String storeLocalMessageIdFieldName, Schema outputSchema) {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		for (Schema.Field field : outputSchema.getFields()) {
			fields.add(field);
		}
		fields.add(new Schema.Field(storeLocalMessageIdFieldName, CompleteDataType.forLong()));
		return new Schema(null, fields);
	}

	@Override
	public Schema getOutputSchema() {
		return outputSchema;
	}

	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();
		// Rejects a null schema or one with zero fields before any output schema is derived from
		// it.
		if (this.schema == null || this.schema.getFieldCount() <= 0) {
			throw new Operator.PropertyTypecheckException(this, "schema", "The schema must have at least one field defined.");
		}
		String storeLocalMessageIdFieldName = getStoreLocalMessageIdFieldName();
		// A null or empty id field name keeps the configured schema unchanged; any other name
		// appends the id field.
		if (storeLocalMessageIdFieldName == null || storeLocalMessageIdFieldName.length() == 0) {
			outputSchema = this.schema;
		} else {
			outputSchema = createOutputSchemaWithMessageId(storeLocalMessageIdFieldName, this.schema);
		}
		setOutputSchema(getDataOutputPortNumber(), outputSchema);

		// Without a control port there is no other way to subscribe, so an empty matcher is an
		// error here.
		if (!getEnableControlPort() && (getMatcher() == null || getMatcher().length() <= 0)) {
			throw new Operator.PropertyTypecheckException(this, "matcher",
					"If the control port is not enabled then a matcher must be specified.  Use '{}' to match all.");
		}
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		// With a shared connection adapter, this operator's runtime is registered under the
		// adapter's path so the shared connection can reach it.
		if (isConnectionAdapterSet()) {
			getSharedObject().registerSubscribeAdapter(getConnectionAdapterFullPath(), getSubscribeRuntime());
		}
		// Reads back the schema set during typecheck for the data port.
		outputSchema = getOutputSchema(getDataOutputPortNumber());
		statusPort.setSchema(getOutputSchema(getStatusOutputPortNumber()));
	}

	@Override
	protected IEFTLRuntime createRuntime() {
		return new EFTLSubscribeRuntime(this);
	}

	protected IEFTLSubscribeRuntime getSubscribeRuntime() {
		// The cast holds because createRuntime below always builds an EFTLSubscribeRuntime.
		return ((IEFTLSubscribeRuntime) eftlRuntime);
	}

	/**
	 * Send tuple to the output port from external runtime.
	 */
	@Override
	public void sendMessageOutput(Tuple tuple) throws StreamBaseException {
		// Sends asynchronously because this is called from the external runtime rather than the
		// operator's own processing thread.
		sendOutputAsync(getDataOutputPortNumber(), tuple);
	}

	@Override
	public void addSubscription(String subscriptionId, SubscriptionDetails subscriptionDetails) {
		subscriptions.put(subscriptionId, subscriptionDetails);
	}

	@Override
	public void removeSubscription(String subscriptionId) {
		subscriptions.remove(subscriptionId);		
	}

	@Override
	protected EFTLConnectParams createConnectParams(Tuple tuple) throws StreamBaseException {
		List<SubscriptionDetails> connectSubscriptionDetails;

		// A null tuple means a connect not driven by a control tuple, so all values come from
		// properties or the recorded map.
		if (tuple == null) {
			// With no recorded subscriptions, the single configured matcher, durable name, type
			// and key become the one subscription.
			if (subscriptions == null || subscriptions.size() == 0) {
				return new EFTLSubscribeConnectParams(
					getUrl(),
					getClientIdInternal(),
					getAuthenticationKey(), getUsername(),
					getConnectionTimeout(),
					getAutoReconnectAttempts(), getAutoReconnectMaxDelay(),
					getNotificationToken(),
					getTrustStoreFilePath(), getTrustStorePassword(), 					
					getMatcher(),
					getDurableName(),
					getDurableType().getDurableType(), getDurableKey());
			}
			else {
				// Recorded subscriptions are copied before the map is cleared, so they are
				// replayed on connect and are present again only once addSubscription records
				// them.
				connectSubscriptionDetails = new ArrayList<SubscriptionDetails>(subscriptions.values());
				clearSubscriptions();
				return new EFTLSubscribeConnectParams(
						getUrl(),
						getClientIdInternal(),
						getAuthenticationKey(), getUsername(),
						getConnectionTimeout(),
						getAutoReconnectAttempts(), getAutoReconnectMaxDelay(),
						getNotificationToken(),
						getTrustStoreFilePath(), getTrustStorePassword(), 					
						connectSubscriptionDetails);
			}
		}
		String connectURL;
		String connectClientId;
		String connectAuthenticationKey;
		String connectUsername;
		String connectMatcher;
		String connectDurableName;
		String connectDurableType;
		String connectDurableKey;

		// Each connection value comes from the tuple when the field exists and is non-null,
		// otherwise from the operator property.
		connectURL = tuple.getSchema().hasField("url") && !tuple.isNull("url") ? tuple.getString("url") : getUrl();
		connectClientId = tuple.getSchema().hasField("clientId") && !tuple.isNull("clientId") ? tuple.getString("clientId") : getClientIdInternal();
		connectAuthenticationKey = tuple.getSchema().hasField("authenticationKey") && !tuple.isNull("authenticationKey") ? tuple.getString("authenticationKey") : getAuthenticationKey();
		connectUsername = tuple.getSchema().hasField("username") && !tuple.isNull("username") ? tuple.getString("username") : getUsername();
		connectMatcher = getMatcher();

		// A matcher field that is present but null means: reuse the recorded subscriptions with
		// the tuple's connection values instead of a single new subscription.
		if (tuple.getSchema().hasField("matcher")) {
			if (tuple.isNull("matcher")) {
				connectSubscriptionDetails = new ArrayList<SubscriptionDetails>(subscriptions.values());
				clearSubscriptions();
				return new EFTLSubscribeConnectParams(
						connectURL, connectClientId,
						connectAuthenticationKey, connectUsername,
						getConnectionTimeout(),
						getAutoReconnectAttempts(), getAutoReconnectMaxDelay(),
						getNotificationToken(),
						getTrustStoreFilePath(), getTrustStorePassword(), 					
						connectSubscriptionDetails);
			} else if (tuple.getString("matcher").length() > 0) {
				connectMatcher = tuple.getString("matcher");
			}
		}

		connectDurableName = tuple.getSchema().hasField("durableName") && !tuple.isNull("durableName") ? tuple.getString("durableName") : getDurableName();
		connectDurableType = tuple.getSchema().hasField("durableType") && !tuple.isNull("durableType") ? tuple.getString("durableType") : getDurableType().getDurableType();
		connectDurableKey = tuple.getSchema().hasField("durableKey") && !tuple.isNull("durableKey") ? tuple.getString("durableKey") : getDurableKey();

		return new EFTLSubscribeConnectParams(connectURL, connectClientId,
				connectAuthenticationKey, connectUsername,
				getConnectionTimeout(),
				getAutoReconnectAttempts(), getAutoReconnectMaxDelay(),
				getNotificationToken(),
				getTrustStoreFilePath(), getTrustStorePassword(), 					
				connectMatcher, connectDurableName,
				connectDurableType, connectDurableKey);
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		if (inputPort == getControlInputPortNumber()) {
			// A missing or null command becomes "", which reaches the final error branch.
			String command = tuple.getSchema().hasField("command") && !tuple.isNull("command") ? tuple.getString("command") : "";
			String connectMatcher = tuple.getSchema().hasField("matcher") && !tuple.isNull("matcher") ? tuple.getString("matcher") : getMatcher();
			String connectDurableName = tuple.getSchema().hasField("durableName") && !tuple.isNull("durableName") ? tuple.getString("durableName") : getDurableName();
			// Unlike the other fields, a missing durable type becomes "" rather than the property
			// value.
			String connectDurableType = tuple.getSchema().hasField("durableType") && !tuple.isNull("durableType") ? tuple.getString("durableType") : "";
			String connectDurableKey = tuple.getSchema().hasField("durableKey") && !tuple.isNull("durableKey") ? tuple.getString("durableKey") : getDurableKey();
			String subscriptionId = tuple.getSchema().hasField("subscriptionId") && !tuple.isNull("subscriptionId") ? tuple.getString("subscriptionId") : null;
					
			// Only subscribe is refused while disconnected; unsubscribe continues and still
			// updates the local map.
			if (!getSubscribeRuntime().isConnected() && command.equalsIgnoreCase("subscribe")) {
				getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, Operator.LogLevel.ERROR, "Not connected", "", String.format("Subscribe/Unsubscribe not allowed when disconnected"));
				return;
			}

			if (command.equalsIgnoreCase("subscribe")) {
				getSubscribeRuntime().subscribe(connectMatcher, 
						connectDurableName,
						connectDurableType, 
						connectDurableKey);
			} else if (command.equalsIgnoreCase("unsubscribe")) {
				// With an id, only a subscription recorded in this operator's map is removed; an
				// unknown id is reported as an error.
				if (subscriptionId != null) {
					if (subscriptions.containsKey(subscriptionId)) {
						// The server call is made only while connected, but the local entry is
						// removed either way so it is not replayed on reconnect.
						if (getSubscribeRuntime().isConnected()) {
							getSubscribeRuntime().unsubscribe(subscriptionId);							
						}
						subscriptions.remove(subscriptionId);
						getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.INFO, Operator.LogLevel.DEBUG, "Unsubscribed", subscriptionId, 
								String.format("Unsubscribed from id \"%s\"", subscriptionId));
					}
					else {
						getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, Operator.LogLevel.ERROR, "Unsubscribe", subscriptionId, 
								String.format("Subscription Id \"%s\" not found", subscriptionId));
					}
				}
				else {
					// Without an id every subscription is removed; unsubscribeAll is used only
					// when this operator owns the connection.
					if (getSubscribeRuntime().isConnected()) {
						if (isConnectionAdapterSet()) {
							// Unsubscribe only the subscriptions created on this component,
							// leaving those of other components sharing the connection adapter.
							for (Map.Entry<String, SubscriptionDetails> subId : subscriptions.entrySet()) {
								getSubscribeRuntime().unsubscribe(subId.getKey());
							}
						}
						else {
							getSubscribeRuntime().unsubscribeAll();
						}
					}

					// Logs each removed entry before the map is cleared.
					for (Map.Entry<String, SubscriptionDetails> subId : subscriptions.entrySet()) {
						getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.INFO, Operator.LogLevel.DEBUG, "Unsubscribed", subId.getKey(), 
								String.format("Unsubscribed from id \"%s\" Matcher \"%s\" DurableName \"%s\"", subId.getKey(), subId.getValue().getMatcher(), subId.getValue().getDurableName()));
					}
					subscriptions.clear();															
				}
			} else if (!isConnectionAdapterSet() && command.equalsIgnoreCase("connect")) {
				processConnectCommand(tuple);
			} else if (!isConnectionAdapterSet() && command.equalsIgnoreCase("disconnect")) {
				processDisconnectCommand(tuple);
			} else {
				getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, Operator.LogLevel.ERROR, "Control", "", 
						String.format("A command is required"));															
			}
		}
	}

	@Override
	public Map<String, SubscriptionDetails> getSubscriptions() {
		return subscriptions;
	}

	@Override
	public void clearSubscriptions() {
		subscriptions.clear();
	}
	/**
	 * Checked by resume to decide whether to replay subscriptions; suspend sets it to true.
	 */
	private boolean subscribeConnectionOnResume = true;
	
	@Override
	public void suspend() throws Exception {
		super.suspend();
		//set the flag
		subscribeConnectionOnResume = true;
	}

	@Override
	public void resume() throws Exception {
		super.resume();
		// Replay happens only with a shared connection adapter that is still connected, since this
		// operator does not reconnect it itself.
		if (isConnectionAdapterSet() && subscribeConnectionOnResume && getSubscribeRuntime().isConnected()) {

			// The copy is taken before clearing, so the loop iterates a snapshot while the map
			// holds only entries recorded after these subscribe calls.
			List<SubscriptionDetails> connectSubscriptionDetails = new ArrayList<SubscriptionDetails>(subscriptions.values());
			clearSubscriptions();
			for (SubscriptionDetails subscriptionDetail : connectSubscriptionDetails) {
				getSubscribeRuntime().subscribe(
						subscriptionDetail.getMatcher(),
						subscriptionDetail.getDurableName(), 
						subscriptionDetail.getDurableType(), 
						subscriptionDetail.getDurableKey()
						);
			}
		}
	}
	
	@Override
	public SubscriptionDetails getInitialSubscriptionDetails() {
		// Uses the enum's server string, so the None type is passed as an empty string.
		return new SubscriptionDetails(getMatcher(), getDurableName(), getDurableType().getDurableType(), getDurableKey());
	}

	/**
	 *  Properties
	 */

	public String getMatcher() {
		return matcher;
	}

	public void setMatcher(String matcher) {
		this.matcher = matcher;
	}

	public String getDurableName() {
		return durableName;
	}

	public void setDurableName(String durableName) {
		this.durableName = durableName;
	}

	public DurableType getDurableType() {
		return durableType;
	}

	public void setDurableType(DurableType durableType) {
		this.durableType = durableType;
	}

	public String getDurableKey() {
		return durableKey;
	}

	public void setDurableKey(String durableKey) {
		this.durableKey = durableKey;
	}

	@Override
	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	@Override
	public String getStoreLocalMessageIdFieldName() {
		return storeLocalMessageIdFieldName;
	}

	public void setStoreLocalMessageIdFieldName(String storeLocalMessageIdFieldName) {
		this.storeLocalMessageIdFieldName = storeLocalMessageIdFieldName;
	}

}
