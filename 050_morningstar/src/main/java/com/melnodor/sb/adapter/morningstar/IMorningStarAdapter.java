/*
 * Declares what an adapter exposes for Morningstar message handling. For each of eight message
 * categories (admin, trade, quote, recap, close, static, news, chart) it gives an enable flag, an
 * output schema and a method that emits a tuple. It also gives access to a status port, a field
 * dictionary that turns numeric field IDs into names, and the skip-missing-field setting. The
 * string constants are shared status names and status info field names for the monitor port.
 */
package com.melnodor.sb.adapter.morningstar;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.status.IStatusPort;

public interface IMorningStarAdapter
{
	
	//STATUS INFO FOR MONITOR PORT
	public final static String STATUS_COMMAND_ERROR                  = "Command Error";	
	/**
	 * A constant's name and its string value do not always match: STATUS_COMMAND_REPLAY_PACKET
	 * holds "Command Reply Packet". Refer to these by constant rather than by copying the
	 * spelling.
	 */
	public final static String STATUS_CONNECTING                     = "Connecting";
	public final static String STATUS_CONNECTION_RETRY               = "Connection Retry";
	public final static String STATUS_CONNECTED                      = "Connected";
	public final static String STATUS_CONNECTION_ERROR               = "Connection Error";
	public final static String STATUS_CONNECTION_CLOSED              = "Connection Closed";
	public final static String STATUS_CLOSE_CONNECTION_ERROR         = "Close Connection Error";    
    public final static String STATUS_COMMAND_REPLAY_PACKET          = "Command Reply Packet";
    public final static String STATUS_ADMIN_PACKET                   = "Admin Packet";	
    public final static String STATUS_COMMAND_PACKET                 = "Command Packet";
    public final static String STATUS_FUNCTION_PACKET                = "Function Packet";
    public final static String STATUS_KEEP_ALIVE_PACKET              = "Keep Alive Packet";
    public final static String STATUS_PROCESS_PACKET_ERROR			 = "Process Packet Error";
    public final static String STATUS_READ_ERROR			         = "Read Error";
    public final static String STATUS_SEND_ERROR			         = "Send Error";
    
    /**
     * These are names of fields that can go with a status entry. As with the status names,
     * STATUS_INFO_FIELD_REPLAY_CODE holds "ReplyCode".
     */
    public final static String STATUS_INFO_FIELD_ERROR                      = "Error";
    public final static String STATUS_INFO_FIELD_COMMAND                    = "Command";
    public final static String STATUS_INFO_FIELD_SUB_COMMAND                = "SubCommand";
    public final static String STATUS_INFO_FIELD_TUPLE                      = "Tuple";
    public final static String STATUS_INFO_FIELD_ORIGINAL_PACKET_NUM        = "OriginalPacketNum";
    public final static String STATUS_INFO_FIELD_REPLAY_CODE                = "ReplyCode";
    public final static String STATUS_INFO_FIELD_TEXT                       = "Text";
    public final static String STATUS_INFO_FIELD_TYPE                       = "Type";
    public final static String STATUS_INFO_FIELD_CODE                       = "Code";
    public final static String STATUS_INFO_FIELD_RESPONSE                   = "Response";
    public final static String STATUS_INFO_FIELD_HOST                       = "Host";
    public final static String STATUS_INFO_FIELD_PORT                       = "Port";
    public final static String STATUS_INFO_FIELD_RECONNECT_INTERVAL         = "ReconnectInterval";
	
	//ADMIN MESSAGES
	
	public boolean isAdminMessageEnabled();
	
	/**
	 * Every category repeats the same three members, each named after the category: an enable
	 * flag, a schema getter and a send method.
	 */
	public Schema getAdminMessageSchema();
	
	public void sendAdminMessageTuple(Tuple outTuple);	
	
	//TRADE MESSAGES
	public boolean isTradeMessageEnabled();
	
	public Schema getTradeMessageSchema();
	
	public void sendTradeMessageTuple(Tuple outTuple);
	
	//QUOTE MESSAGES
	public boolean isQuoteMessageEnabled();
	
	public Schema getQuoteMessageSchema();
	
	public void sendQuoteMessageTuple(Tuple outTuple);
	
	
	//RECAP MESSAGES
	public boolean isRecapMessageEnabled();
	
	public Schema getRecapMessageSchema();
	
	public void sendRecapMessageTuple(Tuple outTuple);	
	
	
	//CLOSE MESSAGES
	public boolean isCloseMessageEnabled();
	
	public Schema getCloseMessageSchema();
	
	public void sendCloseMessageTuple(Tuple outTuple);	
	
	
	//STATIC MESSAGES
	public boolean isStaticMessageEnabled();
	
	public Schema getStaticMessageSchema();
	
	public void sendStaticMessageTuple(Tuple outTuple);	
	
	
	//NEWS MESSAGES
	public boolean isNewsMessageEnabled();
	
	public Schema getNewsMessageSchema();
	
	public void sendNewsMessageTuple(Tuple outTuple);	
	
	
	//CHART MESSAGES
	public boolean isChartMessageEnabled();
	
	public Schema getChartMessageSchema();
	
	public void sendChartMessageTuple(Tuple outTuple);	
	
	//STATUS_PORT
	public IStatusPort getStatusPort();
	
	//DICTIONARY
	public IMSDictionary getDictionary();
	
	/**
	 * Matches the SkipMissingField property. When true, incoming fields with no matching output
	 * field are passed over without a warning.
	 */
	public boolean getSkipMissingField();
}
