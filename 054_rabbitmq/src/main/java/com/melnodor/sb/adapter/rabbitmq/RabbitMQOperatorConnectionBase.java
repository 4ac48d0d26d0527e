/*
 * Abstract base for operators that hold one broker connection through a shared instance, build a
 * ConnectionFactory from a named server block in the adapter configuration, and turn control-port
 * tuples into connect, disconnect, create-channel and remove-channel actions. typecheck reads the
 * configuration and builds the factory. init then hands that factory to the shared instance,
 * together with the connect-on-startup flag and the default exchange and queue taken from the
 * operator properties. assignConnection, connectionCreated, connectionFailed and connectionClosed
 * keep the connection field and the channel map in step as the connection changes state.
 * Subclasses supply the output schema and the channel creation, and build on
 * createChannelAndSetupExchange, setupQueue and the channel map helpers.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultSaslConfig;
import com.rabbitmq.client.SaslConfig;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.rabbitmq.RabbitMQExchange.RabbitMQExchangeType;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.security.DecipherException;
import com.melnodor.sb.util.security.SBDecipherImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;

public abstract class RabbitMQOperatorConnectionBase extends RabbitMQOperatorBase {
    /**
     * Id of the RabbitMQServer section inside the RabbitMQServers configuration block. It selects
     * the factory settings in typecheck and is the key for every call to the shared instance.
     */
    private String rabbitMQServerElement;
    /**
     * Built by typecheck from the configuration and passed on in init, so init relies on typecheck
     * having run first; until then it is null.
     */
    private ConnectionFactory connectionFactory;
    
    private boolean enableControlPort = false;
    /**
     * Overwritten by setupValuesFromConfig when the server section has a ConnectOnStartup key,
     * otherwise stays false; passed to registerOperator in init.
     */
    private boolean connectOnStartup = false;
    
    /**
     * When true, connectionCreated builds a channel with the default exchange and queue right
     * after connecting, and every shouldEnable method below requires it.
     */
    private boolean createChannelOnConnect = true;
    /**
     * Boxed so that null means not set, in which case createChannelAndSetupExchange skips
     * basicQos; typecheck rejects negative values.
     */
    private Integer channelQos;
    /**
     * Second argument to basicQos, so it only has an effect when channelQos is set.
     */
    private boolean channelQosGlobal = true;

    /**
     * Filled by the exchange and queue property setters below; used for the channel made on
     * connect and handed to the shared instance in init.
     */
    private RabbitMQExchange defaultExchange = new RabbitMQExchange();
    private RabbitMQQueue defaultQueue = new RabbitMQQueue();
    
    /**
     * Null until assignConnection and again after connectionFailed or connectionClosed. The
     * createchannel and removechannel commands act only when it is non-null and open.
     */
    private com.rabbitmq.client.Connection connection;
    /**
     * Channels held by this operator, keyed by channel number; subclasses add them through
     * addChannel, getChannel looks them up and connectionClosed empties the map.
     */
    private Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
    
    /**
     * Creates the control port schema
     * 
     * @param mainName
     * @return
     */
    protected Schema createControlSchema(String mainName){
        final List<Field> fields = new ArrayList<Schema.Field>();
        addControlSchemaFields(fields);
        
        // An empty mainName gives an unnamed schema, which typecheck uses as the expected layout.
        // getProposedInputSchemas passes a real name, so for example "Sub" gives
        // "SubControlSchema".
        return new Schema(mainName.length() > 0 ? mainName + "ControlSchema" : "", fields);
    }
    
    /**
     * Gets the command list for the control port
     * 
     * @return
     */
    protected List<String> getCommandList(){
        // Subclasses can override this to add commands. processCommandTuple checks incoming
        // commands against this list, and the control schema's command field carries the names
        // joined with commas.
        final List<String> commands = new ArrayList<String>();
        commands.add("connect");
        commands.add("disconnect");
        commands.add("createchannel");
        commands.add("removechannel");
        return commands;
    }

    
    /**
     * Adds the control port fields
     * 
     * @param fields
     */
    protected void addControlSchemaFields(List<Field> fields){
        // The second argument is the comma-joined command list, which for this class is
        // connect,disconnect,createchannel,removechannel.
        fields.add(new Field("command", Util.join(",", getCommandList()), CompleteDataType.forString()));

        // Exchange
        fields.add(new Field("exchangeDeclare", CompleteDataType.forBoolean()));
        fields.add(new Field("exchangeDefaults", CompleteDataType.forBoolean()));
        fields.add(new Field("exchangeName", CompleteDataType.forString()));
        fields.add(new Field("exchangeType", CompleteDataType.forString()));
        fields.add(new Field("exchangeDurable", CompleteDataType.forBoolean()));
        fields.add(new Field("exchangeAutoDelete", CompleteDataType.forBoolean()));
        
        // A list of key/value string tuples, the shape getArgsFromTuple reads into the argument
        // map for an exchange declare.
        fields.add(new Field("exchangeArgs", CompleteDataType.forList(
                CompleteDataType.forTuple(
                        new Schema("",
                                new Field("key", CompleteDataType.forString()),
                                new Field("value", CompleteDataType.forString()))))));

        // Queue
        fields.add(new Field("queueDeclare", CompleteDataType.forBoolean()));
        fields.add(new Field("queueName", CompleteDataType.forString()));
        fields.add(new Field("queueDurable", CompleteDataType.forBoolean()));
        fields.add(new Field("queueExclusive", CompleteDataType.forBoolean()));
        fields.add(new Field("queueAutoDelete", CompleteDataType.forBoolean()));
        
        // Same key/value layout as exchangeArgs, read into the queue declare arguments.
        fields.add(new Field("queueArgs", CompleteDataType.forList(
                CompleteDataType.forTuple(
                        new Schema("",
                                new Field("key", CompleteDataType.forString()),
                                new Field("value", CompleteDataType.forString()))))));
        
        // Each routing key in the list becomes a separate bind in declareAndBindQueue.
        fields.add(new Field("routingKeys", CompleteDataType.forStringList()));
        
        // Channel number read by the removechannel command to pick the channel to close.
        fields.add(new Field("channel", CompleteDataType.forInt()));
    }

    /**
     * Gets a list of optional fields for the control port schema
     * 
     * @return
     */
    protected Set<String> getOptionalControlPortFields() {
        // Every control field except command is listed here, so command is the only field a
        // control stream must carry. Each other field falls back to a default in
        // processCreateChannelTuple or processRemoveChannelTuple when it is absent.
        final Set<String> optionalFields = new HashSet<String>();
        
        optionalFields.add("exchangeDeclare");
        optionalFields.add("exchangeDefaults");
        optionalFields.add("exchangeName");
        optionalFields.add("exchangeType");
        optionalFields.add("exchangeDurable");
        optionalFields.add("exchangeAutoDelete");
        optionalFields.add("exchangeArgs");
        
        optionalFields.add("queueDeclare");
        optionalFields.add("queueName");
        optionalFields.add("queueDurable");
        optionalFields.add("queueExclusive");
        optionalFields.add("queueAutoDelete");
        optionalFields.add("routingKeys");
        optionalFields.add("queueArgs");
        
        optionalFields.add("channel");

        return optionalFields;
    }

    /**
     * Returns a single input schema, the control port schema named after mainName.
     */
    public Schema[] getProposedInputSchemas(String mainName) {
        // These are the schemas for the connection based operators.
        // This may change depending on the child class and the operation values
        return new Schema[]{ createControlSchema(mainName) };
    }

    @Override
    public void typecheck() throws PropertyTypecheckException, TypecheckException {
        // The factory is built first, so a missing or bad server section fails typecheck and is
        // reported against the rabbitMQServerElement property.
        try{
            this.connectionFactory = setupValuesFromConfig(this, rabbitMQServerElement);
        }
        catch(StreamBaseException e){
            throw new PropertyTypecheckException(this, "rabbitMQServerElement", "Selected choice (" + getRabbitMQServerElement()
                    + ") failed to get configuration: " + e.getMessage(), e);
        }

        // Take any properties the child of this has created, and uses to create the output schema.
        setDataOutputSchema();
        
        // This must be called as the fields need to be set which are used below in validation
        super.typecheck();
        
        // Control port schema needs to be validated
        if(getEnableControlPort()){
            // Checked against the unnamed control schema with the optional field set from
            // getOptionalControlPortFields, so an input carrying only command passes.
            AdapterUtil.validateSchema(this, createControlSchema(""), getInputSchema(getControlPortNumber()),
                    true, getControlPortNumber(), "Control", getOptionalControlPortFields(), false, null);
        }
        
        // Example: with a channel on connect, declare on and an empty exchange name, a TOPIC
        // exchange fails here, and so does any type with defaults off. A non-topic exchange with
        // defaults on passes, and createChannelAndSetupExchange then declares nothing for it.
        if(isCreateChannelOnConnect() 
                && defaultExchange.isDeclare()
                && Util.isEmpty(defaultExchange.getName()) 
                && (defaultExchange.getExchangeType() == RabbitMQExchangeType.TOPIC
                    || !isExchangeDefaults())){
            throw new PropertyTypecheckException(this, "exchangeName", "If the exchange is not using defaults on startup or is set as a topic you must provide a valid exchange name.");
        }
        
        // A null value skips this check. Zero is accepted and is passed to basicQos as it is.
        if(channelQos != null 
                && channelQos.intValue() < 0){
            throw new PropertyTypecheckException(this, "channelQos", "If the Qos value is provided it must be 0 or greater.");
        }
    }
    
    /**
     * Method which must be extended by the child class.<br>
     * This is where all the data from the extended class is turned
     * into this classes output(s) schemas
     * @throws TypecheckException 
     */
    protected abstract void setDataOutputSchema() throws TypecheckException;

    @Override
    public void init() throws StreamBaseException {
        // Registration runs after super.init. It uses the factory and the connectOnStartup value
        // set during typecheck, plus the default exchange and queue built from the properties.
        super.init();
        
        // make sure we have a connection. Retrieve or create one
        getSharedInstance().registerOperator(this, rabbitMQServerElement, connectionFactory, connectOnStartup, defaultExchange, defaultQueue);
    }
    
    public void resumed() throws Exception {
        // The shared instance makes the connect-on-startup decision, since it received this
        // operator's flag in init.
        final String serverElement = rabbitMQServerElement;
        getSharedInstance().connectOnStartup(this, serverElement);
    }

    /**
     * Something other than this class or RabbitMQManager have created the connection. 
     * Set the connection to the one that was created.
     * 
     * @param connection
     */
    protected void assignConnection(com.rabbitmq.client.Connection connection) {
        // Replaces the field without logging or touching the channel map. connectionCreated builds
        // its default channel on this field rather than on its own argument.
        this.connection = connection;
    }
    
    /**
     * Logs the connection which was properly created, and may create a channel for this operator if enabled to do so
     * 
     * @param connection
     */
    protected void connectionCreated(com.rabbitmq.client.Connection connection){
        // The argument is used only for the log text; a null connection logs an empty string.
        getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "connected", (connection == null ? "" : connection.toString()), "Connected successfully", null, null);

        if(isCreateChannelOnConnect()){
            // Uses this.connection, so assignConnection must already have stored the new
            // connection for the default channel to be opened on it.
            createChannel(this.connection, defaultExchange, defaultQueue);
        }
    }
    
    /**
     * Creates the given channel to the connection
     * 
     * @param connection
     * @param data
     * @param data2
     */
    protected abstract void createChannel(com.rabbitmq.client.Connection connection, RabbitMQExchange data, RabbitMQQueue data2);

    /**
     * Create the channel and setup the exchange for the channel
     * 
     * @param connection
     * @param data
     * @return the channel which was created and setup with the exchange data
     * @throws IOException
     */
    protected Channel createChannelAndSetupExchange(com.rabbitmq.client.Connection connection, RabbitMQExchange data) throws IOException {
        // The channel comes from the caller's connection, not the field, so subclasses can pass
        // whichever connection they hold.
        final Channel channel = connection.createChannel();
        
        // Prefetch is set before any exchange setup and is skipped entirely when channelQos is
        // unset.
        if(channelQos != null && channelQos >= 0){
            channel.basicQos(channelQos, channelQosGlobal);
        }
        
        // Get any exchanges that should be synchronized
        final RabbitMQExchange sharedExchange = getSharedInstance().getExchangeToDeclare(data.getName());
        if(sharedExchange != null){
            data = sharedExchange;
        }
        
        // Shared exchange may change declare
        if(data.isDeclare()){
            // Example: defaults off gives a full declare with durable, autoDelete and arguments.
            // Defaults on with name "orders" declares "orders" by type only. Defaults on with an
            // empty name and TOPIC also declares by type only. Defaults on with an empty name and
            // any other type declares nothing.
            if(!data.isDefaults()){
                channel.exchangeDeclare(data.getName(), data.getExchangeType().getExchangeType(), 
                        data.isDurable(), data.isAutoDelete(), data.getArguments());
            }
            else if((data.isDefaults() && !Util.isEmpty(data.getName())) 
                    || data.getExchangeType() == RabbitMQExchangeType.TOPIC){
                channel.exchangeDeclare(data.getName(), data.getExchangeType().getExchangeType());
            }
        }
        
        return channel;
    }

    /**
     * Declares the queue if needed and binds it to the exchange with the routing keys
     * 
     * @param channel
     * @param exchangeData
     * @param queueData
     * @return the name of the queue
     * @throws IOException the channel is closed first, so a failed setup leaves no channel open
     */
    protected String setupQueue(Channel channel, RabbitMQExchange exchangeData, RabbitMQQueue queueData) throws IOException {
        try {
            // Checked and unchecked failures both close the channel, then the same exception is
            // rethrown, so the caller sees exactly what declareAndBindQueue raised.
            return declareAndBindQueue(channel, exchangeData, queueData);
        } catch (IOException | RuntimeException e) {
            try {
                channel.close();
            } catch (Exception closeException) {
                // the original setup error is the one reported
            }
            throw e;
        }
    }

    private String declareAndBindQueue(Channel channel, RabbitMQExchange exchangeData, RabbitMQQueue queueData) throws IOException {
        // Starts as the configured name. That name is what gets bound when nothing is declared; a
        // declare replaces it with the name the broker returns.
        String queueName = queueData.getQueueName();
        
        // Check to see if we have a shared queue
        if(!Util.isEmpty(queueName)){
            final RabbitMQQueue sharedQueue = getSharedInstance().getQueueToDeclare(queueName);
            if(sharedQueue != null){
                queueData = sharedQueue;
            }
        }
        
        // Declare the queue if needed
        if(queueData.isDeclare()){
            // If we're not specifying a queueName, we will just take whatever the system uses
            if(Util.isEmpty(queueData.getQueueName())){
                // The no-argument queueDeclare makes a server-named, exclusive, auto-delete,
                // non-durable queue, so the durable, exclusive, autoDelete and argument settings
                // are not used here. The shouldEnable methods for those properties likewise
                // require a queue name.
                queueName = channel.queueDeclare().getQueue();
            }
            else{        
                queueName = channel.queueDeclare(queueData.getQueueName(), queueData.isDurable(), queueData.isExclusive(), queueData.isAutoDelete(), queueData.getArguments()).getQueue();
            }
            
            
            // The queue log line is sent only when a declare happened, never for a queue that is
            // merely bound.
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "queue", queueName, "Queue connected", null, null);
        }
        
        // One bind per routing key, to the caller's exchange name rather than any shared exchange
        // found in createChannelAndSetupExchange. An empty key list binds nothing, and the name is
        // still returned.
        for(final String routingKey : queueData.getRoutingKeys()){
            channel.queueBind(queueName, exchangeData.getName(), routingKey);
        }
        return queueName;
    }
    

    /**
     * Updates the connection if failed
     * 
     * @param connectionFactory
     * @param e
     */
    protected void connectionFailed(ConnectionFactory connectionFactory, Exception e) {
        // Clearing the field makes the channel commands report that no connection is available.
        // The channel map is left as it is.
        this.connection = null;
        
        getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "connect", (connectionFactory == null ? "" : connectionFactory.toString()), "Error creating a connection: " + e.getMessage(), e, null);
    }

    /**
     * Should be called when a connection was closed
     * 
     * @param connection
     */
    protected void connectionClosed(com.rabbitmq.client.Connection connection) {
        getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "disconnected", (connection == null ? "" : connection.toString()), "The connection has been closed", null, null);
        
        this.connection = null;
        // The channels closed with their connection; those of the next connection reuse their numbers.
        channels.clear();
    }

    /**
     * If the disconnect failed
     * 
     * @param connection
     * @param e
     */
    protected void disconnectFailed(com.rabbitmq.client.Connection connection, Exception e) {
        // Both arguments null is the no-such-connection case and gets its own message; every other
        // call builds the message from e.
        if(connection == null && e == null){
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "disconnect", "", 
                    "The requested connection does not exists.", null, null);
        }
        else{
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "disconnect", 
                    (connection == null ? "" : connection.toString()), 
                    "The requested connection failed to close properly: " + e.getMessage(), e, null);
        }
    }
    
    // Children overriding this method should call it to keep control port handling
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        try{
            // Tuples on other ports pass through without any action here. Any exception from a
            // command, checked or not, is logged together with the tuple instead of reaching the
            // caller.
            if(inputPort == getControlPortNumber()){
                processCommandTuple(tuple);
            }
        }
        catch(Exception e){
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "command", "", 
                    "Error processing command tuple: " + e.getMessage(), e, tuple);
        }
    }
    
    /**
     * Processes the command tuple for the operators control port.
     * 
     * @param tuple
     * @throws StreamBaseException
     */
    protected void processCommandTuple(Tuple tuple) throws StreamBaseException{    
        // An absent or null command field gives "", and the text is lower-cased, so "Connect" and
        // "CONNECT" both match "connect".
        final String command = tuple.getSchema().hasField("command") && !tuple.isNull("command") ? tuple.getString("command").toLowerCase() : "";
        
        // A command added through an override of getCommandList passes this check but matches none
        // of the branches below, so this method takes no action for it.
        if(Util.isEmpty(command) || !getCommandList().contains(command)){
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "command", "", 
                    "Invalid command, the command must be one of (" + Util.join(",", getCommandList()) + ")", null, tuple);
            return;
        }
        
        if(command.equals("connect")){
            // connect only warns when the shared instance already has a connection for this server
            // element; otherwise the shared instance makes one.
            if(getSharedInstance().connectionExists(rabbitMQServerElement)){
                getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "command", "", "Already connected", null, tuple);
                return;
            }
            
            getSharedInstance().connect(rabbitMQServerElement);
        }
        else if(command.equals("disconnect")){
            // The channel map is not touched here; it is cleared only when connectionClosed runs.
            getSharedInstance().disconnect(rabbitMQServerElement);
            // Teardown of anything that was created should be children
            // This is for any channel specific item such as queues/exchanges
        }
        else if(command.equals("createchannel")){
            processCreateChannelTuple(tuple, command);
        }
        else if(command.equals("removechannel")){
            processRemoveChannelTuple(tuple, command);
        }
    }

    /**
     * Processes the tuple for the "createchannel" command
     * 
     * @param tuple
     * @param command
     */
    protected void processCreateChannelTuple(Tuple tuple, String command) {
        // Requires an open connection held by this operator; without one, only a warning is
        // logged.
        if(connection != null && connection.isOpen()){
            final RabbitMQExchange exchangeData = new RabbitMQExchange();
            final RabbitMQQueue queueData = new RabbitMQQueue();
            
            try {
                // Setup required fields to create the channel
                exchangeData.setDeclare((tuple.getSchema().hasField("exchangeDeclare") && !tuple.isNull("exchangeDeclare")) ? tuple.getBoolean("exchangeDeclare") : false);
                exchangeData.setName(tuple.getSchema().hasField("exchangeName") && !tuple.isNull("exchangeName") ? tuple.getString("exchangeName") : "");
                exchangeData.setExchangeType(tuple.getSchema().hasField("exchangeType") && !tuple.isNull("exchangeType") ? tuple.getString("exchangeType") : "");
                exchangeData.setDefaults((tuple.getSchema().hasField("exchangeDefaults") && !tuple.isNull("exchangeDefaults")) ? tuple.getBoolean("exchangeDefaults") : false);
                exchangeData.setDurable((tuple.getSchema().hasField("exchangeDurable") && !tuple.isNull("exchangeDurable")) ? tuple.getBoolean("exchangeDurable") : false);
                exchangeData.setAutoDelete((tuple.getSchema().hasField("exchangeAutoDelete") && !tuple.isNull("exchangeAutoDelete")) ? tuple.getBoolean("exchangeAutoDelete") : false);
                // Null when exchangeArgs is absent or null, as getArgsFromTuple returns.
                exchangeData.setArguments(getArgsFromTuple(tuple, "exchangeArgs"));
                
                // Queue
                queueData.setDeclare((tuple.getSchema().hasField("queueDeclare") && !tuple.isNull("queueDeclare")) ? tuple.getBoolean("queueDeclare") : false);
                queueData.setQueueName(tuple.getSchema().hasField("queueName") && !tuple.isNull("queueName") ? tuple.getString("queueName") : "");
                queueData.setDurable((tuple.getSchema().hasField("queueDurable") && !tuple.isNull("queueDurable")) ? tuple.getBoolean("queueDurable") : true);
                queueData.setExclusive((tuple.getSchema().hasField("queueExclusive") && !tuple.isNull("queueExclusive")) ? tuple.getBoolean("queueExclusive") : true);
                queueData.setAutoDelete((tuple.getSchema().hasField("queueAutoDelete") && !tuple.isNull("queueAutoDelete")) ? tuple.getBoolean("queueAutoDelete") : true);
                queueData.setRoutingKeys(tuple.getSchema().hasField("routingKeys") && !tuple.isNull("routingKeys") ? tuple.getList("routingKeys") : new ArrayList<String>());
                queueData.setArguments(getArgsFromTuple(tuple, "queueArgs"));
                
                // The subclass creates the channel. A TupleException while reading the fields is
                // logged as an error, and no channel is made.
                createChannel(connection, exchangeData, queueData);
                // Setup of the queue and consuming the packet should be set by children
                // Some packets require both to be set up
                // Some children may have more settings which must be configured such as putting on transactions
                // or not setting up the consumer at all, etc..
            } catch (TupleException e) {
                getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, command, "", 
                        "Error parsing the control tuple: " + e.getMessage(), e, tuple);
            }
        }
        else{
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, command, "", 
                    "No connection is available, please make sure the adapter is connected to a broker", null, tuple);
        }
    }
    
    /**
     * Returns a map of values for arguments parsed from the schema
     * @param tuple
     * @param field
     * @return
     * @throws NullValueException
     * @throws TupleException
     */
    protected Map<String, Object> getArgsFromTuple(Tuple tuple, String field) throws NullValueException, TupleException {
        // Returns null, not an empty map, when the field is missing or null; an empty list gives
        // an empty map.
        Map<String, Object> tupleQueueArgs = null;
        if(tuple.getSchema().hasField(field) && !tuple.isNull(field)){
            tupleQueueArgs = new HashMap<String, Object>();                    
            final List<?> queueArgTupleObjects = tuple.getList(field);
            for(Object queueArgTupleObject : queueArgTupleObjects){
                // Each element is cast to Tuple, matching the layout from addControlSchemaFields.
                // A missing or null key or value becomes "", and a repeated key keeps its last
                // value, so [{a,1},{a,2}] gives {a=2}.
                final Tuple queueArgTuple = (Tuple)queueArgTupleObject;
                String key = queueArgTuple.getSchema().hasField("key") && !queueArgTuple.isNull("key") ? queueArgTuple.getString("key") : "";
                String value = queueArgTuple.getSchema().hasField("value") && !queueArgTuple.isNull("value") ? queueArgTuple.getString("value") : "";
                tupleQueueArgs.put(key, value);
            }
        }
        return tupleQueueArgs;
    }
    
    /**
     * Processes the tuple for the "removechannel" command
     * 
     * @param tuple
     * @param command
     */
    protected void processRemoveChannelTuple(Tuple tuple, String command) {
        // Same open-connection requirement as createchannel; without one, only a warning is
        // logged.
        if(connection != null && connection.isOpen()){
            // These objects are built fresh and never filled from the tuple, so the exchange and
            // queue names in the messages below come from their initial state.
            final RabbitMQExchange exchangeData = new RabbitMQExchange();
            final RabbitMQQueue queueData = new RabbitMQQueue();
            
            try {
                // A missing or null channel field gives null, which getChannel still resolves when
                // exactly one channel is held.
                Integer channelNumber = tuple.getSchema().hasField("channel") && !tuple.isNull("channel") ? tuple.getInt("channel") : null;
                
                // With exactly one channel held, that channel is returned whatever number was
                // asked for. Holding only channel 3, a request for 7 or for null still closes
                // channel 3.
                final Channel channel = getChannel(channelNumber);
                if(channel != null){
                    try {
                        // If close fails, the method warns and returns, so the channel stays in
                        // the map.
                        channel.close();
                    } catch (IOException | TimeoutException e) {
                        getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, command, "", 
                                "The channel for exchange[" + exchangeData.getName() + "] and queue[" + queueData.getQueueName() + "] failed to close: " + e.getMessage(), e, tuple);
                        return;
                    }
                    // Removed under its own number, which in the single-channel case can differ
                    // from the requested one.
                    removeChannel(channel.getChannelNumber());
                    getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, command, "", 
                            "The channel for exchange[" + exchangeData.getName() + "] and queue[" + queueData.getQueueName() + "] has been removed.", null, tuple);
                }
                else{
                    getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, command, "", 
                            "The channel for exchange[" + exchangeData.getName() + "] and queue[" + queueData.getQueueName() + "] could not be found.", null, tuple);
                }
            } catch (TupleException e) {
                getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, command, "", 
                        "Error parsing the control tuple: " + e.getMessage(), e, tuple);
            }
        }
        else{
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, command, "", 
                    "No connection is available, please make sure the adapter is connected to a broker", null, tuple);
        }
    }

    /** 
     * Setups the connection factory given the config and serverElement name.
     * 
     * @param operator
     * @param serverElement
     * @return
     * @throws StreamBaseException 
     */
    public ConnectionFactory setupValuesFromConfig(Operator operator, String serverElement) throws StreamBaseException {
        final String xPath = "adapter-configuration[@name='RabbitMQServers']";

        NodeList settingsXML = null;
        try {
            // An XPath error is swallowed, which leaves settingsXML null when it is passed to the
            // configuration manager.
            settingsXML = operator.getOperatorConfigurationAccessor().getConfigurationBlocksAsXML(xPath);
        } catch (XPathExpressionException e) { }

        final AdapterConfigurationMgr adapterConfigurationManager = new AdapterConfigurationMgr();

        AdapterConfigurationMgr.Section rabbitMQServersSection = null;
        try {
            rabbitMQServersSection = adapterConfigurationManager.init(settingsXML);
        } catch (Exception e) {
            throw new StreamBaseException("Error reading adapter configuration", e);
        }
        // Fails when no RabbitMQServers block was found, with a message naming that block.
        if (rabbitMQServersSection == null) {
            throw new StreamBaseException("Could not find RabbitMQServers adapter configuration block");
        }

        AdapterConfigurationMgr.Section configuredSection = null;
        // Look for the selected server element
        for (final AdapterConfigurationMgr.Section section : rabbitMQServersSection.getSections("RabbitMQServer")) {
            String id = section.getValAsString("id");
            if (id.equals(serverElement)) {
                configuredSection = section;
                break;
            }
        }

        // No section with a matching id means typecheck fails with a message naming the requested
        // element.
        if (configuredSection == null) {
            throw new TypecheckException(String.format("Error reading adapter configuration, could not find %s", 
                    serverElement));
        }
        
        final ConnectionFactory factory = new ConnectionFactory();

        // Each setting below is applied only when its key is present, so absent keys leave the
        // ConnectionFactory's own defaults in place. The second argument to getValAsInt is the
        // fallback for that lookup.
        final Map<String, String> configSectionKeyValues = configuredSection.getKeyValueMap();
        
        // User and pass 
        if(configSectionKeyValues.containsKey("Username")){            
            factory.setUsername(configuredSection.getValAsString("Username"));
        }
        if(configSectionKeyValues.containsKey("Password")){            
            factory.setPassword(configuredSection.getValAsString("Password"));
        }

        // Server based settings
        if(configSectionKeyValues.containsKey("Host")){
            String host = configuredSection.getValAsString("Host");
            if(Util.isEmpty(host)){
                // A Host key that is present but empty is an error, while a missing Host key
                // leaves the factory's default host.
                throw new StreamBaseException("The host value in the config must not be empty");
            }
            factory.setHost(host);
        }
        if(configSectionKeyValues.containsKey("VirtualHost")){            
            factory.setVirtualHost(configuredSection.getValAsString("VirtualHost"));
        }
        if(configSectionKeyValues.containsKey("Port")){            
            factory.setPort(configuredSection.getValAsInt("Port", 5672));
        }
        
        // Settings for the factory
        if(configSectionKeyValues.containsKey("AutomaticRecoveryEnabled")){            
            factory.setAutomaticRecoveryEnabled(configuredSection.getValAsBool("AutomaticRecoveryEnabled"));
        }
        if(configSectionKeyValues.containsKey("NetworkRecoveryInterval")){            
            factory.setNetworkRecoveryInterval(configuredSection.getValAsInt("NetworkRecoveryInterval", 5000));
        }
        if(configSectionKeyValues.containsKey("ConnectionTimeout")){            
            factory.setConnectionTimeout(configuredSection.getValAsInt("ConnectionTimeout", 60000));
        }
        if(configSectionKeyValues.containsKey("HandshakeTimeout")){            
            factory.setHandshakeTimeout(configuredSection.getValAsInt("HandshakeTimeout", 10000));
        }
        if(configSectionKeyValues.containsKey("ShutdownTimeout")){            
            factory.setShutdownTimeout(configuredSection.getValAsInt("ShutdownTimeout", 10000));
        }
        if(configSectionKeyValues.containsKey("RequestedHeartbeat")){
            factory.setRequestedHeartbeat(configuredSection.getValAsInt("RequestedHeartbeat", 60));
        }
        if(configSectionKeyValues.containsKey("TopologyRecoveryEnabled")){            
            factory.setTopologyRecoveryEnabled(configuredSection.getValAsBool("TopologyRecoveryEnabled"));
        }
        if(configSectionKeyValues.containsKey("ConnectOnStartup")){
            // Writes this instance's connectOnStartup field, not a field of the operator passed
            // in, so init uses whatever the last call on this object read.
            connectOnStartup = configuredSection.getValAsBool("ConnectOnStartup");
        }
        
        // SSL settings are applied last, on the same factory, after all the plain connection
        // settings.
        setupSSLValuesFromConfig(configuredSection, factory, configSectionKeyValues);

        return factory;
    }
    
    /**
     * Gets the SSL values for the factory
     * 
     * @param configuredSection
     * @param factory
     * @param configSectionKeyValues 
     * @throws StreamBaseException
     */
    private void setupSSLValuesFromConfig(AdapterConfigurationMgr.Section configuredSection, final ConnectionFactory factory, Map<String, String> configSectionKeyValues) throws StreamBaseException{        
        // SSL stays off unless an sslEnabled key is present and true; otherwise nothing below runs
        // and the factory is left without SSL.
        boolean sslEnabled = false;
        if(configSectionKeyValues.containsKey("sslEnabled")){
            sslEnabled = configuredSection.getValAsBool("sslEnabled", sslEnabled);
        }

        if(sslEnabled){                 
             try{
                 boolean enableHostNameVerification = false;
                 if(configSectionKeyValues.containsKey("sslHostnameVerification")){
                     enableHostNameVerification = configuredSection.getValAsBool("sslHostnameVerification", enableHostNameVerification);
                 }                     
                 
                 // These defaults apply to keys that are missing: a PKCS12 key store, a JKS trust
                 // store, SunX509 managers, a TLSv1.2 context, and empty passwords and file names.
                 String keyStorePassword = "";
                 String keyStoreType = "PKCS12";
                 String keyStoreFile = "";
                 String keyStoreManagerType = "SunX509";
                 
                 String trustStorePassword = "";
                 String trustStoreType = "JKS";
                 String trustStoreFile = "";
                 String trustStoreManagerType = "SunX509";
                 
                 String sslContextType = "TLSv1.2";
                 
                 final SBDecipherImpl sbDecipherImpl = new SBDecipherImpl();
                 if(configSectionKeyValues.containsKey("sslKeyStorePassword")){
                     // The stored value is first passed to getClearText. If that throws
                     // DecipherException, the raw configured string is used as the password
                     // instead.
                     keyStorePassword = configuredSection.getValAsString("sslKeyStorePassword", keyStorePassword);
                     // Try and decrypt it
                     try{                                                  
                         keyStorePassword =sbDecipherImpl.getClearText(keyStorePassword);
                     }
                     catch(DecipherException e){
                         // Just fall back here, it was probably not encrypted
                         keyStorePassword =configuredSection.getValAsString("sslKeyStorePassword", keyStorePassword);
                     }
                 }
                 if(configSectionKeyValues.containsKey("sslKeyStoreType")){
                     keyStoreType = configuredSection.getValAsString("sslKeyStoreType", keyStoreType);
                 }
                 if(configSectionKeyValues.containsKey("sslKeyStoreFile")){
                     keyStoreFile = configuredSection.getValAsString("sslKeyStoreFile", keyStoreFile);
                 }
                 if(configSectionKeyValues.containsKey("sslKeyStoreManagerType")){
                     keyStoreManagerType = configuredSection.getValAsString("sslKeyStoreManagerType", keyStoreManagerType);
                 }
                 
                 if(configSectionKeyValues.containsKey("sslTrustStorePassword")){
                     // Trust store passwords get the same treatment: deciphered if possible,
                     // otherwise taken as written.
                     trustStorePassword = configuredSection.getValAsString("sslTrustStorePassword", trustStorePassword);
                     // Try and decrypt it
                     try{                        
                         trustStorePassword = sbDecipherImpl.getClearText(trustStorePassword);
                     }
                     catch(DecipherException e){
                         // Just fall back here, it was probably not encrypted
                         trustStorePassword = configuredSection.getValAsString("sslTrustStorePassword", trustStorePassword);
                     }
                 }
                if(configSectionKeyValues.containsKey("sslTrustStoreType")){
                     trustStoreType = configuredSection.getValAsString("sslTrustStoreType", trustStoreType);
                 }
                if(configSectionKeyValues.containsKey("sslTrustStoreFile")){
                     trustStoreFile = configuredSection.getValAsString("sslTrustStoreFile", trustStoreFile);
                 }
                if(configSectionKeyValues.containsKey("sslTrustStoreManagerType")){
                     trustStoreManagerType = configuredSection.getValAsString("sslTrustStoreManagerType", trustStoreManagerType);
                 }
                
                if(configSectionKeyValues.containsKey("sslContextType")){
                    sslContextType = configuredSection.getValAsString("sslContextType", sslContextType);
                }

                // Is there an auth mechanism to set?
                if(configSectionKeyValues.containsKey("auth_mechanism")){
                    // Matching is exact and case-sensitive. Any other value, including an empty
                    // one, throws "Unknown auth mechanism", which the catch below wraps again as
                    // an SSL setup error.
                    String auth = configuredSection.getValAsString("auth_mechanism", "");
                    SaslConfig ext = DefaultSaslConfig.EXTERNAL;
                    if(auth.equals("EXTERNAL")){
                        factory.setSaslConfig(ext);
                    } else if (auth.equals("PLAIN")) {
                        factory.setSaslConfig(DefaultSaslConfig.PLAIN);
                    } else {
                        throw new StreamBaseException(String.format("Unknown auth mechanism: %s", auth));
                    }
                }
                
                KeyManagerFactory kmf = null;
                // Set up the key manager factory
                if(!Util.isEmpty(keyStorePassword)) {
                    if(!Util.isEmpty(keyStoreFile)) {
                        final char[] keyPassphrase = keyStorePassword.toCharArray();
                        final KeyStore ks = KeyStore.getInstance(keyStoreType);
                        // try-with-resources closes the store stream once loading ends, whether or
                        // not it succeeded.
                        try (InputStream keyStoreStream = getConfigFileInputStream(keyStoreFile)) {
                            ks.load(keyStoreStream, keyPassphrase);
                        }
                        kmf = KeyManagerFactory.getInstance(keyStoreManagerType);
                        kmf.init(ks, keyPassphrase);
                    }
                }
                TrustManagerFactory tmf = null;
                // If required, set up the trust manager factory
                if(!Util.isEmpty(trustStorePassword)) {
                    if(!Util.isEmpty(trustStoreFile)) {
                        final char[] trustPassphrase = trustStorePassword.toCharArray();
                        final KeyStore tks = KeyStore.getInstance(trustStoreType);
                        try (InputStream trustStoreStream = getConfigFileInputStream(trustStoreFile)) {
                            tks.load(trustStoreStream, trustPassphrase);
                        }
                        tmf = TrustManagerFactory.getInstance(trustStoreManagerType);
                        tmf.init(tks);
                    }
                }
                if((kmf == null) && (tmf == null)) {
                    // Use the JVM's default key and trust managers instead of trusting every certificate
                    final SSLContext c = SSLContext.getInstance(sslContextType);
                    c.init(null, null, null);
                    factory.useSslProtocol(c);
                } else {
                    // A null manager array passed to SSLContext.init selects the default for that
                    // side, so a key store without a trust store still gets the default trust
                    // managers.
                    final SSLContext c = SSLContext.getInstance(sslContextType);
                    KeyManager[] kmanagers = kmf == null ? null : kmf.getKeyManagers();
                    TrustManager[] tmanagers = tmf == null ? null : tmf.getTrustManagers();
                    c.init(kmanagers, tmanagers, null);
                    factory.useSslProtocol(c);
                }
                // Hostname checking is added only when sslHostnameVerification is present and
                // true.
                if(enableHostNameVerification) {
                    factory.enableHostnameVerification();
                }
            }
            catch(KeyManagementException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | CertificateException | IOException | StreamBaseException e){
                // Every failure in the SSL block, including the auth mechanism error, is rethrown
                // as a single StreamBaseException starting with "Error setting up SSL".
                throw new StreamBaseException("Error setting up SSL: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Uses a FileInputStream if the provided filename is absolute, otherwise use getResourceContents()
     * @param filename
     * @return
     * @throws StreamBaseException
     */
    protected InputStream getConfigFileInputStream(String filename) throws StreamBaseException {
        final File file = new File(filename);
        // Absolute paths are read from disk, and both a missing file and a failed open become
        // ResourceNotFoundException. Relative names go through getResourceContents. The caller
        // owns the returned stream and must close it.
        if (file.isAbsolute()) {
            if (!file.exists()) {
                throw new ResourceNotFoundException(filename);
            }
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new ResourceNotFoundException(filename);
            }
        } else {
            return getResourceContents(filename);
        }
    }
    
    /**
     * Adds the channel to the map, with the number as the key
     * @param channel
     * @return
     */
    protected boolean addChannel(Channel channel){
        // A channel whose number is already held is not stored and the call returns false; the
        // channel already in the map stays.
        if(!channels.containsKey(channel.getChannelNumber())){
            channels.put(channel.getChannelNumber(), channel);
            return true;
        }
        return false;
    }
    
    /**
     * Removes the channel with the key provided from the map
     * @param channelNumber
     * @return
     */
    protected boolean removeChannel(Integer channelNumber){
        // Returns false when no channel with that number is held, and true after removing one; the
        // channel itself is not closed here.
        if(channels.containsKey(channelNumber)){
            channels.remove(channelNumber);
            return true;
        }
        return false;
    }
    
    /**
     * Returns the only channel if just one exists, otherwise the channel using the key provided, or null if not found
     * @param channelNumber
     * @return
     */
    protected Channel getChannel(Integer channelNumber){
        // Size is checked before the key, so a single channel answers any key, including null.
        // With no channels, or several, a null or unknown key gives null.
        if(channels.size() == 1){
            return channels.entrySet().iterator().next().getValue();
        }
        else if(channels.containsKey(channelNumber)){
            return channels.get(channelNumber);
        }
        return null;
    }
    
    public String getRabbitMQServerElement() {
        return rabbitMQServerElement;
    }

    public void setRabbitMQServerElement(String rabbitMQServerElement) {
        this.rabbitMQServerElement = rabbitMQServerElement;
    }

    public boolean isCreateChannelOnConnect() {
        return createChannelOnConnect;
    }

    public void setCreateChannelOnConnect(boolean createChannelOnConnect) {
        this.createChannelOnConnect = createChannelOnConnect;
    }
    
    public int getChannelQos() {
        // Unset reads as 0, the broker's default of no prefetch limit.
        return channelQos == null ? 0 : channelQos;
    }
    
    /**
     * Any int makes channelQos non-null, so this setter cannot return it to the unset state.
     */
    public void setChannelQos(int channelQos) {
        this.channelQos = channelQos;
    }

    public boolean isChannelQosGlobal() {
        return channelQosGlobal;
    }

    public void setChannelQosGlobal(boolean channelQosGlobal) {
        this.channelQosGlobal = channelQosGlobal;
    }

    /**
     * True only when a non-negative QoS is set, the same condition under which
     * createChannelAndSetupExchange calls basicQos with the global flag.
     */
    public boolean shouldEnableChannelQosGlobal() {
        return channelQos != null && channelQos >= 0;
    }

    /**
     * The exchange and queue property accessors below read and write defaultExchange and
     * defaultQueue directly, so they must be set before init passes those objects on.
     */
    public String getExchangeName() {
        return defaultExchange.getName();
    }

    public void setExchangeName(String exchangeName) {
        defaultExchange.setName(exchangeName);
    }
    
    /**
     * Every shouldEnable method below requires createChannelOnConnect, because the default
     * exchange and queue are only used for the channel made on connect.
     */
    public boolean shouldEnableExchangeName(){
        return isCreateChannelOnConnect();
    }
    
    public boolean isExchangeDeclare() {
        return defaultExchange.isDeclare();
    }

    public void setExchangeDeclare(boolean exchangeDeclare) {
        defaultExchange.setDeclare(exchangeDeclare);
    }

    public boolean shouldEnableExchangeDeclare(){
        return isCreateChannelOnConnect();
    }
    
    public RabbitMQExchangeType getExchangeType() {
        return defaultExchange.getExchangeType();
    }

    public void setExchangeType(RabbitMQExchangeType exchangeType) {
        defaultExchange.setExchangeType(exchangeType);
    }
    
    /**
     * Type and defaults only matter when the exchange is declared.
     */
    public boolean shouldEnableExchangeType(){
        return isCreateChannelOnConnect() && isExchangeDeclare();
    }
    
    public boolean isExchangeDefaults() {
        return defaultExchange.isDefaults();
    }

    public void setExchangeDefaults(boolean declare) {
        defaultExchange.setDefaults(declare);
    }
    
    public boolean shouldEnableExchangeDefaults(){
        return isCreateChannelOnConnect() && isExchangeDeclare();
    }

    public boolean isExchangeDurable() {
        return defaultExchange.isDurable();
    }

    public void setExchangeDurable(boolean exchangeDurable) {
        defaultExchange.setDurable(exchangeDurable);
    }

    /**
     * Durable, autoDelete and arguments also need defaults off, matching
     * createChannelAndSetupExchange, which passes them only on the full declare.
     */
    public boolean shouldEnableExchangeDurable(){
        return isCreateChannelOnConnect()
                && !isExchangeDefaults() 
                && isExchangeDeclare();
    }
    

    public boolean isExchangeAutoDelete() {
        return defaultExchange.isAutoDelete();
    }

    public void setExchangeAutoDelete(boolean exchangeAutoDelete) {
        defaultExchange.setAutoDelete(exchangeAutoDelete);
    }
    
    public boolean shouldEnableExchangeAutoDelete(){
        return isCreateChannelOnConnect() 
                && !isExchangeDefaults() 
                && isExchangeDeclare();
    }
    
    public String[][] getExchangeArgs() {
        return defaultExchange.getArgumentsStringArray();
    }

    public void setExchangeArgs(String[][] exchangeArgs) {
        defaultExchange.setArguments(exchangeArgs);
    }
    
    public boolean shouldEnableExchangeArgs(){
        return isCreateChannelOnConnect() 
                && !isExchangeDefaults() 
                && isExchangeDeclare();
    }

    public boolean isQueueDeclare() {
        return defaultQueue.isDeclare();
    }

    public void setQueueDeclare(boolean queueDeclare) {
        defaultQueue.setDeclare(queueDeclare);
    }
    
    /**
     * True when a channel is made on connect and the default queue is declared.
     */
    public boolean shouldEnableQueueTemp(){
        return isCreateChannelOnConnect() && isQueueDeclare();
    }

    public String getQueueName() {
        return defaultQueue.getQueueName();
    }

    public void setQueueName(String queueName) {
        defaultQueue.setQueueName(queueName);
    }
    
    public boolean shouldEnableQueueName(){
        return isCreateChannelOnConnect();
    }

    public boolean isQueueDurable() {
        return defaultQueue.isDurable();
    }

    public void setQueueDurable(boolean queueDurable) {
        defaultQueue.setDurable(queueDurable);
    }
    
    public boolean shouldEnableQueueDurable(){
        // Queue durable, exclusive, autoDelete and arguments need a non-empty queue name, matching
        // declareAndBindQueue, which passes them only when it declares a named queue.
        return isCreateChannelOnConnect() 
                && !Util.isEmpty(getQueueName())
                && isQueueDeclare();
    }
    

    public boolean isQueueExclusive() {
        return defaultQueue.isExclusive();
    }

    public void setQueueExclusive(boolean queueExclusive) {
        defaultQueue.setExclusive(queueExclusive);
    }
    
    public boolean shouldEnableQueueExclusive(){
        return isCreateChannelOnConnect() 
                && !Util.isEmpty(getQueueName())
                && isQueueDeclare();
    }

    public boolean isQueueAutoDelete() {
        return defaultQueue.isAutoDelete();
    }

    public void setQueueAutoDelete(boolean queueAutoDelete) {
        defaultQueue.setAutoDelete(queueAutoDelete);
    }
    
    public boolean shouldEnableQueueAutoDelete(){
        return isCreateChannelOnConnect() 
                && !Util.isEmpty(getQueueName())
                && isQueueDeclare();
    }

    public String[] getRoutingKeys() {
        // Copies the current key list into a new array.
        return defaultQueue.getRoutingKeys().toArray(new String[]{});
    }

    public void setRoutingKeys(String[] routingKey) {
        // Arrays.asList gives a fixed-size list backed by the passed array, so later writes to
        // that array show through in the routing keys.
        defaultQueue.setRoutingKeys(Arrays.asList(routingKey));
    }
    
    public boolean shouldEnableRoutingKeys(){
        // Enabled together with the queue declare, although declareAndBindQueue binds the keys
        // whether or not it declares.
        return isCreateChannelOnConnect() && isQueueDeclare();
    }
    
    public String[][] getQueueArgs() {
        return defaultQueue.getArgumentsStringArray();
    }

    public void setQueueArgs(String[][] queueArgs) {
        defaultQueue.setArguments(queueArgs);
    }
    
    public boolean shouldEnableQueueArgs(){
        return isCreateChannelOnConnect() 
                && !Util.isEmpty(getQueueName()) 
                && isQueueDeclare();
    }

    /**
     * typecheck reads this to decide whether the control port input is validated, and processTuple
     * compares input ports against getControlPortNumber.
     */
    public boolean getEnableControlPort() {
        return enableControlPort;
    }

    public void setEnableControlPort(boolean enableControlPort) {
        this.enableControlPort = enableControlPort;
    }
}
