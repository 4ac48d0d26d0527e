/*
 * Takes tuples from the Command input port, reads the command string from the cached Command field
 * and lower-cases it, then hands the tuple to the adapter method for that action; "fieldinfo" goes
 * to the adapter's fields processor. typecheck checks the port schema against the command schema
 * the adapter builds. init must run before processCommand, because it caches cmdField and fills
 * the names used in the unknown-command message, and setLogger must run first too, since the
 * rejection paths log through the logger. Failures are reported to the adapter's status callback
 * as rejected user input.
 */
package com.melnodor.sb.adapter.bloomberg.blpapi;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * Processor to process commands coming in on the Command input port. It parses the tuple, finds 
 * out what action is being requested by the client and dispatches the request to appropriate
 * handler.
 */
class InputCommandProcessor {

	/** name of the field in the schema that specifies the command name */
	public static final String COMMAND_FIELD_NAME = "Command";
	
	/**
	 * The constants are lower case because processCommand lower-cases the input before comparing,
	 * so "Connect" and "CONNECT" both match.
	 */
	private static final String CONNECT = "connect";
	private static final String DISCONNECT = "disconnect";
	private static final String REFERENCE_DATA = "referencedata";
	private static final String MARKET_LIST_SNAPSHOT = "marketlistsnapshot";
	private static final String SUBSCRIBE = "subscribe";
	private static final String UNSUBSCRIBE = "unsubscribe";
	private static final String LISTSUBSCRIPTIONS = "listsubscriptions";
	private static final String LISTSUB = "listsub";
	private static final String FIELDINFO = "fieldinfo";
	private static final String AUTHORIZE = "authorize";
		
	/** valid command values */
	private final TreeSet<String> validCmds = new TreeSet<String>();
	private Logger logger;
	private BloombergBLPAPIInputAdapter adapter;
	/**
	 * Set by init from the runtime input schema; processCommand reads the command through it.
	 */
	Schema.Field cmdField;
	Schema.Field paramField;
	
	/**
	 * validCmds is used only to list the supported names in the unknown-command message, not for
	 * dispatch; the TreeSet keeps them sorted. "Authorize" is listed only when the flag is true.
	 */
	private void buildValidCommands(boolean authorizeSupported) {
		if (authorizeSupported) {
			validCmds.add("Authorize");
		}
		validCmds.add("Connect");
		validCmds.add("Disconnect");
		validCmds.add("ReferenceData");
		validCmds.add("MarketListSnapshot");
		validCmds.add("FieldInfo");
		validCmds.add("ListSub");
		validCmds.add("ListSubscriptions");
		validCmds.add("Subscribe");
		validCmds.add("Unsubscribe");
    }

	public InputCommandProcessor(BloombergBLPAPIInputAdapter adapter) {
		this.adapter = adapter;
	}
	
	void typecheck() throws TypecheckException {
    	Schema actualSchema = adapter.getInputSchema(0);
    	Schema expectedSchema = adapter.createCmdInputSchema("");
    	// Dotted names refer to nested fields, such as Overrides inside ReferenceDataParameters;
    	// all four are passed to validateSchema as optional.
    	Set<String> optionalFields = new HashSet<String>(Arrays.asList(new String[] {
    			String.format("%s.%s", "ReferenceDataParameters", "Overrides"),
    			String.format("%s.%s", "SubscriptionParameters", "Token"),
    			"ReferenceDataParameters",
    			"MarketListSnapshotParameters"}
    				));
    	AdapterUtil.validateSchema(adapter, expectedSchema, actualSchema, true, 0, "Commands", optionalFields, true, null);
	}

	void init() throws TupleException {
 		Schema inSchema = adapter.getRuntimeInputSchema(0);
		cmdField = inSchema.getField(COMMAND_FIELD_NAME);
		// Runs each time init is called, and the set keeps earlier entries, so repeated calls add
		// no duplicates.
		buildValidCommands(adapter.isUserAuthorizationSupported());
	}
	
	public void processCommand(Tuple command) {
    	try {
	    	String cmd = null;
			try {
				// A null Command value throws NullValueException and is rejected below; the trim
				// means " Subscribe " matches "subscribe".
				cmd = command.getString(cmdField).trim().toLowerCase();
			} catch (NullValueException e) {
				if (logger.isWarnEnabled()) {
					logger.warn("Command field must be specified in " + COMMAND_FIELD_NAME + " inputs");
				}
				adapter.onStatus(BloombergBLPAPIInputAdapter.StatusType.USER_INPUT, BloombergBLPAPIInputAdapter.StatusAction.REJECTED, null, "User Input from Command input port rejected because command string was not specified", command); 
				return;
			}
			// the string is there, but it's "" or whitespace, which means do nothing
			if (Util.isEmpty(cmd)) {
				return;
			}
			
			if (cmd.equals(CONNECT)) {
				adapter.connect();
			}
			else if (cmd.equals(DISCONNECT)) {
				adapter.disconnect();
			}
			else if (cmd.equals(SUBSCRIBE)) {
				adapter.subscribe(command);
			}
			else if (cmd.equals(REFERENCE_DATA)) {
				adapter.getReferenceData(command);
			}
			else if (cmd.equals(MARKET_LIST_SNAPSHOT)) {
				adapter.getMarketListSnapshot(command);
			}
			else if (cmd.equals(UNSUBSCRIBE)) {
				adapter.unsubscribe(command);
			}
	    	// any prefix of "listsubscriptions" that starts with "listsub" is accepted
			else if (cmd.startsWith(LISTSUB) && LISTSUBSCRIPTIONS.startsWith(cmd)) {
				adapter.listSubscriptions();
			}
			else if (cmd.equals(FIELDINFO)) {
				adapter.getFieldsAPIProcessor().processCommand(command);
			}
			else if (cmd.equals(AUTHORIZE)) {
				adapter.authorizeUser(command);
			}
			else {
				String msg = String.format("Unknown command: [%s]. Supported commands are %s", cmd, validCmds);
				if (logger.isWarnEnabled()) {
					logger.warn(msg);
				}
				adapter.onStatus(BloombergBLPAPIInputAdapter.StatusType.USER_INPUT, BloombergBLPAPIInputAdapter.StatusAction.REJECTED, null, msg, command);
			}
    	}
    	catch (IOException e) {
    		// After an IOException the connections are closed after reporting, while other
    		// exceptions in the next handler only reject the input.
    		logger.warn(String.format("Unexpected error handling user input from %s input port: %s", COMMAND_FIELD_NAME, e.getMessage()), logger.isDebugEnabled() ? e : null);
    		adapter.onStatus(BloombergBLPAPIInputAdapter.StatusType.USER_INPUT, BloombergBLPAPIInputAdapter.StatusAction.REJECTED, null, "Unexpected error: "+ e.getMessage(), command);
    		adapter.closeConnections(true);
    	}
    	catch (Exception e) {
    		logger.warn(String.format("Error handling user input from %s input port: %s", COMMAND_FIELD_NAME, e.getMessage()), logger.isDebugEnabled() ? e : null);
    		// This onStatus call passes the tuple's string form and the exception message, rather
    		// than the tuple itself as the other rejections do.
    		adapter.onStatus(BloombergBLPAPIInputAdapter.StatusType.USER_INPUT, BloombergBLPAPIInputAdapter.StatusAction.REJECTED, command.toString(true), e.getMessage());
    	}
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
}
