/*
 * Gathers the constants the adapter shares: maximum lengths for string fields, the names and sizes
 * of the event stream fields, configuration property names with their defaults, event type and
 * action labels, and two price-side codes. Most are compile-time constants that Java copies into
 * each class that uses them, so changing a value means recompiling those classes too. TRUE and
 * FALSE are the exception, because they are computed when the class initializes.
 */
package com.melnodor.sb.adapter.hotspotfx;

public class Constants {

    private Constants()
    {
        // don't allow instantiation
    }

    public static final int COUNTER_PARTY_LOGIN_ID_STRING_LENGTH = 20;
    public static final int COUNTER_PARTY_NAME_STRING_LENGTH = 20;
    public static final int COUNTER_PARTY_REQUEST_ID_STRING_LENGTH = 20;
    public static final int COUNTER_PARTY_SHORT_NAME_STRING_LENGTH = 20;

    public static final int CONTROL_REQUEST_ACTION_STRING_LENGTH = 64;
    public static final int CONTROL_REQUEST_SERVER_ADDRESS_STRING_LENGTH = 128;
    public static final int CONTROL_REQUEST_USERNAME_STRING_LENGTH = 25;
    public static final int CONTROL_REQUEST_PASSWORD_STRING_LENGTH = 25;

    public static final int MARKET_REQUEST_ACTION_STRING_LENGTH = 64;
    public static final int MARKET_RESPONSE_ACTION_STRING_LENGTH = 64;
    public static final int MARKET_REQUEST_SB_ID_STRING_LENGTH = 64;
    public static final int MARKET_RESPONSE_SB_ID_STRING_LENGTH = 64;

    /**
     * A 64-bit long takes at most 64 / 4 = 16 hex digits, so an id written in hex fits this width.
     */
    public static final int MAX_LONG_HEX_STRING_LENGTH = 16;
    /**
     * Order, request and external price ids all take this width, so changing
     * MAX_LONG_HEX_STRING_LENGTH resizes all three at once.
     */
    public static final int ORDER_ID_STRING_LENGTH = MAX_LONG_HEX_STRING_LENGTH;
    public static final int REQUEST_ID_STRING_LENGTH = MAX_LONG_HEX_STRING_LENGTH;
    public static final int EXT_PRICE_ID_STRING_LENGTH = MAX_LONG_HEX_STRING_LENGTH;
    /**
     * This is 7 = 3 + 1 + 3, room for two CURRENCY_STRING_LENGTH codes plus one extra character.
     */
    public static final int CURRENCY_PAIR_STRING_LENGTH = 7;
    public static final int CURRENCY_STRING_LENGTH = 3;
    /**
     * This matches the three-character codes "S/L", "T/P" and "OCO" that
     * ConversionHelper.TX_ORDERTYPE reads and writes.
     */
    public static final int ORDER_TYPE_STRING_LENGTH = 3;
    public static final int COMMENTS_STRING_LENGTH = 128;
    public static final int TRADER_MESSAGE_STRING_LENGTH = 128;
    public static final int BANK_INFO_STRING_LENGTH = 128;
    public static final int COLLAT_INFO_STRING_LENGTH = 128;
    public static final int USER_ID_STRING_LENGTH = 25;

    /**
     * A width of 4 is the length of "Sell", the longer of the two codes that
     * ConversionHelper.TX_SIDETYPE produces.
     */
    public static final int BUY_SELL_STRING_LENGTH = 4;   // either "Buy" or "Sell"
    public static final int ORDER_STATUS_STRING_LENGTH = 10;

    public static final int TIMESTAMP_STRING_LENGTH = 28;

    // Definitions of proper values for price sides
    //
    public static final int BID = 1;
    public static final int OFFER = 2;

    /**
     * Each event stream field name is paired with a size constant on the line after it. inputTuple
     * below has no size constant.
     */
    public static final String EVENT_STREAM_EVENT_TYPE_FIELD_NAME = "eventType";
    public static final int EVENT_STREAM_EVENT_TYPE_FIELD_SIZE = 20;

    public static final String EVENT_STREAM_OBJECT_FIELD_NAME = "object";
    public static final int EVENT_STREAM_OBJECT_FIELD_SIZE = 100;

    public static final String EVENT_STREAM_ACTION_FIELD_NAME = "action";
    public static final int EVENT_STREAM_ACTION_FIELD_SIZE = 20;

    public static final String EVENT_STREAM_INFO_FIELD_NAME = "info";
    public static final int EVENT_STREAM_INFO_FIELD_SIZE = 200;

    public static final String EVENT_STREAM_INPUT_TUPLE_FIELD_NAME = "inputTuple";


    /**
     * These hold "true" and "false", the same text as DEFAULT_CONNECT_ON_STARTUP and
     * DEFAULT_RECEIVE_BBO_ONLY, so the defaults compare equal to them as strings.
     */
    public static final String TRUE = Boolean.toString(true);
    public static final String FALSE = Boolean.toString(false);

    /**
     * Property keys are exact, case-sensitive strings. logLevel starts with a lower-case letter
     * while the other keys do not, so a lookup must use these constants as they stand.
     */
    public static final String SERVER_PROPERTY_NAME = "Server";
    public static final String PORT_PROPERTY_NAME = "Port";
    public static final String USERNAME_PROPERTY_NAME = "Username";
    public static final String PASSWORD_PROPERTY_NAME = "Password";
    public static final String RECONNECT_INTERVAL_PROPERTY_NAME = "ReconnectInterval";
    public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "ConnectOnStartup";
    public static final String RECEIVE_BBO_ONLY_PROPERTY_NAME = "ReceiveBBOOnly";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    
    public static final String EVENT_TYPE_CONNECTION = "Connection";
    public static final String EVENT_TYPE_ITEM = "Item";
    public static final String EVENT_TYPE_LOGIN = "Login";
    public static final String EVENT_TYPE_SERVICE = "Service";
    /**
     * Events of this type take EVENT_ACTION_SUSPEND or EVENT_ACTION_RESUME as their action label.
     */
    public static final String EVENT_TYPE_SUSPEND_RESUME = "Suspend/Resume";
    public static final String EVENT_TYPE_USER_INPUT = "UserInput";
    public static final String EVENT_TYPE_PARTIAL_FILLABLE_TRADE = "PartialFillableTrade";
    public static final String EVENT_ACTION_SUSPEND = "Suspending";
    public static final String EVENT_ACTION_RESUME = "Resuming";

    /**
     * These action labels are plain strings, so they are compared by content, not by identity.
     */
    public static final String EVENT_ACTION_ACCEPTED = "Accepted";
    public static final String EVENT_ACTION_REJECTED = "Rejected";
    public static final String EVENT_ACTION_QUEUED = "Queued";
    public static final String EVENT_ACTION_RECEIVED = "Received";
    public static final String EVENT_ACTION_EXPIRED = "Expired";

    /**
     * Multiplying by ONE_SECOND turns this into 10 * 1000 = 10000.
     */
    public static final int DEFAULT_RECONNECT_INTERVAL_SEC = 10;
    /**
     * The boolean defaults are kept as strings, the same type as the property values they stand in
     * for.
     */
    public static final String DEFAULT_CONNECT_ON_STARTUP = "true";
    public static final String DEFAULT_RECEIVE_BBO_ONLY = "false";

    public static final int ONE_SECOND = 1000;


}
