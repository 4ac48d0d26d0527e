/*
 * Provides the shared lifecycle for the cluster topic adapters. Properties set through the bean
 * accessors are checked in typecheck, which also creates the status port that every later step
 * reports through; init then gives that port its logger and runtime schema. On the first resume
 * the adapter connects if connectOnStartup is set. connect disconnects any held topic, prepares
 * the availability zone's distribution policy and calls the subclass's createTopic, turning each
 * failure into a status tuple rather than an exception. The protected topic field is shared with
 * subclasses, and their disconnect clears it.
 */
package com.melnodor.sb.adapter.clusterpubsub;

import com.kabira.platform.Transaction;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply port counts, names, createTopic and disconnect. The constructor already calls
 * getNumInputPorts and getNumOutputPorts, so these run before any subclass field initializer or
 * property setter has run.
 */
public abstract class ClusterPubSubBase extends Operator implements Parameterizable {
    /**
     * Field names for the arrays passed to StatusPort.onStatus, where each name is followed by its
     * value, as in { STATUS_FIELD_TOPIC, topicName }.
     */
    protected static final String STATUS_FIELD_ERROR= "Error";
    protected static final String STATUS_FIELD_TOPIC= "Topic";
    protected static final String STATUS_FIELD_TOPIC_SCHEMA= "TopicSchema";
    protected static final String STATUS_FIELD_OPERATOR_SCHEMA= "OperatorSchema";

    protected static final String STATUS_CONNECT_ERROR= "Connect Error";
    protected static final String STATUS_AVAILABILITY_ZONE_ERROR= "Availability Zone Error";
    protected static final String STATUS_CONNECTED= "Connected";
    protected static final String STATUS_DISCONNECTED= "Disconnected";
    protected static final String STATUS_COMMAND_ERROR= "Command Error";
    protected static final String STATUS_PUBLISH_COMPLETE_ERROR= "Publish Complete Error";
    protected static final String STATUS_CLEAR_CACHE_COMPLETE= "Clear Cache Complete";
    protected static final String STATUS_CLEAR_CACHE_ERROR= "Clear Cache Error";
    protected static final String STATUS_PUBLISH_ERROR= "Publish Error";
    protected static final String STATUS_TOPIC_DETAILS= "Topic Details";
    protected static final String STATUS_RECEIVE_ERROR= "Receive Error";
    protected static final String STATUS_DISCONNECT_ERROR= "Disconnect Error";
    protected static final String STATUS_REPLAY_ERROR= "Replay Error";
    protected static final String STATUS_REPLAY_SUCCESS="Replay Success";

    /**
     * Keys that getTopicDetails reports, each followed in its array by the topic's value as text.
     */
    private static final String TOPIC_DETAILS_ASYNCHRONOUS_PUBLISH = "AsynchronousPublish";
    private static final String TOPIC_DETAILS_NUMBER_SUBSCRIBERS = "NumberSubscribers";
    private static final String TOPIC_DETAILS_ORDINAL = "Ordinal";
    private static final String TOPIC_DETAILS_FIRST_ORDINAL = "FirstOrdinal";
    private static final String TOPIC_DETAILS_HISTORY_THRESHOLD_PERCENT = "HistoryThresholdPercent";
    private static final String TOPIC_DETAILS_HISTORY_SIZE = "HistorySize";
    private static final String TOPIC_DETAILS_TOPIC = "Topic";

    /**
     * Names and positions of the two fields that constructAugmentedPayloadSchema puts ahead of the
     * payload fields; indexes 0 and 1 hold only because these are added first, in this order.
     */
    public static final String FIELDNAME_ORD= "ordinal";
    public static final String FIELDNAME_REPLAY= "replay";
    public static final int FIELDIDX_ORD= 0;
    public static final int FIELDIDX_REPLAY= 1;

    private Logger logger;

    protected abstract int getNumInputPorts();
    protected abstract int getNumOutputPorts();

    /**
     * typecheck sets the status schema on this port and init reads it back from the same port, so
     * an override must return the same number both times.
     */
    protected int getStatusOutputPortNumber() {
        return 0;
    }
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(getNumInputPorts(), getNumOutputPorts());
    }
    protected abstract String getClusterAdapterName();

    protected abstract String getClusterAdapterShortName();
    private Operator.LogLevel logLevel;

    private String topicName= null;

    private String availabilityZone = "default-cluster-wide-availability-zone";

    private boolean connectOnStartup = true;

    private boolean enableCommandPort = false;

    private StatusPort statusPort;

    /**
     * Cleared by the first resumed call whether or not it connects, so later resumes never connect
     * by themselves.
     */
    private AtomicBoolean firstResume= new AtomicBoolean(true);

    // This is null when not connected.
    protected Topic topic = null;

    public ClusterPubSubBase() {
        logger= getLogger();
        setDisplayName(getClusterAdapterName());
        setShortDisplayName(getClusterAdapterShortName());
        setLogLevel(LogLevel.INFO);
        setPortHints(getNumInputPorts(), getNumOutputPorts());
    }

    @Override
    public URL getIconResource(IconKind iconType) {

       switch (iconType) {
       case CANVAS_OVERLAY_ICON:
           return getClass().getResource("/com/melnodor/sb/adapter/clusterpubsub/icons/TIBCO-icon-48x48.png");
       case PALETTE_ICON_LARGE:
           return getClass().getResource("/com/melnodor/sb/adapter/clusterpubsub/icons/TIBCO-icon-32x32.png");
       case PALETTE_ICON_SMALL:
           return getClass().getResource("/com/melnodor/sb/adapter/clusterpubsub/icons/TIBCO-icon-16x16.png");
       default:
           return null;
       }
   }

    /**
     * Checks run in this order: the input port count, a non-blank topic name, the status port and
     * its schema, the connect/command-port rule, then the zone. The status port is created here,
     * so init and every status report depend on typecheck having run first.
     */
    @Override public void typecheck() throws TypecheckException {
        requireInputPortCount(getNumInputPorts());
        String top = getTopicName();
        // A name of only spaces, such as "  ", trims to length 0 and is refused just like null.
        if (top == null || top.trim().length() == 0) {
            throw new PropertyTypecheckException(this, "topicName", "Topic Name must be specified");
        }

        statusPort = new StatusPort(getStatusOutputPortNumber(), this);
        setOutputSchema(getStatusOutputPortNumber(), statusPort.getSchema());

        // With both settings off, neither resumed nor a command would call connect, so this
        // combination is refused.
        if(!getConnectOnStartup() && !getEnableCommandPort()) {
            throw new PropertyTypecheckException(this, "enableCommandPort", "If connect on startup is not checked the control port must be enabled");
        }
        validateAvailabilityZone();
    }

    /**
     * At design time (isRuntime false) only an empty name is refused. At runtime the zone must
     * already exist: the lookup reuses an active transaction or otherwise runs in a new one.
     */
    private void validateAvailabilityZone() throws TypecheckException {
        if (!isRuntime()) {
            if(availabilityZone.length() == 0) {
                throw new PropertyTypecheckException(this, ClusterPubSubBaseBeanInfo.AVAILABILITY_ZONE_PROPERTY_NAME,
                    Msg.format("{0}: availability zone cannot be zero length", getName()));
            }
            return;
        }


        boolean found = false;
        if ( Transaction.isActive() ) {
            found = AvailabilityZone.exists(availabilityZone);
        } else {
            // The anonymous Transaction's own availabilityZone field hides the operator's. doWork
            // stores the name, execute runs run() in the transaction, and found is read back after
            // execute returns.
            found = new Transaction("ClusterPubSub.validateAvailabilityZone") {
                private String availabilityZone;
                private boolean found = false;
                @Override
                protected void run() {
                    found = AvailabilityZone.exists(availabilityZone);
                }
                boolean doWork(String availabilityZone) {
                    this.availabilityZone = availabilityZone;
                    execute();
                    return found;
                }
            }.doWork(availabilityZone);

        }

        if(!found) {
            throw new PropertyTypecheckException(this, ClusterPubSubBaseBeanInfo.AVAILABILITY_ZONE_PROPERTY_NAME,
                Msg.format("{0}: availability zone {1} does not exist", getName(), availabilityZone));
        }
    }

    /**
     * Replaces the constructor's logger with one named after this operator instance. It then gives
     * that logger and the runtime status schema to the port created in typecheck.
     */
    @Override public void init() throws StreamBaseException {
        super.init();
        logger = LoggerFactory.getLogger(getName());
        try {
            Operator.setLogLevel(logger, getLogLevel());
        } catch (StreamBaseException e) {
            /*
             * setLogLevel may throw an error if a logging backend other than
             * the default is being used; the current StreamBase log level
             * is then used instead.
             */
            logger.warn(String.format("Failed to set the log level to %s, most "
            + "likely because a logging backend other than the default is being "
            + "used. Current StreamBase log level will be used instead.",
            getLogLevel()));
        }
        statusPort.setLogger(logger);
        statusPort.setSchema(getRuntimeOutputSchema(getStatusOutputPortNumber()));
    }

    /**
     * With connectOnStartup true, the first call's getAndSet returns true and connects with a null
     * tuple, and later calls get false and only re-clear the flag. With it false, the && skips
     * getAndSet and the else branch clears the flag.
     */
    @Override public void resumed() {
        assert Transaction.isActive() : this;
        if (getConnectOnStartup() && firstResume.getAndSet(false)) {
            connect(null);
        } else {
            firstResume.set(false);
        }
    }

    /**
     * In ClusterSub this reports Disconnect Error when no topic is held.
     */
    @Override public void shutdown() {
        disconnect();
    }



    /**
     * Works from any state: a held topic is disconnected first, then the zone is prepared and the
     * subclass creates its topic. The tuple is the triggering command, or null at startup, and is
     * handed to createTopic. No exception leaves this method.
     */
    protected void connect(Tuple tuple) {
        try {
            if (topic != null) {
                disconnect();
            }
            // Zone failures are reported inside setupAvailabilityZone and not rethrown, so
            // createTopic still runs after a failed zone setup.
            setupAvailabilityZone();
            createTopic(tuple);
            getStatusPort().onStatus(STATUS_CONNECTED,
                                     new String[] { STATUS_FIELD_TOPIC, getTopicName() });
        } catch (InvalidTopicSchemaException ex) {
            getStatusPort().onStatus(LogLevel.ERROR, ex, STATUS_CONNECT_ERROR,
                                     new String[] {
                                         STATUS_FIELD_ERROR, ex.toString(),
                                         STATUS_FIELD_TOPIC, getTopicName(),
                                         STATUS_FIELD_TOPIC_SCHEMA, (ex.getTopicSchema() == null) ? "null" : ex.getTopicSchema().toHumanString(),
                                         STATUS_FIELD_OPERATOR_SCHEMA, (ex.getOperatorSchema() == null) ? "null" : ex.getOperatorSchema().toHumanString() });
        } catch (Exception ex) {
            getStatusPort().onStatus(LogLevel.ERROR, ex, STATUS_CONNECT_ERROR,
                                     new String[] { STATUS_FIELD_ERROR, ex.toString(),
                                                    STATUS_FIELD_TOPIC, getTopicName() });
        }
    }

    protected abstract void createTopic(Tuple tuple) throws StreamBaseException;


    protected abstract void disconnect();

    /**
     * Gets or creates the configured zone and registers its policy with hash mappers for Topic and
     * History under the key names given here. A HighAvailabilityException becomes an Availability
     * Zone Error status and is not rethrown.
     */
    protected void setupAvailabilityZone() {
        try {
            AvailabilityZone az = AvailabilityZone.getOrCreate(getAvailabilityZone());
            DataDistributionPolicy ddp = az.getDataDistributionPolicy();
            ddp.createHashMapperByKey(Topic.class.getName(), "ByTopic");
            ddp.createHashMapperByKey(History.class.getName(), "ByTopicOrdinal");
            az.registerDataDistributionPolicy(ddp);
        }
        catch (HighAvailabilityException e) {
            statusPort.onStatus(LogLevel.ERROR, e, STATUS_AVAILABILITY_ZONE_ERROR,
                new String[] {STATUS_FIELD_ERROR, e.toString(), STATUS_FIELD_TOPIC, getTopicName() });
        }
    }

    /**
     * For a payload (symbol string, price double) this builds (ordinal long, replay boolean,
     * symbol, price), which matches FIELDIDX_ORD 0 and FIELDIDX_REPLAY 1. The payload's Field
     * objects are added as they are.
     */
    protected static Schema constructAugmentedPayloadSchema(Schema baseSchema) {
        Schema.Field[] baseFields = baseSchema.getFields();

        ArrayList<Schema.Field> fields= new ArrayList<Schema.Field>();
        fields.add(new Schema.Field(FIELDNAME_ORD, "Ordinal number of this tuple", CompleteDataType.forLong()));
        fields.add(new Schema.Field(FIELDNAME_REPLAY, "True if this tuple is produced as the result of a Replay command, false otherwise", CompleteDataType.forBoolean()));
        for (Schema.Field f : baseFields) {
            fields.add(f);
        }
        return new Schema("", fields);
    }

    /**
     * Sends the connected topic's settings and counters as one Topic Details status. With no topic
     * it reports Publish Error with "Not connected" instead.
     */
    protected void getTopicDetails() {
        if (topic == null) {
            getStatusPort().onStatus(LogLevel.ERROR, STATUS_PUBLISH_ERROR,
                                     new String[] { STATUS_FIELD_ERROR, "Not connected", STATUS_FIELD_TOPIC, getTopicName() });
            return;
        }

        List<String> topicDetails = new ArrayList<String>();

        topicDetails.add(TOPIC_DETAILS_TOPIC);
        topicDetails.add(getTopicName());

        topicDetails.add(TOPIC_DETAILS_HISTORY_SIZE);
        topicDetails.add("" + topic.getHistorySize());

        topicDetails.add(TOPIC_DETAILS_HISTORY_THRESHOLD_PERCENT);
        // The threshold is a fraction shown as a whole percent, truncated by the int cast: 0.257
        // gives 25.7 and then 25.
        topicDetails.add("" + (int) (topic.getThresholdPercent() * 100));

        topicDetails.add(TOPIC_DETAILS_FIRST_ORDINAL);
        topicDetails.add("" + topic.getFirstOrdinal());

        topicDetails.add(TOPIC_DETAILS_ORDINAL);
        topicDetails.add("" + topic.getOrdinal());

        topicDetails.add(TOPIC_DETAILS_NUMBER_SUBSCRIBERS);
        topicDetails.add("" + topic.getNumberSubscribers());

        topicDetails.add(TOPIC_DETAILS_ASYNCHRONOUS_PUBLISH);
        topicDetails.add("" + topic.isPublishAsynchronous());

        getStatusPort().onStatus(STATUS_TOPIC_DETAILS, topicDetails.toArray(new String[topicDetails.size()]));
    }


    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String val) {
        topicName= val;
    }

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(String val) {
        availabilityZone= val;
    }

    public boolean getConnectOnStartup() {
        return connectOnStartup;
    }

    public void setConnectOnStartup(boolean connectOnStartup) {
        this.connectOnStartup = connectOnStartup;
    }

    public void setLogLevel(Operator.LogLevel logLevel) {
        this.logLevel= logLevel;
    }

    public Operator.LogLevel getLogLevel() {
        return logLevel;
    }

    public boolean getEnableCommandPort() {
        return enableCommandPort;
    }

    public void setEnableCommandPort(boolean enable) {
        enableCommandPort = enable;
    }

    /**
     * Null until typecheck has run, because the port is created there.
     */
    protected StatusPort getStatusPort() {
        return statusPort;
    }


}
