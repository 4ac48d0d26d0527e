/*
 * Turns control tuples into REST calls against a query server and sends the parsed responses out
 * as tuples. processTuple checks the command and queues a copy of the tuple. The run loop takes
 * queued tuples one at a time and dispatches each to a process method, which calls
 * processWebRequest and then emits a tuple or logs a status. A query started with
 * pollUntilComplete is also kept in pollingTuples, and the ProcessPolling thread revisits it every
 * pollIntervalMS until its results are complete. Both threads share pollingTuples and the stored
 * tuples; the poller rewrites their queryId and from fields between passes.
 */
package com.melnodor.sb.adapter.loglogic.unity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.org.apache.commons.lang3.StringEscapeUtils;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.adapter.loglogic.unity.common.LogLogicUnityCommon;
import com.melnodor.sb.adapter.loglogic.unity.common.LogLogicUnityCommon.AuthenticationTypeEnum;
import com.melnodor.sb.adapter.loglogic.unity.common.LogLogicUnityQuerySchema;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;

/**
 * Runnable is the command worker registered in init; ProcessPolling supplies the second thread.
 */
@SuppressWarnings("deprecation")
public class LogLogicUnityQuery extends InputAdapter implements Runnable, Parameterizable
{	
	/**
	 * Upper bound on empty-result retries; with the 200 ms sleep between them, a non-polling wait
	 * lasts about two seconds before giving up.
	 */
	private static final int MAX_GET_RESULT_TRY_COUNT = 10;
	
	/**
	 * Command names are compared after lowercasing, so a control value such as "QUERY" selects
	 * COMMAND_QUERY.
	 */
	private static final String COMMAND_QUERY = "query";
	private static final String COMMAND_CREATE_RESULT_SET = "createresultset";
	private static final String COMMAND_DELETE_RESULT_SET = "deleteresultset";
	private static final String COMMAND_GET_RESULTS = "getresults";
	private static final String COMMAND_GET_FOWARD_RESULTS = "getforwardresults";
	private static final String COMMAND_DELETE_QUERY = "deletequery";
	private static final String COMMAND_QUERIES = "queries";
	private static final String COMMAND_GET_META_DATA = "getmetadata";
	private static final String COMMAND_ADD_META_DATA = "addmetadata";
	
	/**
	 * Names of control input fields; several also name output fields, so a rename changes both
	 * sides.
	 */
	private static final String FIELD_COMMAND = "command";
	private static final String FIELD_QUERY = "query";
	private static final String FIELD_QUERY_STYLE = "queryStyle";
	private static final String FIELD_QUERY_ID = "queryId";
	private static final String FIELD_RESULT_SET_ID = "resultSetId";
	private static final String FIELD_FROM = "from";
	private static final String FIELD_SIZE = "size";
	private static final String FIELD_MIN_EVENTS = "minEvents";
	private static final String FIELD_MAX_EVENTS = "maxEvents";
	private static final String FIELD_TIMEOUT = "timeout";
	private static final String FIELD_POLL_UNTIL_COMPLETE = "pollUntilComplete";
	private static final String FIELD_METADATA = "metadata";
	
	/**
	 * Field names inside each element of the query list output, filled from the server's JSON by
	 * field name.
	 */
	private static final String FIELD_RESULT_ID = "resultId";
	private static final String FIELD_RESULT_STATES = "resultStates";
	private static final String FIELD_ROW_COUNT = "rowCount";
	private static final String FIELD_PROCESSED_EVENTS = "processedEvents";
	private static final String FIELD_TOTAL_EVENTS = "totalEvents";
	private static final String FIELD_TIME_FILTER = "timeFilter";
	private static final String FIELD_SEARCH_FILTER = "searchFilter";
	private static final String FIELD_ORIGINAL_QUERY = "originalQuery";
	private static final String FIELD_STYLE = "style";
	
	private static final String FIELD_QUERY_LIST = "queryList";
	private static final String FIELD_PASS_THROUGH_FIELDS = "passThroughFields";

	/**
	 * Field names of the query result output; setTupleFromJSONLoose fills them from response keys
	 * of the same name.
	 */
	private static final String FIELD_FINISHED = "finished";
	private static final String FIELD_RESULTS = "results";
	private static final String FIELD_EVENTS_TOTAL_COUNT = "eventsTotalCount";
	private static final String FIELD_EVENTS_PROCESSED = "eventsProcessed";
	private static final String FIELD_QUERY_TIME = "queryTime";
	private static final String FIELD_TOTAL_COUNT = "totalCount";
	private static final String FIELD_COUNT = "count";
	
	private static final String FIELD_ID = "id";
	
	/**
	 * The only accepted query styles; getQueryStyle maps anything else to CACHED.
	 */
	private static final String QUERY_STYLE_CACHED = "CACHED";
	private static final String QUERY_STYLE_FORWARD_ONLY = "FORWARD_ONLY";
		
	/**
	 * Base address; processWebRequest appends "/api/v1/" plus the endpoint, adding the slash only
	 * when this value lacks it.
	 */
	protected String url = "http://localhost:9681";
	protected AuthenticationTypeEnum authenticationType = AuthenticationTypeEnum.NONE;
	protected String username = "";
	protected String password = "";
	protected boolean useProxy = false;
	protected String proxyHost = "";
	protected int proxyPort = 0; 
	/**
	 * HttpURLConnection treats a zero timeout as no timeout, so with these defaults a request
	 * waits until the connection succeeds or fails.
	 */
	protected int connectTimeout = 0; 
	protected int readTimeout = 0;
	/**
	 * Sleep between poller passes, in milliseconds; typecheck rejects values below 100.
	 */
	protected int pollIntervalMS = 1000;
	protected boolean ignoreCertificateErrors = false;
	protected boolean enablePassThroughFields = false;
	protected boolean enableStatusPort;
	protected StatusPort statusPort;
	protected LogStatusManager logStatusManager;
	protected LogLevel logLevel = LogLevel.INFO;
	protected Logger logger;
	protected int statusPortNumber = -1;
	
	/**
	 * Hands validated control tuples from the input thread to run; unbounded, so add never blocks
	 * the caller.
	 */
	protected final LinkedBlockingQueue<Tuple> tuples = new LinkedBlockingQueue<Tuple>();
	
	/**
	 * Built on the first request that needs it and reused afterwards, so proxy settings changed
	 * later have no effect on this instance.
	 */
	protected Proxy proxy = null;
	
	/**
	 * Element schema of the results list in the query result output; it must be set before
	 * typecheck builds that schema.
	 */
	private Schema queryResultsSchema;
	
	/**
	 * Query id to the control tuple that started a polled query; a ConcurrentHashMap because the
	 * run thread adds entries while the poller iterates and removes them.
	 */
	protected final Map<String, Tuple> pollingTuples = new ConcurrentHashMap<String, Tuple>();
	
	/**
	 * The port hint uses getNumOutputPorts while enableStatusPort still holds false, so the hint
	 * is three outputs.
	 */
	public LogLogicUnityQuery()
	{
		super();
		
		this.logger = getLogger();
		this.setPortHints(getNumInputPorts(), this.getNumOutputPorts());
        this.setDisplayName("TIBCO StreamBase Adapter For LogLogic Query");
        this.setShortDisplayName("LogLogic Query");
	}
	
	/**
	 * Images resolve relative to this class's package; unlisted icon kinds get null.
	 */
	public URL getIconResource(IconKind iconType)
    {
        switch (iconType)
        {
            case CANVAS_OVERLAY_ICON:   
            	return this.getClass().getResource("TIBCO_icon_48x48.png");
            case PALETTE_ICON_LARGE:
            	return this.getClass().getResource("TIBCO_icon_32x32.png");
            case PALETTE_ICON_SMALL:   
            	return this.getClass().getResource("TIBCO_icon_16x16.png");
            default:
            	return null;
        }
    }
	
	protected int getNumInputPorts()
	{
		return 1;
	}
	
	/**
	 * Three fixed outputs (query results, query list, metadata) plus the status port at index 3
	 * when it is enabled.
	 */
	protected int getNumOutputPorts()
	{
		return getEnableStatusPort() ? 4 : 3;
	}
	
	protected int getControlInputPortNumber()
	{
		return 0;
	}
	
	protected int getQueryOutputPortNumber()
	{
		return 0;
	}
	
	protected int getQueryListOutputPortNumber()
	{
		return 1;
	}
	
	protected int getMetaDataOutputPortNumber()
	{
		return 2;
	}
	
	protected int getStatusPortNumber()
	{
		return 3;
	}
	
	/**
	 * An empty mainName yields an unnamed schema; typecheck passes "" when building the reference
	 * schema for validation.
	 */
	protected Schema createControlSchema(String mainName)
	{
		List<Field> fields = new ArrayList<Field>();
		addControlSchemaFields(fields);
		return new Schema(mainName.length() > 0 ? mainName + "ControlSchema" : "", fields);
	}
	
	/**
	 * Builds a fresh list on each call; validateCommand checks membership against it and the
	 * control schema lists it as the command field's allowed values.
	 */
	protected List<String> getCommandList()
	{
		List<String> commands = new ArrayList<String>();
		commands.add(COMMAND_QUERY);
		commands.add(COMMAND_CREATE_RESULT_SET);
		commands.add(COMMAND_DELETE_RESULT_SET);
		commands.add(COMMAND_GET_RESULTS);
		commands.add(COMMAND_GET_FOWARD_RESULTS);
		commands.add(COMMAND_DELETE_QUERY);
		commands.add(COMMAND_QUERIES);
		commands.add(COMMAND_GET_META_DATA);
		commands.add(COMMAND_ADD_META_DATA);
		return commands;
	}
	
	protected List<String> getQueryStyleList()
	{
		List<String> commands = new ArrayList<String>();
		commands.add("CACHED");
		commands.add("FORWARD_ONLY");
		return commands;
	}
	
	/**
	 * The joined command and style lists sit beside the field name, so the schema itself records
	 * which values are accepted.
	 */
	protected void addControlSchemaFields(List<Field> fields)
	{
		fields.add(new Field(FIELD_COMMAND, Util.join(",", getCommandList()), CompleteDataType.forString()));
		fields.add(new Field(FIELD_QUERY, CompleteDataType.forString()));
		fields.add(new Field(FIELD_QUERY_STYLE, Util.join(",", getQueryStyleList()), CompleteDataType.forString()));
		fields.add(new Field(FIELD_QUERY_ID, CompleteDataType.forString()));
		fields.add(new Field(FIELD_RESULT_SET_ID, CompleteDataType.forString()));
		fields.add(new Field(FIELD_FROM, CompleteDataType.forInt()));
		fields.add(new Field(FIELD_SIZE, CompleteDataType.forInt()));
		fields.add(new Field(FIELD_MAX_EVENTS, CompleteDataType.forInt()));
		fields.add(new Field(FIELD_MIN_EVENTS, CompleteDataType.forInt()));
		fields.add(new Field(FIELD_TIMEOUT, CompleteDataType.forInt()));
		fields.add(new Field(FIELD_POLL_UNTIL_COMPLETE, CompleteDataType.forBoolean()));
		fields.add(new Field(FIELD_METADATA, CompleteDataType.forString()));
	}
	
	/**
	 * Every control field except command; AdapterUtil.validateSchema therefore requires only
	 * command on the input schema.
	 */
	protected Set<String> getOptionalControlPortFields()
	{
		Set<String> optionalFields = new HashSet<String>();
		optionalFields.add(FIELD_QUERY);
		optionalFields.add(FIELD_QUERY_STYLE);
		optionalFields.add(FIELD_QUERY_ID);
		optionalFields.add(FIELD_RESULT_SET_ID);
		optionalFields.add(FIELD_FROM);
		optionalFields.add(FIELD_SIZE);
		optionalFields.add(FIELD_MAX_EVENTS);
		optionalFields.add(FIELD_MIN_EVENTS);
		optionalFields.add(FIELD_TIMEOUT);
		optionalFields.add(FIELD_POLL_UNTIL_COMPLETE);
		optionalFields.add(FIELD_METADATA);
		return optionalFields;
	}
	
	public Schema[] getProposedInputSchemas(String mainName)
	{
		return new Schema[] {createControlSchema(mainName)};
	}
	
	/**
	 * Input port 0 is asynchronous; processTuple only queues, and the work happens on the run
	 * thread.
	 */
	public int[] getAsyncInputPorts()
	{
		return new int[] { 0 };
	}
	
	/**
	 * Output schemas are derived here, so queryResultsSchema and enablePassThroughFields must be
	 * set before typecheck runs.
	 */
	public void typecheck() throws TypecheckException
	{
		setOutputSchema(getQueryOutputPortNumber(), createQueryResultSchema());
		setOutputSchema(getQueryListOutputPortNumber(), createQueryListSchema());
		setOutputSchema(getMetaDataOutputPortNumber(), createMetadataSchema());
		if (getEnableStatusPort())
		{
			// When no control port index exists, the status port is built without an input schema.
			statusPort = new StatusPort(getStatusPortNumber(), this, getLogger(), 
					getControlInputPortNumber() < 0 ? null : getInputSchema(getControlInputPortNumber()), true, false);
			setOutputSchema(getStatusPortNumber(), statusPort.getSchema());
		}
		
		// Rejects values below 100 to keep the poller from calling the server in a tight loop.
		if (this.pollIntervalMS < 100)
			throw new TypecheckException("The poll interval must be an integer value greater than 100");
		
		// Validate that the schema matches
		Schema inputSchema = getInputSchema(getControlInputPortNumber());
		AdapterUtil.validateSchema(this, createControlSchema(""), inputSchema, true, getControlInputPortNumber(), "Control", getOptionalControlPortFields(), false, null);
		
		// The poller writes queryId and from back into the stored control tuple, so both fields
		// must exist in the schema whenever pollUntilComplete can be set.
		if(inputSchema.hasField(FIELD_POLL_UNTIL_COMPLETE) && ((!inputSchema.hasField(FIELD_QUERY_ID) || !inputSchema.hasField(FIELD_FROM))))
			throw new TypecheckException("If the '" + FIELD_POLL_UNTIL_COMPLETE + "' field is in the schema you must also define the '" + FIELD_QUERY_ID + "' and '" + FIELD_FROM + "' fields.");
	}
	
	/**
	 * Must run after typecheck: it replaces the logger with one at the configured level, then
	 * builds the LogStatusManager that every process method reports through.
	 */
	@Override
	public void init() throws StreamBaseException
	{		
		super.init();
		
		this.logger = AdapterUtil.getLogger(this, getLogLevel());

		// Updates the status port to the runtime schema, which may differ from the schema proposed
		// at typecheck.
		if (getEnableStatusPort() && statusPort != null)
			statusPort.setSchema(getRuntimeOutputSchema(getStatusPortNumber()));
		
		this.logStatusManager  = new LogStatusManager(logger, statusPort, true);
		
		// Starts the command worker (run) and the poller; both loop while shouldRun holds.
		registerRunnable(this, true);
		registerRunnable("Query Polling Process", new ProcessPolling(), true, true);
	}
	
	/**
	 * Returns false and sends a warning for a missing, null or unknown command, e.g. "select";
	 * matching ignores case.
	 */
	protected boolean validateCommand(Tuple tuple) throws Exception
	{
		String command = tuple.getSchema().hasField(FIELD_COMMAND) && !tuple.isNull(FIELD_COMMAND) ? tuple.getString(FIELD_COMMAND).toLowerCase() : "";
		
		if (!Util.isEmpty(command) && getCommandList().contains(command))
			return true;
		
		getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Command", "", "Invalid command, the command must be one of (" + 
				Util.join(",", getCommandList()) + ")", null, tuple);
		return false;
	}
	
	/**
	 * Queues a clone so the worker thread holds its own tuple; that clone may later be stored in
	 * pollingTuples and rewritten.
	 */
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		try 
		{
			if (validateCommand(tuple))
				this.tuples.add(tuple.clone());
		} 
		catch (Exception e) 
		{
			this.logStatusManager.sendLogAndStatusOutput(LogLevel.ERROR, "Command", "", "Error processing request: " + e.getMessage(), e, tuple);	
		}
	}
	
	/**
	 * The 100 ms poll timeout lets the loop re-check shouldRun, so shutdown waits at most that
	 * long after the queue goes empty.
	 */
	public void run()
	{
		while(this.shouldRun())
		{
			try 
			{
				Tuple tuple = null;
				try {
					// wait for 100ms but allow the thread to come back
					// so we can check the shouldRun() method
					tuple =	this.tuples.poll(100, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					// An interrupt is treated as an empty poll; the loop continues while shouldRun
					// holds.
					tuple = null;
				}
				
				if(tuple != null)
					processAsycTuple(tuple);
			} 
			catch (Exception e) 
			{
				// Logs and continues, so one failing command does not stop the worker.
				this.logger.error("Error during run operation: " + e.getMessage(), e);	
			}	
		}
	}
	
	/**
	 * Commands are executed in queue order, one at a time; a slow HTTP call delays every command
	 * queued after it.
	 */
	protected void processAsycTuple(Tuple tuple)
	{
		try 
		{
			// The command field is known to be present and non-null here because validateCommand
			// ran before queuing.
			String command = tuple.getString(FIELD_COMMAND).toLowerCase();
						
			if (command.equals(COMMAND_QUERY))
				processQuery(command, tuple);
			
			else if (command.equals(COMMAND_CREATE_RESULT_SET))
				processCreateResultSet(command, tuple);
			
			else if (command.equals(COMMAND_DELETE_RESULT_SET))
				processDeleteResultSet(command, tuple);
			
			else if (command.equals(COMMAND_DELETE_QUERY))
				processDeleteQuery(command, tuple);
					
			else if (command.equals(COMMAND_GET_RESULTS))
				processGetResults(command, tuple, false);
			
			else if (command.equals(COMMAND_GET_FOWARD_RESULTS))
				processGetForwardResults(command, tuple, false);
			
			else if (command.equals(COMMAND_QUERIES))
				processQueries(command, tuple);
		
			else if (command.equals(COMMAND_GET_META_DATA))
				processGetMetadata(command, tuple);
			
			else if (command.equals(COMMAND_ADD_META_DATA))
				processAddMetadata(command, tuple);
			
		} 
		catch (Exception e) {}
	}
	
	/**
	 * Built again by each results call; the pass-through field embeds the whole control input
	 * schema when enabled.
	 */
	private Schema createQueryResultSchema()
	{
		List<Field> fields = new ArrayList<Field>();
		fields.add(new Field(FIELD_ID, CompleteDataType.forString()));
		fields.add(new Field(FIELD_RESULT_SET_ID, CompleteDataType.forString()));
		fields.add(new Field(FIELD_FROM, CompleteDataType.forInt()));
		fields.add(new Field(FIELD_COUNT, CompleteDataType.forInt()));
		fields.add(new Field(FIELD_TOTAL_COUNT, CompleteDataType.forInt()));
		fields.add(new Field(FIELD_QUERY_TIME, CompleteDataType.forInt()));
		fields.add(new Field(FIELD_EVENTS_PROCESSED, CompleteDataType.forInt()));
		fields.add(new Field(FIELD_EVENTS_TOTAL_COUNT, CompleteDataType.forInt()));
		fields.add(new Field(FIELD_RESULTS, CompleteDataType.forList(CompleteDataType.forTuple(queryResultsSchema))));
		fields.add(new Field(FIELD_FINISHED, CompleteDataType.forBoolean()));
		
		if (getEnablePassThroughFields())
			fields.add(new Field(FIELD_PASS_THROUGH_FIELDS, CompleteDataType.forTuple(getInputSchema(getControlInputPortNumber()))));
		
		return new Schema("", fields);
	}
	
	/**
	 * Each list element describes one server-side query, with a nested list of its result sets.
	 */
	private Schema createQueryListSchema()
	{
		List<Field> fields = new ArrayList<Field>();
		fields.add(new Field(FIELD_QUERY_LIST, CompleteDataType.forList(CompleteDataType.forTuple(new Schema("", 
				new Field(FIELD_QUERY_ID, CompleteDataType.forString()),
				new Field(FIELD_STYLE, CompleteDataType.forString()),
				new Field(FIELD_ORIGINAL_QUERY, CompleteDataType.forString()),
				new Field(FIELD_SEARCH_FILTER, CompleteDataType.forString()),
				new Field(FIELD_TIME_FILTER, CompleteDataType.forString()),
				new Field(FIELD_TOTAL_EVENTS, CompleteDataType.forInt()),
				new Field(FIELD_PROCESSED_EVENTS, CompleteDataType.forInt()),
				new Field(FIELD_FINISHED, CompleteDataType.forBoolean()),
				new Field(FIELD_ROW_COUNT, CompleteDataType.forInt()),
				new Field(FIELD_QUERY_TIME, CompleteDataType.forLong()),
				new Field(FIELD_RESULT_STATES, CompleteDataType.forList(CompleteDataType.forTuple(new Schema("", 
						new Field(FIELD_RESULT_ID, CompleteDataType.forString()),
						new Field(FIELD_QUERY, CompleteDataType.forString()),
						new Field(FIELD_FROM, CompleteDataType.forLong()),
						new Field(FIELD_SIZE, CompleteDataType.forLong())))
				)),
				new Field(FIELD_METADATA, CompleteDataType.forString()))
			)
		)));
		
		if (getEnablePassThroughFields())
			fields.add(new Field(FIELD_PASS_THROUGH_FIELDS, CompleteDataType.forTuple(getInputSchema(getControlInputPortNumber()))));
		
		return new Schema("QueryListSchema", fields);
	}
	
	/**
	 * Carries the raw metadata text returned by the server, keyed by query id.
	 */
	private Schema createMetadataSchema()
	{
		List<Field> fields = new ArrayList<Field>();
		fields.add(new Field(FIELD_QUERY_ID, CompleteDataType.forString()));
		fields.add(new Field(FIELD_METADATA, CompleteDataType.forString()));

		if (getEnablePassThroughFields())
			fields.add(new Field(FIELD_PASS_THROUGH_FIELDS, CompleteDataType.forTuple(getInputSchema(getControlInputPortNumber()))));
		
		return new Schema("MetadataSchema", fields);
	}
	
	/**
	 * Missing or null style means CACHED; a value is uppercased first, so "forward_only" becomes
	 * FORWARD_ONLY, while "live" becomes CACHED with a warning when logWarning is set.
	 */
	protected String getQueryStyle(Tuple tuple, boolean logWarning) throws NullValueException, TupleException
	{
		String queryStyle = !tuple.getSchema().hasField(FIELD_QUERY_STYLE) || tuple.isNull(FIELD_QUERY_STYLE) ? QUERY_STYLE_CACHED : tuple.getString(FIELD_QUERY_STYLE).toUpperCase();
		if (!queryStyle.equals(QUERY_STYLE_CACHED) && !queryStyle.equals(QUERY_STYLE_FORWARD_ONLY))
		{
			if (logWarning)
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Query", "", "The query style '" + queryStyle + 
						"' is invalid and will be ignored and 'CACHED' will be used as default.", null, tuple);

			queryStyle = QUERY_STYLE_CACHED;
		}
		return queryStyle;
	}
	
	/**
	 * Starts a query on the server and, when asked, registers it for background polling; an empty
	 * query field sends an empty query string.
	 */
	protected void processQuery(String command, Tuple tuple)
	{
		try
		{
			String query = tuple.getSchema().hasField(FIELD_QUERY) && !tuple.isNull(FIELD_QUERY) ? tuple.getString(FIELD_QUERY) : "";
			String metadata = tuple.getSchema().hasField(FIELD_METADATA) && !tuple.isNull(FIELD_METADATA) ? tuple.getString(FIELD_METADATA) : null;
			String queryStyle = getQueryStyle(tuple, true);
			
			boolean pollToComplete = tuple.getSchema().hasField(FIELD_POLL_UNTIL_COMPLETE) && !tuple.isNull(FIELD_POLL_UNTIL_COMPLETE) ? tuple.getBoolean(FIELD_POLL_UNTIL_COMPLETE) : false;
		
			// the query text is JSON-escaped so quotes and backslashes keep the body valid
			String body = "{\"query\":" + JSON.toJSONString(query) + ",\"style\":\"" + queryStyle + "\"}";
			// An empty string means processWebRequest already logged the failure, so nothing else
			// is done.
			String queryStartResult = processWebRequest("query", null, body, "POST", "Query Start");
			if (Util.isEmpty(queryStartResult))
				return;
			
			// The server-assigned id keys every later call for this query, e.g.
			// query/{id}/result/0.
			String id = getIdFromResultStart(queryStartResult);
			
			// Metadata is attached only to CACHED queries; for FORWARD_ONLY the metadata field is
			// ignored.
			if (metadata != null && queryStyle.equals(QUERY_STYLE_CACHED))
			{
				processWebRequest("query/" + id + "/metadata", null, metadata, "POST", "Query Start");
			}
			
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Query Start", id, "Query Started", null, tuple);
			
			// Stores the queued clone under the new id; the poller fills in queryId and from on
			// that tuple.
			if (pollToComplete)
				pollingTuples.put(id, tuple);
		}
		catch(Exception e)
		{
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Query", "", "Failed to perform the query operation: " + e.getMessage(), e, tuple);
		}
	}
	
	/**
	 * performDeleteCommand true also deletes the query on the server through the same path as a
	 * deletequery command.
	 */
	protected void removePollingQuery(String queryId, boolean performDeleteCommand) throws TupleException
	{
		this.pollingTuples.remove(queryId);
		
		if (performDeleteCommand)
		{
			// A blank control tuple with only command and queryId set; typecheck guarantees
			// queryId exists when polling can be requested.
			Tuple commandTuple = getInputSchema(getControlInputPortNumber()).createTuple();
			commandTuple.setString(FIELD_COMMAND, COMMAND_DELETE_QUERY);
			commandTuple.setString(FIELD_QUERY_ID, queryId);
			processDeleteQuery("deletequery", commandTuple);
		}
	}
	
	protected String getIdFromResultStart(String result)
	{
		return getIdFromResultStart(result, FIELD_ID);
	}
	
	/**
	 * Takes the text between the first "key":" and the next ", after it; e.g.
	 * {"id":"q7","style":"CACHED"} with key id gives q7.
	 */
	protected String getIdFromResultStart(String result, String searchString)
	{
		String searchId = "\"" + searchString + "\":\"";
		int idStart = result.indexOf(searchId) + searchId.length();
		return result.substring(idStart, result.indexOf("\",", idStart));
	}
	
	/**
	 * Result of one getresults attempt: complete tells the poller to stop, and from and count let
	 * it compute the next offset.
	 */
	class GetResultsOutput
	{
		public boolean complete = false;
		public Integer from;
		public Integer count;
	}
	
	/**
	 * Fetches one page of a cached query's result set and emits it; polling true returns at once
	 * on an empty page instead of sleeping and retrying.
	 */
	protected GetResultsOutput processGetResults(String command, Tuple tuple, boolean polling)
	{
		GetResultsOutput getResultsOutput = new GetResultsOutput();
		try
		{
			String queryId = tuple.getSchema().hasField(FIELD_QUERY_ID) && !tuple.isNull(FIELD_QUERY_ID) ? tuple.getString(FIELD_QUERY_ID) : "";
			// Without a result set id, the default result set "0" is read.
			String resultSetId = tuple.getSchema().hasField(FIELD_RESULT_SET_ID) && !tuple.isNull(FIELD_RESULT_SET_ID) ? tuple.getString(FIELD_RESULT_SET_ID) : "0";
			Integer resultFrom = tuple.getSchema().hasField(FIELD_FROM) && !tuple.isNull(FIELD_FROM) ? tuple.getInt(FIELD_FROM) : null;
			Integer resultSize = tuple.getSchema().hasField(FIELD_SIZE) && !tuple.isNull(FIELD_SIZE) ? tuple.getInt(FIELD_SIZE) : null;

			Schema queryResultSchema = createQueryResultSchema();
			
			boolean queryComplete = false;
			List<String> params = new ArrayList<String>();
			// The results call always asks for MESSAGES; from is added only when 0 or more, size
			// only when above 0.
			params.add("type=MESSAGES");
			if (resultFrom != null && resultFrom >= 0)
				params.add("from=" + resultFrom);
			
			if (resultSize != null && resultSize > 0)
				params.add("size=" + resultSize);
			
			int tryCount = 0;
			getResultsOutput.complete = false;
			while(!queryComplete)
			{
				String results = processWebRequest("query/" + queryId + "/result/" + resultSetId, params, null, "GET", "Get Results");
				// An empty response means the request failed and was logged, so the query is
				// marked complete and the poller stops tracking it.
				if (Util.isEmpty(results) || tryCount >= MAX_GET_RESULT_TRY_COUNT)
				{
					if (Util.isEmpty(results))
						getResultsOutput.complete = true;
					
					// The timeout warning is only sent for direct commands, since polling calls
					// return before retrying.
					if (tryCount >= MAX_GET_RESULT_TRY_COUNT && !polling)
						getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Get Forward Results", "", "Timed out waiting for result set", null, tuple);
					
					return getResultsOutput;
				}
				else
				{
					Tuple queryResultTuple = queryResultSchema.createTuple();
					// Loose mapping fills the fields present in the response JSON and leaves the
					// rest null.
					TupleJSONUtil.setTupleFromJSONLoose(queryResultTuple, results, "", false);
					
					int totalCount = queryResultTuple.getInt(FIELD_TOTAL_COUNT);
					getResultsOutput.count = queryResultTuple.isNull(FIELD_COUNT) ? null : queryResultTuple.getInt(FIELD_COUNT);
					getResultsOutput.from = queryResultTuple.isNull(FIELD_FROM) ? null : queryResultTuple.getInt(FIELD_FROM);
					
					// A page counts as ready once the server reports a total (0 or more) or
					// returned at least one row; otherwise the query is still running.
					if (totalCount >= 0 || (getResultsOutput.count != null && getResultsOutput.count > 0))
					{
						// Example: totalCount 250, from 200, count 50 gives 250 <= 250, so
						// complete; from 100, count 50 is incomplete and the poller next asks from
						// 150.
						getResultsOutput.complete = totalCount >= 0 && getResultsOutput.count != null && getResultsOutput.from != null &&
								 totalCount <= getResultsOutput.from + getResultsOutput.count;
						
						if (getEnablePassThroughFields())
							queryResultTuple.setTuple(FIELD_PASS_THROUGH_FIELDS, tuple);
	
						// The result set id is written from the request, since the output schema's
						// value is set here rather than read from the response.
						queryResultTuple.setString(FIELD_RESULT_SET_ID, resultSetId);
						sendOutput(getQueryOutputPortNumber(), queryResultTuple);
						queryComplete = true;
					}
					else 
					{
						// The poller tries again on its next pass instead of blocking the other
						// polled queries.
						if (polling)
							return getResultsOutput;
						
						try 
						{
							// An interrupted sleep is ignored and the retry count still advances.
							Thread.sleep(200);
						} catch (Exception e) {}
						
						tryCount++;
					}
				}
			}
			
			return getResultsOutput;
		}
		catch(Exception e)
		{
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Get Results", "", "Failed to get the query results: " + e.getMessage(), e, tuple);
			getResultsOutput.complete = true;
			return getResultsOutput;
		}
	}
	
	/**
	 * Reads the next batch of a forward-only query and emits it; returns true when the query is
	 * finished or the request failed, which tells the poller to drop it.
	 */
	protected boolean processGetForwardResults(String command, Tuple tuple, boolean polling)
	{
		try
		{
			String queryId = tuple.getSchema().hasField(FIELD_QUERY_ID) && !tuple.isNull(FIELD_QUERY_ID) ? tuple.getString(FIELD_QUERY_ID) : "";
			Integer minEvents = tuple.getSchema().hasField(FIELD_MIN_EVENTS) && !tuple.isNull(FIELD_MIN_EVENTS) ? tuple.getInt(FIELD_MIN_EVENTS) : null;
			Integer maxEvents = tuple.getSchema().hasField(FIELD_MAX_EVENTS) && !tuple.isNull(FIELD_MAX_EVENTS) ? tuple.getInt(FIELD_MAX_EVENTS) : null;
			Integer timeout = tuple.getSchema().hasField(FIELD_TIMEOUT) && !tuple.isNull(FIELD_TIMEOUT) ? tuple.getInt(FIELD_TIMEOUT) : null;

			Schema queryResultSchema = createQueryResultSchema();
			
			boolean queryComplete = false;
			List<String> params = new ArrayList<String>();
			// Each limit is sent only when positive; the server's defaults apply otherwise.
			if (minEvents != null && minEvents > 0)
				params.add("minEvents=" + minEvents);
			
			if (maxEvents != null && maxEvents > 0)
				params.add("maxEvents=" + maxEvents);
			
			if (timeout != null && timeout > 0)
				params.add("timeOut=" + timeout);
	
			boolean result = false;
			int tryCount = 0;
			while(!queryComplete)
			{
				String results = processWebRequest("query/" + queryId + "/forward", params, null, "GET", "Get Forward Results");
				// A failed request counts as finished so polling does not repeat a failing call.
				if (Util.isEmpty(results))
					return true;
				else
				{
					Tuple queryResultTuple = queryResultSchema.createTuple();
					TupleJSONUtil.setTupleFromJSONLoose(queryResultTuple, results, "", false);					
							
					// A batch is emitted when the server says finished (or omits the flag) or when
					// at least one result arrived.
					if (queryResultTuple.isNull(FIELD_FINISHED) || queryResultTuple.getBoolean(FIELD_FINISHED) ||
							(!queryResultTuple.isNull(FIELD_RESULTS) && queryResultTuple.getList(FIELD_RESULTS).size() > 0))
					{
						if (getEnablePassThroughFields())
							queryResultTuple.setTuple(FIELD_PASS_THROUGH_FIELDS, tuple);
	
						// The query id is written into the id field so downstream can match the
						// batch to its query.
						queryResultTuple.setString(FIELD_ID, queryId);
						sendOutput(getQueryOutputPortNumber(), queryResultTuple);
						// A missing finished flag is taken as finished.
						result = queryResultTuple.isNull(FIELD_FINISHED) ? true : queryResultTuple.getBoolean(FIELD_FINISHED);
						queryComplete = true;	
					}
					else 
					{
						// Polling calls give up for this pass rather than sleeping.
						if (polling)
							return false;
						
						Thread.sleep(200);
						tryCount++;
						// After ten empty replies at 200 ms intervals, the method logs a timeout
						// and returns false.
						if (tryCount >= MAX_GET_RESULT_TRY_COUNT)
						{
							getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Get Forward Results", "", "Timed out waiting for result set", null, tuple);
							return result;
						}
					}
				}
			}
			
			return result;
		}
		catch(Exception e)
		{
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Get Forward Results", "", "Failed to get the query results: " + e.getMessage(), e, tuple);
			// True on any exception, so a polled query that throws is removed from polling.
			return true;
		}
	}
	
	/**
	 * Asks the server to build a further result set on an existing query and logs its id; both
	 * queryId and query are required.
	 */
	protected void processCreateResultSet(String command, Tuple tuple)
	{
		String queryId = "";
		try
		{
			queryId = tuple.getSchema().hasField(FIELD_QUERY_ID) && !tuple.isNull(FIELD_QUERY_ID) ? tuple.getString(FIELD_QUERY_ID) : "";
			String query = tuple.getSchema().hasField(FIELD_QUERY) && !tuple.isNull(FIELD_QUERY) ? tuple.getString(FIELD_QUERY) : "";
			
			if(Util.isEmpty(queryId) || Util.isEmpty(query))
			{
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Create Result Set", "", "Create result set requires a query Id and a query", null, tuple);
				return;
			}
			
			// The query is JSON-escaped in the same way as in processQuery.
			String body = "{\"query\":" + JSON.toJSONString(query) + "}";
			String createResultResult = processWebRequest("query/" + queryId + "/results", null, body, "POST", "Create Result Set");
			if (Util.isEmpty(createResultResult))
				return;
			
			// The new id is read from the resultSetId key of the response, not from id.
			String resultSetId = getIdFromResultStart(createResultResult, FIELD_RESULT_SET_ID);
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Create Result Set", resultSetId, "Result set " + resultSetId + " created", null, tuple);
		}
		catch(Exception e)
		{
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Create Result Set", queryId, "Failed to create the result set: " + e.getMessage(), e, tuple);
		}
	}
	
	/**
	 * Deletes one result set; both ids are required and the delete request is sent only when both
	 * are present.
	 */
	protected void processDeleteResultSet(String command, Tuple tuple)
	{
		String queryId = "";
		try
		{
			queryId = tuple.getSchema().hasField(FIELD_QUERY_ID) && !tuple.isNull(FIELD_QUERY_ID) ? tuple.getString(FIELD_QUERY_ID) : "";
			String resultSetId = tuple.getSchema().hasField(FIELD_RESULT_SET_ID) && !tuple.isNull(FIELD_RESULT_SET_ID) ? tuple.getString(FIELD_RESULT_SET_ID) : "";
			
			if(Util.isEmpty(queryId) || Util.isEmpty(resultSetId))
			{
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Delete Result Set", "", "Delete result set requires a query Id and result set Id", null, tuple);
				return;
			}
			
			processWebRequest("query/" + queryId + "/result/" + resultSetId, null, null, "DELETE", "Delete Result Set");
			// Logged after the call even when processWebRequest returned empty; the failure itself
			// was already logged there.
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Delete Result Set", queryId, "Result Set Deleted", null, tuple);
		}
		catch(Exception e)
		{
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Delete Result Set", queryId, "Failed to perform the delete result set operation: " + e.getMessage(), e, tuple);
		}	
	}
	
	/**
	 * Deletes a query on the server; also reached from removePollingQuery with a synthesized
	 * control tuple.
	 */
	protected void processDeleteQuery(String command, Tuple tuple)
	{
		String queryId = "";
		try
		{
			queryId = tuple.getSchema().hasField(FIELD_QUERY_ID) && !tuple.isNull(FIELD_QUERY_ID) ? tuple.getString(FIELD_QUERY_ID) : "";

			if(Util.isEmpty(queryId))
			{
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Delete Query", "", "Query delete requires a query Id", null, tuple);
				return;
			}
			
			processWebRequest("query/" + queryId, null, null, "DELETE", "Delete Query");
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Delete Query", queryId, "Query Deleted", null, tuple);
			
			// A manual delete also stops any polling for that query.
			if (pollingTuples.containsKey(queryId))
				pollingTuples.remove(queryId);
		}
		catch(Exception e)
		{
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Delete Query", queryId, "Failed to perform the delete query operation: " + e.getMessage(), e, tuple);
		}	
	}
	
	/**
	 * Lists the server's queries and emits them as one tuple on the query list port.
	 */
	protected void processQueries(String command, Tuple tuple)
	{
		try
		{	
			String queryListResults = processWebRequest("queries", null, null, "GET", "Queries");
			if (Util.isEmpty(queryListResults))
				return;
			Schema queryListSchema = createQueryListSchema();
			Tuple queryListTuple = queryListSchema.createTuple();
			// The response maps onto the nested schema by field name, so keys without a matching
			// field are not carried over.
			TupleJSONUtil.setTupleFromJSONLoose(queryListTuple, queryListResults, "", false);
			
			if (getEnablePassThroughFields())
				queryListTuple.setTuple(FIELD_PASS_THROUGH_FIELDS, tuple);
	
			sendOutput(getQueryListOutputPortNumber(), queryListTuple);
		}
		catch(Exception e)
		{
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Queries", "", "Failed to perform the query list operation: " + e.getMessage(), e, tuple);
		}	
	}
	
	/**
	 * Emits the stored metadata of one query as raw text on the metadata port.
	 */
	protected void processGetMetadata(String command, Tuple tuple)
	{
		String queryId = "";
		try
		{
			queryId = tuple.getSchema().hasField(FIELD_QUERY_ID) && !tuple.isNull(FIELD_QUERY_ID) ? tuple.getString(FIELD_QUERY_ID) : "";

			if(Util.isEmpty(queryId))
			{
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Metadata", "", "Metadata request requires a query Id", null, tuple);
				return;
			}
			
			String metadataResults = processWebRequest("query/" + queryId + "/metadata", null, null, "GET", "Metadata");
			if (Util.isEmpty(metadataResults))
				return;
			Schema metadataSchema = createMetadataSchema();
			Tuple metadataTuple = metadataSchema.createTuple();
			metadataTuple.setString(FIELD_QUERY_ID, queryId);
			// The response body is passed through unparsed.
			metadataTuple.setString(FIELD_METADATA, metadataResults);
			
			if (getEnablePassThroughFields())
				metadataTuple.setTuple(FIELD_PASS_THROUGH_FIELDS, tuple);
	
			sendOutput(getMetaDataOutputPortNumber(), metadataTuple);
		}
		catch(Exception e)
		{
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Metadata", "", "Failed to perform the get metadata operation: " + e.getMessage(), e, tuple);
		}	
	}
	
	/**
	 * Posts the metadata text as the request body for an existing query; both the id and non-empty
	 * metadata are required.
	 */
	protected void processAddMetadata(String command, Tuple tuple)
	{
		String queryId = "";
		try
		{
			queryId = tuple.getSchema().hasField(FIELD_QUERY_ID) && !tuple.isNull(FIELD_QUERY_ID) ? 
					tuple.getString(FIELD_QUERY_ID) : "";

			if(Util.isEmpty(queryId))
			{
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Add Metadata", "", "Add metadata request requires a query Id", null, tuple);
				return;
			}
			
			String metadata = tuple.getSchema().hasField(FIELD_METADATA) && !tuple.isNull(FIELD_METADATA) ? 
					tuple.getString(FIELD_METADATA) : "";
			if(Util.isEmpty(metadata))
			{
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Add Metadata", "", "Add metadata request requires metadata", null, tuple);
				return;
			}
			
			String metadataResults = processWebRequest("query/" + queryId + "/metadata", null, metadata, "POST", "Add Metadata");
			// An empty response means the failure was logged already, so no success message
			// follows.
			if (Util.isEmpty(metadataResults))
				return;
		
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Add Metadata", queryId, "Metadata added", null, tuple);
		}
		catch(Exception e)
		{
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Add Metadata", "", "Failed to perform the get metadata operation: " + e.getMessage(), e, tuple);
		}	
	}
	

	/**
	 * Sends one HTTP request and returns the response body, or "" on a non-200 status or any
	 * exception after logging it; callers treat "" as failure.
	 */
	public String processWebRequest(String uriEndPoint, List<String> params, String body, String requestType, String command)
	{
		URL url = null;
		try
		{
			// The proxy is created only when enabled and the host is non-empty, and only once per
			// instance.
			if (this.proxy == null && isUseProxy() && !Util.isEmpty(getProxyHost()))
				this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getProxyHost(), getProxyPort()));
			
			String uri = this.url + (this.url.endsWith("/") ? "" : "/") + "api/v1/" + uriEndPoint;
			
			if (params != null && params.size() > 0)
				uri += "?" + Util.join("&", params);
			
			if(this.logger.isTraceEnabled())
				this.logger.trace(String.format("HTTP URL: %s", uri));
			
			url = new URL(uri);

			// The cast holds for http and https URLs; the proxy is used whenever one was built.
			HttpURLConnection connection = (HttpURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());  
			connection.setConnectTimeout(getConnectTimeout());
			connection.setReadTimeout(getReadTimeout());
			connection.setRequestMethod(requestType);
			connection.setRequestProperty("Content-Type", "application/json");
			
			byte[] postData = null;
			// Output is enabled and the length header set only when there is a body, so GET and
			// DELETE requests carry none.
			if (body != null)
			{
				connection.setDoOutput( true );
				// Content-Length must be the UTF-8 byte count, not the character count, for
				// non-ASCII text.
				postData = body.getBytes( StandardCharsets.UTF_8 );
				int postDataLength = postData.length;
				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			}
			
			// Set before the connection opens, because getOutputStream or getResponseCode below
			// opens it.
			if (getIgnoreCertificateErrors() && connection instanceof HttpsURLConnection)
				LogLogicUnityCommon.makeIgnoreCertificate((HttpsURLConnection)connection);
			
			// Credentials are attached only for basic authentication, again before the connection
			// opens.
			if (getAuthentication() == AuthenticationTypeEnum.BASIC_AUTHENTICATION)
				LogLogicUnityCommon.setAuthHeader(connection, getUsername(), getPassword());
			
			if(postData != null)
			{
				// Writing the body opens the connection, which is why all headers and settings
				// come first.
				try( DataOutputStream wr = new DataOutputStream( connection.getOutputStream())) 
				{
					wr.write(postData);
				}
			}
			
			// getResponseCode sends the request if it has not gone yet and waits for the status
			// line.
			int responseCode = connection.getResponseCode();
		     
			if (responseCode == 200)
			{
				String result = LogLogicUnityCommon.readInputBuffer(connection.getInputStream());
				if(this.logger.isTraceEnabled())
					this.logger.trace(String.format("HTTP contents: %s", result.toString()));
				
				// HTML entities in the body are decoded before callers parse it or search it for
				// ids.
				return StringEscapeUtils.unescapeHtml4(result);
			}
			else 
			{
				// For errors, the body's JSON message field is reported when present; otherwise
				// the raw error text is used.
				String result = LogLogicUnityCommon.readInputBuffer(connection.getErrorStream());
				String errorMessage = result;
				try
				{
					JSONObject jsonObject = (JSONObject)JSON.parse(result);
					String jsonMessage = jsonObject.getString("message");
					errorMessage = jsonMessage != null ? jsonMessage : result;
				}
				catch(Exception e)
				{
					errorMessage = result;
				}
				
				// Logged with the full URL as context, so the failing endpoint shows in the status
				// output.
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, command, url == null ? "" : url.toString(), "Error Response Code [" + responseCode + "]: " + errorMessage);
		    	return "";
			}
		}
		catch(Exception e)
		{
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, command, url == null ? "" : url.toString(), "Error performing operation: " + e.getMessage(), e);
			return "";
		}
	}

	public String getUrl() 
	{
		return url;
	}

	/**
	 * The base address; a trailing slash is optional because processWebRequest adds one only when
	 * missing.
	 */
	public void setUrl(String url) 
	{
		this.url = url;
	}

	public int getConnectTimeout() 
	{
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) 
	{
		this.connectTimeout = connectTimeout;
	}
	
	public int getReadTimeout() 
	{
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) 
	{
		this.readTimeout = readTimeout;
	}

	public int getPollIntervalMS() 
	{
		return pollIntervalMS;
	}

	/**
	 * Read by the poller before each sleep, so a new value takes effect on the next pass.
	 */
	public void setPollIntervalMS(int pollIntervalMS) 
	{
		this.pollIntervalMS = pollIntervalMS;
	}

	public AuthenticationTypeEnum getAuthentication()
	{
		return this.authenticationType;
	}

	public void setAuthentication(AuthenticationTypeEnum authenticationType)
	{
		this.authenticationType = authenticationType;
	}
	
	public String getUsername() 
	{
		return username;
	}

	public void setUsername(String username) 
	{
		this.username = username;
	}
		
	/**
	 * The username applies only with basic authentication, the only case in which
	 * processWebRequest sends credentials.
	 */
	public boolean shouldEnableUsername()
	{
		return this.authenticationType == AuthenticationTypeEnum.BASIC_AUTHENTICATION;
	}

	public String getPassword() 
	{
		return password;
	}

	public void setPassword(String password) 
	{
		this.password = password;
	}
	
	public boolean shouldEnablePassword()
	{
		return this.authenticationType == AuthenticationTypeEnum.BASIC_AUTHENTICATION;
	}
	
	public boolean isUseProxy() 
	{
		return useProxy;
	}

	/**
	 * Affects requests only until the first proxy is built, since processWebRequest caches it.
	 */
	public void setUseProxy(boolean useProxy) 
	{
		this.useProxy = useProxy;
	}

	public String getProxyHost() 
	{
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) 
	{
		this.proxyHost = proxyHost;
	}
	
	public boolean shouldEnableProxyHost()
	{
		return this.useProxy;
	}
	
	public int getProxyPort() 
	{
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) 
	{
		this.proxyPort = proxyPort;
	}
	
	public boolean shouldEnableProxyPort()
	{
		return this.useProxy;
	}
	
	public boolean getIgnoreCertificateErrors()
	{
		return ignoreCertificateErrors;
	}
	
	public void setIgnoreCertificateErrors(boolean ignoreCertificateErrors)
	{
		this.ignoreCertificateErrors = ignoreCertificateErrors;
	}
	
	public boolean getEnablePassThroughFields()
	{
		return enablePassThroughFields;
	}
	
	/**
	 * Adds a passThroughFields tuple to each output schema at typecheck and fills it with the
	 * control tuple that caused the output.
	 */
	public void setEnablePassThroughFields(boolean enablePassThroughFields)
	{
		this.enablePassThroughFields = enablePassThroughFields;
	}
	
	public boolean shouldEnablePassThroughFieldName()
	{
		return this.enablePassThroughFields;
	}
	
	public boolean getEnableStatusPort()
	{
		return enableStatusPort;
	}
	
	/**
	 * Changes the output port count and whether typecheck builds a status port.
	 */
	public void setEnableStatusPort(boolean enableStatusPort)
	{
		this.enableStatusPort = enableStatusPort;
	}
	
	public LogLevel getLogLevel()
	{
		return logLevel;
	}
	
	/**
	 * Applied when init creates the logger, so changes after init have no effect.
	 */
	public void setLogLevel(LogLevel logLevel)
	{
		this.logLevel = logLevel;
	}
	
	/**
	 * Null until init has run; every process method reports through it.
	 */
	public LogStatusManager getLogStatusManager() 
	{
		return logStatusManager;
	}
	
	public Schema getQueryResultsSchema() 
	{
		return queryResultsSchema;
	}

	/**
	 * Element schema of the results list; it must be set before typecheck.
	 */
	public void setQueryResultsSchema(Schema queryResultsSchema) 
	{
		this.queryResultsSchema = queryResultsSchema;
	}
	
	/**
	 * Delegates to the schema generator using only its arguments, not this instance's settings.
	 */
	public Schema generateSchema(String url, String query, String user, String pass, String proxyHost, int proxyPort, boolean ignoreCertificateErrors ) throws Exception
	{
		return LogLogicUnityQuerySchema.generateSchema(
				url, 
				query, 
				user, 
				pass, 
				proxyHost,
				proxyPort,
				ignoreCertificateErrors);
	}
	
	/**
	 * Background thread to poll and process the queries that need to be polled
	 */
	class ProcessPolling implements Runnable {
		/**
		 * Each pass walks every polled query once, then sleeps pollIntervalMS; finished queries
		 * are removed after the walk.
		 */
		public void run() {
			
			while(shouldRun())
			{
				try 
				{
					// Query id to whether the server-side query should also be deleted when
					// polling stops.
					Map<String, Boolean> removeQueries = new HashMap<String, Boolean>();
					for (Entry<String, Tuple> pollingTuple : pollingTuples.entrySet())
					{
						String queryId = pollingTuple.getKey();
						Tuple tuple = pollingTuple.getValue();
						// The key is written into the tuple so the results calls read the right
						// id.
						tuple.setString(FIELD_QUERY_ID, queryId);	
						
						// The style is re-read without warning, since processQuery already warned
						// once.
						String queryStyle = getQueryStyle(tuple, false);
						
						if (queryStyle.equals(QUERY_STYLE_CACHED))
						{
							GetResultsOutput getResultsOutput = processGetResults(COMMAND_GET_RESULTS, tuple, true);
							// Cached queries are deleted on the server once complete; otherwise
							// from advances by the page size, e.g. from 100 plus count 50 gives
							// 150.
							if (getResultsOutput.complete)
								removeQueries.put(queryId, true);
							else if (getResultsOutput.from != null && getResultsOutput.count != null)
								tuple.setInt(FIELD_FROM, getResultsOutput.from + getResultsOutput.count);
						}
						else
						{
							// Forward-only queries are dropped from polling without deleting them
							// on the server.
							if (processGetForwardResults(COMMAND_GET_FOWARD_RESULTS, tuple, true))
								removeQueries.put(queryId, false);
						}	
					}	
					
					// remove the polling for the completed queries
					for (Entry<String, Boolean> removeItem : removeQueries.entrySet())
						removePollingQuery(removeItem.getKey(), removeItem.getValue());
					
				} 
				catch (Exception e) 
				{
					// An exception ends the current pass; the loop then sleeps and retries every
					// entry on the next one.
					logger.error("Error during polling run operation: " + e.getMessage(), e);	
				}
				
				try 
				{
					// An interrupted sleep is ignored and the loop re-checks shouldRun.
					Thread.sleep(pollIntervalMS);
				} catch (InterruptedException e) {}	
			}
		}
	}
}
