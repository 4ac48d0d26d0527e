/*
 * Defines the control-message tuple layout: a string command, a boolean state, a string order ID,
 * a boolean flag for including execution reports, a long sequence number and a timestamp trade
 * date. One field array backs both the shared SCHEMA and any name-prefixed copy, and each field's
 * position is looked up by name once, at class load.
 */
package com.melnodor.sb.adapter.gaingtx.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class CommandSchema {
	/**
	 * The command field is typed as a plain string, so its values are not checked against this
	 * enum by the schema itself.
	 */
	public enum Commands {
        CONNECT,
        DISCONNECT,
        GET_CONNECTION_STATUS,
        GET_ORDER_STATUS,
        DOWNLOAD_TRADES,
        ACKNOWLEDGE_REPORT,
        GET_MASTER_SWITCH_STATE,
        SET_MASTER_SWITCH_STATE
	}
	
	public static final String FIELDNAME_COMMAND="command";
	public static final String FIELDNAME_STATE="state";
	public static final String FIELDNAME_ORDERID="orderID";
	public static final String FIELDNAME_INCLUDE_EXEC_RPTS="includeExecReports";
    public static final String FIELDNAME_SEQNUM="seqNum";
    public static final String FIELDNAME_TRADE_DATE="tradeDate";
	
	public static final Schema.Field[] fields= new Schema.Field[] {
		new Schema.Field(FIELDNAME_COMMAND, CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_STATE, CompleteDataType.forBool()),
		new Schema.Field(FIELDNAME_ORDERID, CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_INCLUDE_EXEC_RPTS, CompleteDataType.forBool()),
        new Schema.Field(FIELDNAME_SEQNUM, CompleteDataType.forLong()),
        new Schema.Field(FIELDNAME_TRADE_DATE, CompleteDataType.forTimestamp())
	};
	
	public static final Schema SCHEMA = new Schema("ControlSchema", fields);
	
    /**
     * Builds a fresh schema from the same field array with a prefixed name, e.g. "Main" gives
     * "MainControlSchema". Because the field order is the same, the FIELDIDX constants resolved on
     * SCHEMA line up with tuples of the returned schema too.
     */
    public static Schema getSchemaWithName(String mainName) {
        return new Schema(mainName + "ControlSchema", fields);
    }
	
	/**
	 * These lookups need SCHEMA to exist already; static initializers run in declaration order, so
	 * moving them above SCHEMA would make them run against a null reference.
	 */
	public static final int FIELDIDX_COMMAND =SCHEMA.getFieldIndex(FIELDNAME_COMMAND);
	public static final int FIELDIDX_STATE =SCHEMA.getFieldIndex(FIELDNAME_STATE);
	public static final int FIELDIDX_ORDERID =SCHEMA.getFieldIndex(FIELDNAME_ORDERID);
	public static final int FIELDIDX_INCLUDE_EXEC_RPTS =SCHEMA.getFieldIndex(FIELDNAME_INCLUDE_EXEC_RPTS);
    public static final int FIELDIDX_SEQNUM =SCHEMA.getFieldIndex(FIELDNAME_SEQNUM);
    public static final int FIELDIDX_TRADE_DATE =SCHEMA.getFieldIndex(FIELDNAME_TRADE_DATE);
}
