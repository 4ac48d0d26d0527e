/*
 * Checks and performs an acknowledgement-style operation for each input tuple, which carries a
 * channel number, an envelope holding a delivery tag and an optional multiple flag. typecheck
 * compares the input schema with the one built by addControlSchemaFields. processTuple checks the
 * field values in order, looks up the channel in the shared instance and calls the subclass's
 * performAckOperation. It then removes the message from the shared instance's tracking. Errors,
 * and successes when enabled, are reported through the log and status manager.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.rabbitmq.client.Channel;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class RabbitMQAckBase extends RabbitMQOperatorBase implements Parameterizable {

	/**
	 * Set as a bean property; when true, each successful operation also sends a success message
	 * through the log and status manager.
	 */
	private boolean enableStatusOnSuccess = false;

	@Override
	public int getNumInputPorts() {
		return 1;
	}

	@Override
	public int getNumOutputPorts() {
		// An output port exists only when the status port is enabled, so port 0 serves as the
		// single input and as the optional status output.
		return (getEnableStatusPort() ? 1 : 0);
	}

	@Override
	public int getControlPortNumber() {
		return 0;
	}

	@Override
	public int getStatusPortNumber() {
		return 0;
	}

	@Override
	public int getDataInPortNumber() {
		return 0;
	}
	/**
	 *
	 * @param mainName
	 * @return The Schema
	 */
	protected Schema createControlSchema(String mainName) {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		addControlSchemaFields(fields);
		// A mainName such as "Foo" gives "FooControlSchema"; an empty one leaves the schema
		// unnamed, which is how typecheck builds it.
		return new Schema(mainName.length() > 0 ? (mainName + "ControlSchema") : "", fields);
	}

	/**
	 * Subclasses may override this to add fields; both typecheck and the proposed input schema use
	 * whatever is added here.
	 */
	protected void addControlSchemaFields(List<Schema.Field> fields) {
		fields.add(new Schema.Field("channel", CompleteDataType.forInt()));
		List<Schema.Field> envelopeFields = new ArrayList<Schema.Field>();
		envelopeFields.add(new Schema.Field("deliveryTag", CompleteDataType.forLong()));
		fields.add(new Schema.Field("envelope", CompleteDataType.forTuple(new Schema("", envelopeFields.toArray(new Schema.Field[envelopeFields.size()])))));
		fields.add(new Schema.Field("multiple", CompleteDataType.forBoolean()));
	}

	/**
	 * Fields named here may be absent from the input schema; processTuple then treats a missing
	 * multiple as false.
	 */
	protected void addOptionalDataPortFields(Set<String> optionalFields) {
		optionalFields.add("multiple");
	}

	public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[] {createControlSchema(mainName)};
	}

	protected abstract String getOperationName();

	@Override
	public void typecheck() throws PropertyTypecheckException, TypecheckException {
		super.typecheck();

		Schema inSchema = getInputSchema(0);
		Set<String> optionalFields = new HashSet<String>();
		addOptionalDataPortFields(optionalFields);

		// Checks input port 0 against the expected control schema, naming the operation in any
		// error and letting the optional fields be absent.
		AdapterUtil.validateSchema(this, createControlSchema(""), inSchema, true, 0, getOperationName(), optionalFields, false, null);
	}

	@Override
	public void processTuple(int portNo, Tuple inputTuple) throws StreamBaseException {

		// Get the message that must have already been received
		Integer channelNumber = inputTuple.isNull("channel") ? null : inputTuple.getInt("channel");
		// Each check below logs an error and returns without acknowledging, so one bad tuple is
		// reported and the next is still processed.
		if (channelNumber == null || channelNumber < 0) {
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, getOperationName(),
					"", "Error performing " + getOperationName() + ", the channel field cannot be null or less than 0", null, inputTuple);
			return;
		}

		Tuple envelope = inputTuple.isNull("envelope") ? null : inputTuple.getTuple("envelope");
		if (envelope == null) {
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, getOperationName(),
					"", "Error performing " + getOperationName() + ", the envelope field cannot be null", null, inputTuple);
			return;
		}

		Long deliveryTag = envelope.isNull("deliveryTag") ? null : envelope.getLong("deliveryTag");
		if (deliveryTag == null || deliveryTag < 0) {
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, getOperationName(),
					"", "Error performing " + getOperationName() + ", the envelope.deliveryTag field cannot be null or less than 0", null, inputTuple);
			return;
		}

		// The lookup needs both the channel number and the delivery tag; null means the shared
		// instance holds no channel for that delivery, for example one already removed after an
		// earlier success.
		Channel channel = getSharedInstance().getChannelForAckMessage(channelNumber, deliveryTag);
		if (channel == null) {
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, getOperationName(),
					"", "Unable to find channel to perform " + getOperationName() + " on, make sure the channel and envelope.deliveryTag fields are valid.", null, inputTuple);
			return;
		}

		// An absent field and a null value both default to false, which acts on this one delivery
		// only.
		boolean multiple = inputTuple.getSchema().hasField("multiple") && !inputTuple.isNull("multiple") ? inputTuple.getBoolean("multiple") : false;

		// Perform the operation
		try {
			performAckOperation(inputTuple, channel, deliveryTag, multiple);
			// Runs only after the operation succeeds and uses the same multiple flag, so tracking
			// drops exactly what was acknowledged; after an IOException the message stays tracked.
			getSharedInstance().removeAckMessage(channelNumber, deliveryTag, multiple);
			if (getEnableStatusOnSuccess()) {
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, LogLevel.DEBUG, getOperationName(), "",
						getOperationName() + " successful", null, inputTuple);
			}
		} catch (IOException e) {
			// Only IOException is caught here; a StreamBaseException from the operation propagates
			// to the caller.
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, getOperationName(),
					"", "Error performing " + getOperationName() + ": " + e.getMessage(), e, inputTuple);
			return;
		}
	}

	/**
	 * Subclasses send the actual request on the channel; processTuple reports an IOException
	 * thrown here as an error status.
	 */
	protected abstract void performAckOperation(Tuple tuple, Channel c, Long l, boolean b) throws IOException, StreamBaseException;

	public boolean getEnableStatusOnSuccess() {
		return enableStatusOnSuccess;
	}
	public void setEnableStatusOnSuccess(boolean enableStatusOnSuccess) {
		this.enableStatusOnSuccess = enableStatusOnSuccess;
	}
}
