/*
 * Defines the command tuple read by the streaming operator: a command name plus arguments for each
 * command, including lists of nested channel-info and range-info tuples. The nested schemas are
 * built first because the top-level fields refer to them. Field indexes are resolved from each
 * built schema when the class initializes. ETPStreaming's typecheck checks its input against these
 * same field names and types.
 */
package com.melnodor.sb.adapter.etp.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.etp.ETPStreaming;

public class StreamingCommandSchema {
	/**
	 * Has the same text, "channelIDs", as FIELDNAME_CHANNELIDS; the two name fields in different
	 * schemas (range info and top level), so they do not clash.
	 */
	public static final String FIELDNAME_RANGEINFO_IDS = "channelIDs";
	public static final String FIELDDESC_RANGEINFO_IDS = "The ids of the channels for which to request ranges";
	public static final String FIELDNAME_RANGEINFO_STARTIDX = "startIndex";
	public static final String FIELDDESC_RANGEINFO_STARTIDX = "The index at which to start";
	public static final String FIELDNAME_RANGEINFO_ENDIDX = "endIndex";
	public static final String FIELDDESC_RANGEINFO_ENDIDX = "The index at which to stop";
	public static final Schema.Field[] riFields = new Schema.Field[] {
			new Schema.Field(FIELDNAME_RANGEINFO_IDS, FIELDDESC_RANGEINFO_IDS, CompleteDataType.forList(CompleteDataType.forLong())),
			new Schema.Field(FIELDNAME_RANGEINFO_STARTIDX, FIELDDESC_RANGEINFO_STARTIDX, CompleteDataType.forLong()),
			new Schema.Field(FIELDNAME_RANGEINFO_ENDIDX, FIELDDESC_RANGEINFO_ENDIDX, CompleteDataType.forLong())
	};
	/**
	 * No index constants are kept for range-info fields, so readers look them up by name.
	 */
	public static final Schema RANGEINFO_SCHEMA = new Schema("StreamingCommandSchema_RangeInfo", riFields);

	public static final String FIELDNAME_CHANNELINFO_ID = "channelID";
	public static final String FIELDDESC_CHANNELINFO_ID = "The id of this channel";
	public static final String FIELDNAME_CHANNELINFO_STARTIDX = "startIndex";
	public static final String FIELDDESC_CHANNELINFO_STARTIDX = "The index at which to start streaming";
	public static final String FIELDNAME_CHANNELINFO_RCVNOTIFICATIONS = "receiveNotifications";
	public static final String FIELDDESC_CHANNELINFO_RCVNOTIFICATIONS = "Whether change notifications are requested";
	public static final Schema.Field[] ciFields = new Schema.Field[] {
			new Schema.Field(FIELDNAME_CHANNELINFO_ID, FIELDDESC_CHANNELINFO_ID, CompleteDataType.forLong()),
			new Schema.Field(FIELDNAME_CHANNELINFO_STARTIDX, FIELDDESC_CHANNELINFO_STARTIDX, CompleteDataType.forDouble()),
			new Schema.Field(FIELDNAME_CHANNELINFO_RCVNOTIFICATIONS, FIELDDESC_CHANNELINFO_RCVNOTIFICATIONS, CompleteDataType.forBoolean())
	};
	public static final Schema CHANNELINFO_SCHEMA = new Schema("StreamingCommandSchema_ChannelInfo", ciFields);

	/**
	 * These index into channel-info tuples, not into the top-level command tuple.
	 */
	public static final int FIELDIDX_CHANNELINFO_ID = CHANNELINFO_SCHEMA.getFieldIndex(FIELDNAME_CHANNELINFO_ID);
	public static final int FIELDIDX_CHANNELINFO_STARTIDX = CHANNELINFO_SCHEMA.getFieldIndex(FIELDNAME_CHANNELINFO_STARTIDX);
	public static final int FIELDIDX_CHANNELINFO_RCVNOTIFICATIONS = CHANNELINFO_SCHEMA.getFieldIndex(FIELDNAME_CHANNELINFO_RCVNOTIFICATIONS);

	public static final String FIELDNAME_CMD = "command";
	/**
	 * Built when this class initializes and lists every StreamingCommands value, so a new enum
	 * value shows up in this description.
	 */
	public static final String FIELDDESC_CMD = "The command to execute. One of " + ETPStreaming.StreamingCommands.possibleValues();
	public static final String FIELDNAME_MAXITEMS = "maxDataItems";
	public static final String FIELDDESC_MAXITEMS = "(Start command only) The maximum number of items to return. Default is 10000";
	public static final String FIELDNAME_MAXRATE = "maxMessageRate";
	public static final String FIELDDESC_MAXRATE = "(Start command only) The maximum message rate -- i.e. the minimum interval (in milliseconds) between messages. Defaultis 1000";
	public static final String FIELDNAME_URIS = "uris";
	public static final String FIELDDESC_URIS = "(Describe command only) The list of URIs to describe";
	public static final String FIELDNAME_CHANNELINFOS = "channelInfos";
	public static final String FIELDDESC_CHANNELINFOS = "{StartStreaming command only) The info on each channel to stream";
	public static final String FIELDNAME_CHANNELIDS = "channelIDs";
	public static final String FIELDDESC_CHANNELIDS = "{StopStreaming command only) The id of each channel to stop streaming";
	public static final String FIELDNAME_RANGEINFOS = "rangeInfos";
	public static final String FIELDDESC_RANGEINFOS = "{RangeRequest command only) The ranges to request";

	/**
	 * The nested tuple fields refer to CHANNELINFO_SCHEMA and RANGEINFO_SCHEMA, which must be
	 * initialized above this array.
	 */
	public static final Schema.Field[] fields = new Schema.Field[] {
			new Schema.Field(FIELDNAME_CMD, FIELDDESC_CMD, CompleteDataType.forString()),
			new Schema.Field(FIELDNAME_MAXITEMS, FIELDDESC_MAXITEMS, CompleteDataType.forInt()),
			new Schema.Field(FIELDNAME_MAXRATE, FIELDDESC_MAXRATE, CompleteDataType.forInt()),
			new Schema.Field(FIELDNAME_URIS, FIELDDESC_URIS, CompleteDataType.forList(CompleteDataType.forString())),
			new Schema.Field(FIELDNAME_CHANNELINFOS, FIELDDESC_CHANNELINFOS, CompleteDataType.forList(CompleteDataType.forTuple(CHANNELINFO_SCHEMA))),
			new Schema.Field(FIELDNAME_CHANNELIDS, FIELDDESC_CHANNELIDS, CompleteDataType.forList(CompleteDataType.forLong())),
			new Schema.Field(FIELDNAME_RANGEINFOS, FIELDDESC_RANGEINFOS, CompleteDataType.forList(CompleteDataType.forTuple(RANGEINFO_SCHEMA)))
	};
	/**
	 * ETPStreaming.createCommandPortSchema returns this instance, and getProposedInputSchemas
	 * offers it last.
	 */
	public static final Schema SCHEMA = new Schema("StreamingCommandSchema", fields);

	/**
	 * Resolved against SCHEMA; FIELDIDX_CHANNELIDS is the top-level channelIDs list, not the
	 * range-info field with the same name.
	 */
	public static final int FIELDIDX_CMD = SCHEMA.getFieldIndex(FIELDNAME_CMD);
	public static final int FIELDIDX_MAXITEMS = SCHEMA.getFieldIndex(FIELDNAME_MAXITEMS);
	public static final int FIELDIDX_MAXRATE = SCHEMA.getFieldIndex(FIELDNAME_MAXRATE);
	public static final int FIELDIDX_URIS = SCHEMA.getFieldIndex(FIELDNAME_URIS);
	public static final int FIELDIDX_CHANNELINFOS = SCHEMA.getFieldIndex(FIELDNAME_CHANNELINFOS);
	public static final int FIELDIDX_CHANNELIDS = SCHEMA.getFieldIndex(FIELDNAME_CHANNELIDS);
	public static final int FIELDIDX_RANGEINFOS = SCHEMA.getFieldIndex(FIELDNAME_RANGEINFOS);
}
