/*
 * Holds the string literals the adapter shares: a date pattern, the names of FXall event types,
 * and the names of fields in the tuples it builds. Each is a public static final String, so other
 * code refers to these constants instead of repeating the literals. Changing a value here changes
 * every place that uses it at once.
 */
package com.melnodor.sb.adapter.fxallmaker;

public class Constants {

	/**
	 * In Java date-pattern letters this is a four-digit year, a two-digit month and a two-digit
	 * day with no separators, which gives eight characters in all.
	 */
	public static final String DEFAULT_DATE_FORMAT = "yyyyMMdd";

	// FXall event types
	public static final String FXALL_EVENT_TYPE_ACCEPT_TERMS_ACK = "AcceptTermsAck";
	/**
	 * This has the same text as FIELD_NAME_CHAT_MESSAGE below, so comparing strings alone cannot
	 * tell this event type from that field name.
	 */
	public static final String FXALL_EVENT_TYPE_CHAT_MESSAGE = "ChatMessage";
	public static final String FXALL_EVENT_TYPE_CUSTOMER_LATENCY_REPORT = "CustomerLatencyReport";
	public static final String FXALL_EVENT_TYPE_DEAL_COMPLETED = "DealCompleted";
	public static final String FXALL_EVENT_TYPE_DEAL_REQUEST = "DealRequest";
	public static final String FXALL_EVENT_TYPE_POST_TRADE_REQUEST = "PostTradeRequest";
	public static final String FXALL_EVENT_TYPE_INFO_REQUEST = "InfoRequest";
	public static final String FXALL_EVENT_TYPE_LATENCY_REPORT = "LatencyReport";
	public static final String FXALL_EVENT_TYPE_QUOTE_REQUEST = "QuoteRequest";
	public static final String FXALL_EVENT_TYPE_QUOTE_REQUEST_WITHDRAWN = "QuoteRequestWithdrawn";
	public static final String FXALL_EVENT_TYPE_QUOTE_ACK = "QuoteAck";

	// FXall tuple field names
	public static final String FIELD_NAME_ALL_IN_RATE = "AllInRate";
	public static final String FIELD_NAME_ASK = "Ask";
	public static final String FIELD_NAME_BID = "Bid";
	public static final String FIELD_NAME_CHAT_MESSAGE = "ChatMessage";
	public static final String FIELD_NAME_COMMAND = "Command";
	public static final String FIELD_NAME_FORWARD_POINTS = "ForwardPoints";
	public static final String FIELD_NAME_FXALL_ID = "FXallId";
	public static final String FIELD_NAME_INFO_REQUEST_REJECTED = "InfoRequestRejected";
	public static final String FIELD_NAME_INFO_REQUEST_TYPE = "InfoRequestType";
	public static final String FIELD_NAME_IS_BID = "IsBid";
	public static final String FIELD_NAME_MAKER_GROUP_NAME = "MakerGroupName";
	public static final String FIELD_NAME_MAKER_ID = "MakerId";
	public static final String FIELD_NAME_MAKER_NAME = "MakerName";
	public static final String FIELD_NAME_MID_RATE = "MidRate";
	public static final String FIELD_NAME_ORDER_REJECT_REASON = "OrderRejectReason";
	public static final String FIELD_NAME_PRICE_LEGS = "PriceLegs";
	public static final String FIELD_NAME_REFERENCE = "Reference";
	public static final String FIELD_NAME_REQUIREMENT_MAKER_IDS = "RequirementMakerIds";
	public static final String FIELD_NAME_SIZE_LIMIT = "SizeLimit";
	public static final String FIELD_NAME_SPOT_RATE = "SpotRate";
	/**
	 * The constant name says Message, but the field text is the shorter StandardMsgCode.
	 */
	public static final String FIELD_NAME_STANDARD_MESSAGE_CODE = "StandardMsgCode";
	public static final String FIELD_NAME_TIME_TO_LIVE = "TimeToLive";
}
