/*
 * Receives tuples published to a named cluster topic and emits them on output port 1, with status
 * on port 0. Connecting creates a Subscriber bound to this operator and registers it with the
 * topic found or created under the topic name, but only if that topic's schema equals the
 * augmented payload schema. Live tuples then arrive through tupleReceived. With the command port
 * enabled, commands connect, disconnect, report topic details, or replay stored history between
 * optional begin and end ordinals, ending with a marker tuple.
 */
package com.melnodor.sb.adapter.clusterpubsub;

import com.kabira.platform.Transaction;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.IInputAdapter;
import com.melnodor.sb.adapter.clusterpubsub.schemas.SubCommandSchema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

@Deprecated
public class ClusterSub extends ClusterPubSubBase implements IInputAdapter, IClusterSub, Parameterizable {
    public static final long serialVersionUID= 1255461234854L;

    public static String ADAPTER_SHORT_NAME= "Cluster Topic Subscriber";
    public static String ADAPTER_NAME= "TIBCO StreamBase Cluster Topic Subscriber Adapter";

    // schema of the underlying payload of the topic
    private Schema augmentedPayloadSchema= null;
    private Schema payloadSchema= null;
    /**
     * While null, replay never reads that bound from the command tuple.
     */
    private Schema.Field beginField= null;
    private Schema.Field endField= null;

    private static final int COMMAND_INPUT_PORT = 0;
    private static final int RESULTS_OUTPUT_PORT = 1;

    /**
     * The payload names validateCommandSchema refuses, compared without case; they hide the base
     * class constants of the same names.
     */
    private static final String FIELDNAME_ORD= "ordinal";
    private static final String FIELDNAME_REPLAY = "isReplay";
    // This is null when not connected.
    private Subscriber subscriber;

    /**
     * Follows enableCommandPort, so typecheck's requireInputPortCount expects one port only when
     * commands are enabled.
     */
    @Override public int getNumInputPorts() { return getEnableCommandPort() ? 1 : 0; }

    @Override public int getNumOutputPorts() { return 2; }

    @Override protected String getClusterAdapterName() {
        return ADAPTER_NAME;
    }

    @Override protected String getClusterAdapterShortName() {
        return ADAPTER_SHORT_NAME;
    }


    public Schema[] getProposedInputSchemas(String mainName) {
        return new Schema[]{SubCommandSchema.getSchemaWithName(mainName)};
    }

    /**
     * The augmented schema is built and set on port 1 whether or not the command port exists, but
     * the reserved-name check runs only with it.
     */
    @Override public void typecheck() throws TypecheckException {
        super.typecheck();
        if (getEnableCommandPort()) {
            validateCommandSchema(getInputSchema(COMMAND_INPUT_PORT), getPayloadSchema());
        }
        augmentedPayloadSchema= constructAugmentedPayloadSchema(getPayloadSchema());
        setOutputSchema(RESULTS_OUTPUT_PORT, augmentedPayloadSchema);
    }

    /**
     * command must be a string field. begin and end are longs whose returned fields may be null,
     * and init and replay test for that before use.
     */
    private void validateCommandSchema(Schema cmdSchema, Schema payload) throws TypecheckException {
        AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, "command");
        beginField  = AdapterUtil.ensureFieldExists(cmdSchema, DataType.LONG, "begin", false);
        endField    = AdapterUtil.ensureFieldExists(cmdSchema, DataType.LONG, "end", false);

        // Case is ignored, so a payload field "Ordinal" is refused just like "ordinal".
        for (Schema.Field f : payload.fields()) {
            if (f.getName().equalsIgnoreCase(FIELDNAME_ORD)  ||
                f.getName().equalsIgnoreCase(FIELDNAME_REPLAY)) {
              throw new TypecheckException(new StreamBaseException(String.format("'%s' is a reserved field name and may not be used in the payload", f.getName())));
            }
        }
    }

    /**
     * The results schema and the begin and end fields are read again from the runtime schemas,
     * each field only if typecheck found it.
     */
    @Override public void init() throws StreamBaseException {
        super.init();
        augmentedPayloadSchema= getOutputSchema(RESULTS_OUTPUT_PORT);

        if (getEnableCommandPort()) {
            if (beginField != null) {
                beginField = getInputSchema(COMMAND_INPUT_PORT).getField("begin");
            }

            if (endField != null) {
                endField = getInputSchema(COMMAND_INPUT_PORT).getField("end");
            }
        }
    }


    /**
     * Commands match the SubCommandSchema names without case. A null command becomes "" and falls
     * into the unknown-command status, and tuples arriving while suspended are dropped.
     */
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        if (isSuspended()) return;
        String cmd = (tuple.isNull("command")) ? "" : tuple.getString("command") ;
        if (cmd.equalsIgnoreCase(SubCommandSchema.Commands.REPLAY.toString())) {
             replay(tuple);
        } else if (cmd.equalsIgnoreCase(SubCommandSchema.Commands.CONNECT.toString())) {
            connect(tuple);
        } else if (cmd.equalsIgnoreCase(SubCommandSchema.Commands.DISCONNECT.toString())) {
            disconnect();
        } else if (cmd.equalsIgnoreCase(SubCommandSchema.Commands.TOPICDETAILS.toString())) {
            getTopicDetails();
        } else {
            getStatusPort().onStatus(LogLevel.ERROR, STATUS_COMMAND_ERROR,
                                     new String[] { STATUS_FIELD_ERROR, String.format("Unknown command: %s. Valid values are: %s, %s", cmd,
                                                                                    SubCommandSchema.Commands.REPLAY.toString().toLowerCase(),
                                                                                    SubCommandSchema.Commands.CONNECT.toString().toLowerCase()),
                                                    STATUS_FIELD_TOPIC, getTopicName() });

        }
    }


    /**
     * The Subscriber calls this for each live tuple, which is sent asynchronously with replay
     * false. Tuples arriving while suspended are discarded, not queued.
     */
    @Override public void tupleReceived(byte[] tupleData) {
        if (isSuspended()) return;

        try {
            Tuple tuple= History.deserializeTuple(augmentedPayloadSchema, tupleData);
            tuple.setBoolean(FIELDIDX_REPLAY, false);
            sendOutputAsync(RESULTS_OUTPUT_PORT, tuple);
        } catch (Exception e) {
            getStatusPort().onStatus(LogLevel.ERROR, e, STATUS_RECEIVE_ERROR,
                                     new String[] { STATUS_FIELD_ERROR, "Could not receive tuple from topic: " + e.getMessage(),
                                                    STATUS_FIELD_TOPIC, getTopicName() });
        }
    }

    /**
     * The topic is found or created with the augmented schema and registered only after its schema
     * matches. On a mismatch both fields are cleared before throwing, so connect leaves the
     * operator disconnected. The tuple argument is not read here.
     */
    @Override
    protected void createTopic(Tuple tuple) throws StreamBaseException {
        subscriber = new Subscriber();
        subscriber.setAdapterInstance(this);
        topic= Topic.getOrCreateTopicByName(getTopicName(), augmentedPayloadSchema);

        if (topic.getSchema() == null || !topic.getSchema().equals(augmentedPayloadSchema)) {
            Schema topicSchema= topic.getSchema();
            subscriber= null;
            topic= null;
            throw new InvalidTopicSchemaException("The schema given does not match the topic schema",
                                                  topicSchema, augmentedPayloadSchema);
        }

        topic.register(subscriber);
    }

    @Override
    protected void disconnect() {
        try {
            if (subscriber == null || topic == null) {
                getStatusPort().onStatus(LogLevel.ERROR, STATUS_DISCONNECT_ERROR,
                                         new String[] { STATUS_FIELD_ERROR, "Not connected", STATUS_FIELD_TOPIC, getTopicName() });
                return;
            }

            topic.unregister(subscriber);
            subscriber= null;
            topic= null;
            getStatusPort().onStatus(STATUS_DISCONNECTED, new String[] { STATUS_FIELD_TOPIC, getTopicName() });
        } catch (Exception ex) {
            getStatusPort().onStatus(LogLevel.ERROR, ex, STATUS_DISCONNECT_ERROR,
                                     new String[] { STATUS_FIELD_ERROR, ex.toString(), STATUS_FIELD_TOPIC, getTopicName() });
        }
    }


    /**
     * begin and end are read only when the command schema has those fields and the values are
     * non-null; otherwise null goes to History.getHistory. Each entry is sent synchronously with
     * replay true, then a fresh tuple with only replay set marks the end, followed by Replay
     * Success. Any Throwable becomes Replay Error, and tuples already sent stay sent.
     */
    private void replay(Tuple tuple) throws StreamBaseException {
        if (tuple == null) return;

        if (subscriber == null) {
            getStatusPort().onStatus(LogLevel.ERROR, STATUS_REPLAY_ERROR,
                                     new String[] { STATUS_FIELD_ERROR, "Not connected", STATUS_FIELD_TOPIC, getTopicName() });
            return;
        }

        assert Transaction.isActive() : this;

        Long begin= null;
        if ((beginField != null) && !tuple.isNull("begin")) {
            begin = tuple.getLong("begin");
        }
        Long end= null;
        if ((endField != null) && !tuple.isNull("end")) {
            end = tuple.getLong("end");
        }

        try {
            for (History h: History.getHistory(getTopicName(), begin, end)) {
                Tuple t= History.deserializeTuple(augmentedPayloadSchema, h.getTupleData());
                t.setBoolean(FIELDIDX_REPLAY, true);
                sendOutput(RESULTS_OUTPUT_PORT, t);
            }
            Tuple t= getOutputSchema(RESULTS_OUTPUT_PORT).createTuple();
            t.setBoolean(FIELDIDX_REPLAY, true);
            sendOutput(RESULTS_OUTPUT_PORT, t);
            getStatusPort().onStatus(STATUS_REPLAY_SUCCESS, new String[] { STATUS_FIELD_TOPIC, getTopicName() });
        } catch (Throwable t) {
            getStatusPort().onStatus(LogLevel.ERROR, new Exception(t), STATUS_REPLAY_ERROR,
                                     new String[] { STATUS_FIELD_ERROR, "Could not replay topic history: " + t.toString(),
                                                    STATUS_FIELD_TOPIC, getTopicName() });
        }
    }


    /**
     * Set through the payloadSchema property; typecheck builds the results schema from it.
     */
    public Schema getPayloadSchema() {
        return payloadSchema;
    }

    public void setPayloadSchema(Schema val) {
        payloadSchema= val;
    }
}
