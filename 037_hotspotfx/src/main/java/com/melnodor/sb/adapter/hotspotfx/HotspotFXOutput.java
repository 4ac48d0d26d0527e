/*
 * StreamBase output adapter that turns market-request tuples into calls on a HotspotClient and
 * reports the results on two output ports. typecheck() checks the properties and derives the input
 * schema by reflection from the MarketRequest fields. It also builds a set of schema fields looked
 * up by name and a per-action table of required fields. init() then creates reusable output tuples
 * and registers run(), which creates the client once and keeps polling. processTuple() reads the
 * action, copies its required fields, calls the client and emits a response on port 0; rejections,
 * connection changes and suspend/resume events go to port 1.
 */
package com.melnodor.sb.adapter.hotspotfx;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * typecheck() must run before init(), because init() builds its reusable tuples from the schemas
 * typecheck() stores, and processTuple() depends on the field table from typecheck() and the
 * client created by run().
 */
public class HotspotFXOutput extends OutputAdapter implements HotspotFXAdapterBase, Parameterizable, HotspotClient.ConnectionEventListener, Runnable {

    private static final long serialVersionUID = 1L;


    //
    // Identity
    //

    private static String ADAPTER_SHORT_NAME = "Hotspot FX Output";
    private static String ADAPTER_NAME = "TIBCO StreamBase Output Adapter for Hotspot FX";

    /**
     * Cached result of getAdapterPrefix(), built on first call from the instance name, so a later
     * name change is not reflected in it.
     */
    private String prefix = null;

    private static final int TOTAL_INPUT_PORTS = 1;
    private static final int TOTAL_OUTPUT_PORTS = 2;

    public String getAdapterPrefix() {
        if (prefix == null) {
            prefix = getAdapterInstanceName() + ": ";
        }
        return prefix;
    }

    /**
     * Appends the operator name in parentheses when one is set, otherwise returns the bare adapter
     * name; this string is the object of suspend/resume events.
     */
    public String getAdapterInstanceName() {
        String instance = this.getName();
        return ADAPTER_NAME + (instance == null ? "" : "(" + instance + ")");
    }

    //
    // Adapter properties.
    //

    private LogLevel logLevel = LogLevel.INFO;

    // In port 0 - MarketRequest
    private Schema marketRequestInputSchema;
    /**
     * Schema fields of the actual input port, looked up once in typecheck() so processTuple() can
     * read sbId, requestId and orderId directly.
     */
    private MarketRequest.Fields marketRequestFields;
    /**
     * Per-action arrays of fields that must be non-null, built in typecheck() and checked there to
     * cover every MarketActions value.
     */
    private Map<MarketActions, Schema.Field[]> requiredMarketRequestFields;
    private static final int MARKET_REQUEST_INPUT_PORT = 0;


    // Out port 0 - MarketResponse
    private Schema marketResponseOutputSchema;
    /**
     * One tuple reused for every response, created in init() and overwritten by position in
     * sendMarketResponseTuple().
     */
    private Tuple marketResponseTuple;
    private static final int MARKET_RESPONSE_OUTPUT_PORT = 0;

    // Out port 1 - Event port
    private Schema eventOutputSchema;
    /**
     * One tuple reused for every event; sendEventTuple() clears it first so optional fields from
     * the previous event do not carry over.
     */
    private Tuple eventTuple;
    private static final int EVENT_OUTPUT_PORT = 1;

    // Event tuple string values.
    public static final String EVENT_TYPE_CONNECTION = "Connection";
    /**
     * Values for the eventType field; in this class only the connection, suspend/resume and user
     * input types are emitted.
     */
    public static final String EVENT_TYPE_ITEM = "Item";
    public static final String EVENT_TYPE_LOGIN = "Login";
    public static final String EVENT_TYPE_SERVICE = "Service";
    public static final String EVENT_TYPE_SUSPEND_RESUME = "Suspend/Resume";
    public static final String EVENT_TYPE_USER_INPUT = "UserInput";

    /**
     * Values for the event action field; REJECTED marks a refused request, SUSPEND and RESUME mark
     * backpressure changes.
     */
    public static final String EVENT_ACTION_SUSPEND = "Suspending";
    public static final String EVENT_ACTION_RESUME = "Resuming";
    public static final String EVENT_ACTION_ACCEPTED = "Accepted";
    public static final String EVENT_ACTION_REJECTED = "Rejected";
    public static final String EVENT_ACTION_QUEUED = "Queued";

    public int getMarketRequestInputPort() { return MARKET_REQUEST_INPUT_PORT; }
    public int getMarketResponseOutputPort() { return MARKET_RESPONSE_OUTPUT_PORT; }
    public int getEventOutputPort() { return EVENT_OUTPUT_PORT; }

    //
    // Hotspot fields.
    //

    // Server name.
    String server;
    // Server port.
    int port;
    // Login info.
    String username;
    String password;
    // Server reconnect interval in seconds.
    int reconnectInterval;
    // Adapter connects to the server on startup if this is true.
    private boolean connectOnStartup;
    // Placeholder for connect on startup string property.
    private String connectOnStartupString;
    // Adapter will only receive top of book data if this is true.
    private boolean receiveBBOOnly;
    // Placeholder for receive BBO only string property.
    private String receiveBBOOnlyString;

    // Log with this logger.
    Logger logger = null;
    // This adapter keeps a connection to the server.
    HotspotClient client;

    @Override
    public HotspotClient getClient() { return client; }

    // True if the adapter has been suspended for backpressure.
    private boolean suspended = false;

    /**
     * Checked by sendOutput(); while true every outgoing tuple is discarded rather than queued.
     */
    public boolean isSuspended() { return suspended; }

    public void setSuspended(boolean suspended) { this.suspended = suspended; }

    // Number of times this adapter has been suspended for backpressure.
    private int suspendCount = 0;


    /**
     * Sets one input and two output port hints and a 10 second reconnect interval, and stores the
     * two boolean properties as strings that typecheck() later parses.
     */
    public HotspotFXOutput() {
        this.setShortDisplayName(ADAPTER_SHORT_NAME);
        this.setDisplayName(ADAPTER_NAME);
        this.setPortHints(TOTAL_INPUT_PORTS, TOTAL_OUTPUT_PORTS);
        reconnectInterval = 10;
        this.setConnectOnStartup("true");
        this.setReceiveBBOOnly("false");
    }


    //
    // Validate configuration and establish auto-output-schema idempotency.
    //

    public void typecheck() throws TypecheckException {
        // Validate the license first.
        if ( ! isDebugging() && ! LicenseHolder.allowFeature( "Hotspot FX adapter" ) ) {
            // When debugging is on, the license check is bypassed.
            throw new TypecheckException( getLocation(), "A license is required to use the " + ADAPTER_NAME );
        }

        // Check that MarketRequest.Fields is in sync with the MarketRequest POJO.
        try {
            // Runs before the schema is built so a name mismatch or an unmapped Java type fails
            // here; createMarketRequestInputSchema() does not itself check for a missing type
            // mapping.
            MarketRequest.Fields.validate();
        } catch (Exception e) {
            throw new TypecheckException( getLocation(), "Internal adapter error validating MarketRequest object: " + e.getMessage() );
            }

        // Validate server, username and password.
        if (server == null || server.trim().length() == 0) {
            // Blank or whitespace-only values are rejected as well as null.
            throw new Operator.PropertyTypecheckException(this, "Server", "Server property is empty");
            }
        if (username == null || username.trim().length() == 0) {
            throw new Operator.PropertyTypecheckException(this, "Username", "Username property is empty");
            }
        if (password == null || password.trim().length() == 0) {
            throw new Operator.PropertyTypecheckException(this, "Password", "Password property is empty");
            }

        AdapterUtil.validateIPPortNumber(getPort(), this, "Port");

        // Validate connectOnStartup.
        if (Util.isEmpty(connectOnStartupString)
                || (!(connectOnStartupString.equals(Boolean.toString(true))) && !(connectOnStartupString.equals(Boolean.toString(false))))) {
            // Only the exact strings "true" and "false" pass, so "TRUE" or " true" is rejected
            // even though Boolean.valueOf would read "TRUE" as true.
            throw new Operator.PropertyTypecheckException(
                    this
                    , "ConnectOnStartup"
                    , String.format("Invalid Connect On Startup property value: '%s'. Valid values are '%s' and '%s'.", connectOnStartupString, Boolean.toString(true), Boolean.toString(false))
            );
        }
            // After the check the string is exactly true or false, so the parsed flag always
            // matches it.
            connectOnStartup = Boolean.valueOf(connectOnStartupString);

        // Validate receiveBBOOnly.
        if (Util.isEmpty(receiveBBOOnlyString)
                || (!(receiveBBOOnlyString.equals(Boolean.toString(true))) && !(receiveBBOOnlyString.equals(Boolean.toString(false))))) {
            throw new Operator.PropertyTypecheckException(
                    this
                    , "ReceiveBBOOnly"
                    , String.format("Invalid Receive BBO Only property value: '%s'. Valid values are '%s' and '%s'.", receiveBBOOnlyString, Boolean.toString(true), Boolean.toString(false))
            );
        }
            // Same exact-string rule as connectOnStartup above.
            receiveBBOOnly = Boolean.valueOf(receiveBBOOnlyString);

        // Set up the market request input schema if necessary.
        Schema requiredSchema;
        try {
            // The empty prefix names the schema MarketRequestInputSchema; in debugging mode no
            // port schema exists, so the derived schema is used as the input schema itself.
            requiredSchema = createMarketRequestInputSchema( "" );
            marketRequestInputSchema = isDebugging() ? requiredSchema : getInputSchema( getMarketRequestInputPort() );
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new TypecheckException( getLocation(), "Error creating market request input schema: " + e.getMessage() );
        }

        // Confirm that the input schema has been set, was set by StreamBase, or by the user,
        // and that it matches the expected input schema.
        AdapterUtil.validateSchema( this, requiredSchema, marketRequestInputSchema, true, getMarketRequestInputPort(), "market request" );

        // Field lookups use the actual input schema rather than requiredSchema so the Field
        // objects match the tuples processTuple() receives.
        try {
            marketRequestFields = MarketRequest.getFields( marketRequestInputSchema );
            requiredMarketRequestFields = MarketRequest.getRequiredFields( marketRequestFields );
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new TypecheckException( getLocation(), "Error creating market request input schema: " + e.getMessage() );
        }

        // Set up the market response output schema if necessary.
        marketResponseOutputSchema = createMarketResponseOutputSchema( marketRequestFields.sbId );
        // The schema returned by setOutputSchema() replaces the locally built one, and init()
        // creates its reusable tuple from that returned schema.
        marketResponseOutputSchema = setOutputSchema( getMarketResponseOutputPort(), marketResponseOutputSchema );

        // Set up the event output schema if necessary.
        eventOutputSchema = createEventOutputSchema();
        // Must follow the input schema setup because the event schema embeds
        // marketRequestInputSchema as its inputTuple field.
        eventOutputSchema = setOutputSchema( getEventOutputPort(), eventOutputSchema );
    }

    //
    // Predefined schemas
    //

    // Map Java type names to StreamBase type enumerations.
    private static Map<Class<?>, DataType> typeMapper = new HashMap<Class<?>, DataType>();
    static {
        // Only these five boxed types are mapped; validate() rejects any MarketRequest field of
        // another type, for example a primitive long.
        typeMapper.put(String.class, DataType.STRING);
        typeMapper.put(Double.class, DataType.DOUBLE);
        typeMapper.put(Integer.class, DataType.INT);
        typeMapper.put(Long.class, DataType.LONG);
        typeMapper.put(Boolean.class, DataType.BOOL);
    }

    /**
     * Return the proposed input schema for the market request input port.
     */
    public Schema[] getProposedInputSchemas(String mainName) {
        // Uses the same reflection as typecheck(), so the proposed schema is named mainName
        // followed by MarketRequestInputSchema.
        return new Schema[] {
                createMarketRequestInputSchema( mainName )
                };
    }

    /**
     * Create the schema for the input stream, which carries market requests.
     * The fields are taken from the non-static public fields of the MarketRequest class.
     */
    private Schema createMarketRequestInputSchema(String mainName) {
        // Field order follows the order getFields() returns; static fields are skipped so only
        // per-request values become schema fields.
        ArrayList<Schema.Field> sbFields = new ArrayList<Schema.Field>();

        for (java.lang.reflect.Field field : MarketRequest.class.getFields()) {
            String fieldName = field.getName();
            Class<?> clazz = field.getType();
            // Make sure that we are getting non-static fields.
            if (!Modifier.isStatic(field.getModifiers())) {
                // typeMapper returns null for an unmapped type; typecheck() calls validate()
                // first, which rejects such fields.
                DataType sbType = typeMapper.get( clazz );
                Schema.Field sbField = Schema.createField( sbType, fieldName );
                sbFields.add( sbField );
            }
        }

        return new Schema( mainName + "MarketRequestInputSchema", sbFields );
    }

    //
    // Supported market request actions.
    //

    // Hotspot market actions, as configured for the MarketRequest input stream.
    public enum MarketActions {
        /**
         * Constant names must equal the action strings in input tuples, because processTuple()
         * maps them with valueOf(); a new constant also needs an entry in getRequiredFields() and
         * a case in processTuple().
         */
        sendTradeProcessAck,
        sendTradeProcessAckQty,
        sendTradeProcessNak,
        cancelOrder,
        submitCancel,
        submitCancelAll,
        submitCancelForCurrencyPair,
        submitCancelForSingleTransaction,
        submitMarketBuySell,
        submitOrder,
        submitSpotBid,
        submitSpotBidMinTradeSize,
        submitSpotBidOffer,
        submitSpotBidOfferWithExternalId,
        submitSpotBuy,
        submitSpotBuyMinTradingSize,
        submitSpotOffer,
        submitSpotOfferMinTradingSize,
        submitSpotSell,
        submitSpotSellMinTradingSize,
    };

    /**
     * The tuples entering the market request input stream must match this schema.
     *
     * NOTE: This class must be kept in sync with the MarketRequest.Fields class below.
     */
    private static class MarketRequest {

        /**
         * Field names double as input schema field names and as reflection keys in
         * retrieveFields() and createTemplateTuple(); their Java types choose the schema types
         * through typeMapper.
         */
        public String action;
        public Long amount;
        public String amtCcy;
        public Long bidAmount;
        public Double bidPrice;
        public Long bidShowAmount;
        public String buySell;
        public String comments;
        public String currpair;
        public String extPriceId;
        public Long minTradeSize;
        public Long offerAmount;
        public Double offerPrice;
        public Long offerShowAmount;
        public String orderId;
        public String orderType;
        public Double price;
        public String requestId;
        // StreamBase unique id.
        public String sbId;
        public Long showAmount;
        public String tradeId;
        /**
         * Read only by sendTradeProcessAckQty.
         */
        public Double quantity;

        /**
         * Holds the schema Field for each MarketRequest value, in the same order.
         */
        public static class Fields {
            /**
             * Each member holds the schema field of the same name, filled by getFields();
             * validate() requires the same names in the same order as MarketRequest.
             */
            public Schema.Field action;
            public Schema.Field amount;
            public Schema.Field amtCcy;
            public Schema.Field bidAmount;
            public Schema.Field bidPrice;
            public Schema.Field bidShowAmount;
            public Schema.Field buySell;
            public Schema.Field comments;
            public Schema.Field currpair;
            public Schema.Field extPriceId;
            public Schema.Field minTradeSize;
            public Schema.Field offerAmount;
            public Schema.Field offerPrice;
            public Schema.Field offerShowAmount;
            public Schema.Field orderId;
            public Schema.Field orderType;
            public Schema.Field price;
            public Schema.Field requestId;
            public Schema.Field sbId;
            public Schema.Field showAmount;
            public Schema.Field tradeId;
            public Schema.Field quantity;

            /*
             * Validate that MarketRequest.Fields is exactly in sync with the MarketRequest class.
             */
            static void validate() throws Exception {
                // Compares both reflected field lists index by index and checks each MarketRequest
                // field type against typeMapper. Example: with 22 MarketRequest fields and 23
                // Fields members, all 22 positions match and the trailing check reports position
                // 22; if Fields were shorter, the loop reports "no such field" at the first
                // missing index.
                java.lang.reflect.Field[] fields1 = MarketRequest.class.getFields();
                java.lang.reflect.Field[] fields2 = Fields.class.getFields();
                for (int i = 0; i < fields1.length; i++) {
                    java.lang.reflect.Field field1 = fields1[i];
                    String field1Name = field1.getName();
                    String field2Name = (i < fields2.length) ? fields2[i].getName() : "no such field";
                    if (!field1Name.equals( field2Name )) {
                        throw new Exception( "Field mismatch at position " + i + ", MarketRequest: '" + field1Name + "', MarketRequest.Fields: '" + field2Name + "'" );
                    }

                    Class<?> clazz = field1.getType();
                    DataType sbType = typeMapper.get( clazz );
                    if (sbType == null) {
                        throw new Exception( "In MarketRequestValues class, field '" + field1Name + "' has an unsupported Java type: " + clazz.toString() );
                    }
                }
                if (fields1.length < fields2.length) {
                    throw new Exception( "Field mismatch at position " + fields1.length + ", MarketRequest: no such field', MarketRequest.Fields: '" + fields2[fields1.length].getName() + "'" );
                }
            }
        };

        /**
         * Scrape the Field objects from the passed schema into a MarketRequest.Fields object.
         */
        public static Fields getFields(Schema schema) throws Exception {
            // Each member is filled from the given schema by its own name through reflection, so
            // the object reflects whatever port schema typecheck() passes.
            Fields fields = new Fields();
            for (java.lang.reflect.Field field : Fields.class.getFields()) {
                String fieldName = field.getName();
                field.set( fields, schema.getField( fieldName ) );
            }
            return fields;
        }

        /*
         * Retrieve the values for the given Fields from the given Tuple into a MarketRequest instance.
         * Report missing values.
         */
        public static MarketRequest retrieveFields(MarketActions action, Tuple tuple, Schema.Field[] sbFields) throws Exception {
            // Collects every missing name before throwing so one rejection lists them all.
            // Example: submitSpotBuy with null price and amount yields 'price, amount', in the
            // order of the required array. Present values are copied into the same-named
            // MarketRequest field, so that field's type must accept the value the tuple returns.
            List<String> missingFields = new LinkedList<String>();
            MarketRequest request = new MarketRequest();
            for (Schema.Field sbField : sbFields) {
                String sbFieldName = sbField.getName();
                if (tuple.isNull( sbField )) {
                    missingFields.add( sbFieldName );
                }
                else {
                    java.lang.reflect.Field field = MarketRequest.class.getField( sbFieldName );
                    field.set( request, tuple.getField( sbFieldName ) );
                }
            }
            if (missingFields.size() > 0) {
                throw new Exception( "Market request action '" + action + "' requires non-null values for the following fields: '" + Util.join( ", ", missingFields ) + "'");
            }
            return request;
        }

        /*
         * Map each market action to an array of the Fields it requires.
         */
        private static Map<MarketActions, Schema.Field[]> getRequiredFields(Fields f) throws Exception {
            // The order within each array is the order in which missing names are reported.
            Map<MarketActions, Schema.Field[]> requiredFields = new HashMap<MarketActions, Schema.Field[]>();

            requiredFields.put(MarketActions.sendTradeProcessAck, new Schema.Field[] {f.tradeId});
            requiredFields.put(MarketActions.sendTradeProcessAckQty, new Schema.Field[] {f.tradeId, f.quantity});
            requiredFields.put(MarketActions.sendTradeProcessNak, new Schema.Field[] {f.tradeId});
            requiredFields.put(MarketActions.cancelOrder, new Schema.Field[] {f.orderId});
            requiredFields.put(MarketActions.submitCancel, new Schema.Field[] {}); // Validated in action code.
            // Needs no fields; the response carries -1 as its id.
            requiredFields.put(MarketActions.submitCancelAll, new Schema.Field[] {});
            requiredFields.put(MarketActions.submitCancelForCurrencyPair, new Schema.Field[] {f.currpair});
            requiredFields.put(MarketActions.submitCancelForSingleTransaction, new Schema.Field[] {f.requestId});
            requiredFields.put(MarketActions.submitMarketBuySell, new Schema.Field[] {f.currpair, f.buySell, f.amount, f.amtCcy});
            requiredFields.put(MarketActions.submitOrder, new Schema.Field[] {f.currpair, f.buySell, f.amount, f.price, f.orderType, f.comments});
            requiredFields.put(MarketActions.submitSpotBid, new Schema.Field[] {f.currpair, f.price, f.amount, f.showAmount, f.amtCcy});
            requiredFields.put(MarketActions.submitSpotBidMinTradeSize, new Schema.Field[] {f.currpair, f.price, f.amount, f.showAmount, f.amtCcy, f.minTradeSize});
            requiredFields.put(MarketActions.submitSpotBidOffer, new Schema.Field[] {f.currpair, f.bidPrice, f.bidAmount, f.bidShowAmount, f.offerPrice, f.offerAmount, f.offerShowAmount});
            requiredFields.put(MarketActions.submitSpotBidOfferWithExternalId, new Schema.Field[] {f.currpair, f.bidPrice, f.bidAmount, f.bidShowAmount, f.offerPrice, f.offerAmount, f.offerShowAmount, f.extPriceId});
            requiredFields.put(MarketActions.submitSpotBuy, new Schema.Field[] {f.currpair, f.price, f.amount, f.amtCcy});
            requiredFields.put(MarketActions.submitSpotBuyMinTradingSize, new Schema.Field[] {f.currpair, f.price, f.amount, f.amtCcy, f.minTradeSize});
            requiredFields.put(MarketActions.submitSpotOffer, new Schema.Field[] {f.currpair, f.price, f.amount, f.showAmount, f.amtCcy});
            requiredFields.put(MarketActions.submitSpotOfferMinTradingSize, new Schema.Field[] {f.currpair, f.price, f.amount, f.showAmount, f.amtCcy, f.minTradeSize});
            requiredFields.put(MarketActions.submitSpotSell, new Schema.Field[] {f.currpair, f.price, f.amount, f.amtCcy});
            requiredFields.put(MarketActions.submitSpotSellMinTradingSize, new Schema.Field[] {f.currpair, f.price, f.amount, f.amtCcy, f.minTradeSize});

            // Confirm that all entries in MarketActions are covered.
            for (MarketActions action : MarketActions.values()) {
                // Any MarketActions constant without an entry fails typecheck() here, before a
                // lookup in processTuple() could return null.
                if (requiredFields.get( action ) == null ) {
                    throw new Exception( "Required fields not set for MarketAction '" + action + "'");
                }
            }
            return requiredFields;

        }
    }

    /*
     * Create the schema for the output stream, which carries market responses.
     */
    private Schema createMarketResponseOutputSchema( Schema.Field sbIdField ) {
        // The order action, sbId, txId is relied on by sendMarketResponseTuple(), which sets
        // fields by index 0 to 2.
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add( Schema.createField( DataType.STRING, "action" ) );
        fields.add( Schema.createField( DataType.STRING, "sbId" ) );
        fields.add( Schema.createField( DataType.STRING, "txId" ) );
        return new Schema( null, fields );
    }

    /*
     * Create the schema for the output stream, which carries events.
     */
    private Schema createEventOutputSchema() {
        // inputTuple nests the whole input schema so a rejected request travels back with its
        // event; marketRequestInputSchema must already be set.
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add( Schema.createField( DataType.STRING, "eventType" ) );
        fields.add( Schema.createField( DataType.STRING, "object" ) );
        fields.add( Schema.createField( DataType.STRING, "action" ) );
        fields.add( Schema.createField( DataType.STRING, "info" ) );
        fields.add( Schema.createTupleField( "inputTuple", marketRequestInputSchema ) );
        return new Schema( null, fields );
    }

    //
    // Lifecycle methods.
    //

    /**
     * init() establishes some resources and registers the adapter's runnable method to run.
     */
    @Override
    public void init() throws StreamBaseException {
        // The logger is created first because debug() and the other logging helpers dereference
        // it.
        this.logger = AdapterUtil.getLogger( this, getLogLevel() );
        try {
            debug( "initializing" );
            super.init();
            // Output tuples are created once here and reused for every send.
            marketResponseTuple = marketResponseOutputSchema.createTuple();
            eventTuple = eventOutputSchema.createTuple();
            // Hands run() to the framework to execute on its own thread.
            registerRunnable( this, true );
            debug( "initialized" );
        }
        catch (Throwable t) {
            if(isDebugging()) {
                t.printStackTrace();
            }
            // Any Throwable, including one from super.init(), is rethrown as a StreamBaseException
            // naming the adapter.
            throw new StreamBaseException( "Error initializing " + ADAPTER_NAME  + ": " + t.getMessage() );
        }
    }

    /**
     * The run() method will run in its own thread, managed by shouldRun().
     * In it, create a client for the Hotspot API.
     */
    @Override
    public void run() {
        // The client is created on the first pass only; later passes just sleep 1 s until
        // shouldRun() turns false.
        while (this.shouldRun()) {

            // Establish the client:
            if (client == null) {
                try {
                    // Registering this adapter as listener routes connection changes to
                    // onConnectionEvent().
                    client = HotspotClient.getInstance( this, server, port, username, password, reconnectInterval, connectOnStartup, receiveBBOOnly);
                    client.registerConnectionEventListener( this );
                }
                catch (Throwable t) {
                    if(isDebugging()) { t.printStackTrace(); }
                    logger.error( String.format( "Error starting adapter %s: %s", getName(), t.getMessage() ), logger.isDebugEnabled() ? t : null );
                    // Returning ends the thread; client creation is not retried.
                    return;
                }
            }

            // Sleep for 1 second and check again.
            try {
                Thread.sleep( 1000 );
            } catch (InterruptedException e) {
                // Ignored; the loop checks shouldRun() again.
            }
        }
    }

    /**
     * Any event other than Connected or Disconnected is reported as a failed connection. Connected
     * is logged through notice(), at debug level, and the others through warn(). notifyAll() wakes
     * threads waiting on the client, such as main(), which waits up to 5 s after the client
     * appears.
     */
    @Override
    public void onConnectionEvent(HotspotClient.ConnectionEvent event, String message, String version) {
        // format an info message.
        String info = event == HotspotClient.ConnectionEvent.Connected ? "Connected to Hotspot FX server"
                : event == HotspotClient.ConnectionEvent.Disconnected ? "Disconnected from Hotspot FX server"
                : "Failed to connect to Hotspot FX server";
        if (message != null) {
            info += ": " + message;
        }
        sendConnectionEventTuple(event.toString(), info, version);
        if (event == HotspotClient.ConnectionEvent.Connected) {
            notice( info );
        }
        else {
            warn( info );
        }

        synchronized (client) {
            client.notifyAll();
        }
    }

    /*
     * Process an input tuple and send a response tuple.
     */
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // Held outside the try so the rejection event can name the action; it stays null if
        // reading failed before assignment.
        String action = null;
        try {
            // Tuples arriving on any other port are ignored.
            if (inputPort == getMarketRequestInputPort()) {
                // Retrieve and validate the action.
                MarketActions actionEnum;
                // A null action makes valueOf throw too, and every failure here becomes the same
                // message, e.g. 'FOO' gives Invalid market request action 'FOO'.
                try {
                    action = tuple.getString( "action" ) ;
                    actionEnum = MarketActions.valueOf( action );
                }
                catch (Exception e) {
                    throw new Exception( "Invalid market request action '" + action + "'" );
                }

                // Retrieve the required fields for this action.
                MarketRequest req = MarketRequest.retrieveFields( actionEnum, tuple, requiredMarketRequestFields.get( actionEnum) );
                // sbId is optional for every action; when null the response carries a null sbId.
                if (!tuple.isNull( marketRequestFields.sbId )) {
                    req.sbId = tuple.getString( marketRequestFields.sbId );
                };

                // Execute the action.
                if (!client.isConnected()) {
                    // Checked before the switch so no client call is made while disconnected; the
                    // request is rejected like bad input.
                    throw new Exception( "Hotspot FX client is not connected" );
                }
                switch (actionEnum) {
                case sendTradeProcessAck:
                    client.sendTradeProcessAck( req.tradeId );
                    sendMarketResponseTuple( action, req.sbId, req.tradeId );
                    break;

                case sendTradeProcessAckQty:
                    client.sendTradeProcessAckQty( req.tradeId, req.quantity );
                    sendMarketResponseTuple( action, req.sbId, req.tradeId );
                    break;

                case sendTradeProcessNak:
                    client.sendTradeProcessNak( req.tradeId );
                    sendMarketResponseTuple( action, req.sbId, req.tradeId );
                    break;

                case cancelOrder:
                    client.cancelOrder( req.orderId );
                    sendMarketResponseTuple( action, req.sbId, req.orderId );
                    break;

                case submitCancel: {
                    // Use requestId if it is set, otherwise orderId.
                    Schema.Field requestIdField = marketRequestFields.requestId;
                    Schema.Field orderIdField = marketRequestFields.orderId;
                    String id = !tuple.isNull( requestIdField ) ? tuple.getString( requestIdField )
                            : !tuple.isNull( orderIdField ) ? tuple.getString( orderIdField )
                                    : null;
                    if (id == null) {
                        // Neither requestId nor orderId was set.
                        throw new Exception( String.format( "Market request action '%s' requires non-null values for the following fields: '%s'", action, requestIdField.getName() ) );
                    }
                    // The response txId is whichever id was used for the cancel.
                    client.submitCancel( id );
                    sendMarketResponseTuple( action, req.sbId, id );
                    break;
                }

                case submitCancelAll:
                    client.submitCancelAll();
                    // Bulk cancels have no single id, so -1 is sent as the txId.
                    sendMarketResponseTuple( action, req.sbId, "-1" );
                    break;

                case submitCancelForCurrencyPair:
                    // Uses the currency-pair overload of submitCancelAll().
                    client.submitCancelAll( req.currpair );
                    sendMarketResponseTuple( action, req.sbId, "-1" );
                    break;

                case submitCancelForSingleTransaction:
                    client.submitCancel( req.requestId );
                    sendMarketResponseTuple( action, req.sbId, req.requestId );
                    break;

                case submitMarketBuySell: {
                    // The buy/sell string is converted through ConversionHelper before the call;
                    // any exception from the conversion or the client is reported as a rejection.
                    String txId = client.submitMarketBuySell( req.currpair, ConversionHelper.TX_SIDETYPE.fromHotspot( req.buySell ), req.amount, req.amtCcy );
                    sendMarketResponseTuple( action, req.sbId, txId );
                    break;
                }

                case submitOrder: {
                    // Both buySell and orderType strings go through ConversionHelper, so their
                    // accepted spellings are decided there.
                    String txId = client.submitOrder( req.currpair, ConversionHelper.TX_SIDETYPE.fromHotspot( req.buySell ), req.amount, req.price, ConversionHelper.TX_ORDERTYPE.fromHotspot( req.orderType ), req.comments );
                    sendMarketResponseTuple( action, req.sbId, txId );
                    break;
                }

                case submitSpotBid: {
                    String txId = client.submitSpotBid( req.currpair, req.price, req.amount, req.showAmount, req.amtCcy );
                    sendMarketResponseTuple( action, req.sbId, txId );
                    break;
                }

                case submitSpotBidMinTradeSize: {
                    String txId = client.submitSpotBidMinTradeSize( req.currpair, req.price, req.amount, req.showAmount, req.amtCcy, req.minTradeSize );
                    sendMarketResponseTuple( action, req.sbId, txId );
                    break;
                }

                case submitSpotBidOffer: {
                    // Two ids come back and each gets its own response tuple, index 0 first, both
                    // carrying the same action and sbId.
                    String[] result = client.submitSpotBidOffer( req.currpair, req.bidPrice, req.bidAmount, req.bidShowAmount, req.offerPrice, req.offerAmount, req.offerShowAmount );
                    sendMarketResponseTuple( action, req.sbId, result[0] );
                    sendMarketResponseTuple( action, req.sbId, result[1] );
                    break;
                }

                case submitSpotBidOfferWithExternalId: {
                    String[] result = client.submitSpotBidOfferWithExternalId( req.currpair, req.bidPrice, req.bidAmount, req.bidShowAmount, req.offerPrice, req.offerAmount, req.offerShowAmount, req.extPriceId );
                    sendMarketResponseTuple( action, req.sbId, result[0] );
                    sendMarketResponseTuple( action, req.sbId, result[1] );
                    break;
                }

                case submitSpotBuy: {
                    String requestId = client.submitSpotBuy( req.currpair, req.price, req.amount, req.amtCcy );
                    sendMarketResponseTuple( action, req.sbId, requestId );
                    break;
                }

                case submitSpotBuyMinTradingSize: {
                    String requestId = client.submitSpotBuyMinTradingSize( req.currpair, req.price, req.amount, req.amtCcy, req.minTradeSize );
                    sendMarketResponseTuple( action, req.sbId, requestId );
                    break;
                }

                case submitSpotOffer: {
                    String txId = client.submitSpotOffer( req.currpair, req.price, req.amount, req.showAmount, req.amtCcy );
                    sendMarketResponseTuple( action, req.sbId, txId );
                    break;
                }

                case submitSpotOfferMinTradingSize: {
                    String txId = client.submitSpotOfferMinTradingSize( req.currpair, req.price, req.amount, req.showAmount, req.amtCcy, req.minTradeSize );
                    sendMarketResponseTuple( action, req.sbId, txId );
                    break;
                }

                case submitSpotSell: {
                    String txId = client.submitSpotSell( req.currpair, req.price, req.amount, req.amtCcy );
                    sendMarketResponseTuple( action, req.sbId, txId );
                    break;
                }

                case submitSpotSellMinTradingSize: {
                    String txId = client.submitSpotSellMinTradingSize( req.currpair, req.price, req.amount, req.amtCcy, req.minTradeSize );
                    sendMarketResponseTuple( action, req.sbId, txId );
                    break;
                }

                default:
                    // Not reached while every constant has a case; a new constant without a case
                    // is rejected here.
                    throw new Exception( "Invalid market request action '" + action + "'" );
                }
            }
        }

        // Report exceptions in user input.
        catch (Exception e) {
            // Every failure above, from a bad action to a client error, ends here: the input tuple
            // goes out as a UserInput event with action Rejected and the exception message as
            // info, and nothing is rethrown to the framework.
            if (debugging) e.printStackTrace();
            String info = e.getMessage();
            sendUserInputEventTuple( action, EVENT_ACTION_REJECTED, info, tuple );
            warn( info );
        }
    }

    /**
     * Writes by position, so it depends on the response schema order action, sbId, txId;
     * exceptions are only printed, so a failed send does not turn into a rejection.
     */
    private void sendMarketResponseTuple(String action, String sbId, String txId) {
        try {
            Tuple tuple = marketResponseTuple;
            int field = 0;
            tuple.setString( field++, action );
            if (sbId == null) {
                tuple.setNull( field++ );
            }
            else {
                tuple.setString( field++, sbId );
            }
            tuple.setString( field++, txId );
            sendOutput( this.getMarketResponseOutputPort(), tuple );
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Construct an user input event tuple and send it downstream.
     *
     * @param object    type of object (translated input order, unusual order command, unsupported stream)
     * @param action    action taken (accepted, rejected, queued, dequeued)
     * @param info      details of the action (order rejected)
     * @param inputTuple user input tuple that caused this event
     */
    public void sendUserInputEventTuple(String object, String action, String info, Tuple inputTuple) {
        // In processTuple() the object field carries the action string, which may be null.
        sendEventTuple( EVENT_TYPE_USER_INPUT, object, action, info, inputTuple );
    }

    /**
     * Construct a Suspend/Resume activity tuple and send it downstream.
     *
     * @param object    Adapter's name
     * @param action    What happened (suspended, resumed)
     * @param info      details of the action
     */
    public void sendSuspendResumeEventTuple(String object, String action, String info) {
        sendEventTuple( EVENT_TYPE_SUSPEND_RESUME, object, action, info, null );
    }

    /**
     * Construct a connection event tuple and send it downstream.
     *
     * @param action    What happened (Disconnected, ConnectFailed, Connected)
     * @param info      details of the connection event
     * @param version   The version of the API
     */
    public void sendConnectionEventTuple(String action, String info, String version) {
        // The object field embeds the API version reported with the event; a null version is
        // formatted as the text null.
        sendEventTuple( EVENT_TYPE_CONNECTION, String.format( "Hotspot FX, API version %s", version), action, info, null );
    }
    /**
     * Construct an event tuple and send it downstream.
     *
     * @param eventType ITEM, LOGIN, SERVICE
     * @param object    type of object (service name, item name, login)
     * @param action    action taken (subscribed, rejected, etc)
     * @param info      details of the action
     * @param inputTuple tuple that elicted this activity or null
     */
    public void sendEventTuple(String eventType, String object, String action, String info, Tuple inputTuple) {
        // The inner try separates send failures from failures building the tuple; both are only
        // logged, never rethrown.
        Tuple tuple = eventTuple;
        try {
            // Clearing nulls info and inputTuple left over from the previous event, since they are
            // set only when non-null.
            tuple.clear();
            tuple.setString( "eventType", eventType );
            tuple.setString( "object", object );
            tuple.setString( "action", action );
            if (info != null) {
                tuple.setString( "info", info );
            }
            if (inputTuple != null) {
                tuple.setTuple( "inputTuple", inputTuple );
            }
            try {
                if (isDebugging()) {
                    // notice() logs at debug level, so this appears only with debugging on and a
                    // debug-enabled logger.
                    notice( "Sending event tuple downstream: " + tuple.toString( ',', '"', true ) );
                }
                sendOutput( this.getEventOutputPort(), tuple );
            }
            catch (Exception e) {
                e.printStackTrace();
                warn( "Error sending event tuple downstream: " + e );
            }
        }
        catch (Exception e) {
            if (debugging) e.printStackTrace();
            warn( "Error creating event tuple, " + e );
        }
    }

    /*
     * If debugging, log the tuple being sent.
     * Tuples are sent asynchronously, and dropped while the adapter is suspended.
     *
     * @see com.melnodor.sb.adapter.OutputAdapter#sendOutput(int, com.melnodor.sb.Tuple)
     */
    @Override
    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        // All adapter output passes through here. While suspended the tuple is dropped, not
        // buffered, so anything emitted during a suspension is lost.
        if (debugging) {
            notice( "Sending tuple on port " + port + ": " + tuple.toString( ',', '"', true ));
        }
        if (!suspended) {
            super.sendOutputAsync( port, tuple );
        }
    }

    /**
     * Clean up any resources allocated.
     */
    public void cleanup() {
        // Only logs; the client is closed in shutdown().
        debug( "cleaning up" );
    }

    // Logging helper methods.
    @Override
    public void warn(String message) {
        if (logger.isWarnEnabled()) {
            logger.warn( message );
        }
    }

    /**
     * Writes at debug level; connection-up messages and debugging traces go through it.
     */
    public void notice(String message) {
        if (logger.isDebugEnabled()) {
            logger.debug( message );
        }
    }

    /**
     * Reports whether info logging is enabled, without logging anything.
     */
    public boolean info() {
        return logger.isInfoEnabled();
    }

    public void info(String message) {
        if (logger.isInfoEnabled()) {
            logger.info( message );
        }
    }

    public void debug(String message) {
        if (logger.isDebugEnabled()) {
            logger.debug( message );
        }
    }

    // Pausing and Resuming.
    public void suspend() {
        // The event is sent before suspended is set, because sendOutput() drops everything once
        // the flag is true. suspendCount lets resumed() skip the event when no suspension
        // happened.
        String info = "Adapter is being suspended";
        debug( info );
        sendSuspendResumeEventTuple( getAdapterInstanceName(), EVENT_ACTION_SUSPEND, info );
        this.suspended = true;
        this.suspendCount++;
    }

    public void resume() {
        debug( "adapter is resuming" );
        // Clearing the flag lets sendOutput() deliver tuples again.
        this.suspended = false;
    }

    public void resumed() {
        // The event goes out only after at least one suspend, and only if suspended is already
        // false, since sendOutput() drops it otherwise.
        if (this.suspendCount > 0) {
            // Send the resumed tuple only if the adapter was previously suspended.
            String info = "Adapter has been resumed";
            debug( info );
            sendSuspendResumeEventTuple( getAdapterInstanceName(), EVENT_ACTION_RESUME, info );
        }
    }

    /**
     * Shut this adapter down gently
     */
    public void shutdown() {
        // Nothing to close if run() never created a client.
        if (client != null) {
            client.shutdown();
        }
    }

    //
    // HotspotFXAdapterBase Getters and Setters.
    //
    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getReconnectInterval() {
        return reconnectInterval;
    }

    public void setReconnectInterval(int reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    /**
     * Returns the raw string; the boolean used for the client is parsed only in typecheck().
     */
    public String getConnectOnStartup() {
        return this.connectOnStartupString;
    }

    public void setConnectOnStartup(String connectOnStartup) {
        this.connectOnStartupString = connectOnStartup;
    }

    /**
     * Despite the is-prefix this returns the raw string property, not the parsed flag.
     */
    public String isReceiveBBOOnly() {
        return this.receiveBBOOnlyString;
    }

    public void setReceiveBBOOnly(String receiveBBOOnly) {
        this.receiveBBOOnlyString = receiveBBOOnly;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }

    // Main method for testing only.
    public static void main(String[] args) {

        // Drives the adapter outside the framework: debugging skips the license check and uses the
        // derived input schema, then typecheck(), init(), waiting for the client and a connection
        // event, sending test tuples and letting run() continue for 60 s.
        Thread adapterRunThread = null;
        HotspotFXOutput adapter = new HotspotFXOutput();
        try {
            adapter.setDebugging( true );
            adapter.setServer( "203.0.113.10" );
            adapter.setPort( 10001 );
            adapter.setUsername( "<username>" );
            adapter.setPassword( "<password>" );
            adapter.typecheck();

            // Initialize will start the run() method.
            adapter.init();

            // Wait for the client to start.
            while (adapter.client == null) {
                // Polls every 100 ms until run() has created the client.
                Thread.sleep( 100 );
            }
            synchronized (adapter.client) {
                // Returns on the notifyAll() in onConnectionEvent() or after 5 s, whichever comes
                // first.
                adapter.client.wait( 5000 );
            }

            // Send test tuples.
            for (Tuple t : adapter.createTestTuples()) {
                adapter.processTuple( adapter.getMarketRequestInputPort(), t );
            }

            // Run the run() method for a while.
            Thread.sleep( 60000 );
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        // shutdown() closes the client; stopDebugging is set afterwards.
        adapter.shutdown();
        adapter.stopDebugging = true;
        if (adapterRunThread != null) {
            try {
                adapterRunThread.join();
            }
            catch (InterruptedException e) {
                // Just leave.
            }
        }
        adapter.notice( "Leaving main" );
    }

    /**
     * Read by typecheck(), processTuple() and the send paths; when true the license check is
     * skipped, the derived input schema is used and stack traces and sent tuples are printed.
     */
    private boolean debugging = false;
    private boolean stopDebugging = false;

    @Override
    public boolean isDebugging() {
        return debugging;
    }

    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    public boolean isStopDebugging() {
        return stopDebugging;

    }

    public void setStopDebugging(boolean stopDebugging) {
        this.stopDebugging = stopDebugging;
    }

    // Create one tuple for the given action with all values set.
    private Tuple createTemplateTuple(MarketActions action) throws Exception {
        // Fills every field except quantity, then copies each into a new input tuple by name
        // through reflection, which works because the input schema was built from these same field
        // names.
        MarketRequest req = new MarketRequest();

        // Initialize all fields to defaults.
        req.action = action.toString();
        req.sbId = "mysbid";
        req.amount = 1L;
        req.amtCcy = "USD";
        req.bidAmount = 1L;
        req.bidPrice = 123.45;
        req.bidShowAmount =  1L;
        req.buySell = "Buy";
        req.comments = "This is a comment";
        req.currpair = "EUR/USD";
        req.extPriceId = "1234";
        req.minTradeSize =  1L;
        req.offerAmount = 1L;
        req.offerPrice = 123.45;
        req.offerShowAmount =  1L;
        req.orderId = "123456789ABCDEF0";
        req.orderType = "S/L";
        req.price = 123.45;
        req.requestId = "1234";
        req.showAmount =  1L;
        req.tradeId = "1234";

        Tuple tuple = marketRequestInputSchema.createTuple();
        for (java.lang.reflect.Field field : MarketRequest.class.getFields()) {
            tuple.setField(field.getName(), field.get( req ) );
        }
        return tuple;
    }

    private List<Tuple> createTestTuples() throws Exception {
        List<Tuple> tuples = new ArrayList<Tuple>();

        // Only the spot offer minimum trading size tuples are included.
        tuples.addAll( submitSpotOfferMinTradingSizeTuples() );

        return tuples;
    }

    private List<Tuple> createGetAllTradesTuples() throws TupleException {
        List<Tuple> tuples = new ArrayList<Tuple>();
        Tuple t = marketRequestInputSchema.createTuple();
        // getAllTrades is not a MarketActions constant, so processTuple() rejects this tuple as an
        // invalid action.
        t.setString( "action", "getAllTrades" );
        tuples.add( t );
        return tuples;
    }

    private List<Tuple> createCancelOrderTuples() throws TupleException {
        List<Tuple> tuples = new ArrayList<Tuple>();
        Tuple t;

        // Index 0 is complete; index 1 nulls orderId, which cancelOrder requires, so
        // retrieveFields() rejects it naming orderId.
        for (int i = 0; i <= 1; i++) {
            t = marketRequestInputSchema.createTuple();
            t.setString( "action", "cancelOrder" );
            t.setString( "sbId", "mysbid" );
            t.setInt( "orderId", 123 );
            if (i == 1) t.setNull( "orderId" );
            tuples.add( t );
        }
        return tuples;
    }

    private List<Tuple> createSendTradeProcessAckTuples() throws TupleException {
        List<Tuple> tuples = new ArrayList<Tuple>();
        Tuple t;

        // Index 0 is complete; index 1 nulls tradeId, so retrieveFields() rejects it naming
        // tradeId.
        for (int i = 0; i <= 1; i++) {
            t = marketRequestInputSchema.createTuple();
            t.setString( "action", "sendTradeProcessAck" );
            t.setString( "sbId", "mysbid" );
            t.setInt( "tradeId", 123 );
            if (i == 1) t.setNull( "tradeId" );
            tuples.add( t );
        }
        return tuples;

    }

    private List<Tuple> createSubmitOrderTuples() throws Exception {
        List<Tuple> tuples = new ArrayList<Tuple>();
        tuples.add( createTemplateTuple(MarketActions.submitOrder) );

        return tuples;
    }

    private List<Tuple> createSubmitSpotBuyTuples() throws TupleException {
        List<Tuple> tuples = new ArrayList<Tuple>();
        Tuple t;

        // Index 0 is valid and 1 to 8 each change one field. A null or unknown action fails at
        // valueOf, and a null currpair, price, amount or amtCcy fails in retrieveFields(). The odd
        // currpair and amtCcy strings pass both and reach the client.
        for (int i = 0; i <= 8; i++) {
            t = marketRequestInputSchema.createTuple();
            t.setString( "action", "submitSpotBuy" );
            t.setString( "sbId", "mysbid" );
            t.setString( "currpair", "EUR/USD" );
            t.setDouble( "price", 1.46 );
            t.setLong( "amount", 10000L );
            t.setString( "amtCcy", "EUR" );

            if (i == 1) t.setNull( "action");
            if (i == 2) t.setString( "action", "FOO" );
            if (i == 3) t.setNull( "currpair" );
            if (i == 4) t.setString( "currpair", "BAD/CUR" );
            if (i == 5)t.setNull( "price" );
            if (i == 6) t.setNull( "amount" );
            if (i == 7) t.setNull( "amtCcy" );
            if (i == 8) t.setString( "amtCcy", "BAD" );

            tuples.add( t );
        }
        return tuples;
    }

    private List<Tuple> submitSpotOfferMinTradingSizeTuples() throws TupleException {
        List<Tuple> tuples = new ArrayList<Tuple>();
        Tuple t;

        // With the bound at 0 only the valid tuple is built; sbId is left null, so its response
        // carries a null sbId.
        for (int i = 0; i <= 0; i++) {
            t = marketRequestInputSchema.createTuple();
            t.setString( "action", "submitSpotOfferMinTradingSize" );
            t.setLong( "amount", 5000000L );
            t.setString( "amtCcy", "GBP" );
            t.setString( "currpair", "GBP/USD" );
            t.setLong( "minTradeSize", 500000L );
            t.setDouble( "price", 1.64971 );
            t.setLong( "showAmount", 5000000L );

            if (i == 1) t.setNull( "action");
            if (i == 2) t.setString( "action", "FOO" );
            if (i == 3) t.setNull( "currpair" );
            if (i == 4) t.setString( "currpair", "BAD/CUR" );
            if (i == 5)t.setNull( "price" );
            if (i == 6) t.setNull( "amount" );
            if (i == 7) t.setNull( "amtCcy" );
            if (i == 8) t.setString( "amtCcy", "BAD" );

            tuples.add( t );
        }
        return tuples;
    }

}
