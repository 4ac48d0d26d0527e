package com.melnodor.sb.adapter.bloomberg.blpapi;

import com.bloomberglp.blpapi.AbstractSession;
import com.bloomberglp.blpapi.CorrelationID;
import com.bloomberglp.blpapi.DuplicateCorrelationIDException;
import com.bloomberglp.blpapi.Element;
import com.bloomberglp.blpapi.Event;
import com.bloomberglp.blpapi.Event.EventType;
import com.bloomberglp.blpapi.Identity;
import com.bloomberglp.blpapi.InvalidConversionException;
import com.bloomberglp.blpapi.Message;
import com.bloomberglp.blpapi.MessageIterator;
import com.bloomberglp.blpapi.Name;
import com.bloomberglp.blpapi.NotFoundException;
import com.bloomberglp.blpapi.Request;
import com.bloomberglp.blpapi.Schema.Datatype;
import com.bloomberglp.blpapi.Service;
import com.bloomberglp.blpapi.Session;
import com.bloomberglp.blpapi.SessionOptions;
import com.bloomberglp.blpapi.Subscription;
import com.bloomberglp.blpapi.SubscriptionList;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

// The main implementation of the StreamBase Adapter for Bloomberg BLPAPI
public abstract class BloombergBLPAPIInputAdapter extends InputAdapter implements Parameterizable, Runnable {
	
	//The following are defaults for properties of the Bloomberg client session that will be created
	private static final int DEFAULT_QSIZE = 10000;
	private static final double DEFAULT_HIGHWATERMARK = 0.75;
	private static final double DEFAULT_LOWWATERMARK = 0.5;
	
	//Defines the name of the EID field. It is always added to the fields requested for a subscription
	private static final String EID_FIELD_NAME = "EID";
	private static final Name EID = Name.getName(EID_FIELD_NAME);
	
	//The amount of time in milliseconds to wait for an event to be received before timing out
	public static final int EVENT_WAIT_TIME_MILLIS = 100;
	
	//Amount of time in milliseconds to wait before retrying a failed call to connect to the BB server
	public static final int CONNECT_WAIT_TIME_MILLIS = 1000;
	
	//Input port that received commands.
	public static final int COMMAND_INPUT_PORT = 0;
	
	public static final int STATUS_OUTPUT_PORT = 0;
	public static final int METADATA_OUTPUT_PORT = 1;
	public static final int BLOOMBERG_DATA_OUTPUT_PORT = 2;
	
	//The name of the service to send control requests such as requesting field metatdata
	private static final String APIFLDS_SERVICE = "//blp/apiflds";
	
	//The name of the service that handles authentication
	protected static final String APIAUTH_SERVICE = "//blp/apiauth";
	
	//The name of the service name to use with ReferenceDataRequests
	protected static final String REFERENCE_DATA_SERVICE = "//blp/refdata";
	
	//The name of the service name to use with market list snapshot requests
	protected static final String MARKET_LIST_SERVICE = "//blp/mktlist";
	
	//The default service name for market data subscriptions
	protected static final String MARKET_DATA_SERVICE = "//blp/mktdata";
	
	// Service prefix needed for market list snapshot requests
	protected static final String MARKET_LIST_SECIDS_SERVICE = "//blp/mktlist/secids/";
	
	//Names of elements in the responses from the Bloomberg API
	private static final Name SECURITY_DATA = new Name("securityData");
	private static final Name SECURITY = new Name("security");
	private static final Name FIELD_DATA = new Name("fieldData");
	private static final Name SNAPSHOT = new Name("snapshot");
	private static final Name RESPONSE_CODE = new Name("responseCode");
	private static final Name RESULT_CODE = new Name("resultCode");
	private static final Name RESULT_TEXT = new Name("resultText");
	private static final Name RESPONSE_ERROR = new Name("responseError");
	private static final Name SECURITY_ERROR = new Name("securityError");
	private static final Name FIELD_EXCEPTIONS = new Name("fieldExceptions");
	private static final Name FIELD_ID = new Name("fieldId");
	private static final Name ERROR_INFO = new Name("errorInfo");
	private static final Name CATEGORY = new Name("category");
	private static final Name MESSAGE = new Name("message");
	
	//Names for the generic message types that will be used with calls to Status when onStatus is called
	protected static final Name SLOW_CONSUMER_WARN_MESSAGE_TYPE = Name.getName("SlowConsumerWarning");
	protected static final Name SLOW_CONSUMER_CLEAR_MESSAGE_TYPE = Name.getName("SlowConsumerWarningClear");
	protected static final Name DATA_LOSS_MESSAGE_TYPE = Name.getName("DataLoss");
	
	protected static final Name AUTHORIZATION_FAILURE = Name.getName("AuthorizationFailure");
	protected static final Name REQUEST_FAILURE = Name.getName("RequestFailure");
	protected static final Name AUTHORIZATION_SUCCESS = Name.getName("AuthorizationSuccess");
	protected static final Name FIELD_RESPONSE = Name.getName("fieldResponse");
	protected static final Name REFERENCE_DATA_RESPONSE = Name.getName("ReferenceDataResponse");
	protected static final Name SNAPSHOT_RESPONSE = Name.getName("SnapshotResponse");
	
	protected static final Name SESSION_CONNECTION_UP_MESSAGE_TYPE = Name.getName("SessionConnectionUp");
	protected static final Name SESSION_STARTED_MESSAGE_TYPE = Name.getName("SessionStarted");
	protected static final Name SERVICE_OPENED_MESSAGE_TYPE = Name.getName("ServiceOpened");
	protected static final Name SUBSCRIPTION_STARTED_MESSAGE_TYPE = Name.getName("SubscriptionStarted");
	protected static final Name SUBSCRIPTION_STREAM_ACTIVATED_MESSAGE_TYPE = Name.getName("SubscriptionStreamsActivated");
	protected static final Name SUBSCRIPTION_STREAM_DEACTIVATED_MESSAGE_TYPE = Name.getName("SubscriptionStreamsDeactivated");
	protected static final Name SUBSCRIPTION_TERMINATED_MESSAGE_TYPE = Name.getName("SubscriptionTerminated");
	protected static final Name SUBSCRIPTION_FAILURE_MESSAGE_TYPE = Name.getName("SubscriptionFailure");

	/*+
	 * Description of the schema used for the commandTuple input port
	 */	    	    
	public static final String SUBSCRIPTION_PARAMS = "SubscriptionParameters";
    public static final String REFERENCE_DATA_PARAMS = "ReferenceDataParameters";
    public static final String MARKET_LIST_SNAPSHOT_PARAMS = "MarketListSnapshotParameters";
    protected static final String SECURITIES_FIELD = "Securities";
    protected static final String OVERRIDES_FIELD = "Overrides";
    protected static final String OVERRIDES_FIELD_ID_FIELD = "FieldId";
    protected static final String OVERRIDES_VALUE_FIELD = "Value";
    protected static final String SECURITY_FIELD = "Security";
    protected static final String SUBS_TOPICS_FIELD = "Topics";
    protected static final String SUBS_TOPIC_FIELD = "Topic";
    protected static final String SUBS_OPTIONS_FIELD = "Options";
    public static final String SUBS_TOKEN_FIELD = "Token";


	/*+
	 * Description of the schema used for the Subscription info output port
	 */	    
	private static final String SUBSCRIPTIONS_FIELD = "Subscriptions";
	private static final String SUBSCRIPTION_STR_FIELD = "SubscriptionString";
	private static final String CORRELATION_ID_FIELD = "CorrelationID";

	/*+
	 * Description of the output schema definiton for the subscription data output port
	 */	    	    
	private static final String FIELD_PRESENCE_FIELD = "FieldPresence";
	private static final String TOKEN_FIELD = "Token";


	// Fields in the output schema for the market list snapshot
	private static final String MARKET_LIST_LIST_ID_FIELD = "LIST_ID";
	private static final String MARKET_LIST_LIST_INSERT_ENTRIES_FIELD = "LIST_INSERT_ENTRIES";
	private static final String MARKET_LIST_ID_BB_SEC_NUM_SRC_FIELD = "ID_BB_SEC_NUM_SRC";
	private static final String MARKET_LIST_FEED_SOURCE_FIELD = "FEED_SOURCE";
	private static final String MARKET_LIST_ID_BB_SEC_NUM_DES_FIELD = "ID_BB_SEC_NUM_DES";
	private static final String MARKET_LIST_ID_BB_UNIQUE_FIELD = "ID_BB_UNIQUE";
	private static final String MARKET_LIST_SECURITY_TYP2_FIELD = "SECURITY_TYP2";
	private static final String MARKET_LIST_OPT_PUT_CALL_FIELD = "OPT_PUT_CALL";
	private static final String MARKET_LIST_FUT_CONTRACT_DT_FIELD = "FUT_CONTRACT_DT";
	private static final String MARKET_LIST_REFERENCE_SECURITY_ID_BBGID_FIELD = "REFERENCE_SECURITY_ID_BBGID";

	//The types of messages that can be sent on the output status port
	enum StatusType {
		ADMIN("Admin"),
		AUTHORIZATION("Authorization"),
		USER_AUTHORIZATION("UserAuthorization"),
		SESSION("Session"),
		SERVICE("Service"),
		SUBSCRIPTION("Subscription"),
		USER_INPUT("User Input"),
		SUSPENDRESUME("Suspend/Resume");
		
		private final String displayValue;
		
		StatusType(String value) {
			displayValue = value;
		}

		/**
		 * The display value is the text written to the status port's type field.
		 */
		@Override
		public String toString() {
			return displayValue;
		}
	}

	//The normal actions that will be sent with calls to Status when onStatus is called
	enum StatusAction {
		DISCONNECTED("Disconnected"),
		FAILED("Failed"),
		REJECTED("Rejected"),
		SUCCEEDED("Succeeded"),
		OPENED("Opened"),
		OPEN_FAILED("OpenFailed"),
		SUSPENDING("Suspending"),
		RESUMED("Resumed"),
		STARTED("Started");
		
		private final String displayValue;
		
		StatusAction(String value) {
			displayValue = value;
		}

		@Override
		public String toString() {
			return displayValue;
		}
	}

	//Tracks subscription information so they can be restarted (e.g., resubscribed after a disconnect)
	private static class SubscriptionInfo {
		String topic;
		String options;
		String subscriptionStr;
		
		SubscriptionInfo (String topic, String options, String subStr) {
			this.topic = topic;
			this.options = options;
			this.subscriptionStr = subStr;
		}
	}
	/**
	 * Holds the token of the user who requested a subscription and the identity to check that
	 * user's entitlements against.
	 */
	static class TokenIdentityPair {
		private String token;
		private Identity identity;

		public TokenIdentityPair(String token, Identity identity) {
			setToken(token);
			setIdentity(identity);

		}
		public Identity getIdentity() {
			return identity;
		}
		public void setIdentity(Identity identity) {
			this.identity = identity;
		}
		public String getToken() {
			return token;
		}
		public void setToken(String token) {
			this.token = token;
		}
	}
	//Current session's users and their tokens
	private final Map<CorrelationID, TokenIdentityPair> userSubscriptions = new ConcurrentHashMap<CorrelationID, TokenIdentityPair>();

	protected abstract String getAuthString();
	protected abstract String getAdapterLicenseString();

	// Return the name of the Java system property to use to skip authorization (for testing purposes during development)
	protected abstract String getSkipAuthorizationProperty();

	// Called to start user authorization. Failure to successfully authenticate the application or user
	// and to establish a resulting identity should result in an exception being thrown from this method.
	protected abstract void startAuthorization() throws IOException;
	
	// Returns true if the plug-in implementation supports user authorization
	protected abstract boolean isUserAuthorizationSupported();
	
	// Called if isUserAuthorizationSupported() returns true and should perform everything needed
	// to be ready to handle what's required when authorizeUser() is called
	// The plugin implementation should throw an exception from this method if user authorization is not enabled or configured
	protected abstract void startUserAuthorizer() throws Exception;
	
	/**
	 * Returning false means every subscribe request that carries a token is rejected unless this
	 * method is overridden.
	 */
	protected boolean isUserAuthorized(String token) {
		return false;
	}

	// Called if isUserAuthorizationSupported() returns true and a user has sent a subscription request tuple
	// The plug-in implementation is responsible for determining if the user is authorized and should implement that check however it wants.
	// If the user is authorized then the plugin implementation should call Identity.AddUser and set the resulting identity.
	// On success, the plugin implementation should call Status with success information, while on failure it should call Status 
	// with failure information or cause an exception to be thrown
	protected abstract void authorizeUser(Tuple tuple) throws Exception;
	
    StatusPort getStatusPort() {
       return statusPort;
    }

    @Override
    protected Logger getLogger() {
    	return logger;
    }
	
	public void typecheck() throws TypecheckException {
		
		if (logger.isDebugEnabled()) {
			logger.debug("In typecheck");
		}
		
		//If no license has been acquired through the StreamBase Development Environment, this will throw an exception to prevent
		// the adapter from running at runtime
		if(!LicenseHolder.allowFeature(getAdapterLicenseString())) {
	        throw new TypecheckException(getLocation(), "A license is required to use "+ getName());
	    }
		
        // Host and port string used in log and status messages
		serverHostAndPort = String.format("%s:%d", serverHost, serverPort);

		//Verify the subscription options given to the default options are valid
		validateSubscriptionOptions(defaultOptions);
		
		//Verify the options on any initial subscriptions are valid
		validateInitialSubscriptions();
		
		//Ensure the output schema has fields and that each of its fields it is an allowed type
		validateOutputSchema();
		
		if(enableCmdInput) {
			commandProcessor.typecheck();
		}

		//Confirm some other properties
		if( maxEventQueueSize < 1 ) {
			throw new PropertyTypecheckException(this, "Max Event Queue Size", "Must be > 0");
		}

		// The high mark must be in (0,1], the low mark in [0,1), and high strictly above low. The
		// defaults are 0.75 and 0.5.
		if( highWaterMark <= 0.0 || highWaterMark > 1.0 ) {
			throw new PropertyTypecheckException(this, "Slow Consumer High Water Mark", "Must be in the range (0.0,1.0]");
		}

		if( lowWaterMark < 0.0 || lowWaterMark >= 1.0 ) {
			throw new PropertyTypecheckException(this, "Slow Consumer Low Water Mark", "Must be in the range [0.0,1.0)");
		}

		if( highWaterMark <= lowWaterMark ) {
			throw new TypecheckException(String.format("'%s' must be greater than '%s'", "Slow Consumer High Water Mark", "Slow Consumer Low Water Mark"));
		}
		setOutputSchema(STATUS_OUTPUT_PORT, statusPort.getSchema());

		//  Set the output schemas
		ArrayList<Field> fields = new ArrayList<Schema.Field>();
		fields.add(createSubscriptionListField());
		fields.add(fieldsAPIProcessor.createFieldsOutputField());
		setOutputSchema(METADATA_OUTPUT_PORT, new Schema(null, fields));
		
		setOutputSchema(BLOOMBERG_DATA_OUTPUT_PORT, getFinalDataOutputSchema(""));

		// Optional output ports are numbered after the data port in a fixed order, reference data
		// first. Example: both enabled gives reference 3 and market list 4; only market list
		// enabled gives it 3.
		int nextPort = BLOOMBERG_DATA_OUTPUT_PORT + 1;
		if(enableReferenceOutputPort) {
			referenceDataPort = nextPort++;
			setOutputSchema(referenceDataPort, getFinalReferenceDataOutputSchema(""));
		}
		if(enableMarketListSnapshotOutputPort) {
			marketListSnapshotPort = nextPort++;
			setOutputSchema(marketListSnapshotPort, getFinalMarketListSnapshotOutputSchema(""));
		}
	}

	/**
	 * This count must agree with the ports assigned in typecheck: 3 fixed ports plus one for each
	 * enabled optional port.
	 */
	public PortCounts getPortCounts() throws TypecheckException {
		int outputPorts = BLOOMBERG_DATA_OUTPUT_PORT + 1;
		if (enableReferenceOutputPort) {
			outputPorts++;
		}
		if (enableMarketListSnapshotOutputPort) {
			outputPorts++;
		}
		return new PortCounts(enableCmdInput ? 1 : 0, outputPorts);
	}

	// Ensures the subscription information is valid
	private void validateInitialSubscriptions() throws PropertyTypecheckException {
		// Check the topics and options of any initial subscriptions
		if(initialSubscriptions != null) {
			//For each initial subscription entered by the user...
			for (String key : initialSubscriptions.keySet()) {

				//Verify the string field for the topic is not empty
				if(Util.isEmpty(key)) {
					throw new PropertyTypecheckException(this, "InitialSubscriptions", "Topic to subscribe must be specified");
				}
				
				//Verify the options are valid
				try {
					// Empty options fall back to the default options, which typecheck has already
					// validated.
					String options = initialSubscriptions.get(key);
					if (Util.isEmpty(options)) {
						options = defaultOptions;
					} else {
						//There are options for the initialSubscription so validate them
						validateSubscriptionOptions(options);
					}
				} catch(IllegalArgumentException e) {
					throw new PropertyTypecheckException(this, "InitialSubscriptions", e.getMessage());
				}
			}
		}
	}

	// Ensures the output schema provided is not empty
	private void validateOutputSchema() throws PropertyTypecheckException {
		// Ensure the output schema has fields
		Schema.Field[] fields = getOutputSchema().getFields();
		if (fields.length == 0) {
			throw new PropertyTypecheckException(this, "OutputSchema", "Output schema must be specified");
		}
		// Ensure the output schema only has allowed types
		for (int i=0; i< fields.length; i++) {
			if (!DataConverters.allowedTypes.contains(fields[i].getDataType())) {
				throw new PropertyTypecheckException(this, "OutputSchema", 
						fields[i].getName() + 
						" uses an invalid type. Output schema field types must be one of " +
						DataConverters.allowedTypes.toString());
			}
		}
	}
	
	
	/*************************************************************************************/
	/********************************  Field Categories  *********************************/
	/*************************************************************************************/
		
	/********************************  Subscription Parameters Schema ********************************/

	//Creates the schema needed for the tuple portion of SubscriptionTuple 
	Schema.Field createSubscriptionParametersField() {
		ArrayList<Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createListField(SUBS_TOPICS_FIELD, CompleteDataType.forString()));
		fields.add(Schema.createField(DataType.STRING, SUBS_OPTIONS_FIELD));
		fields.add(Schema.createField(DataType.STRING, SUBS_TOKEN_FIELD));
		return Schema.createTupleField(SUBSCRIPTION_PARAMS, new Schema(null, fields));
	}


	/********************************  Reference Data Parameters Schemas ********************************/
	//Creates the schema needed for the overrides used for a RefDataRequest
	protected Schema createReferenceDataOverrideSchema(final String mainName) {
		// An empty or null main name gives an unnamed schema.
		return new Schema((mainName != null && mainName.length()>0)? mainName + "ReferenceDataOverrideSchema" : "" , 
				new Field[] {
					new Field ( OVERRIDES_FIELD_ID_FIELD, CompleteDataType.forString() ),
					new Field ( OVERRIDES_VALUE_FIELD, CompleteDataType.forString() )	
			}
		);
	}
	
	Schema.Field createReferenceDataParametersField(final String mainName) {
		ArrayList<Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createListField(SECURITIES_FIELD, CompleteDataType.forString()));
		fields.add(Schema.createListField(OVERRIDES_FIELD, CompleteDataType.forTuple(createReferenceDataOverrideSchema(mainName))));
		return Schema.createTupleField(REFERENCE_DATA_PARAMS, new Schema(null, fields));
	}

	/********************************  Market List Snapshot Parameters Schema ********************************/
	/**
	 * Creates the field needed to request market list snapshot
	 * @return the field needed to request market list snapshot
	 */
	Schema.Field createMarketListSnapshotParametersField() {
		ArrayList<Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.STRING, SUBS_TOPIC_FIELD));
		return Schema.createTupleField(MARKET_LIST_SNAPSHOT_PARAMS, new Schema(null, fields));
	}

	/********************************  Subscription Info Output Schema ********************************/
	private Schema.Field createSubscriptionListField() {
		ArrayList<Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.STRING, SUBSCRIPTION_STR_FIELD));
		fields.add(Schema.createField(DataType.STRING, CORRELATION_ID_FIELD));
		CompleteDataType elementType = CompleteDataType.forTuple(new Schema(null, fields));
		return Schema.createListField(SUBSCRIPTIONS_FIELD, elementType);
	}



	/*************************************************************************************/
	/********************************  Input Schemas  ************************************/
	/*************************************************************************************/

	/********************************  Command Input Schema ********************************/

    public Schema createCmdInputSchema(final String mainName) {
        return new Schema( (mainName != null && mainName.length()>0)? mainName + "ControlSchema" : "", new Schema.Field[] {
        		Schema.createField(DataType.STRING, "Command"),
        		createSubscriptionParametersField(),
        		createReferenceDataParametersField(mainName),
        		createMarketListSnapshotParametersField(),
        		getFieldsAPIProcessor().createFieldsParametersField()
        } );
    }
    		

	/*************************************************************************************/
	/**************************************  Output Schemas ******************************/
	/*************************************************************************************/
    
	/********************************  Bloomberg Data Output ********************************/
	
    private Schema getFinalDataOutputSchema(final String mainName) {
		//Build the final output schema
		ArrayList<Field> finalFields = new ArrayList<Schema.Field>();
		finalFields.add(Schema.createField(DataType.STRING, SUBSCRIPTION_STR_FIELD));
		finalFields.add(Schema.createField(DataType.STRING, CORRELATION_ID_FIELD));

    	// With the empty name used in all calls here, the fields are SubscriptionString,
    	// CorrelationID, an optional Token, FieldPresence and then the user fields. init looks
    	// these fields up by name, and requires FieldPresence.
    	if(mainName.length() <= 0) {
    		Field[] userFields = (userOutputSchema == null) ? new Field[]{} : userOutputSchema.getFields();
    		Schema inputSchema = getInputSchema(COMMAND_INPUT_PORT);
    		// Token is added to the data output only when the command input's
    		// SubscriptionParameters contains a Token field.
    		if(inputSchema.hasField(SUBSCRIPTION_PARAMS)) {
    			try {
    				Schema subscriptionParamsSchema = inputSchema.getField(SUBSCRIPTION_PARAMS).getSchema();
    				if(subscriptionParamsSchema.hasField(SUBS_TOKEN_FIELD)) {
    					finalFields.add(Schema.createField(DataType.STRING, TOKEN_FIELD));
    				}
    			} catch (TupleException e) {
    				//No Token field, continue without issue
    			}
    		}

    		ArrayList<Field> presenceFields = new ArrayList<Field>();
    		for (int i=0; i<userFields.length; i++) {
    			Field f = userFields[i];
    			// Each presence field takes its name from the user field and its type from that
    			// field's converter.
    			Field presenceField = new Field(f.getName(), DataConverters.converterRegistry.get(f).getPresenceFieldType(f.getCompleteDataType()));
    			presenceFields.add(presenceField);
    		}
    		Schema presenceSchema = new Schema(null, presenceFields);
    		finalFields.add(new Field(FIELD_PRESENCE_FIELD, CompleteDataType.forTuple(presenceSchema)));

    		for (int i=0; i<userFields.length; i++)
    			finalFields.add(userFields[i]);
    	}
    	
    	return new Schema(mainName + "DataSchema", finalFields);
    }
    
	/********************************  Reference Data Output ********************************/

    private Schema getFinalReferenceDataOutputSchema(final String mainName) {
    	Field[] userFields = (userReferenceDataOutputSchema == null)? new Field[]{} : userReferenceDataOutputSchema.getFields();
    	//  Ensure that the final output schema has Security at the beginning
		ArrayList<Field> finalFields = new ArrayList<Schema.Field>();
		finalFields.add(Schema.createField(DataType.STRING, SECURITY_FIELD));
		for ( int i=0; i<userFields.length; i++) {
			finalFields.add(userFields[i]);
		}

		return new Schema(mainName + "ReferenceDataSchema", finalFields);
    }

	/********************************  Market List Snapshot Output ********************************/

	// Schema of a single entry in the market list snapshot
	private Schema getMarketListEntrySchema() {
		ArrayList<Field> listFields = new ArrayList<Field>();
		listFields.add(Schema.createField(DataType.STRING, MARKET_LIST_ID_BB_SEC_NUM_SRC_FIELD));
		listFields.add(Schema.createField(DataType.STRING, MARKET_LIST_FEED_SOURCE_FIELD));
		listFields.add(Schema.createField(DataType.STRING, MARKET_LIST_ID_BB_SEC_NUM_DES_FIELD));
		listFields.add(Schema.createField(DataType.STRING, MARKET_LIST_ID_BB_UNIQUE_FIELD));
		listFields.add(Schema.createField(DataType.STRING, MARKET_LIST_SECURITY_TYP2_FIELD));
		listFields.add(Schema.createField(DataType.STRING, MARKET_LIST_OPT_PUT_CALL_FIELD));
		listFields.add(Schema.createField(DataType.STRING, MARKET_LIST_FUT_CONTRACT_DT_FIELD));
		listFields.add(Schema.createField(DataType.STRING, MARKET_LIST_REFERENCE_SECURITY_ID_BBGID_FIELD));
		return new Schema(null, listFields);
	}

    private Schema getFinalMarketListSnapshotOutputSchema(final String mainName) {
		//Build the final output schema
		ArrayList<Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.STRING, MARKET_LIST_LIST_ID_FIELD));
		CompleteDataType elementType = CompleteDataType.forTuple(new Schema(null, getMarketListEntrySchema()));
		fields.add(Schema.createListField(MARKET_LIST_LIST_INSERT_ENTRIES_FIELD, elementType));
		return new Schema(mainName + "MarketListSnapshotSchema", fields);
    }

    /*+
     * Proposes names for the input schemas of this operator, based on the given main name:
     * the reference data override schema and the command input schema.
     */
    public Schema[] getProposedInputSchemas(final String mainName) {
    	return new Schema[] {
    			createReferenceDataOverrideSchema(mainName),
    			createCmdInputSchema(mainName)
    	};
    }



    private org.slf4j.Logger logger;

    private Operator.LogLevel logLevel = Operator.LogLevel.INFO;

    private String serverHost;
    private int serverPort;
    private String serverHostAndPort; //Just set for logging messages
    private String serviceName = MARKET_DATA_SERVICE;
    private String defaultTopicPrefix;

    // Options to pass with subscribe requests which don't specify options
    private String defaultOptions;
    private int maxEventQueueSize = DEFAULT_QSIZE;
    private double highWaterMark = DEFAULT_HIGHWATERMARK;
    private double lowWaterMark = DEFAULT_LOWWATERMARK;
    private boolean logMissingOutputFields = false;
    private boolean connectOnStartup = true;
    private boolean enableCmdInput = true;
    private boolean enableReferenceOutputPort = false;
    private boolean enableMarketListSnapshotOutputPort = false;
    private Map<String, String> initialSubscriptions;
    private Schema userOutputSchema;
    private Schema userReferenceDataOutputSchema;
    private Schema referenceDataOutputSchema;	//has data fields with the output port data fields
    private Schema marketListSnapshotOutputSchema;
    private int referenceDataPort;
    private int marketListSnapshotPort;

    //Handles sending messages to the output status port
    private StatusPort statusPort;
    
    //Processes command messages sent to the adapter
    private InputCommandProcessor commandProcessor;

    //Handles calls to the Fields API
    private FieldsAPIProcessor fieldsAPIProcessor;

    private Schema dataOutputSchema;
    private Schema metadataOutputSchema;
    private Schema.Field dataOutSubscriptionField;
    private Schema.Field dataOutCorrelationField;
    private Schema.Field dataOutTokenField;
    private Schema.Field dataOutPresenceMapField;
    private Schema dataOutPresenceMapSchema;
    private Schema.Field metadataOutListField;
    private Schema.Field metadataOutSubscriptionField;
    private Schema.Field metadataOutCorrelationField;

	private String subscriptionFields;

    private boolean connected = false; //is there an open connection to the server?
    private volatile boolean tryToConnect; //should the adapter try to connect to the server?
    private volatile boolean shuttingDown = false;
    private boolean initialSubsLoaded = false;
    private Session session;
    private boolean sessionFailureLogged = false;

    private Boolean skipAuth;
    private Service apiAuthService;
    private Identity identity;

    // CID object is string of subscription, values are SubscriptionInfo bags.
    private Map<CorrelationID, SubscriptionInfo> activeSubscriptions =  new ConcurrentHashMap<CorrelationID, SubscriptionInfo>();
    private Map<CorrelationID, SubscriptionInfo> savedSubscriptions;

    public BloombergBLPAPIInputAdapter() {
    	logger = super.getLogger();
        statusPort = new StatusPort(STATUS_OUTPUT_PORT, this, logger, null, true, false);
        commandProcessor = new InputCommandProcessor(this);
        fieldsAPIProcessor = new FieldsAPIProcessor(this);
       	// One input port and three output ports by default
        setPortHints(1,3);
    }

	public void init() throws StreamBaseException {
		if (logger.isDebugEnabled()) {
			logger.debug("In init");
		}
		// Setup our logger.
		logger = AdapterUtil.getLogger(this, getLogLevel());
		try {
			Operator.setLogLevel(logger, getLogLevel());
		} catch (StreamBaseException e) {
			logger.warn(String.format("Failed to set the log level to %s, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.", getLogLevel()));
		}

		dataOutputSchema = getRuntimeOutputSchema(BLOOMBERG_DATA_OUTPUT_PORT);
		if (dataOutputSchema.hasField(SUBSCRIPTION_STR_FIELD)) {
			dataOutSubscriptionField = dataOutputSchema.getField(SUBSCRIPTION_STR_FIELD);
		}
		if (dataOutputSchema.hasField(CORRELATION_ID_FIELD)) {
			dataOutCorrelationField = dataOutputSchema.getField(CORRELATION_ID_FIELD);
		}
		if (dataOutputSchema.hasField(TOKEN_FIELD)) {
			dataOutTokenField = dataOutputSchema.getField(TOKEN_FIELD);
		}
		// FieldPresence is looked up without a check, unlike the optional fields above, so the
		// data output schema must contain it.
		dataOutPresenceMapField = dataOutputSchema.getField(FIELD_PRESENCE_FIELD);
		dataOutPresenceMapSchema = dataOutPresenceMapField.getSchema();
		
		metadataOutputSchema = getRuntimeOutputSchema(METADATA_OUTPUT_PORT);
		metadataOutListField = metadataOutputSchema.getField(SUBSCRIPTIONS_FIELD);
		Schema listSchema = metadataOutListField.getElementType().getSchema();
		metadataOutSubscriptionField = listSchema.getField(SUBSCRIPTION_STR_FIELD);
		metadataOutCorrelationField = listSchema.getField(CORRELATION_ID_FIELD);

		if(enableReferenceOutputPort) {
			referenceDataOutputSchema = getRuntimeOutputSchema(referenceDataPort);
		}
		if(enableMarketListSnapshotOutputPort) {
			marketListSnapshotOutputSchema = getRuntimeOutputSchema(marketListSnapshotPort);
			
		}
		setupSubscriptionFields();
		
		statusPort.setLogger(logger);
		commandProcessor.setLogger(logger);
		commandProcessor.init();
		
		fieldsAPIProcessor.setLogger(logger);
		fieldsAPIProcessor.init(metadataOutputSchema);
		
		// When connecting on startup is off, nothing connects until connect() is called.
		tryToConnect = getConnectOnStartup();
		registerRunnable(this, true);
	}

	private void setupSubscriptionFields() {
		// Setup the "Fields" field in subscriptions
		Schema.Field[] userFields = userOutputSchema.getFields();
		StringBuffer sb = new StringBuffer();
		String delim = "";
		for (Field field : userFields) {
			sb.append(delim);
			sb.append(field.getName());
			delim = ",";
		}
		//accumulated all the fields; now need to see if EID was included
		// if not then append it as the last field since it is always present
		if (! userOutputSchema.hasField(EID_FIELD_NAME)) {
			sb.append(delim);
			sb.append(EID_FIELD_NAME);
		}
		subscriptionFields = sb.toString();
	}
	
	@Override
	public void run() {
		boolean connectionErrorLogged = false;
		while (shouldRun()) {
			if (!connected && tryToConnect) {
				try {
					connectToServer();
					connectionErrorLogged = false;	//  Reset the logging flag
				} catch (Exception e) {
					// A connect failure is logged and reported once per streak of failures. The
					// flag is cleared only after a successful connect.
					if (!connectionErrorLogged) {
						String msg = String.format(
								"Error opening session to %s:%s (%s). Trying again.",
								serverHost, serverPort,
								e.getLocalizedMessage());
						logger.warn(msg, logger.isDebugEnabled() ? e : null);
						onStatus(StatusType.SESSION, StatusAction.OPEN_FAILED, serverHostAndPort, msg);
						connectionErrorLogged = true;
					}
				}
			}
			try {
				// While disconnected the loop sleeps a second per pass, whether or not a connect
				// is wanted.
				if (!connected) {
					//Currently not connected so sleep a little bit to avoid spinning the CPU
					Thread.sleep(CONNECT_WAIT_TIME_MILLIS);
					continue;
				}
				// The short wait keeps the loop returning often enough to see shouldRun turn
				// false.
				Event event = session.nextEvent(EVENT_WAIT_TIME_MILLIS);

				if (logger.isTraceEnabled() && event.eventType() != EventType.TIMEOUT) {
					logger.trace(String.format("Received %s event", event.eventType().toString()));
				}
				handleEvent(event);
			} catch (InterruptedException e) {
				//The only reason we should end up here is on shutdown
				//So log at info level
				if (logger.isInfoEnabled()) {
					logger.info("Event loop interrupted", logger.isDebugEnabled() ? e : null);
				}
			} catch (StreamBaseException e) {
				logger.warn(String.format("Unexpected error: %s",	e.getMessage()), logger.isDebugEnabled() ? e : null);
			} catch (IOException e) {
				// An I/O error keeps the subscriptions for restart. A reconnect happens on a later
				// pass only if tryToConnect is still true.
				closeConnections(true);

				// This is considered a disconnect due to it occurring from the call to session.nextEvent()
				onStatus(StatusType.SESSION, StatusAction.DISCONNECTED,
						serverHostAndPort, "Unexpected exception: " + e.getMessage());
				String msg = String.format("Closing connection due to IOException (%s). "
						+ "Will attempt to reconnect if configured to connect at startup",
						e.getLocalizedMessage());
				logger.warn(msg, logger.isDebugEnabled() ? e : null);
			}
		}
	}

	protected void onStatus(StatusType type, StatusAction action, String object, String message) {
		statusPort.onStatus(type.toString(), action.toString(), object, message);
	}
	protected void onStatus(StatusType type, StatusAction action, String object, String message, Tuple tuple) {
		statusPort.onStatus(type.toString(), action.toString(), object, message, tuple);
	}
	protected void onStatus(StatusType type, String action, String object, String message) {
		statusPort.onStatus(type.toString(), action, object, message);
	}

	protected void handleEvent(Event event) throws IOException, StreamBaseException, TupleException {
		// Event types are matched by their integer value. Any value not listed, 7 among them,
		// falls through to the warning.
		switch (event.eventType().intValue()) {
		case 1: // ADMIN
			handleAdminEvent(event);
			break;
		case 2: // SESSION_STATUS
			handleSessionStatus(event);
			break;
		case 3: // SUBSCRIPTION_STATUS
			handleSubscriptionStatus(event);
			break;
		case 4: // REQUEST_STATUS
		case 5: // RESPONSE
		case 6: // PARTIAL_RESPONSE
			handleResponse(event);
			break;
		case 8: // SUBSCRIPTION_DATA
			handleDataEvent(event);
			break;
		case 9: // SERVICE_STATUS
			handleServiceStatus(event);
			break;
		case 10: // TIMEOUT
			//Nothing to do on this
			break;
		case 11: // AUTHORIZATION_STATUS
			handleAuthStatus(event);
			break;
		default:
			logger.warn("Unhandled event type " + event.eventType().toString());
		}
	}

	//Called to signal the adapter to try and connect to the current server
	public void connect() {
		tryToConnect = true;
	}
	
	//Called to signal the adapter to close the current connection to the server
	public void disconnect() {
		tryToConnect = false;
		closeConnections(false);
		// Clearing the flag makes the next connect start the initial subscriptions again rather
		// than any saved ones.
		initialSubsLoaded = false;
	}
	

	//Handles a response event for both blocking and asynchronous requests. Called for re(sub), field, 
	// and other requests
	private void handleResponse(Event event) throws IOException, TupleException, StreamBaseException {
		MessageIterator mIter = event.messageIterator();

		while (mIter.hasNext()) {
			Message message = mIter.next();
			boolean isFieldResponse = "fieldResponse".equals(message.messageType().toString());
			if (isFieldResponse) {
				if (logger.isTraceEnabled())
					logger.trace("Response of message type " + message.messageType());
			} else {
				if (logger.isDebugEnabled())
					logger.debug("Response message : " + getMessageString(message));
			}
			// A successful authorization is the point where the fields service is opened, which
			// continues the service chain.
			if (message.messageType().equals(AUTHORIZATION_SUCCESS)) {
				handleAuthorizationSuccess(message);
				startServices(APIFLDS_SERVICE);
			} else if (message.messageType().equals(AUTHORIZATION_FAILURE)) {
				handleAuthorizationFailure(message);
			} else if (message.messageType().equals(FIELD_RESPONSE)) {
				fieldsAPIProcessor.handleFieldData(message, event.eventType());
			} else if (message.messageType().equals(REFERENCE_DATA_RESPONSE) ) {
				handleReferenceData(message, event.eventType());
			} else if (message.messageType().equals(SNAPSHOT_RESPONSE)) {
				handleMarketListSnapshot(message, event.eventType());
			} else {
				logger.warn("Unexpected response message: " + getMessageString(message));
			}
		}
	}
	
	protected void handleAuthorizationFailure(Message message) throws IOException {
		authorizationFailed(message);
	}
	
	protected void handleAuthorizationSuccess(Message message) throws IOException {
		authorizationSucceeded(message);
	}

	protected boolean skipAuthorization() {
		// The property is read once and the result is cached for the life of the adapter.
		if (skipAuth == null) {
			skipAuth = Boolean.parseBoolean(Util.getSystemProperty(getSkipAuthorizationProperty(), "false"));
		}
		return skipAuth;
	}
	
	//Called when Bloomberg authorization fails. It sends a report the output status port and logs it as a warning message.
	protected void authorizationFailed(Message message) {
		onStatus(StatusType.AUTHORIZATION, StatusAction.FAILED, getMessageString(message), "Authorization failed");
		logger.warn("Authorization failed with status: " + getMessageString(message));
	}

	//Called when Bloomberg authorization succeeds
	protected void authorizationSucceeded(Message message) {

		final String object = getAuthString();
		onStatus(StatusType.AUTHORIZATION, StatusAction.SUCCEEDED, object, "Authorization succeeded");
		logger.info(String.format("Authorization succeeded for %s", object));
	}

	//Handles session status messages, e.g., indicating session has been started or terminated
	private void handleSessionStatus(Event event) throws IOException {

		MessageIterator mIter = event.messageIterator();
		while (mIter.hasNext()) {
			Message message = mIter.next();
			if (logger.isDebugEnabled()) {
				logger.debug("SessionStatus: " + getMessageString(message));
			}

			// Only ConnectionUp and Started are treated as good news. Every other session status
			// message type goes through sessionFailed.
			if (SESSION_CONNECTION_UP_MESSAGE_TYPE.equals(message.messageType())) {
				sessionStarted(message);
			} else if (SESSION_STARTED_MESSAGE_TYPE.equals(message.messageType())) {
				// Skipping authorization goes straight to the fields service and never creates an
				// identity. Requests and subscriptions then go out without one.
				if (skipAuthorization()) {
					//When we skip authorization, we just need to open any services
					if (logger.isWarnEnabled()) {
						logger.warn("Warning!!! Skipping user authorization. This should be used only during development testing");
					}
					startServices(APIFLDS_SERVICE);
				} else {
					//User authorization has not been skipped, so trigger the process for trying to authenticate us
					//Create a new identity and start the API Auth service
					setIdentity(createIdentity());
					startServices(APIAUTH_SERVICE);
				}
			} else {
				sessionFailed(message);

				// Wait a second before allowing another reconnect attempt
				try {
					// This sleep runs on the event thread, so no further events are read for a
					// second.
					Thread.sleep(CONNECT_WAIT_TIME_MILLIS);
				} catch (InterruptedException e) {
					logger.debug("Sleep between reopening session on failure interrupted");
				}
			}
		}
	}
	protected Identity createIdentity() {
		return session.createIdentity();
	}

	//Called when Bloomberg server indicates session has started
	private void sessionStarted(Message message) {
		String server = message.getElementAsString("server");
		String statusMsg = String.format("Connection is up to Bloomberg server: %s", server != null ? server : "null");
		logger.info(statusMsg);
		onStatus(StatusType.SESSION, StatusAction.STARTED, serverHostAndPort, statusMsg);
		// Clearing the flag lets the next failure be logged and saved again.
		sessionFailureLogged = false;
	}

	//Called when Bloomberg server indicates session has been terminated
	//It will close down any connections and report the failure once
	private void sessionFailed(Message message) {
		//Close the current session
		closeConnections(!sessionFailureLogged);
		
		if (sessionFailureLogged) {
			//If we've already logged this once, we should just return
			return;
		}

		final String errorPrefix = message.messageType() + " to " + serverHost + ":" + serverPort + ". Message: ";
		final String errorMsg = errorPrefix + getMessageString(message);
		// The failure is a warning only when it was not expected, meaning the adapter is not
		// shutting down and still wants a connection.
		if (!shuttingDown && tryToConnect) {
			logger.warn(errorMsg);
		} else {
			logger.info(errorMsg);
		}

		if (!shuttingDown) {
			// During shutdown the failure is only logged.
			onStatus(StatusType.SESSION, StatusAction.FAILED, serverHostAndPort, errorPrefix + message);
		}
		sessionFailureLogged = true;
	}

	//Handles service status messages, e.g., service opened, service authorized
	private void handleServiceStatus(Event event) throws StreamBaseException, IOException {
		MessageIterator iter = event.messageIterator();
		while (iter.hasNext()) {
			final Message message = iter.next();

			if (logger.isDebugEnabled()) {
				logger.debug("Received ServiceStatus with messageType=[" + message.messageType() + "] and correlationID=" + message.correlationID() );
				logger.debug("ServiceStatus message=[" + getMessageString(message) + "]");
			}

			if(message.messageType().equals(SERVICE_OPENED_MESSAGE_TYPE)) {
				CorrelationID correlationID = message.correlationID();
				final Object obj = correlationID.object();

				//verify we have a valid correlationID
				if (correlationID.isObject() && (obj instanceof String)) {
					//set the serviceID
					String serviceId = (String) obj;

					//get the handle to the service
					Service currService = session.getService(serviceId);
					if (currService == null) {
						logger.warn("Could not get service handle for service: " + serviceId);
						continue;
					}
					onStatus(StatusType.SERVICE, StatusAction.OPENED, serviceId, "Opened service " + serviceId);
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Got handle for service: %s", serviceId));
					}
					// Services are opened in a chain. The auth service opens first, then
					// startAuthorization runs, and its success response opens the fields service.
					// The fields service then opens the optional reference and market list
					// services and finally serviceName, whose open starts the subscriptions.
					// Reordering these steps can start subscriptions before an identity exists.
					if (serviceId.equals(APIAUTH_SERVICE)) {
						//Called when APIAUTH_SERVICE is successfully started
						apiAuthService = currService;
						startAuthorization();
					} else if (serviceId.equals(APIFLDS_SERVICE)) {
						fieldsAPIProcessor.setAPIService(currService);
						// Output field validation starts once the fields service is available.
						fieldsAPIProcessor.startOutputFieldsValidation(userOutputSchema);
						if(enableReferenceOutputPort) {
							startServices(REFERENCE_DATA_SERVICE);
						}
						if(enableMarketListSnapshotOutputPort) {
							startServices(MARKET_LIST_SERVICE);
						}
						// serviceName is opened last, and its ServiceOpened message is what calls
						// startSubscriptions.
						startServices(serviceName);
					} else if (serviceId.equals(serviceName)) {
						startSubscriptions();
					} else if (serviceId.equals(MARKET_LIST_SERVICE) && enableMarketListSnapshotOutputPort) {
						logger.debug("Received service opened status for: " + serviceId);
					} else if (serviceId.equals(REFERENCE_DATA_SERVICE)&& enableReferenceOutputPort) {
							logger.debug("Received service opened status for: " + serviceId);
					} else {
						logger.warn("Received service opened status for unexpected service: " + serviceId);
					}
				} else {
					logger.warn("Got unexpected correlation id [" + correlationID + "] in service status. Ignoring the status");
				}

			} else {
				onStatus(StatusType.SERVICE, StatusAction.OPEN_FAILED, message.correlationID().toString(), "Error opening service");

				// This is not expected, so issue a warning
				logger.warn("Could not open service. Service status message type=" + message.messageType() + " with correlation id " + message.correlationID());
			}
		}
	}	

	//Process authorization status messages
	private void handleAuthStatus(Event event) {
		MessageIterator iter = event.messageIterator();
		
		//if debug is enabled, log details about the message
		while (iter.hasNext()) {
			Message message = iter.next(); 
			CorrelationID cID = message.correlationID();
			if (logger.isDebugEnabled()) {
				logger.debug("Received AuthorizationStatus for " + 
						(cID == null ? "<null correlation id>" : cID.toString()) +
						" with messageType=[" + message.messageType() + "]");

				logger.debug("AuthorizationStatus message=[" + getMessageString(message) + "]");
			}
		}
	}

	//Handles admin event messages (e.g., messages about the connection to the server going down, slow consumers)
	private void handleAdminEvent(Event event) {
		MessageIterator iter = event.messageIterator();
		
		//For each message in the event, log it and send it to the output status port
		while (iter.hasNext()) {
			Message message = iter.next();
			if(message == null) {
				continue;
			}
    		
			CorrelationID cID = message.correlationID();
			String cIDStr = (cID == null ? "<null correlation id>" : cID.toString());

			if (logger.isDebugEnabled()) {
				logger.debug("Received Admin event for " + cIDStr + " with messageType=[" + message.messageType() + "]");
			}
			logger.info(String.format("Admin event message: %s", getMessageString(message)));
			// The message type itself becomes the status action, for example SlowConsumerWarning.
			onStatus(StatusType.ADMIN, message.messageType().toString(), cIDStr, getMessageString(message));    		
		}
	}

	//Handles subscription status messages (e.g., terminated subscription, activated stream for a subscription)
	private void handleSubscriptionStatus(Event event) {

		boolean hasExceptions = false;

		MessageIterator iter = event.messageIterator();
		
		//for each subscription message, log it at the debug level and then handle it depending on its type
		while (iter.hasNext()) {

			Message message = iter.next();

			if (logger.isDebugEnabled()) {
				logger.debug("Received SubscriptionStatus for " +  message.correlationID().object() +
						" with messageType=[" + message.messageType() + "] and correlationID=" + message.correlationID() );
				logger.debug("SubscriptionStatus message=[" + getMessageString(message) + "]");
			}

			// The subscription string is taken from the entry tracked under this message's
			// correlation ID.
			String subscriptionString = activeSubscriptions.get(message.correlationID()).subscriptionStr;

			//For Subscription Started messages, we indicate it in the status log
			if (message.messageType().equals(SUBSCRIPTION_STARTED_MESSAGE_TYPE)) {
				String info = String.format("Subscription started for %s: %s", message.correlationID().object(), getMessageString(message));
				logger.info(info);
			
				// The flag is reset for each message so one message's exceptions never mark the
				// next.
				hasExceptions = false;
				if(message.hasElement("exceptions")) {
					if(message.getElement("exceptions").numValues() > 0) {
						hasExceptions = true;
					}
				}
				onStatus(StatusType.SUBSCRIPTION, message.messageType().toString() + (hasExceptions ? " with exceptions" : ""), subscriptionString, getMessageString(message));
			
			//For Subscription Terminated messages, find the subscription in the list of existing subscriptions and remove it
			} else if (message.messageType().equals(SUBSCRIPTION_TERMINATED_MESSAGE_TYPE)) {
				//Send a message for the subscription to the output status port
				boolean isWarning = true;
				if(message.hasElement("reason")) {
					Element reason = message.getElement("reason");
					if(reason.hasElement("errorCode")) {
						// Only an errorCode of "0" is logged at info level. A missing errorCode or
						// any other code is logged as a warning.
						isWarning = !((reason.getElementAsString("errorCode")).equals("0"));
					}
				
					String info = String.format("Subscription stopped for %s: %s", 
							message.correlationID().object(), getMessageString(message));
					if (isWarning) {
						logger.warn(info);
					} else {
						logger.info(info);
					}
					// The terminated subscription stops being tracked, so listSubscriptions and a
					// later restart no longer include it.
					activeSubscriptions.remove(message.correlationID());

					onStatus(StatusType.SUBSCRIPTION, message.messageType().toString(), subscriptionString, getMessageString(message));
				}
			} else if (message.messageType().equals(SUBSCRIPTION_FAILURE_MESSAGE_TYPE)) {
				logger.warn(String.format("Subscription failure event message: %s", getMessageString(message)));
				onStatus(StatusType.SUBSCRIPTION, message.messageType().toString(), subscriptionString, getMessageString(message));

			} else if (message.messageType().equals(SUBSCRIPTION_STREAM_ACTIVATED_MESSAGE_TYPE)) {
				logger.info(String.format("Subscription stream activated event message: %s", getMessageString(message)));
				onStatus(StatusType.SUBSCRIPTION, message.messageType().toString(), subscriptionString, getMessageString(message));

			} else if (message.messageType().equals(SUBSCRIPTION_STREAM_DEACTIVATED_MESSAGE_TYPE)) {
				logger.info(String.format("Subscription stream deactivated event message: %s", getMessageString(message)));
				onStatus(StatusType.SUBSCRIPTION, message.messageType().toString(), subscriptionString, getMessageString(message));

			} else {
				logger.warn(String.format("Subscription status event message: %s", getMessageString(message)));
				onStatus(StatusType.SUBSCRIPTION, message.messageType().toString(), subscriptionString, getMessageString(message));
			}
		}
	}
	
	//Handles a message from a subscription request
	private void handleDataEvent(Event event) {

		MessageIterator iter = event.messageIterator();

		//Go through each message in the event
		while (iter.hasNext()) {
			//Get the message and log it at the trace level
			Message message = iter.next();
			CorrelationID correlationID = message.correlationID();
			if (logger.isTraceEnabled()) {
				logger.trace(String.format("Received subscription data for correlation ID %d: %s: ",
						correlationID.hashCode(), getMessageString(message)));
			}
			
			String token = null;
			TokenIdentityPair tokenIdentityPair = userSubscriptions.get(correlationID);
			if (tokenIdentityPair == null) {
				if (logger.isTraceEnabled()) {
					logger.trace(String.format("No token found for message with correlation ID %s: %s",
							correlationID.object(), getMessageString(message)));
				}
			}
			// Entitlements are checked only when a token was recorded for this ID and the message
			// carries an EID element. All other data is passed through unchecked.
			if (tokenIdentityPair != null && message.hasElement(EID)) {
				String topic = message.topicName();
				token = tokenIdentityPair.token;
				Identity userIdentity = tokenIdentityPair.identity;
				Element eid = message.getElement(EID);
				// The EID value is read only for the trace message below. The entitlement check
				// itself uses the element.
				long eidValue = eid.getValueAsInt64();
				String serviceName = message.service().name();

				if (logger.isTraceEnabled()) {
					logger.trace(String.format("Checking user entitlements for message with topic %s, EID: %d, service: %s, token %s, message: %s",
							topic, eidValue, serviceName, token, getMessageString(message)));
				}
				if (!userIdentity.hasEntitlements(eid, message.service())) {
					if (logger.isTraceEnabled()) {
						logger.trace(String.format("Discarding message with topic %s. User with token '%s' is not entitled",
								topic, token));
					}
					//Ignore this message since user not entitled.
					continue;
				}
			}

			//The user is entitled or no user token applies, so process the data
			if (logger.isTraceEnabled()) {
				logger.trace("Received subscription data: " + getMessageString(message));
			}
			Element msgElement = message.asElement();
			int numFields = msgElement.numElements();
			// A message with no elements produces no tuple.
			if (numFields == 0) {
				if (logger.isDebugEnabled()) {
					logger.debug("Subscription data has 0 elements. Ignoring.");
				}
				continue;
			}
			try {
				Tuple tuple = dataOutputSchema.createTuple();
				tuple.setField(dataOutSubscriptionField, activeSubscriptions.get(correlationID).subscriptionStr);
				tuple.setField(dataOutCorrelationField, correlationID);
				if (token != null && dataOutTokenField != null) {
					tuple.setString(dataOutTokenField, token);
				}

				// Every boolean presence flag starts false. Only fields that arrive in this
				// message are set true, which tells an absent field apart from one sent as null.
				Tuple presenceMapTuple = dataOutPresenceMapSchema.createTuple();
				initializePresenceMap(presenceMapTuple);
				
				for (int i = 0; i < numFields; i++) {
					Element subElement = msgElement.getElement(i);
					handleSubElementData(tuple, presenceMapTuple, subElement);
				}
				
				tuple.setTuple(dataOutPresenceMapField, presenceMapTuple);
				if (logger.isTraceEnabled()) {
					logger.trace("Sending output tuple: " + tuple);
				}
				sendOutput(BLOOMBERG_DATA_OUTPUT_PORT, tuple);
			} catch (TupleException e) {
				if (logger.isWarnEnabled()) {
					logger.warn(String.format("Unexpected tuple exception trying to process subscription data: %s", 
							e.getLocalizedMessage()), logger.isDebugEnabled() ? e : null);
				}
			} catch (StreamBaseException e) {
				if (logger.isWarnEnabled()) {
					logger.warn(String.format("Unexpected tuple exception trying to process subscription data: %s", 
							e.getLocalizedMessage()), logger.isDebugEnabled() ? e : null);
				}
			}
		}
	}
	
	private Object getScalarSBFieldValue(Element element, Field field) {
		// A null element gives null without trying a conversion. A conversion error is warned once
		// per element name and also gives null.
		if (element.isNull()) {
			return null;
		}
		Object value = null;
		try {
			value = DataConverters.converterRegistry.get(field.getDataType()).getSBFieldValue(element, field);
		} catch (InvalidConversionException e) {
			invalidDataTypeWarning(element, field);
		} 
		return value;
	}
	
	private void handleSubElementData(Tuple tuple,
			Tuple presenceMapTuple,
			Element element) throws TupleException {
		String name = element.name().toString();
		if (!tuple.getSchema().hasField(name)) {
			if (logMissingOutputFields) {
				missingOutputFieldWarning(name, element.datatype().toString());
			}
			return;
		}
		Field sbField = tuple.getSchema().getField(name);
		Field presenceField = presenceMapTuple.getSchema().getField(name);
		
		// A SEQUENCE element maps to a list-of-tuples field with a matching list of presence
		// tuples. Each entry is filled by recursing on its sub-elements.
		if (element.datatype().equals(Datatype.SEQUENCE)) {
			// Handle the elements of this complex array field
			ArrayList<Tuple> tuples = new ArrayList<Tuple>();
			ArrayList<Tuple> presenceTuples = new ArrayList<Tuple>();

			Schema subSchema = tuple.getSchema().getField(element.name().toString()).getElementType().getSchema();
			Schema subPresenceSchema = presenceMapTuple.getSchema()
					.getField(element.name().toString()).getElementType().getSchema();
			for (int x = 0; x < element.numValues(); x++) {
				Element subElement = element.getValueAsElement(x);
				Tuple subTuple = subSchema.createTuple();
				Tuple subPresence = subPresenceSchema.createTuple();
				initializePresenceMap(subPresence);
				for (int y=0; y < subElement.numElements(); y++) {
					handleSubElementData(subTuple, subPresence, subElement.getElement(y));
				}
				tuples.add(subTuple);
				presenceTuples.add(subPresence);
			}

			tuple.setField(sbField, tuples);
			presenceMapTuple.setField(presenceField, presenceTuples);

		} else { 
			// A non-sequence element with more than one value has no scalar field to go into, so
			// it is skipped without marking presence.
			if (element.numValues() > 1) {
				if (logger.isWarnEnabled()) {
					logger.warn("Got unexpected non-scalar type for field " + name + ". Not processing it.");
				}
				return;
			}
			
			// Add the value for this field to the current tuple
			presenceMapTuple.setBoolean(presenceField, true);
			Object value = getScalarSBFieldValue(element, sbField);
			
			tuple.setField(sbField, value);
			if (logger.isTraceEnabled()) {
				logger.trace("Added field " + name + " of type " + element.datatype()
						+ " with value " + value + " to output tuple");
			}
		}
	}

	/**
	 * Only top-level BOOL fields are reset, so nested list presence fields stay unset until a
	 * sequence arrives. Errors here are logged and never stop the tuple from being built.
	 */
	private void initializePresenceMap(Tuple t) {
		Schema s = t.getSchema();
		DataType[] types = s.getFieldTypes();
		try {
			for (int i=0; i<types.length; i++) {
				if (types[i].equals(DataType.BOOL)) {
					t.setBoolean(i, false);
				}
			}
		} catch (Throwable th) {
			// only setting initial values to false, so just log the problem
			logger.warn("Error initializing presence map tuple: " + th.getLocalizedMessage());
		}
	}

	/*
	 * Handles getting reference data by parsing response and constructing tuple from the response
	 * and inserting into the appropriate port.
	 */
	public void handleReferenceData(Message msg, EventType eventType) throws TupleException, StreamBaseException {

		// Check for request failure and log if so
		if (msg.hasElement(RESPONSE_ERROR)) {
			logger.error("REQUEST FAILED: " + msg.getElement(RESPONSE_ERROR));
			return;
		}

		Element securities = msg.getElement(SECURITY_DATA);
		int numSecurities = securities.numValues();

		if (logger.isDebugEnabled()) {
			logger.debug("Processing " + numSecurities + " securities");
		}

		// iterate over each security and write a tuple with data fields for resp. security
		for (int i = 0; i < numSecurities; i++) {
			// One tuple is sent per security. A security with a securityError element is skipped
			// and no tuple is sent for it.
			Tuple tuple = referenceDataOutputSchema.createTuple();
			Element security = securities.getValueAsElement(i);

			String ticker = security.getElementAsString(SECURITY);

			// Verify that we have a valid security (ie lacks a securityError)
			if (security.hasElement("securityError")) {
				logger.info("\tSECURITY FAILED: {}", security.getElement(SECURITY_ERROR));
				continue;
			}

			// Security is the first field of the reference output schema, which typecheck always
			// adds.
			tuple.setField(SECURITY_FIELD, ticker);

			if (security.hasElement(FIELD_DATA)) {
				Element fields = security.getElement(FIELD_DATA);
				if (fields.numElements() > 0) {
					int numElements = fields.numElements();
					for (int j=0; j < numElements; j++) {
						Element blField = fields.getElement(j);
						String name = blField.name().toString();
						Field sbField = getField(referenceDataOutputSchema, name);
						if (sbField == null) {
							if (logMissingOutputFields) {
								missingOutputFieldWarning(name, blField.datatype().toString());
							}
							continue;
						}
						if (blField.numElements() > 1) {
							if (logger.isWarnEnabled()) {
								logger.warn("Got unexpected non-scalar type for field " + name + ". Not processing it.");
							}
							continue;
						}
						Object value = getScalarSBFieldValue(blField, sbField);

						tuple.setField(sbField, value);
						if (logger.isTraceEnabled()) {
							logger.trace("Added field " + name + " of type " + blField.datatype()
									+ " with value " + value + " to output tuple");
						}
					}
				}
			}

			Element fieldExceptions = security.getElement(FIELD_EXCEPTIONS);
			if (fieldExceptions.numValues() > 0) {
				for (int k = 0; k < fieldExceptions.numValues(); k++) {
					Element fieldException = fieldExceptions.getValueAsElement(k);
					logger.warn("Field exception: " + fieldException.getElementAsString(FIELD_ID) + "\t\t" +
							fieldException.getElement(ERROR_INFO).getElementAsString(CATEGORY) + " (" + 
							fieldException.getElement(ERROR_INFO).getElementAsString(MESSAGE) + ")");
				}
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Sending output tuple: " + tuple);
			}
			sendOutput(referenceDataPort, tuple);
		}
	}

	/*
	 * Handles a market list snapshot response by parsing it, constructing a tuple from it
	 * and sending it to the market list snapshot port.
	 */
	private void handleMarketListSnapshot(Message msg, EventType eventType) throws StreamBaseException {

		// Check for request failure and log if so
		if (msg.hasElement(RESPONSE_ERROR)) {
			logger.error("REQUEST FAILED: " + msg.getElement(RESPONSE_ERROR));
			return;
		}
		if (!msg.hasElement(SNAPSHOT)) {
			String failureMsg = "No snapshot data found";
			// -1 stands for a missing result code.
			int resultCode = -1;
			if(msg.hasElement(RESPONSE_CODE)) {
				Element responseElement = msg.getElement(RESPONSE_CODE);
				if (responseElement.hasElement(RESULT_TEXT)) {
					failureMsg = responseElement.getElementAsString(RESULT_TEXT);
				}
				if (responseElement.hasElement(RESULT_CODE)) {
					resultCode = responseElement.getElementAsInt32(RESULT_CODE);
				}
			}
			logger.error("REQUEST FAILED: " + String.format("ResultCode[%1$d]: %2$s", resultCode, failureMsg));
			return;
		}

		Element snapshot = msg.getElement(SNAPSHOT);

		if (logger.isDebugEnabled()) {
			logger.debug("Processing market list snapshot");
		}

		Tuple tuple = marketListSnapshotOutputSchema.createTuple();
		Element topic = snapshot.getElement(MARKET_LIST_LIST_ID_FIELD);
		// LIST_ID is copied as a string. Each insert entry becomes one tuple of the fixed entry
		// schema, matched by field name.
		tuple.setField(MARKET_LIST_LIST_ID_FIELD, topic.getValueAsString());

		Element insertEntries = snapshot.getElement(MARKET_LIST_LIST_INSERT_ENTRIES_FIELD);
		int numInsertEntires = insertEntries.numValues();

		List<Tuple> entryTuples = new ArrayList<Tuple>();
		Schema marketListEntrySchema = getMarketListEntrySchema();
		for (int i = 0; i < numInsertEntires; i++) {
			Element entry = insertEntries.getValueAsElement(i);

			int entryFields = entry.numElements();
			Tuple entryTuple = marketListEntrySchema.createTuple();
			for (int j=0; j < entryFields; j++) {
				Element blField = entry.getElement(j);
				String name = blField.name().toString();

				Field sbField = getField(marketListEntrySchema, name);
				if (sbField == null) {
					if (logMissingOutputFields) {
						missingOutputFieldWarning(name, blField.datatype().toString());
					}
					continue;
				}
				if (blField.numElements() > 1) {
					if (logger.isWarnEnabled()) {
						logger.warn("Got unexpected non-scalar type for field " + name + ". Not processing it.");
					}
					continue;
				}
				Object value = getScalarSBFieldValue(blField, sbField);

				entryTuple.setField(sbField, value);
				if (logger.isTraceEnabled()) {
					logger.trace("Added field " + name + " of type " + blField.datatype()
							+ " with value " + value + " to output tuple");
				}
			}
			entryTuples.add(entryTuple);
		}
		tuple.setList(MARKET_LIST_LIST_INSERT_ENTRIES_FIELD, entryTuples);
		sendOutput(marketListSnapshotPort, tuple);
	}

	//Log a warning for a missing output field once (based on its name)
	private HashSet<String> warnedFields = new HashSet<String>(); 
	private void missingOutputFieldWarning(String name, String type) {
		if(warnedFields.contains(name)) {
			return;
		}
		if (logger.isWarnEnabled()) {
			logger.warn("Data field " + name + " of type " + type
					+ " is not defined in output schema. Its values will not be sent in the output");
		}
		warnedFields.add(name);
	}
	/**
	 * Returns null when the schema has no field of that name, so callers skip the element.
	 */
	private Field getField(Schema schema, String name) {
		Field field = null;
		if (schema.hasField(name)) {
			try {
				field = schema.getField(name);
			} catch (TupleException e) {
				// Should never happen since we called Schema.hasField() above
				if (logger.isDebugEnabled()) {
					logger.debug(String.format(
							"Field '%s' not defined in output schema. TupleException trying to get it from output schema: %s",
							name, e.getMessage()), e);
				}
			}
		}
		return field;
	}
	private void invalidDataTypeWarning(Element element, Field field) {
		String name = element.name().toString();
		if(warnedFields.contains(name)) {
			return;
		}
		if (logger.isWarnEnabled()) {
			logger.warn("Value for " + field.getName() + " of type " + element.datatype() + 
					" cannot be converted to data type " + field.getDataType());
		}
		warnedFields.add(name);
	}
	
	//Starts subscriptions specified in the initialSubsriptions property the first time, otherwise restarts saved subscriptions.
	private void startSubscriptions() throws StreamBaseException, IOException {
		// Initial subscriptions are started only on the first open of the subscription service
		// after init or disconnect. Every later open, after a failure or I/O error, restarts the
		// saved subscriptions instead.
		if (! initialSubsLoaded) {
			startInitialSubscriptions();
			initialSubsLoaded = true;
		} else {
			if(savedSubscriptions != null) {
				SubscriptionList subsList = new SubscriptionList();

				//Saved subscriptions are restarted with no user token
				List<SubscriptionInfo> subInfos = new ArrayList<SubscriptionInfo>(savedSubscriptions.values());
				// Saved subscriptions are restarted with no token and with resubscribe false, so
				// no token mapping is recorded and any topic the session still reports as
				// subscribed is left alone.
				createSubscriptionLists(subInfos, subsList, null, null, false);
				subscribe(subsList, null, null, false);
			}
		}
	}

	private void startInitialSubscriptions() throws StreamBaseException, IOException {
		if (initialSubscriptions != null && initialSubscriptions.size() != 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("Initial subscriptions configured are:");
				for (String key : initialSubscriptions.keySet()) {
					logger.debug("\t Topic=[" + key + "] Options=[" + initialSubscriptions.get(key) + "]");
				}
			}
	
			//create the initial subscriptions and store their information in a List
			List<SubscriptionInfo> subInfos = new ArrayList<SubscriptionInfo>();
			for (String key : initialSubscriptions.keySet()) {
				SubscriptionInfo sub = new SubscriptionInfo(key.trim(), initialSubscriptions.get(key), null);
				subInfos.add(sub);
			}
			
			//Process the SubscriptionInfos and then subscribe using the SubscriptionList
			SubscriptionList subsList = new SubscriptionList();
			createSubscriptionLists(subInfos, subsList, null, null, false);
			subscribe(subsList, null, null, false);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("No initial subscriptions configured.");
			}
		}
	}

	// Subscribes to the topics given in the subscription parameters of a command tuple
	void subscribe(Tuple tuple) throws Exception, IOException {
		try {
			if(tuple.isNull(SUBSCRIPTION_PARAMS)) {
				throw new Exception(String.format("No %s were specified", SUBSCRIPTION_PARAMS));
			}

			Tuple paramsTuple = tuple.getTuple(SUBSCRIPTION_PARAMS);

			// The default options are used as given. Only options supplied in the tuple are
			// validated here.
			String options = getDefaultOptions();
			if(paramsTuple.getSchema().hasField(SUBS_OPTIONS_FIELD) && !paramsTuple.isNull(SUBS_OPTIONS_FIELD)) {
				options = paramsTuple.getString(SUBS_OPTIONS_FIELD);
				validateSubscriptionOptions(options);
			}

			String token = null;
			if(paramsTuple.getSchema().hasField(SUBS_TOKEN_FIELD) && !paramsTuple.isNull(SUBS_TOKEN_FIELD)) {
				token = paramsTuple.getString(SUBS_TOKEN_FIELD);
			}

			if(paramsTuple.isNull(SUBS_TOPICS_FIELD)) {
				throw new Exception(String.format("Field %s must be set", SUBS_TOPICS_FIELD));
			}
			List<String> topics = paramsTuple.getList(SUBS_TOPICS_FIELD);
			if(topics.size() == 0) {
				throw new Exception(String.format("At least one topic must be specified", SUBS_TOPICS_FIELD));
			}

			List<SubscriptionInfo> subInfos = new ArrayList<SubscriptionInfo>();
			for (String topic : topics) {
				// Empty topic entries are skipped, and the rest are trimmed.
				if(Util.isEmpty(topic)) {
					continue;
				}
				SubscriptionInfo info = new SubscriptionInfo(topic.trim(), options, null);
				subInfos.add(info);
			}

			SubscriptionList subs = new SubscriptionList();
			SubscriptionList resubs = new SubscriptionList();
			createSubscriptionLists(subInfos, subs, resubs, token, true);
			subscribe(subs, resubs, token, true);
		} catch (NullValueException e) {
			throw new IllegalArgumentException("Topic to subscribe must be specified");
		}
	}

	/**
	 * Creates CorrelationIDs for each subscription and sorts the resulting Subscriptions into
	 * a list of new subscriptions and a list of subscriptions to resubscribe.
	 * @param subInfos the list of subscription information
	 * @param subs the list of Subscriptions not previously subscribed to
	 * @param resubs the list of Subscriptions already subscribed to and that should be resubscribed
	 * @param token the token string to associate with the topics, or null if there is no user token
	 * @param resubscribe whether or not topics already subscribed to should be resubscribed
	 * @throws StreamBaseException
	 */
	private void createSubscriptionLists(List<SubscriptionInfo> subInfos, SubscriptionList subs,
			SubscriptionList resubs, String token, boolean resubscribe) throws StreamBaseException {
		for (SubscriptionInfo subInfo : subInfos) {
			CorrelationID correlationID = createSubscriptionCorrelationID(subInfo.topic, token);
			Subscription sub = null;

			// The display string is built once and kept in the SubscriptionInfo, so saved
			// subscriptions that restart show the same text. Example: topic "IBM US Equity",
			// fields "BID,ASK,EID" and options "interval=5" give "IBM US Equity,
			// fields=BID,ASK,EID, options=interval=5".
			if(subInfo.subscriptionStr == null) {
				subInfo.subscriptionStr = String.format("%s, fields=%s%s", subInfo.topic,
						subscriptionFields, 
						Util.isEmpty(subInfo.options) ? "" : String.format(", options=%s", subInfo.options));
			}
			
			//Create the subscription
			boolean alreadySubscribed;
			try {
				sub = new Subscription(subInfo.topic, subscriptionFields,
						subInfo.options, correlationID);
				alreadySubscribed = false;
			} catch (IllegalArgumentException e) {
				//Can get this error from the Subscription constructor if the options were invalid. If this is the case,
				// just log the error and report via a failure status
				if (logger.isWarnEnabled()) {
					logger.warn("Subscription to topic " + subInfo.subscriptionStr + " failed",
							(logger.isDebugEnabled() ? e : e.getMessage()));
				}
				
				onStatus(StatusType.SUBSCRIPTION, StatusAction.FAILED,
						subInfo.topic, e.getMessage() + ": " + subInfo.subscriptionStr);
				continue;
			}
			try {
				//verify whether we have an active subscription for this CorrelationID
				alreadySubscribed = (session.subscriptionStatus(correlationID) != Session.SubscriptionStatus.UNSUBSCRIBED.intValue());
			} catch (NotFoundException e) {
				//this CorrelationID is not currently subscribed to
			}

			//If this subscription has not already been started, we don't need to put an entry for it into activeSubscriptions
			//If it has already been started we only need to do so if we're going to be resubscribing to it
			if (!alreadySubscribed || (alreadySubscribed && resubscribe)) {
				activeSubscriptions.put(correlationID, subInfo);
			}
			
			if (alreadySubscribed) {
				if(resubscribe) {
					resubs.add(sub);
				}
			} else {
				subs.add(sub);

				//if we reach this point, we haven't already started the subscription
				//so we need to save the token so we know what user requested the subscription
				if(!skipAuthorization() && token != null) {
					userSubscriptions.put(correlationID, new TokenIdentityPair(token, identity));
				}
			}
		}
	}

	/**
	 * Does the actual subscribing/resubscribing if an identity is required and the user has been authorized
	 * @param subs the list of Subscriptions not previously subscribed to
	 * @param resubs the list of Subscriptions already subscribed to and that should be resubscribed
	 * @param token the token string to associate with the topics. If not null, the user must have been authorized
	 * @param resubscribe whether or not topics already subscribed to should be resubscribed
	 * @throws IOException
	 */
	private void subscribe(SubscriptionList subs, SubscriptionList resubs,
			String token, boolean resubscribe) throws IOException {

		// A token that is not authorized stops the whole request before anything is resubscribed
		// or subscribed.
		if (token != null && !isUserAuthorized(token)) {
			String info = String.format("User with token '%s' has not been authorized", token);
			onStatus(StatusType.USER_INPUT, StatusAction.REJECTED, token, info);
			return;
		}

		// Resubscriptions are sent before new subscriptions. Either list may be null or empty.
		if(resubscribe && resubs != null && !resubs.isEmpty()) {
			session.resubscribe(resubs);
		}
		if(subs != null && !subs.isEmpty()) {
			if (skipAuthorization()) {
				session.subscribe(subs);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Subscribing with identity: %s", identity));
				}
				session.subscribe(subs, identity);
			}
		}
	}
	
	// Check subscription options for errors, e.g., that it includes "fields=..."
	private void validateSubscriptionOptions(String options) throws IllegalArgumentException {
		
		// The check is case-insensitive because the fields always come from the output schema.
		// Example: "interval=5" passes and "Fields=BID" is rejected; null or empty options pass.
		if (!Util.isEmpty(options) && options.toLowerCase().indexOf("fields=") != -1) {
			throw new IllegalArgumentException("Fields must be specified in output schema and not in options");
		} 
	}
	
	public void getReferenceData(Tuple tuple) throws Exception, IOException {
		try {
			if(!getEnableReferenceOutputPort()) {
				logger.warn("The reference data output port is not enabled, command ignored");
				onStatus(StatusType.USER_INPUT, StatusAction.REJECTED, null, "The reference data output port is not enabled, command ignored", tuple);
				return;
			}

			if(tuple.isNull(REFERENCE_DATA_PARAMS)) {
				throw new Exception(String.format("No %s were specified", REFERENCE_DATA_PARAMS));
			}

			Tuple paramsTuple = tuple.getTuple(REFERENCE_DATA_PARAMS);
			
			List<String> topics = null;
			if(!paramsTuple.isNull(SECURITIES_FIELD) ) {
				topics = paramsTuple.getList(SECURITIES_FIELD);
			}
			if(topics == null || topics.size() <= 0) {
				throw new Exception(String.format("No %s was specified", SECURITIES_FIELD));
			}

			List<String[]> overrides = new ArrayList<String[]>();
			if(paramsTuple.getSchema().hasField(OVERRIDES_FIELD) && !paramsTuple.isNull(OVERRIDES_FIELD)) {
				List<?> overrideTuples = paramsTuple.getList(OVERRIDES_FIELD);
				for (Object overrideTupleObject : overrideTuples) {
					Tuple overrideTuple = (Tuple) overrideTupleObject;
					overrides.add(new String[] {
							overrideTuple.getString(OVERRIDES_FIELD_ID_FIELD),
							overrideTuple.getString(OVERRIDES_VALUE_FIELD)
						});
				}
			}
			
			getReferenceData(topics, overrides);
		} catch (NullValueException e) {
			throw new IllegalArgumentException("Topic to subscribe must be specified");
		}
	}
	
	// Reference data service
	private void getReferenceData(List<String> topics, List<String[]> overrides) throws IOException {
	
		Service refDataService = session.getService(REFERENCE_DATA_SERVICE);
		Request request = refDataService.createRequest("ReferenceDataRequest");

		// add securities to request
		Element securities = request.getElement("securities");
		for (String topic : topics) {
			securities.appendValue(topic);
		}

		// add fields the user wants to the request
		Element fields = request.getElement("fields");
		// Only the user's reference data fields are requested. Security is added to the output
		// schema and filled from the response, not requested.
		for ( Field field : userReferenceDataOutputSchema.getFields()) {
			String fieldName = field.getName();
			fields.appendValue(fieldName);
		}
		
		Element overridesElement = request.getElement("overrides");
		for (String[] overrideParts : overrides) {
			// Each override becomes one element holding the field ID and its value, in the order
			// given.
			Element overrideElement = overridesElement.appendElement();
			overrideElement.setElement("fieldId", overrideParts[0]);
			overrideElement.setElement("value", overrideParts[1]);
		}
		
		sendRequest(request);
	}

	/**
	 * Requests a snapshot of the market list data for a given ID
	 * @param tuple contains parameters to create the request (corresponds to MARKET_LIST_SNAPSHOT_PARAMS)
	 * @throws Exception if there is an error creating the request
	 * @throws IOException if there is an error sending the request
	 */
	public void getMarketListSnapshot(Tuple tuple) throws Exception, IOException {
		try {
			if(!getEnableMarketListSnapshotOutputPort()) {
				logger.warn("The market list snapshot port is not enabled, command ignored");
				onStatus(StatusType.USER_INPUT, StatusAction.REJECTED, null, "The market list snapshot port is not enabled, command ignored", tuple);
				return;
			}

			if(tuple.isNull(MARKET_LIST_SNAPSHOT_PARAMS)) {
				throw new Exception(String.format("No %s were specified", MARKET_LIST_SNAPSHOT_PARAMS));
			}

			Tuple paramsTuple = tuple.getTuple(MARKET_LIST_SNAPSHOT_PARAMS);
			
			String topic = null;
			if(!paramsTuple.isNull(SUBS_TOPIC_FIELD) ) {
				topic = paramsTuple.getString(SUBS_TOPIC_FIELD).trim();
			}

			if (Util.isEmpty(topic)) {
				throw new Exception(String.format("No %s was specified", SUBS_TOPIC_FIELD));
			}
			
			getMarketListSnapshot(topic);
		} catch (NullValueException e) {
			throw new IllegalArgumentException("Topic to subscribe must be specified");
		}
	}

	/**
	 * Actual code for requesting a snapshot of the market list data for a given ID
	 * @param topic identify the topic to get replace data for
	 * @throws Exception if there is an error creating the request
	 * @throws IOException if there is an error sending the request
	 */
	public void getMarketListSnapshot(String topic) throws Exception, IOException {
		Service mktListService = session.getService(MARKET_LIST_SERVICE);
		Request request = mktListService.createRequest("SnapshotRequest");
		// The list ID is appended to the secids prefix. Example: topic "X" gives
		// "//blp/mktlist/secids/X".
		request.set("security", MARKET_LIST_SECIDS_SERVICE + topic);
		sendRequest(request);
	}

	// CID for the subscription is of this format.  
	private static CorrelationID createSubscriptionCorrelationID(String topic, String token) {
		// The ID is built only from the topic and the token, so subscribe and unsubscribe rebuild
		// the same ID for the same pair, and both calls must format it identically. A null token
		// is formatted as the text "null", so a topic requested with a token and without one gives
		// two separate IDs. Example: topic "IBM US Equity" with no token gives "topic: IBM US
		// Equity, token: token: null".
		return new CorrelationID(String.format("topic: %s, token: token: %s", topic, token));
	}

	// Unsubscribe from subscription lists
	void unsubscribe(Tuple tuple) throws Exception {
		Tuple subscriptionParams = (Tuple) tuple.getField(SUBSCRIPTION_PARAMS);
		if (subscriptionParams == null) {
			throw new Exception(String.format("%s must be specified to unsubscribe", SUBSCRIPTION_PARAMS));
		}

		// A missing token reads as null, which must match how the subscription was created for its
		// ID to be found.
		List<String> topics = (List<String>) subscriptionParams.getField(SUBS_TOPICS_FIELD);
		if (topics == null) {
			throw new Exception("Topics must must not be null to unsubscribe");
		}
		//get the token if it exists (it will be null if no token was sent)
		String token = (String) subscriptionParams.getField(SUBS_TOKEN_FIELD);
		
		SubscriptionList subList = new SubscriptionList();
		for (String topic : topics) {
			CorrelationID correlationID = createSubscriptionCorrelationID(topic, token);
			boolean currentlySubscribed = true;
			try {
				//verify that we have an active subscription for this CorrelationID
				currentlySubscribed = (session.subscriptionStatus(correlationID) != Session.SubscriptionStatus.UNSUBSCRIBED.intValue());
			} catch (NotFoundException e) {
				//this CorrelationID is not currently subscribed to
				currentlySubscribed = false;
			}
			// Topics with no active subscription are logged and skipped. Nothing is sent when none
			// remain.
			if (!currentlySubscribed) {
				logger.info(String.format("There is no active subscription for %s. Ignoring Unsubscribe request for this topic", correlationID));
			} else {
				subList.add(new Subscription(topic, correlationID));
			}
		}
		if (!subList.isEmpty()) {
			session.unsubscribe(subList);
		}
	}
	void listSubscriptions() throws TupleException, StreamBaseException {
		ArrayList<Tuple> tupleList = new ArrayList<Tuple>();
		// One entry is sent per tracked subscription. An empty list is still sent when there are
		// none.
		for (CorrelationID correlationID : activeSubscriptions.keySet()) {
			Tuple tuple = metadataOutListField.getElementType().getSchema().createTuple();
			tuple.setField(metadataOutCorrelationField, correlationID);
			tuple.setField(metadataOutSubscriptionField, activeSubscriptions.get(correlationID).subscriptionStr);
			tupleList.add(tuple);
		}
		Tuple subsOutput = metadataOutputSchema.createTuple();
		subsOutput.setField(metadataOutListField, tupleList);
		sendOutput(METADATA_OUTPUT_PORT, subsOutput);
	}
	
    private void startServices(String serviceName) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Attempting to open service " + serviceName);
		}
		try {
			// The service name itself is the correlation ID, which is how handleServiceStatus
			// learns which service opened. Opening the same name again while a request is pending
			// raises the duplicate exception, which is treated as already requested.
			session.openServiceAsync(serviceName, new CorrelationID(serviceName));
		} catch (DuplicateCorrelationIDException e) {
			logger.info("A request has already been sent to open service: " + serviceName);
			if (logger.isDebugEnabled()) {
				logger.debug("Ignoring duplicate correlation id exception", e);
			}
		}	
	}
    
	private void connectToServer() throws Exception {

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Connecting to %s", serverHostAndPort));
		}

		SessionOptions sOptions = new SessionOptions();
		// Several hosts are separated by ';' and share one port. Example: "hostA;hostB" with port
		// 8194 gives two addresses, auto restart on disconnection and 2 start attempts.
		String[] hosts = serverHost.split(";");
		if (hosts.length > 1) {
			SessionOptions.ServerAddress[] servers = new SessionOptions.ServerAddress[hosts.length];
			for (int i=0; i<hosts.length; i++) {
				servers[i] = new SessionOptions.ServerAddress(hosts[i], serverPort);
			}
			sOptions.setServerAddresses(servers);
			sOptions.setAutoRestartOnDisconnection(true);
			sOptions.setNumStartAttempts(hosts.length);
		} else {
			sOptions.setServerHost(serverHost);
			sOptions.setServerPort(serverPort);
		}
		// Topics without a service use serviceName, and the topic prefix is set only when one is
		// configured.
		sOptions.setDefaultSubscriptionService(serviceName);
		if( ! Util.isEmpty(getDefaultTopicPrefix()) ) {
			sOptions.setDefaultTopicPrefix(getDefaultTopicPrefix());
		}
		sOptions.setMaxEventQueueSize(maxEventQueueSize);
		sOptions.setSlowConsumerWarningHiWaterMark((float)highWaterMark);
		sOptions.setSlowConsumerWarningLoWaterMark((float)lowWaterMark);

		setAuthenticationOptions(sOptions);
		session = new Session(sOptions);

		// The session starts asynchronously. Its status arrives as events read by run through
		// nextEvent.
		session.startAsync();

		if (logger.isTraceEnabled()) {
			logger.trace("session.startAsync done");
		}

		if (isUserAuthorizationSupported()) {
			//Start up any needed authorization service
			try {
				startUserAuthorizer();
			} catch (Exception e) {
				closeConnections(false);
				throw e;
			}
		}

		// connected is set only after startAsync and any user authorizer start without throwing.
		// Otherwise run retries the whole connect on a later pass.
		connected = true;
	}
    
	protected abstract void setAuthenticationOptions(SessionOptions sOptions);
	
	// Called on disconnect, shutdown, session failure or an I/O error. Closes the session to the Bloomberg server
	void closeConnections(boolean keepSubs) {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Stopping current session");
			}
			if (session != null) {
				// The stop is asynchronous, so this call does not wait for the session to end.
				session.stop(AbstractSession.StopOption.ASYNC);
			}
			if(keepSubs) {
				// The active map is copied before it is cleared, so the copy survives the clear
				// below. When keepSubs is false, savedSubscriptions keeps whatever an earlier
				// close stored.
				savedSubscriptions = new HashMap<CorrelationID, BloombergBLPAPIInputAdapter.SubscriptionInfo>(activeSubscriptions);
			}
			activeSubscriptions.clear();
		} catch (InterruptedException e) {
			//Not clear if we can do anything at this point. So just ignore it for now
		}

		connected = false;
	}

    CorrelationID sendRequest(Request request) throws IOException {
    	// Requests carry the identity unless authorization is skipped.
    	if (skipAuthorization()) {
    		return session.sendRequest(request, null);
    	} else {
    		return session.sendRequest(request, identity, null);
    	}
	}
    /*
	 * Handles reading commands in on input port
	 */
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		if (logger.isTraceEnabled()) {
			logger.trace(String.format("In processTuple: %s", tuple.toString(true)));
		}
		commandProcessor.processCommand(tuple);
	}
	
	public void suspend() {
		if (logger.isDebugEnabled()) {
			logger.debug("Suspending");
		}
		onStatus(StatusType.SUSPENDRESUME, StatusAction.SUSPENDING, getFullyQualifiedName(), "Adapter suspending");
	}

	public void suspended() {
		if (logger.isDebugEnabled()) {
			logger.debug("Suspended");
		}
	}

	public void resume() throws StreamBaseException {
		if (logger.isDebugEnabled()) {
			logger.debug("Resuming");
		}
	}

	private boolean firstResume = true;
	public void resumed() {
		if (logger.isDebugEnabled()) {
			logger.debug("Resumed");
		}
		// Only send the resume when it's not the resume that happens during initial application startup
		if (!firstResume) {
			onStatus(StatusType.SUSPENDRESUME, StatusAction.RESUMED, getFullyQualifiedName(), "Adapter resumed");
		}
		firstResume = false;
	}

	public void shutdown() {
		if (logger.isDebugEnabled()) {
			logger.debug("Shutting down");
		}
		// The flag is set first so that failure messages during the close are logged at info level
		// and not sent as status.
		shuttingDown = true;
		closeConnections(false);
	}

	Schema getMetadataOutputSchema() {
		return metadataOutputSchema;
	}

	FieldsAPIProcessor getFieldsAPIProcessor() {
		return fieldsAPIProcessor;
	}

	Service getAPIAuthService() {
		return apiAuthService;
	}

	Session getSession() {
		return session;
	}

	Identity getIdentity() {
		return identity;
	}
	
	public void setIdentity(Identity identity) {
		this.identity = identity;
	}
	/*************************************************************************************/
	/********************************  Getters/Setters  **********************************/
	/*************************************************************************************/

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String host) {
        this.serverHost = host;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int port) {
        this.serverPort = port;
    }

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String name) {
		this.serviceName = name;
	}

	public String getDefaultTopicPrefix() {
		return defaultTopicPrefix;
	}

	public void setDefaultTopicPrefix(String defaultTopicPrefix) {
		this.defaultTopicPrefix = defaultTopicPrefix;
	}

    public String getDefaultOptions() {
        return defaultOptions;
    }

    public void setDefaultOptions(String defaultOptions) {
        this.defaultOptions = defaultOptions;
    }

    public boolean getConnectOnStartup() {
        return connectOnStartup;
    }

    public void setConnectOnStartup(boolean connect) {
        this.connectOnStartup = connect;
    }

    public boolean getEnableCmdInput() {
        return enableCmdInput;
    }

    public void setEnableCmdInput(boolean enable) {
        this.enableCmdInput = enable;
    }
    
    public boolean getEnableReferenceOutputPort() {
        return enableReferenceOutputPort;
    }

    public void setEnableReferenceOutputPort(boolean enable) {
        this.enableReferenceOutputPort = enable;
    }

    public boolean getEnableMarketListSnapshotOutputPort() {
        return enableMarketListSnapshotOutputPort;
    }

    public void setEnableMarketListSnapshotOutputPort(boolean enable) {
        this.enableMarketListSnapshotOutputPort = enable;
    }

    public boolean isLogMissingOutputFields() {
		return logMissingOutputFields;
	}

	public void setLogMissingOutputFields(boolean log) {
		this.logMissingOutputFields = log;
	}

	public Operator.LogLevel getLogLevel() {
		return this.logLevel;
	}

	public void setLogLevel(Operator.LogLevel level) {
		this.logLevel = level;
	}

	public Map<String, String> getInitialSubscriptions() {
        return initialSubscriptions;
    }

    public void setInitialSubscriptions(Map<String, String> subscriptions) {
        // The map is copied, so later changes to the caller's map have no effect.
        this.initialSubscriptions = new HashMap<String, String>(subscriptions);
    }

    public Schema getOutputSchema() {
        return userOutputSchema;
    }

    public void setOutputSchema(Schema schema) {
        this.userOutputSchema = schema;
    }

    public Schema getReferenceDataOutputSchema() {
        return userReferenceDataOutputSchema;
    }

    public void setReferenceDataOutputSchema(Schema schema) {
        this.userReferenceDataOutputSchema = schema;
    }

    public int getMaxEventQueueSize() {
        return maxEventQueueSize;
    }

    public void setMaxEventQueueSize(int val) {
        this.maxEventQueueSize = val;
    }

    public double getHighWaterMark() {
        return highWaterMark;
    }

    public void setHighWaterMark(double val) {
        this.highWaterMark = val;
    }

    public double getLowWaterMark() {
        return lowWaterMark;
    }

    public void setLowWaterMark(double val) {
        this.lowWaterMark = val;
    }

	protected static String getMessageString(Object message) {
		String s = message == null ? "" : message.toString();
		return removeNewLines(s);
	}

	protected static String removeNewLines(String s) {
		// Each newline and the whitespace after it becomes one space, and carriage returns are
		// dropped. Example: "a\n   b\r" gives "a b".
		return s.replaceAll("\n\\s*", " ").replace("\r", "");
	}
}
