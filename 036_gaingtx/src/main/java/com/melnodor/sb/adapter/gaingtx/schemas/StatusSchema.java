/*
 * Turns connection, order, subscription and trade events into status tuples, and defines the
 * schema those tuples use. A nested connection-status schema (CS_SCHEMA) is built first, because
 * the main status schema embeds it twice, as the previous and the new connection snapshot. Field
 * indices are looked up once from each built schema, and the Helper methods use them to write
 * fields by position. Every helper creates a fresh tuple, writes a StatusType name into the
 * statusType field, and fills only the fields that belong to that kind of event; the rest stay
 * unset.
 */
package com.melnodor.sb.adapter.gaingtx.schemas;

import com.forexster.api.ConnectionStatus;
import com.forexster.api.ExecutionReport;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.List;

public class StatusSchema {
    /**
     * Field names of the nested connection-status tuple, which fills both previousConnectionStatus
     * and newConnectionStatus.
     */
    public static final String FIELDNAME_CS_IS_CONNECTED = "isConnected";
    public static final String FIELDNAME_CS_CLOCK_SKEW = "clockSkewMillis";
    public static final String FIELDNAME_CS_ROUNDTRIP = "roundTripMillis";
    public static final String FIELDNAME_CS_NEXT_ATTEMPT = "nextAttempt";
    public static final String FIELDNAME_CS_DISCONNECT_CAUSE = "disconnectCause";

    /**
     * This array and CS_SCHEMA must stay above the main fields array, because static initializers
     * run in textual order and forTuple(CS_SCHEMA) would otherwise read an uninitialized null
     * schema.
     */
    public static final Field[] csFields =
        {
            new Field(FIELDNAME_CS_IS_CONNECTED, CompleteDataType.forBool()),
            new Field(FIELDNAME_CS_CLOCK_SKEW, CompleteDataType.forLong()),
            new Field(FIELDNAME_CS_ROUNDTRIP, CompleteDataType.forInt()),
            new Field(FIELDNAME_CS_NEXT_ATTEMPT, CompleteDataType.forTimestamp()),
            new Field(FIELDNAME_CS_DISCONNECT_CAUSE, CompleteDataType.forString())
        };
    public static final Schema CS_SCHEMA = new Schema(null, csFields);
    /**
     * The indices are derived from the built schema rather than hard-coded, so they follow any
     * reordering of csFields.
     */
    public static final int FIELDIDX_CS_IS_CONNECTED = CS_SCHEMA.getFieldIndex(FIELDNAME_CS_IS_CONNECTED);
    public static final int FIELDIDX_CS_CLOCK_SKEW = CS_SCHEMA.getFieldIndex(FIELDNAME_CS_CLOCK_SKEW);
    public static final int FIELDIDX_CS_ROUNDTRIP = CS_SCHEMA.getFieldIndex(FIELDNAME_CS_ROUNDTRIP);
    public static final int FIELDIDX_CS_NEXT_ATTEMPT = CS_SCHEMA.getFieldIndex(FIELDNAME_CS_NEXT_ATTEMPT);
    public static final int FIELDIDX_CS_DISCONNECT_CAUSE = CS_SCHEMA.getFieldIndex(FIELDNAME_CS_DISCONNECT_CAUSE);

    /**
     * Each helper stores exactly one of these constants, through toString() (the constant's name),
     * so readers of the status port must compare against these exact spellings.
     */
    public enum StatusType
    {
        CONNECTED,
        DISCONNECTED,
        CONNECTION_FAILED,
        CONNECTION_STATUS,
        ORDER_SENT,
        ASYNC_ORDER_SENT,
        ORDER_STATUS,
        DOWNLOADED_TRADES,
        FIRM_FEED_MASTER_SWITCH_STATE,
        SUBSCRIBED_TO_MARKET_DATA,
        SUBSCRIBED_TO_TRADING,
        SUBSCRIBED_TO_FIRM_FEED,
        UNSUBSCRIBED_TO_MARKET_DATA,
        UNSUBSCRIBED_TO_TRADING,
        UNSUBSCRIBED_TO_FIRM_FEED
        ;
    }

    public static final String FIELDNAME_TYPE = "statusType";
    public static final String FIELDNAME_INFO = "moreInfo";

    public static final String FIELDNAME_MASTER_SW_ENABLED = "masterSwitchEnabled";

    public static final String FIELDNAME_PREV_CS = "previousConnectionStatus";
    public static final String FIELDNAME_NEW_CS = "newConnectionStatus";

    public static final String FIELDNAME_TEMP_ORDERID = "tempOrderID";
    public static final String FIELDNAME_ORDERID = "orderID";
    public static final String FIELDNAME_IS_ACTIVE = "isActive";
    public static final String FIELDNAME_EXEC_RPTS = "execReports";

    /**
     * One flat schema serves every status kind: a given tuple sets statusType plus the few fields
     * its kind needs, and the other fields stay unset.
     */
    public static final Field[] fields =
        {
            new Field(FIELDNAME_TYPE, CompleteDataType.forString()),
            new Field(FIELDNAME_INFO, CompleteDataType.forString()),
            new Field(FIELDNAME_MASTER_SW_ENABLED, CompleteDataType.forBool()),

            new Field(FIELDNAME_PREV_CS, CompleteDataType.forTuple(CS_SCHEMA)),
            new Field(FIELDNAME_NEW_CS, CompleteDataType.forTuple(CS_SCHEMA)),

            new Field(FIELDNAME_TEMP_ORDERID, CompleteDataType.forString()),
            new Field(FIELDNAME_ORDERID, CompleteDataType.forString()),
            new Field(FIELDNAME_IS_ACTIVE, CompleteDataType.forBool()),
            new Field(FIELDNAME_EXEC_RPTS, CompleteDataType.forList(CompleteDataType.forTuple(ExecReportSchema.SCHEMA))),

        };
    public static Schema SCHEMA = new Schema(null, fields);
    public static final int FIELDIDX_TYPE = SCHEMA.getFieldIndex(FIELDNAME_TYPE);
    public static final int FIELDIDX_INFO = SCHEMA.getFieldIndex(FIELDNAME_INFO);
    public static final int FIELDIDX_MASTER_SW_ENABLED = SCHEMA.getFieldIndex(FIELDNAME_MASTER_SW_ENABLED);
    public static final int FIELDIDX_PREV_CS = SCHEMA.getFieldIndex(FIELDNAME_PREV_CS);
    public static final int FIELDIDX_NEW_CS = SCHEMA.getFieldIndex(FIELDNAME_NEW_CS);
    public static final int FIELDIDX_TEMP_ORDERID = SCHEMA.getFieldIndex(FIELDNAME_TEMP_ORDERID);
    public static final int FIELDIDX_ORDERID = SCHEMA.getFieldIndex(FIELDNAME_ORDERID);
    public static final int FIELDIDX_IS_ACTIVE = SCHEMA.getFieldIndex(FIELDNAME_IS_ACTIVE);
    public static final int FIELDIDX_EXEC_RPTS = SCHEMA.getFieldIndex(FIELDNAME_EXEC_RPTS);

    public static class Helper
    {
    	public static Tuple tupleFromConnectEvent( String url ) throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();
    		t.setString(FIELDIDX_TYPE, StatusType.CONNECTED.toString());
    		// A null url still produces text, formatted as "URL: null".
    		t.setString(FIELDIDX_INFO, String.format("URL: %s", url));
    		return t;
    	}

    	public static Tuple tupleFromDisonnectEvent( String url ) throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();
    		t.setString(FIELDIDX_TYPE, StatusType.DISCONNECTED.toString());
    		t.setString(FIELDIDX_INFO, String.format("URL: %s", url));
    		return t;
    	}

    	public static Tuple tupleFromConnectionFailed( String reason ) throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();
    		t.setString(FIELDIDX_TYPE, StatusType.CONNECTION_FAILED.toString());
    		// A null reason leaves moreInfo unset instead of storing the text "null".
    		if(null != reason)
    		{
    			t.setString(FIELDIDX_INFO, reason);
    		}
    		return t;
    	}

    	public static Tuple tupleFromGetFirmFeedMasterSwitchEnabled( boolean bEnabled ) throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();
    		t.setString(FIELDIDX_TYPE, StatusType.FIRM_FEED_MASTER_SWITCH_STATE.toString());
    		t.setBoolean(FIELDIDX_MASTER_SW_ENABLED, bEnabled);
    		return t;
    	}

    	/**
    	 * The two snapshots are handled differently: a null csNew still yields a nested tuple with
    	 * every field unset, while a null csPrev leaves previousConnectionStatus itself unset.
    	 */
    	public static Tuple tupleFromConnectionStatus(ConnectionStatus csNew, ConnectionStatus csPrev) throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();
    		t.setString(FIELDIDX_TYPE, StatusType.CONNECTION_STATUS.toString());
    		t.setTuple(FIELDIDX_NEW_CS, csTupleFromConnectionStatus(csNew));
    		if(null != csPrev)
    		{
    			t.setTuple(FIELDIDX_PREV_CS, csTupleFromConnectionStatus(csPrev));
    		}

    		return t;
    	}

    	/**
    	 * Returns an empty CS_SCHEMA tuple for a null status, so callers always get a tuple to
    	 * store.
    	 */
    	private static Tuple csTupleFromConnectionStatus(ConnectionStatus cs) throws StreamBaseException
    	{
    		Tuple t = CS_SCHEMA.createTuple();

    		if(null == cs)
    		{
    			return t;
    		}

    		t.setBoolean(FIELDIDX_CS_IS_CONNECTED, cs.isConnected());
    		t.setLong(FIELDIDX_CS_CLOCK_SKEW, cs.getClockSkewMillis());
    		t.setInt(FIELDIDX_CS_ROUNDTRIP, cs.getRoundTripMillis());
    		long nextAttempt = cs.getNextAttempt();
    		// Only a positive next-attempt value is converted to a timestamp; zero or negative
    		// leaves nextAttempt unset.
    		if(nextAttempt > 0)
    		{
    			t.setTimestamp(FIELDIDX_CS_NEXT_ATTEMPT, Timestamp.msecs(0, cs.getNextAttempt()));
    		}
    		Throwable throwable = cs.getDisconnectCause();
    		// Only the cause's localized message is kept, and that message may itself be null.
    		if(null != throwable)
    		{
    			t.setString(FIELDIDX_CS_DISCONNECT_CAUSE, throwable.getLocalizedMessage());
    		}

    		return t;
    	}

    	/**
    	 * A null rpts leaves execReports unset, while an empty list stores an empty list, so
    	 * readers can tell "no reports given" from "no reports".
    	 */
    	public static Tuple tupleFromOrderStatus(String orderID, boolean isActive, List<ExecutionReport> rpts) throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();
    		t.setString(FIELDIDX_TYPE, StatusType.ORDER_STATUS.toString());

    		if(null != orderID)
    		{
    			t.setString(FIELDIDX_ORDERID, orderID);
    		}

    		t.setBoolean(FIELDIDX_IS_ACTIVE, isActive);

    		if(null != rpts)
    		{
        		List<Tuple> list = new ArrayList<Tuple>();
        		for(ExecutionReport rpt : rpts)
        		{
        			// Each report becomes an ExecReportSchema tuple through the shared converter,
        			// and the list keeps the input order.
        			Tuple rptTuple = ExecReportSchema.Helper.tupleFromTradingExecReport(rpt, false);
        			list.add(rptTuple);
        		}
        		t.setList(FIELDIDX_EXEC_RPTS, list);
    		}

    		return t;
    	}

    	/**
    	 * Builds the same execReports list as tupleFromOrderStatus, but from an array and with no
    	 * order ID or active flag.
    	 */
    	public static Tuple tupleFromDownloadTrades(ExecutionReport[] rpts) throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();
    		t.setString(FIELDIDX_TYPE, StatusType.DOWNLOADED_TRADES.toString());

    		if(null != rpts)
    		{
        		List<Tuple> list = new ArrayList<Tuple>();
        		for(ExecutionReport rpt : rpts)
        		{
        			Tuple rptTuple = ExecReportSchema.Helper.tupleFromTradingExecReport(rpt, false);
        			list.add(rptTuple);
        		}
        		t.setList(FIELDIDX_EXEC_RPTS, list);
    		}

    		return t;
    	}

    	public static Tuple tupleFromAsyncOrderSent(String tempID) throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();
    		t.setString(FIELDIDX_TYPE, StatusType.ASYNC_ORDER_SENT.toString());

    		// tempID is stored as given, so a null ID leaves the field unset.
    		t.setString(FIELDIDX_TEMP_ORDERID, tempID);

    		return t;
    	}

    	public static Tuple tupleFromOrderSent(String tempID, String orderID) throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();
    		t.setString(FIELDIDX_TYPE, StatusType.ORDER_SENT.toString());

    		t.setString(FIELDIDX_TEMP_ORDERID, tempID);
    		t.setString(FIELDIDX_ORDERID, orderID);

    		return t;
    	}

    	public static Tuple tupleFromMDSub(String symbol, String advProps) throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();

    		t.setString(FIELDIDX_TYPE, StatusType.SUBSCRIBED_TO_MARKET_DATA.toString());
    		// For example, symbol "ABC" with null advProps gives "Symbol: ABC, Advanced
    		// Properties: null".
    		t.setString(FIELDIDX_INFO,
    				String.format("Symbol: %s, Advanced Properties: %s", symbol, advProps));

    		return t;
    	}

    	public static Tuple tupleFromMDUnsub(String symbol, String advProps) throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();

    		t.setString(FIELDIDX_TYPE, StatusType.UNSUBSCRIBED_TO_MARKET_DATA.toString());
    		t.setString(FIELDIDX_INFO,
    				String.format("Symbol: %s, Advanced Properties: %s", symbol, advProps));

    		return t;
    	}
    	public static Tuple tupleFromTradingSub(long lLastSeqNum) throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();

    		t.setString(FIELDIDX_TYPE, StatusType.SUBSCRIBED_TO_TRADING.toString());
    		// For example, 42 gives "LastSeqNum=42"; the trading subscribe path passes 0 when no
    		// sequence number was supplied.
    		t.setString(FIELDIDX_INFO,
    				String.format("LastSeqNum=%d", lLastSeqNum));

    		return t;
    	}

    	public static Tuple tupleFromTradingUnsub() throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();

    		t.setString(FIELDIDX_TYPE, StatusType.UNSUBSCRIBED_TO_TRADING.toString());

    		return t;
    	}

    	public static Tuple tupleFromFFSub(String symbol, int key) throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();

    		t.setString(FIELDIDX_TYPE, StatusType.SUBSCRIBED_TO_FIRM_FEED.toString());
    		// Symbol and key are joined with no separator, so "ABC" with key 3 gives "ABC3".
    		t.setString(FIELDIDX_INFO, String.format("%s%d", symbol, key ));

    		return t;
    	}

    	public static Tuple tupleFromFFUnsub(String symbol, int key) throws StreamBaseException
    	{
    		Tuple t = SCHEMA.createTuple();

    		t.setString(FIELDIDX_TYPE, StatusType.UNSUBSCRIBED_TO_FIRM_FEED.toString());
    		// Uses the same joined text as tupleFromFFSub, so a subscribe and its matching
    		// unsubscribe carry identical moreInfo.
    		t.setString(FIELDIDX_INFO, String.format("%s%d", symbol, key ));

    		return t;
    	}
    }
}
