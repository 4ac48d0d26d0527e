/*
 * Publishes each tuple from the single input port to an Amazon Kinesis stream, and reports
 * failures as tuples on the single output port. typecheck checks the input schema and records
 * which optional key fields it has. init builds an async Kinesis client and, when buffered
 * publishing is on, a Kinesis Producer Library producer. processTuple sends each tuple through one
 * of them, and shutdown flushes and closes both. The extract helpers take the partition key,
 * explicit hash key and sequence number from the tuple first and fall back to the parameters.
 * sendControlStatus wraps a failing input tuple in an error status tuple.
 */
package com.melnodor.sb.adapter.kinesis;

import com.amazonaws.services.kinesis.producer.KinesisProducer;
import com.amazonaws.services.kinesis.producer.KinesisProducerConfiguration;
import com.amazonaws.services.kinesis.producer.UserRecord;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kinesis.KinesisAsyncClient;
import software.amazon.awssdk.services.kinesis.model.PutRecordRequest;
import software.amazon.awssdk.services.kinesis.model.PutRecordResponse;
import software.amazon.kinesis.common.KinesisClientUtil;

public class KinesisProducerAdapter extends Operator implements Parameterizable {
	
	public static final long serialVersionUID = 1591044032299L;
    private Logger logger;
    private LogLevel logLevel = LogLevel.INFO;
    ///////////////////////////////////////////////////////////////////////
    // the operator parameter
    private final String				CONST_AWS_REGION_US_EAST_1		    = "us-east-1";
	/**
	 * Sent unchanged as the target stream of every record; the constructor starts it at an empty
	 * string rather than null.
	 */
	private String streamName;								// Kinesis stream name
	private String regionName											= CONST_AWS_REGION_US_EAST_1;	// AWS region (eg: us-east-1, etc.)
	private String partitionKey;
	private String	explicitHashKey;
	private boolean buffered											= false;		// whether to publish using single publish (false) or buffered publish (true)
	private int bufferCount 											= 500; 			// how many tuples to hold before doing a network write
	private long flushInterval 											= 100; 			// wait upto this number of milliseconds before a network write
	/**
	 * Null unless set. init only applies threadPoolSize when this is THREAD_MODEL_POOLED, so null
	 * and PER_REQUEST both leave the producer library's own thread setting in place.
	 */
	private THREAD_MODEL threadingModel;
	/**
	 * Zero, the default, means no pool size is passed to the producer configuration, even in the
	 * pooled model.
	 */
	private int threadPoolSize;
	
    ///////////////////////////////////////////////////////////////////////
    // operator info
    private String displayName											= "TIBCO Streaming Producer Adapter for Amazon Kinesis";
    private String shortDisplayName 									= "Kinesis Producer Adapter";
    
    ///////////////////////////////////////////////////////////////////////
    // Runtime data members
    private Schema statusOutputSchema;
	private Region region;
    /**
     * Created by init in both modes and closed by shutdown; singlePublish sends every tuple
     * through it when buffered is false.
     */
    private KinesisAsyncClient kinesisClient;
    /**
     * Built only when buffered is true and stays null otherwise, so bufferedPublishUsingKPL
     * depends on init having run with buffered set.
     */
    private KinesisProducer kinesisProducer;
    
   
    ///////////////////////////////////////////////////////////////////////
    // data schema related
    private final String			FIELD_DATA							 = "data";
	private final String			FIELD_PARTITION_KEY					 = "partitionKey";
	private final String			FIELD_EXPLICIT_HASH_KEY				 = "explictHashKey";
	private final String            FIELD_SEQUENCE_NUMBER_FOR_ORDERING   = "sequenceNumberForOrdering";
	/**
	 * Set by typecheck from the input schema and read for every tuple, so the extract helpers call
	 * getString only on fields the schema really has.
	 */
	private boolean					hasPatitionKeyFieldInInTupleSchema   = false;
	private boolean					hasExplicitHashFieldIInTupleSchema   = false;
	private boolean                 hasSequenceNumberFieldInTupleSchema  = false;
	
	/**
	 * Input and output are both port 0, because the operator has exactly one of each, as
	 * setPortHints(1, 1) declares.
	 */
	public final static int 		DATA_INPUT_PORT					= 0;
    public static final int		    STATUS_OUTPUT_PORT				= 0;
	private static final String		STATUS_ERROR					= "error";

    /**
     * The possible values for the "Threading Model" parameter
     */
	public enum THREAD_MODEL {
		THREAD_MODEL_POOLED("POOLED"),
		THREAD_MODEL_PER_REQUEST("PER_REQUEST");
		
		private final String description;
		private THREAD_MODEL(String d) { description = d; }
		public String getDescription() { return description; }
		public String toString() { return description; }
	}

    public KinesisProducerAdapter()
    {
        setPortHints(1, 1);
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
        // init these with empty strings to avoid NPEs before the parameters are set
        setStreamName("");
        setPartitionKey("");
        setExplicitHashKey("");
    }

    @Override
    public void typecheck() throws TypecheckException {
    	{
    		// The input schema is checked against SchemaHelper's single data schema, with data
    		// named separately and the two key fields listed as optional.
    		Set<String> dataOptionalFields = new HashSet<>();
    		dataOptionalFields.add(this.FIELD_PARTITION_KEY);
    		dataOptionalFields.add(this.FIELD_EXPLICIT_HASH_KEY);
    		AdapterUtil.validateSchema(this, SchemaHelper.createSingleDataSchema(), getInputSchema(DATA_INPUT_PORT), true, this.DATA_INPUT_PORT
    				, FIELD_DATA, dataOptionalFields, false, null);
    	}

    	{
    		// the schema for the output.
    		final Schema dataSchema = getInputSchema(DATA_INPUT_PORT);
    		// Caching the three flags here means processTuple never inspects the schema; if the
    		// input schema changes, typecheck must run again before the flags match it.
    		hasPatitionKeyFieldInInTupleSchema = dataSchema.hasField(FIELD_PARTITION_KEY);
    		hasExplicitHashFieldIInTupleSchema = dataSchema.hasField(FIELD_EXPLICIT_HASH_KEY);
    		hasSequenceNumberFieldInTupleSchema = dataSchema.hasField(FIELD_SEQUENCE_NUMBER_FOR_ORDERING);
    		// The status schema embeds the whole input schema as its inputTuple field, so an error
    		// tuple can carry the tuple that failed.
    		setOutputSchema(STATUS_OUTPUT_PORT, SchemaHelper.createProducerStatusSchema(dataSchema));
    	}
	}
    
    /**
     * Uses the parameters and the output schema that typecheck set, so both must be in place
     * before this runs.
     */
    public void init() throws StreamBaseException
    {
        super.init();
        logger = LoggerFactory.getLogger(KinesisProducerAdapter.class);
        

        ///////////////////////////////////////////////////////////////////
        // create the clients and pre-construct the output schema
        {
        	this.region = Region.of(this.getRegionName().trim());
        	// The KCL helper builds the async client from this builder. It is created in both
        	// modes, though only singlePublish sends through it.
        	kinesisClient = KinesisClientUtil.createKinesisAsyncClient(KinesisAsyncClient.builder()
        			.region(this.region));
        	if (buffered) {
        		// Maps the parameters onto the producer library: flushInterval is the longest time
        		// a record may wait in the buffer, and bufferCount is the most records per
        		// collected request. With aggregation off, each tuple becomes its own Kinesis
        		// record. With the defaults, a request goes out once 500 records are waiting or
        		// the oldest has waited 100 ms.
        		KinesisProducerConfiguration config = new KinesisProducerConfiguration()
        				.setRecordMaxBufferedTime(flushInterval)
        				.setCollectionMaxCount(bufferCount)
        				.setAggregationEnabled(false)
        				.setRegion(this.getRegionName().trim());
        		if (threadingModel == KinesisProducerAdapter.THREAD_MODEL.THREAD_MODEL_POOLED && threadPoolSize != 0) {
        			config.setThreadPoolSize(threadPoolSize);
        		}
        		// The endpoint setting the AWS SDK clients read (-Daws.endpointUrl or AWS_ENDPOINT_URL) points the
        		// library's Kinesis, CloudWatch and STS calls there too. The library always speaks TLS, so an
        		// http:// endpoint (one on this machine) is not certificate-checked.
        		String endpointUrl = System.getProperty("aws.endpointUrl", System.getenv("AWS_ENDPOINT_URL"));
        		if (endpointUrl != null && !endpointUrl.trim().isEmpty()) {
        			URI endpoint = URI.create(endpointUrl.trim());
        			int port = endpoint.getPort() != -1 ? endpoint.getPort() : 443;
        			config.setKinesisEndpoint(endpoint.getHost()).setKinesisPort(port)
        					.setCloudwatchEndpoint(endpoint.getHost()).setCloudwatchPort(port)
        					.setStsEndpoint(endpoint.getHost()).setStsPort(port)
        					.setVerifyCertificate(!"http".equals(endpoint.getScheme()));
        		}
        		kinesisProducer = new KinesisProducer(config);
        	}
        	this.statusOutputSchema        = getRuntimeOutputSchema(STATUS_OUTPUT_PORT);
        }
    }
    
    /**
     * Flushes before destroying, so records still waiting in the producer buffer are sent rather
     * than dropped. Nulling each field means a second call does nothing beyond super.shutdown().
     */
    public void shutdown()
    {
        if (kinesisProducer != null) {
        	kinesisProducer.flushSync();
        	kinesisProducer.destroy();
        	kinesisProducer = null;
        }
        if (kinesisClient != null) {
        	kinesisClient.close();
        	kinesisClient = null;
        }
        super.shutdown();
    }
    
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
    {
        if( inputPort != DATA_INPUT_PORT ) return;
        // The buffered flag picks the path for each tuple, but the producer exists only if the
        // flag was true when init ran.
        if (buffered) {
        	bufferedPublishUsingKPL(tuple);
        } else {
        	singlePublish(tuple);
        }
    }
    
    /**
     * Adds the record to the producer's buffer and returns without waiting for the send. Only a
     * TupleException raised while building the record produces an error status here.
     */
    private void bufferedPublishUsingKPL(Tuple tuple) {
    	UserRecord record = new UserRecord();
    	try {
        	// Keys are resolved before the data. An absent key leaves that record field unset,
        	// though extractPartitionKey always supplies a value.
        	extractExplicitHashKey(tuple).ifPresent(hk -> record.setExplicitHashKey(hk));
        	extractPartitionKey(tuple).ifPresent(pk -> record.setPartitionKey(pk));
			record.setData(tuple.getBlobBuffer(FIELD_DATA).view());
        	record.setStreamName(this.streamName);
        	kinesisProducer.addUserRecord(record);
    	} catch(TupleException e) {
			sendControlStatus(STATUS_ERROR, e.getMessage(), tuple);
    	}

	}
	/**
	 * Waits on the put future, so each tuple completes its round trip before processTuple returns.
	 * Any exception, including a failed put wrapped by get(), becomes an error status tuple
	 * carrying the exception's message.
	 */
	private void singlePublish(Tuple tuple) {
		try {
			PutRecordRequest.Builder builder = PutRecordRequest.builder();
			extractExplicitHashKey(tuple).ifPresent(hk -> builder.explicitHashKey(hk));
			extractPartitionKey(tuple).ifPresent(pk -> builder.partitionKey(pk));
			// The sequence number for ordering comes only from the tuple; unlike the two keys, it
			// has no parameter fallback.
			extractSequenceNumber(tuple).ifPresent( sn -> builder.sequenceNumberForOrdering(sn));;
			
			builder.streamName(streamName)
					.data(SdkBytes.fromByteBuffer(tuple.getBlobBuffer(FIELD_DATA).view()));
			PutRecordRequest request = builder.build();
			CompletableFuture<PutRecordResponse> response = kinesisClient.putRecord(request);
			response.get();
		} catch (Exception e) {
			sendControlStatus(STATUS_ERROR, e.getMessage(), tuple);
		}
	}
    
	/**
	 * Returns the tuple's explictHashKey when the schema has it and it is not blank; otherwise the
	 * explicitHashKey parameter if that is not blank; otherwise empty. Blank is tested after trim,
	 * but a non-blank value is returned untrimmed, so " 42 " is sent as " 42 ".
	 */
	private Optional<String> extractExplicitHashKey(final Tuple inTuple) throws NullValueException, TupleException {
		Optional<String> opt = Optional.ofNullable(null);
		if (hasExplicitHashFieldIInTupleSchema) {
			opt = Optional.ofNullable(inTuple.getString(FIELD_EXPLICIT_HASH_KEY)).filter(s -> ! s.trim().isEmpty());
		}
		if (opt.isEmpty())
			opt = Optional.ofNullable(this.getExplicitHashKey()).filter(s -> !s.trim().isEmpty());

		return opt;
	}
	/**
	 * Uses the same order as the hash key, tuple field then parameter. The final fallback is a
	 * random alphabetic string, so the result is never empty and records without a key land on
	 * shards at random.
	 */
	private Optional<String> extractPartitionKey(final Tuple inTuple) throws NullValueException, TupleException {
		Optional<String> opt = Optional.ofNullable(null);
		if (hasPatitionKeyFieldInInTupleSchema) {
			opt = Optional.ofNullable(inTuple.getString(FIELD_PARTITION_KEY)).filter(s -> !s.trim().isEmpty());
		}
		if (opt.isEmpty())
			opt = Optional.ofNullable(this.getPartitionKey()).filter(s -> !s.trim().isEmpty());
		if (opt.isEmpty()) {
			// randomAlphabetic's lower bound is 5 and its upper bound of 20 is exclusive, giving 5
			// to 19 letters, so the blank filter never removes this value.
			opt = Optional.ofNullable(RandomStringUtils.randomAlphabetic(5, 20)).filter(s -> !s.trim().isEmpty());
		}
		return opt;
	}

	private Optional<String> extractSequenceNumber(final Tuple inTuple) throws NullValueException, TupleException {
		if (hasSequenceNumberFieldInTupleSchema) {
			return Optional.ofNullable(inTuple.getString(FIELD_SEQUENCE_NUMBER_FOR_ORDERING)).filter(s -> !s.trim().isEmpty());
		}
		return Optional.ofNullable(null);
	}
	/**
	 * Leaves message unset when msg is null, which getMessage() can return, and leaves inputTuple
	 * unset when no input tuple is given. A StreamBaseException while sending is logged rather
	 * than thrown back to the publishing path.
	 */
	public void sendControlStatus(String status, String msg, Tuple inTuple) {
		final Tuple statusTuple = statusOutputSchema.createTuple();
		try {
			statusTuple.setString( SchemaHelper.FIELD_STATUS, status );
			if (msg != null) {
				statusTuple.setString(SchemaHelper.FIELD_MESSAGE, msg );
			}
			if (inTuple != null) {
				statusTuple.setTuple(SchemaHelper.FIELD_INPUT_TUPLE, inTuple );
			}
			sendOutput( STATUS_OUTPUT_PORT, statusTuple );
		} catch (StreamBaseException e) {
			logger.error("Error sending status", e);
		}
	}
    
    /**
     * Offers as the suggested input the same single data schema that typecheck validates against.
     */
    @Override
    public Schema[] getProposedInputSchemas(String mainName)
    {
    	return new Schema[] { SchemaHelper.createSingleDataSchema() };
    }

    
    /**
     * Icons are loaded relative to this class's package; any other icon kind gets null.
     */
    public URL getIconResource(IconKind iconType)
    {
        switch( iconType ) {
        
        case CANVAS_OVERLAY_ICON: return getClass().getResource("AWS_Kinesis_48.png");
        case PALETTE_ICON_LARGE: return getClass().getResource("AWS_Kinesis_32.png");
        case PALETTE_ICON_SMALL: return getClass().getResource("AWS_Kinesis_16.png");
        default: return null;
        }
    }

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	public String getStreamName() {
		return streamName;
	}
	public void setRegionName(String regionName) {
		// Trims on the way in, so a null argument throws NullPointerException; init trims the
		// value again before use.
		this.regionName = regionName.trim();
	}
	public String getRegionName() {
		return regionName;
	}
	public void setPartitionKey(String partitionKey) {
		this.partitionKey = partitionKey;
	}
	public String getPartitionKey() {
		return this.partitionKey;
	}
	public void setExplicitHashKey(String explicitHashKey) {
		this.explicitHashKey = explicitHashKey;
	}
	public String getExplicitHashKey() {
		return this.explicitHashKey;
	}
	public boolean isBuffered() {
		return this.buffered;
	}
	public void setBuffered(boolean buffered) {
		this.buffered = buffered;
	}
	public int getBufferCount() {
		return this.bufferCount;
	}
	public void setBufferCount(int bufferCount) {
		this.bufferCount = bufferCount;
	}
	public long getFlushInterval() {
		return this.flushInterval;
	}
	public void setFlushInterval(long flushInterval) {
		this.flushInterval = flushInterval;
	}
	/**
	 * Each shouldEnable method returns the buffered flag. This matches init, which reads the
	 * threading, pool, buffer and flush settings only when buffered is true.
	 */
	public boolean shouldEnableThreadingModel() {
		return this.buffered ? true : false; 
	}
	public boolean shouldEnableBufferSize() {
		return this.buffered ? true : false; 
	}
	public boolean shouldEnableFlushInterval() {
		return this.buffered ? true : false; 
	}
	public THREAD_MODEL getThreadingModel() {
		return this.threadingModel;
	}
	public void setThreadingModel(THREAD_MODEL model) {
		this.threadingModel = model;
	}
	public int getThreadPoolSize() {
		return this.threadPoolSize;
	}
	public void setThreadPoolSize(int poolSize) {
		this.threadPoolSize = poolSize;
	}
	public boolean shouldEnableThreadPoolSize() {
		return buffered ? true : false;
	}
    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }

}
