package com.melnodor.sb.adapter.slack;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Builds the StreamBase schemas for the Slack adapters' control ports and for the tuples the
 * real-time messaging event handlers emit. Field names in the event schemas must match the names
 * the handlers pass to setString and setTimestamp.
 */
public class SlackSchema {
	public static final String FIELD_CMD = "command";
	public static final String FIELD_SEND_ME_MSG= "sendMeMsg";
	public static final String FIELD_POST_MSG = "postMsg";
	public static final String FIELD_DELETE_MSG = "deleteMsg";
	public static final String FIELD_UPDATE_MSG = "updateMsg";
	public static final String FIELD_CHANNEL = "channel";
	public static final String FIELD_TXT = "text";
	public static final String FIELD_TS = "timeStamp";
	
	public static final String FIELD_CREATE_CHANNEL = "createChannel";
	public static final String FIELD_CHANNEL_NAME = "channelName";
	public static final String FIELD_NEW_CHANNEL_NAME = "newChannelName";
	public static final String FIELD_LEAVE_CHANNEL = "leaveChannel";
	public static final String FIELD_RENAME_CHANNEL = "renameChannel";
	public static final String FIELD_JOIN_CHANNEL = "joinChannel";
	
	// used for String schema control
	public static final String SCHEMA_CONTROL = "ControlSchema";	
	
	// fields in outputSchema
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_MESSAGE = "message";
		
	//name of the control port used in schema validation
	public static final String FIELD_CONTROL = "control";
	 
	//field for oAuth
	public static final String FIELD_OAUTH = "oAuth";
	public static final String FIELD_OAUTH_ACCESS_TOKEN = "oAuthAccessToken";
	public static final String FIELD_CHANNEL_ID = "channelId";
	
	//fields for real time messaging API for OAuth
	public static final String FIELD_BOT_USER_OAUTH_ACCESS_TOKEN = "botUserOAuthAccessToken";
	
	public static final String FIELD_RealTimeMessaging = "RealTimeMessaging";
	
	public static final String FIELD_RealTimeMessaging_CMD = "command";
	
	public static final String FIELD_RealTimeMessaging_EVENT = "event";
	
	//Fields for user and channel information
	public static final String FIELD_RealTimeMessaging_USER_INFO = "userInfo";
	public static final String FIELD_RealTimeMessaging_CHANNEL_INFO= "channelInfo";
	
	//Schemas for OAuth
	public static final String SCHEMA_OAUTH = "OAuthSchema";
	public static final String NAME = "name";
	public static final String CHANNEL = "channel";
	public static final String CHANNEL_ID = "channelId";
	public static final String ID = "id";
	public static final String CREATOR = "creator";
	public static final String EVENT_TS = "event_ts";
	public static final String EVENT_TYPE = "eventType";
	public static final String CHANNEL_NAME = "channelName";
	public static final String MEMBERS = "members";
	public static final String USER = "user";
	public static final String USER_ID = "userId";
	public static final String INVITER = "inviter";
	public static final String TEXT = "text";
	public static final String TYPE = "type";
	public static final String SUBTYPE = "subtype";
	public static final String MESSAGE = "message";
	public static final String MESSAGE_CHANGED = "message_changed";
	public static final String MESSAGE_DELETED = "message_deleted";
	public static final String MESSAGE_REPLIED = "message_replied";
	public static final String PREVIOUS_MESSAGE = "previous_message";
	


	/**
	 * Returns a proposed Schema for the Control Input Port that
	 * accepts Control Instructions for the adapter.
	 * 
	 * @param prefix Prefix for the schema name; an empty prefix yields an unnamed schema.
	 * @return A schema for a Control Input Port.
	 */
	public static Schema createControlSchema(String prefix) {
		// Field names here are literals, but typecheckControlSchema names four of them as optional
		// through the FIELD_ constants, so a rename must be made in both places. With prefix
		// "Slack" the schema is named "SlackControlSchema"; an empty prefix gives an unnamed
		// schema.
		return new Schema(
				Util.isEmpty(prefix) ? "" : prefix + SlackSchema.SCHEMA_CONTROL,
				new Field[] {
					new Field("command", CompleteDataType.forString()),
					new Field("channelName", CompleteDataType.forString()),
					new Field("text", CompleteDataType.forString()),
					new Field("newChannelName",CompleteDataType.forString()),
					new Field("timeStamp", CompleteDataType.forString()),
					new Field("oAuthAccessToken", CompleteDataType.forString())
				}
				);
	}
	
	/**
	 * Control schema for the real-time messaging input adapter: a command plus the bot user token.
	 * It uses the same SCHEMA_CONTROL suffix, so for one prefix it gets the same name as
	 * createControlSchema's result.
	 */
	public static Schema createRealTimeMessagingInputAdapterInputControlSchema(String prefix) {
		return new Schema(
				Util.isEmpty(prefix) ? "" : prefix + SlackSchema.SCHEMA_CONTROL,
				new Field[] {
					new Field("command", CompleteDataType.forString()),
					new Field("botUserOAuthAccessToken", CompleteDataType.forString())
					
				}
				);
	}
	
	/**
	 * Control schema for the real-time messaging output adapter: the target channel id and the
	 * message text, named the same way as the other control schemas.
	 */
	public static Schema createRealTimeMessagingOutputAdapterInputControlSchema(String prefix) {
		return new Schema(
				Util.isEmpty(prefix) ? "" : prefix + SlackSchema.SCHEMA_CONTROL,
				new Field[] {
						new Field("channelId", CompleteDataType.forString()),
						new Field("text", CompleteDataType.forString())
				}
				);
	}
	
	/**
	 * The adapter supports only one Input Port, which accepts control
	 * instructions.
	 * 
	 * @param prefix Prefix for the schema name; an empty prefix yields an unnamed schema.
	 * @return An array of Schemas for each of the Input Ports.  One Schema at 
	 *  index 0.
	 */
	public static Schema[] getProposedInputSchemas(String prefix) {
		return new Schema[] {
				createControlSchema(prefix)
		};
	}
	
	public static Schema[] getProposedRealTimeMessagingInputAdapterInputSchemas(String prefix) {
		return new Schema[] {
				createRealTimeMessagingInputAdapterInputControlSchema(prefix)
		};
	}
	
	public static Schema[] getProposedRealTimeMessagingOutputAdapterInputSchemas(String prefix) {
		return new Schema[] {
				createRealTimeMessagingOutputAdapterInputControlSchema(prefix)
		};
	}
	/**
	 * The output schema of the control port: StatusSchema + inputSchema.
	 * 
	 * @return final output schema of control port, i.e. StatusSchema + controlSchema. 
	 */
	public Schema generateControlOutputSchema(Schema controlSchema) {
		// Status and message always come first, followed by every field of controlSchema in its
		// own order; the result is unnamed.
		final List<Field> fields = new LinkedList<Field>();
		
		fields.add(new Field(FIELD_STATUS, CompleteDataType.forString()));
		fields.add(new Field(FIELD_MESSAGE, CompleteDataType.forString()));
		
		for (Schema.Field field : controlSchema.getFields()) {
			fields.add(field);
		}
		return new Schema(null, fields);
	}
	
	/**
     * Validates the Control Input Port Schema against the proposed control schema.
     * The fields newChannelName, text, timeStamp and oAuthAccessToken are optional.
     * @param operator the host operator to be verifed on
     * @param schema the schema to be checked
     * @param index the input port number of adapter  
     * @throws Operator.PropertyTypecheckException if the schema does not match the control schema
     * @throws TypecheckException if the schema does not match the control schema
     */
    public static void typecheckControlSchema(SlackClient operator, Schema schema, int index) 
			throws Operator.PropertyTypecheckException, TypecheckException {
        //optional fields in the control schema of the input port
        Set<String> optionalFields = new HashSet<String>();
        		// This leaves only command and channelName required; each entry must equal a field
        		// name used in createControlSchema.
        		optionalFields.add(SlackSchema.FIELD_NEW_CHANNEL_NAME);
        		optionalFields.add(SlackSchema.FIELD_TXT);
        		optionalFields.add(SlackSchema.FIELD_TS);
        		optionalFields.add(SlackSchema.FIELD_OAUTH_ACCESS_TOKEN);
        		
        AdapterUtil.validateSchema(operator, 
                SlackSchema.createControlSchema(""),
                schema,
                true,
                index,
                SlackSchema.FIELD_CONTROL,
                optionalFields,
                false,
                null);
    }
	
	/**
	 * Fields written by ChannelCreateHandler; event_ts is a timestamp, not the raw seconds string
	 * from the event.
	 */
	public static Schema generateChannelCreateOutputSchema() {
		return new Schema(
				null,
				new Field[] {
					new Field("type", CompleteDataType.forString()),
					new Field("channelName", CompleteDataType.forString()),
					new Field("channelId", CompleteDataType.forString()), 
					new Field("creator", CompleteDataType.forString()),
					new Field("event_ts", CompleteDataType.forTimestamp()),
				}
				);
	}
	
	/**
	 * Exactly the fields written by ChannelDeleteHandler, ChannelLeftHandler, DMCloseHandler and
	 * GroupLeftHandler, whose events carry the channel as a bare id.
	 */
	public static Schema generateChannelDeleteOutputSchema() {
		return new Schema(
				null,
				new Field[] {
					new Field("type", CompleteDataType.forString()),
					new Field("channelId", CompleteDataType.forString()),
					new Field("event_ts", CompleteDataType.forTimestamp()),
				}
				);
	}
	
	/**
	 * Fields written by ChannelJoinHandler and GroupJoinHandler; it has no event_ts, and members
	 * holds the member array as JSON text.
	 */
	public static Schema generateChannelJoinOutputSchema() {
		return new Schema(
				null,
				new Field[] {
						new Field("type", CompleteDataType.forString()),
						new Field("channelName", CompleteDataType.forString()),
						new Field("channelId", CompleteDataType.forString()), 
						new Field("creator", CompleteDataType.forString()),
						new Field("members", CompleteDataType.forString())
				}
				);
	}
	
	/**
	 * Fields written by DMCreateHandler.
	 */
	public static Schema generateDMCreateOutputSchema() {
		return new Schema(
				null,
				new Field[] {
						new Field("type", CompleteDataType.forString()),
						new Field("user", CompleteDataType.forString()), 
						new Field("channelId", CompleteDataType.forString()),
						new Field("event_ts", CompleteDataType.forTimestamp())
				}
				);
	}
	
	public static Schema generateMemberJoinOutputSchema() {
		return new Schema(
				null,
				new Field[] {
					new Field("type", CompleteDataType.forString()),
					new Field("channelId", CompleteDataType.forString()),
					new Field("inviter", CompleteDataType.forString()), 
					new Field("user", CompleteDataType.forString()),
					new Field("event_ts", CompleteDataType.forTimestamp())
				}
				);
	}
	
	public static Schema generateMessageOutputSchema() {
		return new Schema(
				null,
				new Field[] {
					new Field("type", CompleteDataType.forString()),
					new Field("channelId", CompleteDataType.forString()),
					new Field("userId", CompleteDataType.forString()), 
					new Field("text", CompleteDataType.forString()),
					new Field("event_ts", CompleteDataType.forTimestamp())
				}
				);
	}

	/**
	 * Unlike the other event schemas, this one has no event_ts field.
	 */
	public static Schema generateUserTypingOutputSchema() {
		return new Schema(
				null,
				new Field[] {
					new Field("type", CompleteDataType.forString()),
					new Field("channelId", CompleteDataType.forString()),
					new Field("userId", CompleteDataType.forString()), 
				}
				);
	}
	
	public static Schema generateChannelSchema() {
		return new Schema(
				null,
				new Field[] {
					new Field("channelId", CompleteDataType.forString()),
					new Field("channelName", CompleteDataType.forString())
				}
				);
	}
	
	/**
	 * A single list field whose elements are tuples of generateChannelSchema, that is, channelId
	 * and channelName pairs.
	 */
	public static Schema generateListChannelSchema() {
		return new Schema(
				null,
				new Field[] {
					new Field("channel", CompleteDataType.forList(CompleteDataType.forTuple(generateChannelSchema())))
				}
				);
	}
}
