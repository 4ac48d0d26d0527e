package com.melnodor.sb.adapter.common.status;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter output status port helper class.
 */
public class StatusPort implements IStatusPort {
	public static final String FIELDNAME_STATUS = "Status";
	public static final String FIELDNAME_TIME = "Time";
	public static final String FIELDNAME_INFO = "Info";
	public static final String FIELDNAME_INFO_NAME = "Name";
	public static final String FIELDNAME_INFO_VALUE = "Value";

	private int portNumber;
	private Operator operator;
	private boolean lowerCase = false;
	private Schema schema;
	private Schema nameValueSchema;
	private Logger logger;

	/**
	 * Constructs a StatusPort instance.  Note that port and operator are null,
	 * so no actual status message will be sent upstream.  Status messages will only
	 * be logged in this case.
	 */
	public StatusPort() {
		// Port -1 and a null operator make this instance log-only; onStatus never sends a tuple.
		this(-1, null, false, null);
	}

	/** 
	 * Constructs a StatusPort instance.  Note that port and operator are null,
	 * so no actual status message will be sent upstream.  Status messages will only
	 * be logged in this case.
	 * @param lowerCase - Determines if the schema fields are lowercase.
	 */
	public StatusPort(boolean lowerCase) {
		this(-1, null, lowerCase, null);
	}

	/**
	 * Constructs a StatusPort instance.  
	 * @param portNumber - Port number
	 * @param operator - Operator instance
	 */
	public StatusPort(int portNumber
			, Operator operator) {
		this(portNumber, operator, false, null);
	}

	/**
	 * Constructs a StatusPort instance.
	 * @param portNumber - Port number
	 * @param operator - Operator instance
	 * @param logger - Logger instance; null is also allowed
	 */
	public StatusPort(int portNumber
                , Operator operator
                , Logger logger) {
	    this(portNumber, operator, false, logger);
	}
	   
	/**
	 * Constructs a StatusPort instance.  
	 * @param portNumber - Port number
	 * @param operator - Operator instance
	 * @param lowerCase - Determines if the schema fields are lowercase.
	 * @param logger - Logger instance; null is also allowed
	 */
	public StatusPort(int portNumber
			, Operator operator
			, boolean lowerCase
			, Logger logger) {
		// lowerCase must be assigned before either schema is built, because getCaseFieldName reads
		// it. The name/value schema must also exist before the port schema, which nests it.
		this.portNumber = portNumber;
		this.operator = operator;
		this.lowerCase = lowerCase;
		// Create name / value schema
		this.nameValueSchema = createNameValueSchema();
		// Create schema
		this.schema = createSchema(this.nameValueSchema);
		// Set logger
		setLogger(logger);
	}

	/**
	 * Get the adapter's output port number.
	 * @return Output port number.
	 */
	 @Override
	public int getPortNumber() {
		return portNumber;
	}

	 /**
	 * Gets the port's parent operator instance.
	 * @return Operator instance.
	 */
	@Override
	public Operator getOperator() {
		return operator;
	}
	
	/* Gets or sets the schema.
	 */
	@Override
	public Schema getSchema() {
		return schema;
	}
	@Override
	public void setSchema(Schema sch) {
		// onStatus still sets fields by the fixed Status/Time/Info names and builds Info entries
		// from the name/value schema. A replacement schema must therefore contain compatible
		// fields under those names.
		schema = sch;
	}

	/**
	 * Gets the status port's logger
	 * @return Logger instance
	 */
	@Override
	public Logger getLogger() {
		return logger;
	}
	
	/**
	 * Sets the status port's logger
	 * @param logger Logger instance; null to use default logger.
	 */
	public void setLogger(Logger logger) {
		if (logger == null) {
		    // Use default logger
		    this.logger = LoggerFactory.getLogger(StatusPort.class);
		} else {
		    this.logger = logger;
		}
	}
	
	/**
	 * Gets case-specific field name.
	 * @param fieldName - Field name
	 * @return Case-specific field name
	 */
	private String getCaseFieldName(String fieldName) {
		// toLowerCase() uses the default locale.
		return this.lowerCase ? fieldName.toLowerCase() : fieldName;
	}

	/**
	 * Create Name / Value sub-schema.
	 * @return Name / Value sub-schema
	 */
	private Schema createNameValueSchema() {
		return new Schema(
				""
				, new Schema.Field(getCaseFieldName(FIELDNAME_INFO_NAME), CompleteDataType.forString())
				, new Schema.Field(getCaseFieldName(FIELDNAME_INFO_VALUE), CompleteDataType.forString())
				);
	}

	/** 
	 * Create port's schema.
	 * @param nameValueSchema - Name / Value sub-schema
	 * @return Port's schema
	 */
	private Schema createSchema(Schema nameValueSchema) {
		return new Schema(
				""
				, new Schema.Field(getCaseFieldName(FIELDNAME_STATUS), CompleteDataType.forString())
				, new Schema.Field(getCaseFieldName(FIELDNAME_TIME), CompleteDataType.forTimestamp())
				, new Schema.Field(getCaseFieldName(FIELDNAME_INFO),
						CompleteDataType.forList(CompleteDataType.forTuple(nameValueSchema)))
				);
	}

	/**
	 * Sends a status message to the status port without generating a log message
	 * with specified message information.  The notification is sent synchronously
	 * (i.e., will block until data is accepted into the StreamBase queue).
	 * @param status - Status message
	 * @param info - Message information (nameValueList: name/value pairs)
	 * @return Tuple that was output
	 */
	@Override
	public Tuple onStatus(String status
			, String... info) {
		// LogLevel.OFF suppresses logging entirely; no log message is built.
		return onStatus(Operator.LogLevel.OFF, status, info);
	}

	/**
	 * Sends a status message to the status port without generating a log message
	 * with specified message information.
	 * @param async - Flag that determines if notification is async or not.
	 * @param status - Status message
	 * @param info - Message information (nameValueList: name/value pairs).
	 * @return Tuple that was output
	 */
	@Override
	public Tuple onStatus(boolean async
			, String status
			, String... info) {
		return onStatus(Operator.LogLevel.OFF, async, null, status, info);
	}
	
	/**
	 * Sends a status message to the status port with specified message information and
	 * logs the message using the specified log level.  The notification is sent 
	 * synchronously (i.e., will block until data is accepted into the StreamBase queue).
	 * @param logLevel - StreamBase log level
	 * @param status - Status message
	 * @param info - Message information (nameValueList: name/value pairs).
	 * @return Tuple that was output
	 */
	@Override
	public Tuple onStatus(Operator.LogLevel logLevel
			, String status
			, String... info) {
		return onStatus(logLevel, null, status, info);
	}

	/**
	 * Sends a status message to the status port with specified message information and
	 * logs the message using the specified log level.  The notification is sent 
	 * synchronously (i.e., will block until data is accepted into the StreamBase queue).
	 * @param logLevel StreamBase log level.
     * @param exception - Exception instance (can be <code>null</code>)
     * @param status - Status message.
	 * @param info - Message information (nameValueList: name/value pairs).
	 * @return Tuple that was output.
	 */
	@Override
    public Tuple onStatus(Operator.LogLevel logLevel
            , Exception exception
            , String status
            , String... info) {
	    return onStatus(logLevel, false, exception, status, info);
	}
	
    /**
     * Sends a status message to the status port with specified message information and
     * logs the message using the specified log level.
     * @param logLevel - StreamBase log level
     * @param async - Flag that determines if notification is asynchronous or not.
     * @param exception - Exception instance (can be <code>null</code>)
     * @param status - Status message
     * @param info - Message information (nameValueList: name/value pairs).
     * @return Tuple that was output.
     */
	@Override
	public Tuple onStatus(Operator.LogLevel logLevel
	        , boolean async
			, Exception exception
			, String status
			, String... info) {
		try {
            // The list is built only when logging. A null list later means no log message is
            // produced.
            List<NameValuePair> infoList = (logLevel != Operator.LogLevel.OFF) ? new ArrayList<NameValuePair>() : null;
			
			// Create tuple
			Tuple tuple = schema.createTuple();
			
			// Set status and time
			tuple.setString(getCaseFieldName(FIELDNAME_STATUS), status);
			tuple.setTimestamp(getCaseFieldName(FIELDNAME_TIME), Timestamp.now());
			
			// Process info, if provided
			if ((info != null) 
					&& (info.length > 0)) {
				// Create info list
				List<Tuple> infoTuples = new ArrayList<Tuple>();
				// Process name / value pairs
				Tuple infoTuple = null;
				NameValuePair nameValuePair = null;
				int pos = 0;
				for (String nameValue : info) {
					// True for even positions, so even positions are names and odd positions are
					// values. For example, ("command", "start", "message") gives two Info tuples,
					// and the second is given no Value.
					if (((pos + 1) % 2) == 1) {
						if (infoList != null) {
						    nameValuePair = new NameValuePair(nameValue);
						    infoList.add(nameValuePair);
						}
						// Assume a new name / value pair
						infoTuple = nameValueSchema.createTuple();
						infoTuple.setString(getCaseFieldName(FIELDNAME_INFO_NAME), nameValue);
						infoTuples.add(infoTuple);
					} else {
		                // nameValuePair is null when not logging, because no pairs are collected.
		                if (nameValuePair != null) {
		                    nameValuePair.setValue(nameValue);
		                }						
						// infoTuple is non-null here, since every odd position follows an even one
						// that created it.
						infoTuple.setString(getCaseFieldName(FIELDNAME_INFO_VALUE), nameValue);
					}
					pos++;
				}
				// Set the info field
				tuple.setList(getCaseFieldName(FIELDNAME_INFO), infoTuples);
			}
			
			// Output status message tuple, if port >= 0 and an operator is set
			if ((portNumber >= 0)
					&& (operator != null)) {
			    // The tuple is sent only when a real port and an operator are present; otherwise
			    // the tuple is still returned.
			    if (async) {
			        operator.sendOutputAsync(portNumber, tuple);
			    } else {
			        operator.sendOutput(portNumber, tuple);
			    }
			}
			   
			// Joins the pairs with commas. For example, "Status: Test Info: [command:
			// start],[message: test message]". String.join needs CharSequence elements, which is
			// why NameValuePair implements CharSequence.
			String logMessage = ((infoList != null)
			    ? String.format("Status: %s%s",
			        status
			        , ((infoList.size() > 0) ? String.format(" Info: %s", String.join(",", infoList)) : ""))
			    : null);
			
			if (logMessage != null) {
			    switch (logLevel) {
		            case DEBUG: {
	                    if (logger.isDebugEnabled()) {
	                        logger.debug(logMessage);
	                    }
	                    break;
		            }
		            case ERROR: {
	                    if (logger.isErrorEnabled()) {
	                        // Only the ERROR level passes the exception to the logger; other
	                        // levels drop it.
	                        logger.error(logMessage, exception);
	                    }
	                    break;
		            }
		            case INFO: {
	                    if (logger.isInfoEnabled()) {
	                        logger.info(logMessage);
	                    }
	                    break;
		            }
		            case ALL: 
		            {
                        // ALL logs at trace level without checking isTraceEnabled.
                        logger.trace(logMessage);
                        break;
		            }
		            case TRACE: {
	                    if (logger.isTraceEnabled()) {
	                        logger.trace(logMessage);
	                    }
	                    break;
		            }
		            case WARN: {
	                    if (logger.isWarnEnabled()) {
	                        logger.warn(logMessage);
	                    }
	                    break;
		            }
		            // OFF never reaches here because logMessage is null. Any other level is not
		            // logged.
		            default:
		                break;
			    }
			}
			
			return tuple;
		} catch (StreamBaseException sbe) {
			// Log error message
			logger.error("Error sending status: " + sbe.getMessage(), sbe);
			// Callers must handle a null return when building or sending the tuple fails.
			return null;
		}
	}

    /**
     * Class used to represent a name / value pair.
     */
    class NameValuePair implements CharSequence {
	    /**
	     * Defaults of "" make a name without a value render as "[name: ]".
	     */
	    private String name = "";
        private String value = "";
	    private String output = "";
	    
	    public NameValuePair(String name) {
	        setName(name);
	        setOutput();
	    }
	    
	   public String getName() {
	       return name;
	   }
	   
	   public void setName(String name) {
	       this.name = name;
	       setOutput();
	   }
	   
	   public String getValue() {
	       return value;
	   }
	   
       public void setValue(String value) {
           this.value = value;
           setOutput();
       }
	   
	   /**
	    * The formatted text is cached and rebuilt by every setter, so the CharSequence methods
	    * always reflect the current name and value.
	    */
	   private void setOutput() {
	       output = String.format("[%s: %s]", getName(), getValue());
	   }
	   
	   @Override
	   public String toString() {
	       return output;
	   }

       @Override
       public char charAt(int index) {
           return output.charAt(index);
       }

       @Override
       public int length() {
           return output.length();
       }

       @Override
       public CharSequence subSequence(int start, int end) {
           return output.subSequence(start, end);
       }
    }

    /**
	 * Main method
	 * <p><i>FOR TESTING ONLY.</i></p>
	 * @param args
	 */
	public static void main(String[] args) {
		Tuple tuple;
		StatusPort statusPort = new StatusPort();
		tuple = statusPort.onStatus("Test", "command", "start", "message", "test message");
		System.out.println("Tuple: " + tuple.toString(true));
		// Odd count: the last name has no value.
		tuple = statusPort.onStatus("Test", "command", "start", "message");
		System.out.println("Tuple: " + tuple.toString(true));
		tuple = statusPort.onStatus("Test");
		System.out.println("Tuple: " + tuple.toString(true));
		statusPort = new StatusPort(true);
		tuple = statusPort.onStatus("Test", "command", "start", "message", "test message");
		System.out.println("Tuple: " + tuple.toString(true));
		
        System.out.println("\r\n----- Now with Logger -----\r\n");
		statusPort = new StatusPort();
		tuple = statusPort.onStatus(Operator.LogLevel.INFO, "Test", "command", "start", "message", "test message");
		System.out.println("Tuple: " + tuple.toString(true));
		tuple = statusPort.onStatus(Operator.LogLevel.INFO, "Test", "command", "start", "message");
		System.out.println("Tuple: " + tuple.toString(true));
		tuple = statusPort.onStatus(Operator.LogLevel.INFO, "Test");
		System.out.println("Tuple: " + tuple.toString(true));
		statusPort = new StatusPort(true);
		tuple = statusPort.onStatus(Operator.LogLevel.INFO, "Test", "command", "start", "message", "test message");
		System.out.println("Tuple: " + tuple.toString(true));
	}
}
