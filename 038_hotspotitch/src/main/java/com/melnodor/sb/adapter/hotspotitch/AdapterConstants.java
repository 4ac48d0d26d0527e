/*
 * Holds the protocol's single-byte message type codes, fixed message lengths, field widths and
 * field values as compile-time constants. Classes that implement the interface, such as the bean
 * info class here, use them without qualification. Codes are ASCII letters cast to byte. The same
 * letter can recur in different groups, so a code has meaning only within the group it is read
 * against.
 */
package com.melnodor.sb.adapter.hotspotitch;

/**
 * Declares constants for the Hotspot ITCH protocol
 * that vary by message type.
 */
public interface AdapterConstants {

////////////////////////////////////////////////////////////
/////////// Entitlement Constants //////////////////////////
////////////////////////////////////////////////////////////

	/**
	 * Command port number that is used to send login/logout requests etc to the Hotspot Connector
	 */
	public static final int COMMAND_PORT_NUMEBR = 0;
	
////////////////////////////////////////////////////////////
/////////// Message Type Constants /////////////////////////
////////////////////////////////////////////////////////////

	public static final byte LOGIN_REQUEST = (byte)'L';
	public static final byte LOGOUT_REQUEST = (byte)'O';
	public static final byte CLIENT_HEARTBEAT = (byte)'R';
	public static final byte MARKET_SNAPSHOT_REQUEST = (byte)'M';
	public static final byte MARKET_DATA_SUBSCRIBE_REQUEST = (byte)'A';
	public static final byte MARKET_DATA_UNSUBSCRIBE_REQUEST = (byte)'B';
	public static final byte TICKER_SUBSCRIBE_REQUEST = (byte)'T';
	public static final byte TICKER_UNSUBSCRIBE_REQUEST = (byte)'U';
	public static final byte INSTRUMENT_DIRECTORY_REQUEST = (byte)'I';

	/**
	 * Same byte as MARKET_DATA_SUBSCRIBE_REQUEST ('A'), so the two are told apart only by the
	 * group being decoded.
	 */
	public static final byte LOGIN_ACCEPTED = (byte)'A';
	public static final int LOGIN_ACCEPTED_LEN = 12;
	public static final byte LOGIN_REJECTED = (byte)'J';
	/**
	 * Two more than MAX_REASON_LEN: 20 + 2 = 22.
	 */
	public static final int LOGIN_REJECTED_LEN = 22;
	public static final byte SEQUENCED_DATA_PACKET = (byte)'S';
	public static final byte END_OF_SESSION = (byte)'S';
	public static final int PAYLOAD_OFFSET = 10;
	public static final byte SERVER_HEARTBEAT = (byte)'H';
	public static final int SERVER_HEARTBEAT_LEN = 2;
	public static final byte ERROR_NOTIFICATION = (byte)'E';
	/**
	 * Two more than MAX_ERROR_EXPLANATION_LEN: 100 + 2 = 102. The same 2 is the whole of
	 * SERVER_HEARTBEAT_LEN.
	 */
	public static final int ERROR_NOTIFICATION_LEN = 102;
	/**
	 * Same byte as CLIENT_HEARTBEAT ('R').
	 */
	public static final byte INSTRUMENT_DIRECTORY = (byte)'R';
	
	public static final byte NEW_ORDER_MESSAGE = (byte)'N';
	public static final int NEW_ORDER_MESSAGE_LEN = 50;
	public static final byte MODIFY_ORDER_MESSAGE = (byte)'M';
	public static final int MODIFY_ORDER_MESSAGE_LEN = 39;
	public static final byte CANCEL_ORDER_MESSAGE = (byte)'X';
	public static final int CANCEL_ORDER_MESSAGE_LEN = 23;
	public static final byte MARKET_SNAPSHOT_MESSAGE = (byte)'S';
	public static final byte TICKER_MESSAGE = (byte)'T';
	public static final int TICKER_MESSAGE_LEN = 33;

////////////////////////////////////////////////////////////
/////////// Field Length Constants /////////////////////////
////////////////////////////////////////////////////////////

	public static final int INT_LEN = 4;
	public static final int DATE_LEN = 8;
	public static final int TIME_WITHOUT_MS_LEN = 6;
	public static final int TIME_WITH_MS_LEN = 9;
	public static final int CURRENCY_PAIR_LEN = 7;
	public static final int ORDER_ID_LEN = 15;
	public static final int PRICE_LEN = 10;
	public static final int AMOUNT_LEN = 16;
	/**
	 * These are declared as maximums, unlike the fixed widths just above.
	 */
	public static final int MAX_USERNAME_LEN = 40;
	public static final int MAX_PASSWORD_LEN = 40;
	public static final int MAX_SEQUENCE_NUMBER_LEN = 10;
	public static final int MAX_REASON_LEN = 20;
	public static final int MAX_ERROR_EXPLANATION_LEN = 100;

////////////////////////////////////////////////////////////
/////////// Field Values ///////////////////////////////////
////////////////////////////////////////////////////////////

	public static final byte MARKET_DATA_UNSUBSCRIBE_TRUE = (byte)'T';
	/**
	 * Single-byte flag values, one for true and one for false.
	 */
	public static final byte MARKET_DATA_UNSUBSCRIBE_FALSE = (byte)'F';
	/**
	 * PAD_CHAR, RESERVED and TLF are byte constants set from char literals. The compiler narrows a
	 * constant char implicitly when it fits in a byte, so no cast is needed.
	 */
	public static final byte PAD_CHAR = ' ';
	public static final byte RESERVED = '0';
	public static final int RESERVED_LEN = 9;
	public static final byte TLF = '\n';
	
////////////////////////////////////////////////////////////
/////////// Miscellaneous //////////////////////////////////
////////////////////////////////////////////////////////////

	public static final String ALL_CURRENCIES = "ALL";
	/**
	 * Declared as char, not byte. Comparing them with a byte still works through numeric
	 * promotion, so 'B' == (byte)'B' is true.
	 */
	public static final char BUY = 'B';
	public static final char SELL = 'S';

////////////////////////////////////////////////////////////
/////////// Status Port Constants //////////////////////////
////////////////////////////////////////////////////////////

	public static final int STATUS_PORT_NUMBER = 0;

}
