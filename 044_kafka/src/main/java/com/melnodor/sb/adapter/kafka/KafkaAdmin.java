package com.melnodor.sb.adapter.kafka;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import kafka.admin.AdminUtils;
import kafka.admin.RackAwareMode;
import kafka.cluster.Broker;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.exception.ZkTimeoutException;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.security.JaasUtils;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;

import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.JavaConverters;
import scala.collection.Map;
import scala.collection.Seq;

/**
 * Provides a simple to use interface for administration of a Kafka broker. This
 * adapter is useful for getting information about the current topic as well as
 * brokers and a few miscellaneous things like the value of a path on the
 * broker. This adapter takes in commands used to control the adapter and can
 * output various different lists of kafka configuration used by the adapter
 * depending on what ports are enabled.
 */
public class KafkaAdmin extends OutputAdapter implements Parameterizable {

	public static final long serialVersionUID = 1443537953276L;
	/** Display name for this adapter */
	private static final String DISPLAY_NAME = "TIBCO StreamBase Adapter For Apache Kafka Admin";
	/** Short display name for this adapter */
	private static final String SHORT_DISPLAY_NAME = "Kafka Admin";

	/**
	 * This adapter has a single input port which is the control port for the
	 * adapter.
	 */
	public static short CONTROL_INPUT_PORT = 0;

	/** Logger. */
	private Logger logger;

	/** Enable status port property. */
	private boolean enableStatusPort = false;

	/** Enable the topics port. */
	private boolean enableTopicsPort = true;

	/** Enable the brokers port. */
	private boolean enableBrokersPort = true;

	/** Enable the read value port. */
	private boolean enableReadValuePort = true;

	/**
	 * How many ms to connect to zookeepers for, in milliseconds, for session timeout
	 * 
	 */
	private int sessionTimeout = 6000;

	/**
	 * How many ms to wait to establish a connection with a zookeepers , in
	 * milliseconds, for connection timeout.
	 */
	private int connectionTimeout = sessionTimeout;

	/**
	 * Comma separated list of zookeeper address:port entries to connect to.
	 * 
	 */
	private String zookeepers = "localhost:2181";

	/** The standard topic configuration schema for the topics output port. */
	private Schema topicConfigsOutputSchema;

	/** The output schema for the brokers port. */
	private Schema brokersOutputSchema;

	/** The output schema for the readValue output port. */
	private Schema readValueOutputSchema;

	/**
	 * Set in typecheck from the schema actually connected, so it may lack optional fields;
	 * processTuple checks hasField before reading most of them.
	 */
	private Schema commandSchema;

	/** PRoperty allowing the user to set the log level of the operator. */
	private Operator.LogLevel logLevel = Operator.LogLevel.INFO;

	/** Log and status manager. */
	private LogStatusManager logStatusManager;

	/** Status port, only used if status port is enabled. */
	private StatusPort statusPort = null;

	/** Used to communicate with Zookeeper. */
	private ZkUtils zkUtils;

	/**
	 * Set once an ephemeral node has been created; the connection is then kept open
	 * until shutdown so the node lives on.
	 */
	private boolean ephemeralNodesHeld = false;

	/**
	 * The topics port index. This value is not set unless the topics port is
	 * enabled.
	 */
	private int topicsOutputPort = -1;

	/**
	 * The brokers port index. This value is not set unless the brokers port is
	 * enabled.
	 */
	private int brokersOutputPort = -1;

	/**
	 * The status output port. This value is not set unless the status port is
	 * enabled.
	 */
	private int statusOutputPort = -1;

	/**
	 * Index of the readValue output port; -1 until typecheck assigns it.
	 */
	private int readValuePort = -1;

	/**
	 * Standard constructor calls super constructor and sets the port hints and
	 * names.
	 */
	public KafkaAdmin() {

		// Replaced in init by a logger that honours the logLevel property.
		logger = getLogger();

		// Set the port hints.
		setPortHints(1, 3);

		setDisplayName(DISPLAY_NAME);
		setShortDisplayName(SHORT_DISPLAY_NAME);
	}

	/** Provide the icon URL used by the adapter. */
	@Override
	public URL getIconResource(IconKind iconType) {
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("Admin_48x48.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("Admin_32x32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("Admin_16x16.png");
		default:
			return null;
		}
	}

	/** Get the port counts for the adapter. */
	@Override
	public PortCounts getPortCounts() throws TypecheckException {

		// There are one input port for the control
		// The output ports come from their requirements.
		int outPorts = 0;

		if (getEnableTopicsPort()) {
			outPorts++;
		}

		if (getEnableBrokersPort()) {
			outPorts++;
		}

		if (getEnableReadValuePort()) {
			outPorts++;
		}

		if (getEnableStatusPort()) {
			outPorts++;
		}

		return new PortCounts(1, outPorts);
	}

	/**
	 * @return The adapters commnds schema based on the various input properties.
	 */
	private Schema createCommandSchema(String mainName) {

		// An empty mainName gives an unnamed schema, which is the form typecheck passes as the
		// expected schema.
		return new Schema(mainName.length() > 0 ? mainName + "CommandSchema"
				: "", new Schema.Field[] {

				new Schema.Field("command", "Commands: "
						+ getAvailableCommandsString(),
						CompleteDataType.forString()),
				new Schema.Field("topic", CompleteDataType.forString()),
				new Schema.Field("partition", CompleteDataType.forInt()),
				new Schema.Field("replication", CompleteDataType.forInt()),
				new Schema.Field("properties", CompleteDataType.forList(CompleteDataType.forTuple(new Schema("",
						new Schema.Field[] { new Schema.Field("key", CompleteDataType.forString()),
								new Schema.Field("value", CompleteDataType.forString()) })))),
				new Schema.Field("path", CompleteDataType.forString()),
				new Schema.Field("value", CompleteDataType.forString()) ,
				new Schema.Field("createMode", CompleteDataType.forString())
		});
	}
	
	/**
	 * @return The create topic configurations schema.
	 */
	private Schema createTopicConfigsSchema() {
		return new Schema ("", new Schema.Field[] { 
				new Schema.Field("topics", CompleteDataType.forList(CompleteDataType.forTuple(new Schema ("", new Schema.Field[] {

						new Schema.Field("topic", CompleteDataType.forString()),
						new Schema.Field("properties", CompleteDataType.forList(CompleteDataType.forTuple(
								new Schema("", new Schema.Field[] {
										new Schema.Field("key", CompleteDataType.forString()),
										new Schema.Field("value", CompleteDataType.forString()) })))),
						new Schema.Field("partitions", CompleteDataType.forList(CompleteDataType.forInt())),
		}))))
		    
		});
	}
	
	/**
	 * @return The brokers output port schema.
	 */
	private Schema createBrokersSchema() {
		
		return new Schema ("", new Schema.Field[] {
				new Schema.Field("brokers", CompleteDataType.forList(CompleteDataType.forTuple(new Schema ("", new Schema.Field[] {
						
						new Schema.Field ("host", CompleteDataType.forString()),
						new Schema.Field("port", CompleteDataType.forInt()), 
						new Schema.Field("id", CompleteDataType.forInt())
				})))
		)});
	}

	/**
	 * @return The readValue outport schema.
	 */
	private Schema createReadValueSchema() {
		return new Schema ("", new Schema.Field[] {
				new Schema.Field ("path", CompleteDataType.forString()),
				new Schema.Field("value", CompleteDataType.forString())
		});
	}
	
	
	@Override
	public Schema[] getProposedInputSchemas(String topLevelSchemaName) {
		return new Schema[] { createCommandSchema(topLevelSchemaName) };
	}

	@Override
	public void typecheck() throws TypecheckException {
		requireInputPortCount(1);
		
		// The zookeeper server list must be ip:port
		for (String broker : zookeepers.split(",")) {			
			// Each trimmed entry needs a colon followed by digits, so "host:2181" and
			// "host:2181/chroot" pass but "host" alone fails.
			if (!broker.trim().matches(".+:\\d+.*")) {
				throw new PropertyTypecheckException(KafkaAdmin.this, "zookeepers", "The zookeeper "
						+ zookeepers + " must be address:port");
			}
		}
		
		// Get the input schema based on the partition and replication properties
		// and run the tuple against it to ensure it matches.
		commandSchema = getInputSchema(CONTROL_INPUT_PORT);
		// Every field except "command" is named in this set, and processTuple reads "command"
		// without a hasField check.
		AdapterUtil.validateSchema(this, createCommandSchema(""), commandSchema, true, CONTROL_INPUT_PORT, "Command Port",
				new HashSet<String>(Arrays.asList("topic", "partition", "replication", "properties", "path", "value", "createMode")), false, null);

		// Keep track of the last output port used.
		int outputPort = 0;

		if (getEnableTopicsPort()) {

			topicsOutputPort = outputPort++;

			setOutputSchema(topicsOutputPort, createTopicConfigsSchema());
			topicConfigsOutputSchema = getOutputSchema(topicsOutputPort);
		}

		if (getEnableBrokersPort()) {
			
			brokersOutputPort = outputPort++;
			setOutputSchema(brokersOutputPort, createBrokersSchema());
			brokersOutputSchema = getOutputSchema(brokersOutputPort);
		}
		
		if (getEnableReadValuePort()){
			
			readValuePort = outputPort++;
			setOutputSchema(readValuePort, createReadValueSchema());
			readValueOutputSchema = getOutputSchema(readValuePort);
		}

		if (getEnableStatusPort()) {

			statusOutputPort = outputPort++;

			// Always uses the default status schema.
			statusPort = new StatusPort(statusOutputPort, this,
					getLogger(), null, true, false);

			setOutputSchema(statusOutputPort, statusPort.getSchema());
		}

		// Zero passes this check; only negative values are rejected.
		if (sessionTimeout < 0) {
			throw new PropertyTypecheckException(KafkaAdmin.this, "SessionTimeout",
					"The session timeout must have a value");
		}

		if (connectionTimeout < 0) {
			throw new PropertyTypecheckException(KafkaAdmin.this, "ConnectionTimeout",
					"The connection timeout must have a value");
		}
	}

	/**
	 * Opens a connection only if none is held. On failure zkUtils stays null and an error is
	 * logged, which processTuple treats as a silent stop.
	 */
	private void findZooKeeper(Tuple lastInputTuple, String command)
			throws NullValueException, TupleException {

		// Ensure that we are connected to a zookeeper.
		if (zkUtils == null) {

			try {
				zkUtils = ZkUtils.apply(zookeepers, getSessionTimeout(),
						getConnectionTimeout(),
						JaasUtils.isZkSecurityEnabled());
			} catch (ZkTimeoutException e) {

				if (zkUtils != null) {
					zkUtils.zkClient().close();
					zkUtils.close();
					zkUtils = null;
				}
			}

			if (zkUtils == null) {
				getLogStatusManager().sendLogAndStatusOutput(
						LogLevel.ERROR,
						"FindZooKeeper",
						zookeepers,
						"Error finding a zookeeper from the supplied list: "
								+ zookeepers);
			}
		}
	}

	/**
	 * Returns "" after logging a warning when the field is missing, null or empty; callers must
	 * stop on an empty result.
	 */
	private String getTopic(Tuple lastInputTuple, String command)
			throws NullValueException, TupleException {

		String topic = commandSchema.hasField("topic")
				&& !lastInputTuple.isNull("topic") ? lastInputTuple
				.getString("topic") : "";

		if (Util.isEmpty(topic)) {

			getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN,
					"Admin", command,
					"A topic is required when running this command.");
			return "";
		}

		return topic;
	}

	/**
	 * The port argument is ignored because the only input is the control port. Each tuple opens
	 * its own ZooKeeper connection, and the finally block closes it, unless an ephemeral node has
	 * been created, in which case the connection is kept until shutdown.
	 */
	@Override
	public void processTuple(int port, Tuple lastInputTuple)
			throws StreamBaseException {

		try {

			// The command is the name of the commands available
			String command = lastInputTuple.isNull("command") ? "" : lastInputTuple.getString("command");

			findZooKeeper(lastInputTuple, command);
			System.out.println("===========================processTuple.command=================="+command);
			if (zkUtils == null) {
				return;
			}

			if ("createTopic".equalsIgnoreCase(command)) {

				String topic = getTopic(lastInputTuple, command);

				if (Util.isEmpty(topic)) {
					return;
				}

				// Missing or null partition and replication both default to 1.
				int numPartitions = commandSchema.hasField("partition")
						&& !lastInputTuple.isNull("partition") ? lastInputTuple
						.getInt("partition") : 1;
				int replicationFactor = commandSchema.hasField("replication")
						&& !lastInputTuple.isNull("replication") ? lastInputTuple
						.getInt("replication") : 1;

				Properties props = new Properties();

				if (commandSchema.hasField("properties")
						&& !lastInputTuple.isNull("properties")) {

					List<?> propertiesTupleList = lastInputTuple
							.getList("properties");
					for (Object propertiesTupleObj : propertiesTupleList) {

						Tuple propertiesTuple = (Tuple) propertiesTupleObj;

						// Entries with a null or empty key are dropped; a null value is stored as
						// "".
						String key = propertiesTuple.isNull("key") ? "" : propertiesTuple.getString("key");

						if (Util.isEmpty(key)) {
							continue;
						}

						String value = propertiesTuple.isNull("value") ? ""
								: propertiesTuple.getString("value");
						props.put(key, value);
					}
				}

				AdminUtils.createTopic(zkUtils, topic, numPartitions, replicationFactor, props, RackAwareMode.Disabled$.MODULE$);

				getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO,
						"Create Topic", topic, "Topic '" + topic + "' created");

			} else if ("deleteTopic".equalsIgnoreCase(command)) {

				String topic = getTopic(lastInputTuple, command);

				if (Util.isEmpty(topic)) {
					return;
				}

				AdminUtils.deleteTopic(zkUtils, topic);

				getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO,
						"Delete Topic", topic, "Topic '" + topic + "' deleted");
				
			} else if ("topics".equalsIgnoreCase(command)) {

				if (!getEnableTopicsPort()) {				
					getLogStatusManager()
							.sendLogAndStatusOutput(LogLevel.WARN,"Topics", command,
									"The command is invalid when the topics port is disabled");
					return;
				} 
				
				Tuple topicsOutputTuple = topicConfigsOutputSchema.createTuple();

				ArrayList<Tuple> topicConfigTupleList = new ArrayList<Tuple>();	

				// This is a scala map of <String, Properties> 
				// The key is the topic name.
				Map<String, Properties> topicConfigs = AdminUtils.fetchAllTopicConfigs(zkUtils);
				// One output tuple carries all topics, each with its config properties and
				// partition ids.
				Iterator<Tuple2<String, Properties>> it = topicConfigs.iterator();
												
				Schema topicConfigTupleSchema = topicConfigsOutputSchema.getField("topics").getElementType().getSchema();
				
				Schema propertiesKeyValueSchema = topicConfigTupleSchema.getField("properties").getElementType().getSchema();				

				while (it.hasNext()) {

					Tuple2<String, Properties> tuple2 = it.next();

					Tuple topicConfigTuple = topicConfigTupleSchema.createTuple();
					
					String topic = tuple2._1();
					topicConfigTuple.setString("topic", topic);						
					
					Properties properties = tuple2._2();
					
					ArrayList<Tuple> propertyTupleList = new ArrayList<Tuple>();
					
					for (java.util.Map.Entry<Object, Object> property : properties.entrySet()) {
						Tuple propertiesKeyValueTuple = propertiesKeyValueSchema.createTuple();
						propertiesKeyValueTuple.setString("key", (String)property.getKey());
						propertiesKeyValueTuple.setString("value", (String)property.getValue());						
						propertyTupleList.add(propertiesKeyValueTuple);
					}
					
					topicConfigTuple.setList("properties", propertyTupleList);
					
					List<Integer> partitionsList = new ArrayList<Integer>();
					
					// Get the partitions for this topic...
					List<String> topicList = Arrays.asList(topic);
					Iterator<String> topicListIterator = JavaConverters.asScalaIteratorConverter(topicList.iterator()).asScala();
					Seq<String> topicListSeq = topicListIterator.toSeq();
						
					// Asks for a single topic, so this map holds at most one entry.
					Map<String, Seq<Object>> partitions = (Map) zkUtils.getPartitionsForTopics(topicListSeq);

					Iterator<Tuple2<String, Seq<Object>>> itPartitions = partitions.iterator();
					
					while (itPartitions.hasNext()){
						
						Tuple2<String, Seq<Object>> tuplePartitions = itPartitions.next();
						
						Seq<Object> part = tuplePartitions._2; 
						
						// Partition ids are added in reverse of the order the Seq returns them.
						Iterator<Object> partitionIdIterator = part.reverseIterator();
						
						while(partitionIdIterator.hasNext()){
							
							// The elements are boxed Scala objects, so they go through their
							// string form to become Integers.
							partitionsList.add(new Integer(""+partitionIdIterator.next()));							
						}						
					}
					
					topicConfigTuple.setList("partitions", partitionsList);    
					topicConfigTupleList.add(topicConfigTuple);
				}
								
				topicsOutputTuple.setList("topics", topicConfigTupleList);
				
				sendOutput(topicsOutputPort, topicsOutputTuple);
				
			} else if ("brokers".equalsIgnoreCase(command)) {

				if (!getEnableBrokersPort()) {				
					getLogStatusManager()
							.sendLogAndStatusOutput(LogLevel.WARN,"Brokers", command,
									"The command is invalid when the brokers port is disabled");
					return;
				} 
				
				Tuple brokersOutputTuple = brokersOutputSchema.createTuple();
				
				List<Tuple> brokersList = new ArrayList<Tuple>();
				
				Seq<Broker> brokers = zkUtils.getAllBrokersInCluster();
				// Brokers are also listed in reverse order. Host and port come from the PLAINTEXT
				// listener endpoint.
				Iterator<Broker> it = brokers.reverseIterator();	
				
				while(it.hasNext()){
					
					Broker broker = it.next();
					
					Tuple brokersTuple = brokersOutputSchema.getField("brokers").getElementType().getSchema().createTuple();
					brokersTuple.setString("host", broker.brokerEndPoint(ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT)).host());
					brokersTuple.setInt("id", broker.id());
					brokersTuple.setInt("port", broker.brokerEndPoint(ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT)).port());
					
					brokersList.add(brokersTuple);				
				}
				
				brokersOutputTuple.setList("brokers", brokersList);				
				sendOutput(brokersOutputPort, brokersOutputTuple);
				
			} else if ("writeValue".equalsIgnoreCase(command)) {
				
				String path = lastInputTuple.isNull("path") ? "" : lastInputTuple.getString("path");
				
				if (Util.isEmpty(path)){

					getLogStatusManager()
					.sendLogAndStatusOutput(LogLevel.WARN,"Write Value", command,
							"The command writeValue requires a valid path");
					
					return;
				}
				
				// Null when the field is missing, null, or not one of the four names accepted by
				// getCreateModeFromString.
				CreateMode createMode = commandSchema.hasField("createMode")
						&& !lastInputTuple.isNull("createMode") 
						? getCreateModeFromString(lastInputTuple
								.getString("createMode")) : null;
		
				if (createMode == null){
					
					getLogStatusManager()
					.sendLogAndStatusOutput(LogLevel.WARN,"Write Value", command,
							"The command writeValue requires a valid create "
							+ "mode of " + getCreateModesString());
					
					return;
				}

				Object value = lastInputTuple.getField("value");

				// Creates the parent path with any missing ancestors, always as persistent nodes.
				// For "/a/b/c" the parent is "/a/b"; for "/a" the last slash is at 0, so no parent
				// is made.
				if (path.lastIndexOf("/") != 0)	{				
					String subPath = path.substring(0, path.lastIndexOf("/"));	
					
					if (!zkUtils.pathExists(subPath)){						
						zkUtils.zkClient().createPersistent(subPath, true);						
					}
				}		
				
				// createMode applies only when the node is new; an existing node just has its data
				// overwritten.
				if (!zkUtils.pathExists(path)){
					zkUtils.zkClient().create(path, value, createMode);
					if (createMode.isEphemeral()) {
						ephemeralNodesHeld = true;
					}
				} else {
					zkUtils.zkClient().writeData(path, value);
				}
				
			} else if ("readValue".equalsIgnoreCase(command)) {
				
				if (!getEnableReadValuePort()) {				
					getLogStatusManager()
							.sendLogAndStatusOutput(LogLevel.WARN,"Read Value", command,
									"The command is invalid when the read value port is disabled");
					
					return;
				} 
				
				String path = lastInputTuple.isNull("path") ? "" : lastInputTuple.getString("path");
				
				if (Util.isEmpty(path)){

					getLogStatusManager()
					.sendLogAndStatusOutput(LogLevel.WARN,"Read Value", command,
							"The command readValue requires a valid path");
					
					return;
				}
				
				if (zkUtils.pathExists(path)){
					
					// It exists, read it.
					Tuple readValueTuple = readValueOutputSchema.createTuple();
					readValueTuple.setString("path", path);
										
					// readData returns the data together with its Stat; only the data is output.
					Tuple2<String, Stat> value = zkUtils.readData(path); 

					readValueTuple.setField("value", value._1);
									
					sendOutput(readValuePort, readValueTuple);
										
				} else {
					
					// It does not exist
					getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Read Value", command, "The path '"+path+" does not exist on the server.");
				}
								    
			} else {
				
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN,
						"Command", command, "The command is invalid, please use on of the following "+getAvailableCommandsString());
			}

		} catch (Exception err) {			
			// Send a log and error
			getLogStatusManager()
					.sendLogAndStatusOutput(LogLevel.ERROR, "Command",
							lastInputTuple.toString(true),
							"Error processing command tuple: " + err.getMessage(),
							err);
		} finally{
			
			// Runs even after early returns, so every exit path closes the connection unless
			// an ephemeral node is being held.
			if (zkUtils != null && !ephemeralNodesHeld) {
				
				System.out.println("===========================zkUtils.finally==================");
				zkUtils.close();
				zkUtils = null;
			}
		}
	}
	
	private String getAvailableCommandsString(){
		
		return "createTopic, deleteTopic, brokers, writeValue, readValue, or topics";
	}
	
	private String getCreateModesString(){
		
		return CreateMode.EPHEMERAL.name() + ", " + CreateMode.EPHEMERAL_SEQUENTIAL.name() + ", "+CreateMode.PERSISTENT.name()+", or " + CreateMode.PERSISTENT_SEQUENTIAL.name();
	}
	
	/**
	 * Matching ignores case; anything else, including "", gives null.
	 */
	private CreateMode getCreateModeFromString(String mode){
		
		if (mode.equalsIgnoreCase(CreateMode.EPHEMERAL.name())){
			
			return CreateMode.EPHEMERAL;
		}
		
		if (mode.equalsIgnoreCase(CreateMode.EPHEMERAL_SEQUENTIAL.name())){
			
			return CreateMode.EPHEMERAL_SEQUENTIAL;
		}
		
		if (mode.equalsIgnoreCase(CreateMode.PERSISTENT.name())){
			
			return CreateMode.PERSISTENT;
		}
		
		if (mode.equalsIgnoreCase(CreateMode.PERSISTENT_SEQUENTIAL.name())){
			
			return CreateMode.PERSISTENT_SEQUENTIAL;
		}
		
		return null;
	}
	
	@Override
	public void init() throws StreamBaseException {
		super.init();
		logger = AdapterUtil.getLogger(this, getLogLevel());
		// statusPort is built in typecheck, so that must run before init; it stays null when the
		// status port is disabled.
		logStatusManager = new LogStatusManager(logger, statusPort,
				true);
	}
	

	/**
	 * processTuple normally closes and clears zkUtils itself, so this only acts if a connection is
	 * still held.
	 */
	@Override
	public void shutdown() {
		
		System.out.println("===========================zkUtils.shutdown1==================");
		if (zkUtils != null){
			System.out.println("===========================zkUtils.shutdown2==================");
			zkUtils.zkClient().close();
			zkUtils.close();
		}
	}
	
	public String getZookeepers() {
		return zookeepers;
	}

	public void setZookeepers(String brokerList) {
		this.zookeepers = brokerList;
	}

	public boolean getEnableStatusPort() {
		return enableStatusPort;
	}

	public void setEnableStatusPort(boolean enableStatusPort) {
		this.enableStatusPort = enableStatusPort;
	}

	public boolean getEnableTopicsPort() {
		return enableTopicsPort;
	}

	public void setEnableTopicsPort(boolean enableTopicsPort) {
		this.enableTopicsPort = enableTopicsPort;
	}

	public boolean getEnableBrokersPort() {
		return enableBrokersPort;
	}

	public void setEnableBrokersPort(boolean enableBrokersPort) {
		this.enableBrokersPort = enableBrokersPort;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	
	public boolean getEnableReadValuePort() {
		return enableReadValuePort;
	}

	public void setEnableReadValuePort(boolean enableReadValuePort) {
		this.enableReadValuePort = enableReadValuePort;
	}	

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public LogStatusManager getLogStatusManager() {
		return logStatusManager;
	}
}
