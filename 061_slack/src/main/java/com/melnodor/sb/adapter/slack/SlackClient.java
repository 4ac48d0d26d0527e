package com.melnodor.sb.adapter.slack;

import com.github.seratch.jslack.Slack;
import com.github.seratch.jslack.SlackConfig;
import com.github.seratch.jslack.api.methods.MethodsClient;
import com.github.seratch.jslack.api.methods.SlackApiException;
import com.github.seratch.jslack.api.methods.response.chat.ChatDeleteResponse;
import com.github.seratch.jslack.api.methods.response.chat.ChatMeMessageResponse;
import com.github.seratch.jslack.api.methods.response.chat.ChatPostMessageResponse;
import com.github.seratch.jslack.api.methods.response.chat.ChatUpdateResponse;
import com.github.seratch.jslack.api.methods.response.conversations.ConversationsCreateResponse;
import com.github.seratch.jslack.api.methods.response.conversations.ConversationsJoinResponse;
import com.github.seratch.jslack.api.methods.response.conversations.ConversationsLeaveResponse;
import com.github.seratch.jslack.api.methods.response.conversations.ConversationsListResponse;
import com.github.seratch.jslack.api.methods.response.conversations.ConversationsRenameResponse;
import com.github.seratch.jslack.api.model.Conversation;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Operator allows creating, joining, leaving and renaming Slack channels, sending, updating and deleting messages to a Slack channel from
 * StreamBase.
 */
public class SlackClient extends Operator implements Parameterizable {

	public static final long serialVersionUID = 1572904924328L;

	// OAuth token string for access
	private String token;

	protected LogLevel logLevel;

	// true by default: get channel list on operator startup
	protected boolean listChannelsOnStartup = true;

	// For tracking state of the operator
	protected AtomicBoolean firstResume = new AtomicBoolean(true);

	private String displayName = "TIBCO StreamBase Adapter for Slack Client";
	
	/**
	 * Name to conversation cache used to turn channel names from input tuples into ids. It is
	 * filled only by listing, creating, joining and renaming, so a channel not seen by one of
	 * those is unknown here.
	 */
	private Map<String, Conversation> channelName2Channel = new HashMap<String, Conversation>();

	protected StatusPort statusPort;

	// interface to Slack app
	private Slack slackInstance;

	// object to facilitate logging
	private Logger logger;

	// runtime schema
	Schema inputSchema;
	/**
	 * Set in typecheck from the design-time control input schema. inputSchema holds the runtime
	 * one.
	 */
	Schema controlSchema;

	// port numbers for streams
	private static final int CONTROL_INPUT_PORT_NUM = 0;
	private static final int STATUS_OUTPUT_PORT_NUM = 0;
	private static final int DATA_OUTPUT_PORT_NUM = 1;

	// User-defined fieldnames
	public static final String STATUS_FIELD_MESSAGE = "Message";
	public static final String STATUS_FILED_SCOPE_NEEDED = "Scope Needed";
	public static final String STATUS_FIELD_CHANNELS = "Channels";
	public static final String STATUS_FIELD_CHANNELIDS = "Channel Id";
	public static final String STATUS_FIELD_CHANNELNAME = "Channel Name";
	public static final String STATUS_FIELD_NEW_CHANNELNAME = "New Channel Name";
	public static final String STATUS_FIELD_TEXT = "Text";
	public static final String STATUS_FIELD_TIMESTAMP = "Time Stamp";
	public static final String STATUS_FIELD_INPUT_TUPLE = "Input Tuple";

	// User defined status
	public static final String STATUS_INPUT_ERROR = "INPUT ERROR";
	public static final String STATUS_ERROR = "ERROR";
	public static final String STATUS_CHANNEL_UPDATED = "CHANNEL UPDATED";
	public static final String STATUS_SUCCESS = "SUCCESS";
	public static final String STATUS_INVALID_CMD = "INVALID COMMAND";
	public static final String STATUS_DELETE_MSG_EXCEPTION = "DELETE MESSAGE EXCEPTION";
	public static final String STATUS_UPDATE_MSG_EXCEPTION = "UPDATE MESSAGE EXCEPTION";
	public static final String STATUS_ME_MSG_EXCEPTION = "ME MESSAGE EXCEPTION";
	public static final String STATUS_POST_MSG_EXCEPTION = "POST MESSAGE EXCEPTION";
	public static final String STATUS_CHANNEL_EXCEPTION = "CHANNEL EXCEPTION";
	
	/**
	 * Enum for commands
	 */
	public enum Command{
		SEND_ME_MSG("sendmemessage"),
		POST_MSG("postmessage"),
		UPDATE_MSG("updatemessage"),
		DELETE_MSG("deletemessage"),
		CREATE_CHANNEL("createchannel"),
		LEAVE_CHANNEL("leavechannel"),
		RENAME_CHANNEL("renamechannel"),
		JOIN_CHANNEL("joinchannel"),
		LIST_CHANNELS("listchannels");
		
		private final String humanReadable;
		
		Command(String humanReadable){
			this.humanReadable=humanReadable;
		}
		/**
		 * The lowercase name is what input tuples must carry in their command field. Matching
		 * elsewhere ignores case.
		 */
		@Override
		public String toString() {
		   return humanReadable;
		}
	}
	
	
	/**
	 * Public constructor
	 */
	public SlackClient() {
		// One control input port and two output ports: status and channel list.
		setPortHints(1, 2);
		setDisplayName(displayName);
		setShortDisplayName("Slack Client");
		setToken("");
		// Level used by init() to build the operator's logger.
		setLogLevel(Operator.LogLevel.INFO);
		logger = getLogger();
	}

	/** 
	 * Getter for icon resource 
	 * 
	 * @param iconType : icon type to be returned
	 */
	@Override
	public URL getIconResource(IconKind iconType) {
		// Only these three kinds have icons. Any other IconKind falls through to null.
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("icons/slack_icon_48x48.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("icons/slack_icon_32x32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("icons/slack_icon_16x16.png");
		}
		// the adapter does not provide an icon for this IconKind
		return null;		
	}

	/**
	 * Defines the input schema for the control port. Different input schemas required based on various commands
	 * 
	 * @param mainName : name of the main input schema
	 */
	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		return SlackSchema.getProposedInputSchemas(mainName);
	}
	
	/**
	 * Generates output schemas from status port and data port - [statusPort, list channels port]
	 */
	@Override
	public void typecheck() throws TypecheckException {
		// controlSchema corresponds to input command schema
		controlSchema = getInputSchema(CONTROL_INPUT_PORT_NUM);

		// Rejects control schemas that do not fit the command input layout before any output
		// schema is set.
		SlackSchema.typecheckControlSchema(this,controlSchema, CONTROL_INPUT_PORT_NUM);
		
		// Status tuples go to output port 0 and channel listings to output port 1. This matches
		// the two output ports hinted in the constructor.
		statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUM, this, true, logger);
		setOutputSchema(STATUS_OUTPUT_PORT_NUM, statusPort.getSchema());
		setOutputSchema(DATA_OUTPUT_PORT_NUM, SlackSchema.generateListChannelSchema());
	}

	/**
	 * Initialize the runtime variables
	 */
	@Override
	public void init() throws StreamBaseException {
		super.init();
		logger = AdapterUtil.getLogger(this, (getLogLevel()));
		// statusPort is created in typecheck(), so typecheck must have run before init. The logger
		// is swapped for one honoring the configured log level.
		statusPort.setLogger(logger);
		inputSchema = getRuntimeInputSchema(CONTROL_INPUT_PORT_NUM);
		// Re-applies the output schema that was actually set on the port, so status tuples match
		// the runtime schema.
		statusPort.setSchema(getOutputSchema(statusPort.getPortNumber()));
	}

	/**
	 * Starts Slack instance and pulls the list of conversations in the token's workspace on the first resume
	 */
	@Override
	public void resumed() throws StreamBaseException {
		// A fresh client is taken on every resume because suspend() closes the previous one.
		slackInstance = Slack.getInstance(slackConfig());	
		
		// getAndSet runs first so the startup flag is cleared on the first resume even when
		// listing is turned off. Swapping the operands would let the && short-circuit leave it
		// set, and a later resume could then list channels.
		if ((firstResume.getAndSet(false) && isListChannelsOnStartup())) {
			// Get channel list on operator startup			
			createChannelMap(getToken());
		}
	}

	/**
	 * jSlack's configuration: its defaults, with the Web API base URL taken from the system property
	 * slack.methodsEndpointUrlPrefix when that is set (e.g. "http://127.0.0.1:8080/api/").
	 */
	static SlackConfig slackConfig() {
		String prefix = System.getProperty("slack.methodsEndpointUrlPrefix");
		if (Util.isEmpty(prefix)) {
			return SlackConfig.DEFAULT;
		}
		SlackConfig config = new SlackConfig();
		config.setMethodsEndpointUrlPrefix(prefix);
		return config;
	}

	/**
	 * Closes the slack instance
	 */
	@Override
	public void suspend() throws StreamBaseException {
		// slackInstance is null if suspend comes before any resume.
		if(slackInstance != null){
			try {
				slackInstance.close();
	        } catch(Exception e) {
	        	// A failed close is reported on the status port and not rethrown, so suspending
	        	// still completes.
	        	sendStatusOutput(LogLevel.ERROR, STATUS_ERROR, STATUS_FIELD_MESSAGE, e.getMessage());
	        } 
		}
	}
	
	/**
	 * Creates the channel name to channel map
	 * @param token oAuth token
	 * 
	 * @throws StreamBaseException
	 */
	private void createChannelMap(String token) throws StreamBaseException{
		// Listing on startup uses the operator's token property. A listchannels command uses the
		// token resolved from its tuple.
		MethodsClient slackClient = slackInstance.methods(token);
		
		List<Conversation> channels=null;
		
		try {
			// Requests the list of non-archived conversations
			ConversationsListResponse channelsListResponse = slackClient.conversationsList(req -> req
					.excludeArchived(true));

			// On success, loop through the channels and add each channel to map, create schema to store flattened channel information			
			if(channelsListResponse.isOk())
			{
				// Creates a mapping for channel names to channels
				channelName2Channel = new HashMap<String, Conversation>();
				Tuple channelListTuple = SlackSchema.generateListChannelSchema().createTuple();
				List<Tuple> tupleList = new ArrayList<Tuple>();
				channels=channelsListResponse.getChannels();
				
				// Channel names are used as map keys, so if two conversations share a name the
				// later one wins in the map. Both still appear in the emitted list.
				for (Conversation channel : channels) {
					// Create a channel name to channel map
					channelName2Channel.put(channel.getName(), channel);	
					
					Tuple channelTuple = SlackSchema.generateChannelSchema().createTuple();
					channelTuple.setString("channelName", channel.getName());
					channelTuple.setString("channelId", channel.getId());
					tupleList.add(channelTuple);
				}
				// All channels go out as one tuple on the data port, as a list of {channelName,
				// channelId} entries, not as one tuple per channel.
				channelListTuple.setList("channel", tupleList);
				
				// Send tuple list of channels and flattened channel information to output stream
				sendOutput(DATA_OUTPUT_PORT_NUM, channelListTuple);
			}
			
			else {
				// On a Slack error the previous map is kept and no data tuple is sent.
				// Only the status port reports the error and the needed scope.
				sendStatusOutput(LogLevel.ERROR, STATUS_ERROR, STATUS_FIELD_MESSAGE,channelsListResponse.getError(),
						STATUS_FILED_SCOPE_NEEDED, channelsListResponse.getNeeded());
			}
		} catch (IOException | SlackApiException e) {
			sendStatusOutput(LogLevel.ERROR, STATUS_ERROR, STATUS_FIELD_MESSAGE, e.getMessage());
		}
		
		
	}

	/**
	 * Runtime method that processes tuples passed to the operator
	 * Tuple goes through the following control flow:
	 * Initialize the variables that are common to all commands (command and oAuth_token), and then call helper methods depending upon the command.
	 */
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {

		Command command = null;
		
		// A null or empty command becomes "", which matches no Command and is reported as invalid.
		String commandString = tuple.isNull("command") ? ""
				: Util.isEmpty(tuple.getString("command")) ? "" : tuple.getString("command");
		
		// Matching ignores case and surrounding spaces. The loop does not break, but the
		// human-readable names are distinct, so at most one constant matches.
		for (Command value : Command.values()) {
			if (value.toString().equalsIgnoreCase(commandString.trim())) {
				command = value;
			}
		}

		if (command == null) {
			// Arrays.toString lists the human-readable names, e.g. "[sendmemessage, postmessage,
			// ..., listchannels]", because toString is overridden.
			sendStatusOutput(LogLevel.INFO, STATUS_INVALID_CMD, STATUS_FIELD_MESSAGE,"Invalid command, valid commands are: " + Arrays.toString(Command.values()), STATUS_FIELD_INPUT_TUPLE, tuple.toString());
			return;
		}

		// A per-tuple oAuthAccessToken overrides the operator's token property. A missing field, a
		// null value or an empty string all fall back to getToken().
		String token = (!tuple.getSchema().hasField("oAuthAccessToken") || tuple.isNull("oAuthAccessToken")
				|| Util.isEmpty(tuple.getString("oAuthAccessToken"))) ? getToken() : tuple.getString("oAuthAccessToken");
		
		String channelName = null;
		
		// Every command except listchannels needs a channel name. The check is here so no Slack
		// call is made without one.
		if(!command.equals(Command.LIST_CHANNELS)){
			channelName = (!tuple.getSchema().hasField("channelName") || tuple.isNull("channelName")
					|| Util.isEmpty(tuple.getString("channelName"))) ? null : tuple.getString("channelName");
			
			if(Util.isEmpty(channelName)){
				sendStatusOutput(LogLevel.ERROR, STATUS_CHANNEL_EXCEPTION, STATUS_FIELD_MESSAGE, "Channel name is required", STATUS_FIELD_INPUT_TUPLE, tuple.toString());
				return;
			}
		}
		
		switch (command) {
		case SEND_ME_MSG:
			
			// Message body that describes a user action (e.g. help/joined)
			String text = (!tuple.getSchema().hasField("text") || tuple.isNull("text")
					|| Util.isEmpty(tuple.getString("text"))) ? null : tuple.getString("text");
					
			sendMeMsg(channelName, text, tuple, token);
			break;
		
		case POST_MSG:
			
			// Text of the message to send
			String postText = (!tuple.getSchema().hasField("text") || tuple.isNull("text")
					|| Util.isEmpty(tuple.getString("text"))) ? null : tuple.getString("text");

			postMsg(channelName, postText, tuple, token);
			break;

		case UPDATE_MSG:			
			// Timestamp of the message to be updated
			String timestamp = (!tuple.getSchema().hasField("timeStamp") || tuple.isNull("timeStamp")
					|| Util.isEmpty(tuple.getString("timeStamp"))) ? null : tuple.getString("timeStamp");
			
			if(timestamp==null) {
				sendStatusOutput(LogLevel.ERROR, STATUS_INPUT_ERROR, STATUS_FIELD_MESSAGE, "TimeStamp is required", STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
				return;
			}
				
			// Text of the message to be edited
			String updateText = (!tuple.getSchema().hasField("text") || tuple.isNull("text")
					|| Util.isEmpty(tuple.getString("text"))) ? null : tuple.getString("text");

			if(updateText==null) {
				sendStatusOutput(LogLevel.ERROR, STATUS_INPUT_ERROR, STATUS_FIELD_MESSAGE, "Text content is required", STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
				return;
			}
			
			updateMsg(channelName, timestamp, updateText, tuple, token);
			break;
		
		case DELETE_MSG:
			
			// Timestamp of the message to be deleted
			String deleteTimestamp = (!tuple.getSchema().hasField("timeStamp") || tuple.isNull("timeStamp")
					|| Util.isEmpty(tuple.getString("timeStamp"))) ? null : tuple.getString("timeStamp");
			
			if(deleteTimestamp==null) {
				sendStatusOutput(LogLevel.ERROR, STATUS_INPUT_ERROR, STATUS_FIELD_MESSAGE, "TimeStamp is required", STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
				return;
			}
					
			deleteMsg(channelName, deleteTimestamp, tuple, token);
			break;

		case CREATE_CHANNEL:
			createChannel(channelName, tuple, token);
			break;
		
		case LEAVE_CHANNEL:
			leaveChannel(channelName, tuple, token);
			break;
			
		case RENAME_CHANNEL:
			// New name of the channel
			String newChannelName = (!tuple.getSchema().hasField("newChannelName") || tuple.isNull("newChannelName")
					|| Util.isEmpty(tuple.getString("newChannelName"))) ? null : tuple.getString("newChannelName");
			
			if(newChannelName==null) {
				sendStatusOutput(LogLevel.ERROR, STATUS_INPUT_ERROR, STATUS_FIELD_MESSAGE, "Need new channel name to rename a channel", STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
				return;
			}
			
			renameChannel(channelName, newChannelName, tuple, token);
			break;
			
		case JOIN_CHANNEL:
			joinChannel(channelName, tuple, token);
			break;
			
		case LIST_CHANNELS:
			createChannelMap(token);
			break;
		
		// Reached only if a constant is added to Command without a matching case here. Unknown
		// strings are already rejected above.
		default:
			sendStatusOutput(LogLevel.INFO, STATUS_INVALID_CMD, STATUS_FIELD_MESSAGE,"Invalid command, valid commands are: " + Arrays.toString(Command.values()), STATUS_FIELD_INPUT_TUPLE, tuple.toString());
			break;
		}
	}
	
	/**
	 * Renames a channel
	 * 
	 * @param channelName name of the channel to rename
	 * @param newChannelName new name of the channel
	 * @param tuple original tuple 
	 * @param token oAuth token
	 */
	private void renameChannel(String channelName, String newChannelName, Tuple tuple, String token) {
		MethodsClient slackClient = slackInstance.methods(token);
		try {

			// The current id is looked up by the old name before the rename. The cache is changed
			// only after Slack confirms.
			ConversationsRenameResponse channelsRenameResponse = slackClient
					.conversationsRename(req -> req.channel(getChannelId(channelName)).name(newChannelName));

			if (channelsRenameResponse.isOk()) {
				// Update the name to channel name map
				channelName2Channel.remove(channelName);
				channelName2Channel.put(newChannelName, channelsRenameResponse.getChannel());
								
				sendStatusOutput(LogLevel.INFO, STATUS_SUCCESS, STATUS_FIELD_MESSAGE, String.format("Rename channel %s to %s", channelName, newChannelName),
						STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName, STATUS_FIELD_NEW_CHANNELNAME, newChannelName);
			} else {
				sendStatusOutput(LogLevel.ERROR, STATUS_CHANNEL_EXCEPTION, STATUS_FIELD_MESSAGE,
						channelsRenameResponse.getError(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FILED_SCOPE_NEEDED,
						channelsRenameResponse.getNeeded(), STATUS_FIELD_CHANNELNAME, channelName, STATUS_FIELD_NEW_CHANNELNAME, newChannelName);
			}

		} catch (Exception e) {
			sendStatusOutput(LogLevel.ERROR, STATUS_CHANNEL_EXCEPTION, STATUS_FIELD_MESSAGE, e.getMessage(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName, STATUS_FIELD_NEW_CHANNELNAME, newChannelName);
		}

	}
	
	/**
	 * For a channel specified by channelName, joins the authenticated user to the channel.
	 * 
	 * @param channelName name of the channel to join
	 * @param tuple original tuple
	 * @param token oAuth token
	 */
	private void joinChannel(String channelName, Tuple tuple, String token) {
		MethodsClient slackClient = slackInstance.methods(token);
		try {
			ConversationsJoinResponse channelsJoinResponse = slackClient
					.conversationsJoin(req -> req.channel(getChannelId(channelName)));
			
			if (channelsJoinResponse.isOk()) {
				// Joining adds or replaces the entry with the conversation Slack returns, so a
				// channel missing from the startup listing becomes usable after a join.
				channelName2Channel.put(channelName, channelsJoinResponse.getChannel());
				
				sendStatusOutput(LogLevel.INFO, STATUS_SUCCESS, STATUS_FIELD_MESSAGE, "Joined channel: " + channelName,
						STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
			} else {
				sendStatusOutput(LogLevel.ERROR, STATUS_CHANNEL_EXCEPTION, STATUS_FIELD_MESSAGE,
						channelsJoinResponse.getError(), STATUS_FILED_SCOPE_NEEDED, channelsJoinResponse.getNeeded(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
			}
		} catch (IOException | SlackApiException e) {
			// e.toString() is reported here, so the status message includes the exception class
			// name as well as its message.
			sendStatusOutput(LogLevel.ERROR, STATUS_CHANNEL_EXCEPTION, STATUS_FIELD_MESSAGE, e.toString(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);	
		} 
		
	}
	
	/**
	 * For a channel specified by channelName, makes the authenticated user leave the channel.
	 * 
	 * @param channelName name of the channel to leave
	 * @param tuple original tuple
	 * @param token oAuth token
	 */
	private void leaveChannel(String channelName, Tuple tuple, String token) {
		MethodsClient slackClient = slackInstance.methods(token);
		try {
			ConversationsLeaveResponse channelsLeaveResponse = slackClient
					.conversationsLeave(req -> req.channel(getChannelId(channelName)));
			
			// Leaving keeps the cache entry, so later commands can still resolve this channel's
			// id.
			if (channelsLeaveResponse.isOk()) {
				sendStatusOutput(LogLevel.INFO, STATUS_SUCCESS, STATUS_FIELD_MESSAGE, "Left channel: " + channelName,
						STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
			} else {
				sendStatusOutput(LogLevel.ERROR, STATUS_CHANNEL_EXCEPTION, STATUS_FIELD_MESSAGE,
						channelsLeaveResponse.getError(), STATUS_FILED_SCOPE_NEEDED, channelsLeaveResponse.getNeeded(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
			}
		} catch (IOException | SlackApiException e) {
			sendStatusOutput(LogLevel.ERROR, STATUS_CHANNEL_EXCEPTION, STATUS_FIELD_MESSAGE, e.getMessage(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
		}
	}
	
	/**
	 * Creates a channel and adds its name to channel name map
	 * 
	 * @param channelName name of the channel
	 * @param tuple original tuple
	 * @param token oAuth token
	 * 
	 * @throws StreamBaseException
	 */
	private void createChannel(String channelName, Tuple tuple, String token) throws StreamBaseException{	
		MethodsClient slackClient = slackInstance.methods(token);
		
		try {
			ConversationsCreateResponse channelsCreateResponse = slackClient
					.conversationsCreate(req -> req.name(channelName));

			if (channelsCreateResponse.isOk()) {
				// Create a channel name to channel map
				channelName2Channel.put(channelName, channelsCreateResponse.getChannel());
				sendStatusOutput(LogLevel.INFO, STATUS_SUCCESS, STATUS_FIELD_MESSAGE, "Created channel: " + channelName,
						STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
			} else {
				sendStatusOutput(LogLevel.ERROR, STATUS_CHANNEL_EXCEPTION, STATUS_FIELD_MESSAGE,
						channelsCreateResponse.getError(), STATUS_FILED_SCOPE_NEEDED, channelsCreateResponse.getNeeded(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
			}
		} catch (IOException | SlackApiException e) {
			sendStatusOutput(LogLevel.ERROR, STATUS_CHANNEL_EXCEPTION, STATUS_FIELD_MESSAGE, e.toString(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
		} 
	}

	/**
	 * Updates the message specified by timestamp in the channel to the updateText
	 * 
	 * @param channelName name of the channel
	 * @param timestamp time stamp of the message
	 * @param updateText new text to update the message
	 * @param tuple original tuple
	 * @param token oAuth token
	 */
	private void updateMsg(String channelName, String timestamp, String updateText, Tuple tuple, String token) {

		MethodsClient slackClient = slackInstance.methods(token);

		try {
			ChatUpdateResponse chatUpdateResponse = slackClient
					.chatUpdate(req -> req.channel(getChannelId(channelName)).ts(timestamp).text(updateText));
			if (chatUpdateResponse.isOk()) {
				sendStatusOutput(LogLevel.INFO, STATUS_SUCCESS, STATUS_FIELD_MESSAGE, "Sucessfully updated message", STATUS_FIELD_TIMESTAMP,
						chatUpdateResponse.getTs(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName, STATUS_FIELD_TEXT, updateText);
			} else {
				sendStatusOutput(LogLevel.ERROR, STATUS_UPDATE_MSG_EXCEPTION, STATUS_FIELD_MESSAGE,
						chatUpdateResponse.getError(), STATUS_FILED_SCOPE_NEEDED, chatUpdateResponse.getNeeded(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName, STATUS_FIELD_TEXT, updateText);
			}

		} catch (IOException | SlackApiException e) {
			sendStatusOutput(LogLevel.ERROR, STATUS_UPDATE_MSG_EXCEPTION, STATUS_FIELD_MESSAGE, e.getMessage(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName, STATUS_FIELD_TEXT, updateText);
		} 
	}

	/**
	 * Deletes a message specified by timestamp in the specified channel
	 * 
	 * @param channelName name of the channel
	 * @param timeStamp time stamp of the message
	 * @param tuple original tuple
	 * @param token oAuth token
	 * 
	 * @throws StreamBaseException
	 */
	private void deleteMsg(String channelName, String timeStamp, Tuple tuple, String token) throws StreamBaseException{
		MethodsClient slackClient = slackInstance.methods(token);
		
		try {
			// Deletion is keyed by the channel id and the message timestamp. An unknown channel
			// name sends an empty id.
			ChatDeleteResponse chatDeleteResponse = slackClient.chatDelete(req -> req.channel(getChannelId(channelName))
						.ts(timeStamp));
			if (chatDeleteResponse.isOk()) {
				sendStatusOutput(LogLevel.INFO, STATUS_SUCCESS, STATUS_FIELD_MESSAGE, "Sucessfully deleted message", STATUS_FIELD_TIMESTAMP,
						chatDeleteResponse.getTs(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
			} else {
				sendStatusOutput(LogLevel.ERROR, STATUS_DELETE_MSG_EXCEPTION, STATUS_FIELD_MESSAGE,chatDeleteResponse.getError(), STATUS_FILED_SCOPE_NEEDED, chatDeleteResponse.getNeeded(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
			}
		} catch (IOException | SlackApiException e) {
			sendStatusOutput(LogLevel.ERROR, STATUS_DELETE_MSG_EXCEPTION, STATUS_FIELD_MESSAGE, e.getMessage(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName);
		} 
	}
	
	/**
	 * Sends the specified text message to a channel.
	 * 
	 * @param channelName name of the channel
	 * @param text text message to send
	 * @param tuple original tuple
	 * @param token oAuth token
	 * 
	 * @throws StreamBaseException
	 */
	private void postMsg(String channelName, String text, Tuple tuple, String token) throws StreamBaseException{
		MethodsClient slackClient = slackInstance.methods(token);
			
		try {
			// The post response's timestamp is reported on success and is the value later update
			// and delete commands take as timeStamp.
			ChatPostMessageResponse chatPostResponse = slackClient.chatPostMessage(req -> req.channel(getChannelId(channelName))
					.text(text));
			
			if (chatPostResponse.isOk()) {
				sendStatusOutput(LogLevel.INFO, STATUS_SUCCESS, STATUS_FIELD_MESSAGE, "Sucessfully posted message", STATUS_FIELD_TIMESTAMP,
						chatPostResponse.getTs(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName, STATUS_FIELD_TEXT, text);
			} else {
				sendStatusOutput(LogLevel.ERROR, STATUS_POST_MSG_EXCEPTION, STATUS_FIELD_MESSAGE,chatPostResponse.getError(), STATUS_FILED_SCOPE_NEEDED, chatPostResponse.getNeeded(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName, STATUS_FIELD_TEXT, text);
			}
		} catch (IOException | SlackApiException e) {
			sendStatusOutput(LogLevel.ERROR, STATUS_POST_MSG_EXCEPTION, STATUS_FIELD_MESSAGE, e.getMessage(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName, STATUS_FIELD_TEXT, text);
		}
	}
	
	/**
	 * Sends a message to a channel as a message specified by text that describes an action taken by the user.
	 * 
	 * @param channelName name of the channel
	 * @param text describes a user action (e.g. help/joined)
	 * @param tuple original tuple
	 * @param token oAuth token
	 * 
	 * @throws StreamBaseException
	 */
	private void sendMeMsg(String channelName, String text, Tuple tuple, String token) throws StreamBaseException{
		MethodsClient slackClient = slackInstance.methods(token);
		
		try{
			// The channel id comes from the cache like the other message commands, so the channel
			// must have been listed, created or joined first.
			ChatMeMessageResponse meResponse = slackClient.chatMeMessage(req -> req
					.channel(getChannelId(channelName)).text(text));
			
			if (meResponse.isOk()) {
				sendStatusOutput(LogLevel.INFO, STATUS_SUCCESS, STATUS_FIELD_MESSAGE, "Sucessfully sent message", STATUS_FIELD_TIMESTAMP,
						meResponse.getTs(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName, STATUS_FIELD_TEXT, text);
			} else {
				sendStatusOutput(LogLevel.ERROR, STATUS_ME_MSG_EXCEPTION, STATUS_FIELD_MESSAGE,meResponse.getError(), STATUS_FILED_SCOPE_NEEDED, meResponse.getNeeded(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName, STATUS_FIELD_TEXT, text);
			}
		}catch (IOException | SlackApiException e) {
			sendStatusOutput(LogLevel.ERROR, STATUS_ME_MSG_EXCEPTION, STATUS_FIELD_MESSAGE, e.getMessage(), STATUS_FIELD_INPUT_TUPLE, tuple.toString(), STATUS_FIELD_CHANNELNAME, channelName, STATUS_FIELD_TEXT, text);
		}
	}
	
	/**
	 * mapping channelName to channelID
	 * 
	 * @param channelName - name of chosen channel
	 * @return channelID as String, empty if the channel is unknown
	 */
	private String getChannelId(String channelName) {

		// Lookups only read the cache and never query Slack. An unknown name gives "", and the
		// request is still sent with that empty id, so the outcome is whatever Slack returns for
		// it.
		return channelName2Channel.get(channelName) == null ? "" : channelName2Channel.get(channelName).getId();
	}

	
	/**
	 * Sends i) status information as tuple fields and ii) notification message to output stream
	 * @param logLevel one of the standard (WARN, INFO, ERROR) log levels.
	 * @param status category or type of notification
	 * @param info {@link String} user defined information that is of format [Field_Name1,Field_Value1,Field_Name2,Field_Value2,...]
	 */
	public void sendStatusOutput(LogLevel logLevel, String status, String... info) {
		statusPort.onStatus(logLevel, true, null, status, info);
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
	
	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
	public boolean isListChannelsOnStartup() {
		return listChannelsOnStartup;
	}

	public void setListChannelsOnStartup(boolean listChannelsOnStartup) {
		this.listChannelsOnStartup = listChannelsOnStartup;
	}

}
