/*
 * Copies a ratesapi.fx TradeResult into a flat tuple with 25 typed fields, which the adapter can
 * then pass on. The FIELDS array fixes each field's name, type and position. SCHEMA is built from
 * that array, and the IDX_ and FLD_ constants are resolved from SCHEMA by name when the class
 * loads. Because Java runs static initializers from top to bottom, the array must come before the
 * schema, and the schema before the lookups. A caller gets an empty tuple from createTuple and
 * passes it to populateTuple, which clears and refills it each time, so one tuple can be reused
 * for successive results.
 */
package com.melnodor.sb.adapter.deutsche.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.deutsche.util.DBAdapterConstants;

import java.util.HashMap;
import java.util.Map;

import ratesapi.fx.FxApiException;
import ratesapi.fx.TradeResult;

/**
 * Has a private constructor and only static members, so it is used only through the class name.
 */
public class TradeResultSchemaHelper implements DBAdapterConstants {

	/**
	 * The position of each entry is its field index. TradeType sits between NearValueDate and
	 * ForwardPoints, so the indices follow this array and not the order in which populateTuple
	 * writes the fields. Each name must match the string used in the getFieldIndex calls below
	 * exactly.
	 */
	public static final Field[] FIELDS = { 
	  new Field("Status",CompleteDataType.forInt()),/*int*/		
	  new Field("StatusText",CompleteDataType.forString()),/*string*/		
	  new Field("BaseCcy",CompleteDataType.forString()),/*Base Ccy is derived*/		
	  new Field("QuoteCcy",CompleteDataType.forString()),/*Quote ccy derived*/
	  new Field("ErrorMessage",CompleteDataType.forString()),
	  new Field("ErrorCode",CompleteDataType.forString()),
	  
	  new Field("TradeId",CompleteDataType.forString()),/*string copy of getTradeId()*/
	  new Field("ClientReference",CompleteDataType.forString()),
      new Field("TradeDateTime",CompleteDataType.forString()),
      new Field("DealerUserId",CompleteDataType.forString()),
      new Field("ClientName",CompleteDataType.forString()),
      new Field("ClientId",CompleteDataType.forString()),
	  new Field("CounterpartyName",CompleteDataType.forString()),
	  new Field("Side",CompleteDataType.forString()),
	  new Field("NearLeftAmount",CompleteDataType.forDouble()), /*double*/
	  new Field("NearRightAmount",CompleteDataType.forDouble()),/*double*/
	  new Field("NearRate",CompleteDataType.forDouble()),/*double*/
	  new Field("NearValueDate",CompleteDataType.forString()),/*string*/
	  new Field("TradeType",CompleteDataType.forString()),/*Spot, Swap, Outright*/
	  new Field("ForwardPoints",CompleteDataType.forDouble()),/*double*/
	  new Field("FarLeftAmount",CompleteDataType.forDouble()),
	  new Field("FarRightAmount",CompleteDataType.forDouble()),
	  new Field("FarRate",CompleteDataType.forDouble()),/*double*/
	  new Field("FarValueDate",CompleteDataType.forString()),
	  new Field("SwapPoints",CompleteDataType.forDouble())
	 
		
		                 };
	
	
	/**
	 * Every index and field constant below is read from this schema once, at class initialization,
	 * and keeps referring to it afterwards.
	 */
	public static Schema SCHEMA = new Schema(null, FIELDS); 

	/**
	 * The lookup is by name, so it works only because SCHEMA is already initialized on the line
	 * above. Renaming a field in FIELDS without changing the name here breaks the lookup.
	 */
	public static final int IDX_FIELD_STATUS = SCHEMA.getFieldIndex("Status");
	public static final int IDX_FIELD_STATUS_TEXT = SCHEMA.getFieldIndex("StatusText");
	public static final int IDX_FIELD_BASECCY = SCHEMA.getFieldIndex("BaseCcy");
	public static final int IDX_FIELD_QUOTECCY = SCHEMA.getFieldIndex("QuoteCcy");
	public static final int IDX_FIELD_ERRORMESSAGE = SCHEMA.getFieldIndex("ErrorMessage");
	public static final int IDX_FIELD_ERRORCODE = SCHEMA.getFieldIndex("ErrorCode");
	
	public static final int IDX_FIELD_TRADEID  = SCHEMA.getFieldIndex("TradeId"); 
	public static final int IDX_FIELD_CLIENTREFERENCE = SCHEMA.getFieldIndex("ClientReference");
	public static final int IDX_FIELD_TRADEDATETIME = SCHEMA.getFieldIndex("TradeDateTime");		
	public static final int IDX_FIELD_DEALERUSERID  = SCHEMA.getFieldIndex("DealerUserId");
	public static final int IDX_FIELD_CLIENTNAME = SCHEMA.getFieldIndex("ClientName");
	public static final int IDX_FIELD_CLIENTID = SCHEMA.getFieldIndex("ClientId");
	public static final int IDX_FIELD_COUNTERPARTYNAME = SCHEMA.getFieldIndex("CounterpartyName");
	public static final int IDX_FIELD_SIDE = SCHEMA.getFieldIndex("Side");
	public static final int IDX_FIELD_NEARLEFTAMOUNT = SCHEMA.getFieldIndex("NearLeftAmount");
	public static final int IDX_FIELD_NEARRIGHTAMOUNT = SCHEMA.getFieldIndex("NearRightAmount");  
	public static final int IDX_FIELD_NEARRATE = SCHEMA.getFieldIndex("NearRate");
	public static final int IDX_FIELD_NEARVALUEDATE  = SCHEMA.getFieldIndex("NearValueDate");
	public static final int IDX_FIELD_TRADETYPE = SCHEMA.getFieldIndex("TradeType");/*Spot, Swap, Outright*/
	public static final int IDX_FIELD_FORWARDPOINTS = SCHEMA.getFieldIndex("ForwardPoints");
	public static final int IDX_FIELD_FARLEFTAMOUNT = SCHEMA.getFieldIndex("FarLeftAmount"); 
	public static final int IDX_FIELD_FARRIGHTAMOUNT = SCHEMA.getFieldIndex("FarRightAmount");  
	public static final int IDX_FIELD_FARRATE = SCHEMA.getFieldIndex("FarRate");
	public static final int IDX_FIELD_FARVALUEDATE = SCHEMA.getFieldIndex("FarValueDate");
	public static final int IDX_FIELD_SWAPPOINTS = SCHEMA.getFieldIndex("SwapPoints");
	
	//------------------ cache the individual fields ------ 
	public static final Field FLD_STATUS = SCHEMA.getField(IDX_FIELD_STATUS);
	public static final Field FLD_STATUS_TEXT = SCHEMA.getField(IDX_FIELD_STATUS_TEXT);
	public static final Field FLD_BASECCY = SCHEMA.getField(IDX_FIELD_BASECCY);
	public static final Field FLD_QUOTECCY = SCHEMA.getField(IDX_FIELD_QUOTECCY);
	public static final Field FLD_ERRORMESSAGE = SCHEMA.getField(IDX_FIELD_ERRORMESSAGE);
	public static final Field FLD_ERRORCODE = SCHEMA.getField(IDX_FIELD_ERRORCODE);
	public static final Field FLD_TRADEID  = SCHEMA.getField(IDX_FIELD_TRADEID ); 
	
	public static final Field FLD_CLIENTREFERENCE = SCHEMA.getField(IDX_FIELD_CLIENTREFERENCE);
	public static final Field FLD_TRADEDATETIME = SCHEMA.getField(IDX_FIELD_TRADEDATETIME);		
	public static final Field FLD_DEALERUSERID  = SCHEMA.getField(IDX_FIELD_DEALERUSERID );
	public static final Field FLD_CLIENTNAME = SCHEMA.getField(IDX_FIELD_CLIENTNAME);
	public static final Field FLD_CLIENTID = SCHEMA.getField(IDX_FIELD_CLIENTID);
	public static final Field FLD_COUNTERPARTYNAME = SCHEMA.getField(IDX_FIELD_COUNTERPARTYNAME);
	
	public static final Field FLD_SIDE 		   = SCHEMA.getField(IDX_FIELD_SIDE);
	public static final Field FLD_NEARLEFTAMOUNT  = SCHEMA.getField(IDX_FIELD_NEARLEFTAMOUNT);
	public static final Field FLD_NEARRIGHTAMOUNT = SCHEMA.getField(IDX_FIELD_NEARRIGHTAMOUNT);  
	public static final Field FLD_NEARRATE  = SCHEMA.getField(IDX_FIELD_NEARRATE);
	public static final Field FLD_NEARVALUEDATE  = SCHEMA.getField(IDX_FIELD_NEARVALUEDATE);
	
	public static final Field FLD_TRADETYPE = SCHEMA.getField(IDX_FIELD_TRADETYPE);/*Spot, Swap, Outright*/
	public static final Field FLD_FORWARDPOINTS  = SCHEMA.getField(IDX_FIELD_FORWARDPOINTS);
	public static final Field FLD_FARLEFTAMOUNT = SCHEMA.getField(IDX_FIELD_FARLEFTAMOUNT); 
	public static final Field FLD_FARRIGHTAMOUNT  = SCHEMA.getField(IDX_FIELD_FARRIGHTAMOUNT);
	public static final Field FLD_FARRATE  = SCHEMA.getField(IDX_FIELD_FARRATE); 
	public static final Field FLD_FARVALUEDATE  = SCHEMA.getField(IDX_FIELD_FARVALUEDATE);
	public static final Field FLD_SWAPPOINTS  = SCHEMA.getField(IDX_FIELD_SWAPPOINTS);
	
	
	/**
	 * Blocks instantiation.
	 */
	private TradeResultSchemaHelper() { }
	
	
	/**
	 * Maps the numeric trade status to readable text: 1 is Accepted, 2 is Rejected and 3 is
	 * Unknown. The map is filled once in the static block and afterwards only read by
	 * populateTuple.
	 */
	private static Map<Integer, String> statusMap = new HashMap<> ();
	static {
		statusMap.put(1, "Accepted" ); 
		statusMap.put(2, "Rejected" );
		statusMap.put(3, "Unknown" );
	}
	/**
	 * Populates a tuple with the given trade result information.
	 * @param pivot The tuple to be populated.
	 * @param result The TradeResult from Deutsche API that has the
	 * trade information.
	 * @throws TupleException
	 * @throws FxApiException 
	 */
	public static void populateTuple(Tuple pivot, TradeResult result) throws TupleException, FxApiException {
		// Clearing comes first so that values from a previous result cannot remain. StatusText and
		// ClientName can be skipped below, so without the clear they would keep stale data.
		pivot.clear();
		int status = result.getStatus();
		
		pivot.setInt(FLD_STATUS, result.getStatus());
		// A code outside 1 to 3 returns null here, so StatusText stays unset while Status still
		// holds the raw number. For example, status 2 gives "Rejected" and status 7 leaves the
		// text empty.
		String statusText = statusMap.get ( status ); 
		if ( statusText != null)
			pivot.setString(FLD_STATUS_TEXT, statusText );
		// Splits the pair at fixed character positions: the first three characters are the base
		// currency and the next three are the quote. For example, "EURUSD" gives EUR and USD. A
		// pair shorter than six characters makes substring throw, and any characters after the
		// sixth are ignored.
		pivot.setString(FLD_BASECCY, result.getCurrencyPair().substring(0, 3));
		pivot.setString(FLD_QUOTECCY, result.getCurrencyPair().substring(3, 6));
		pivot.setString(FLD_ERRORMESSAGE, result.getErrorMessage());
		pivot.setString(FLD_ERRORCODE, result.getErrorCode());
		
		pivot.setString(FLD_TRADEID,  result.getTradeId());
		pivot.setString(FLD_CLIENTREFERENCE,  result.getClientReference());
		pivot.setString(FLD_TRADEDATETIME,  result.getTradeDateTime());
		pivot.setString(FLD_DEALERUSERID, result.getDealerUserId());
		// Only the client name is guarded. A RuntimeException from its getter is swallowed and the
		// field stays unset after the clear. An exception from any other getter propagates and
		// leaves the tuple partly filled.
		try { pivot.setString(FLD_CLIENTNAME, result.getClientName() ); } 
		catch ( RuntimeException e) {
			// client name may be unavailable; leave the field unset
		}
		pivot.setString(FLD_CLIENTID, result.getClientId() );
		pivot.setString(FLD_COUNTERPARTYNAME, result.getCounterpartyName()  );
		pivot.setString(FLD_SIDE, result.getBuySell()  );
	 
		// The near and far legs and both point fields are copied for every trade, whatever its
		// type, so spot trades carry whatever the result reports for the far leg.
		pivot.setString(FLD_NEARVALUEDATE, result.getNearValueDate()  );
		pivot.setString(FLD_FARVALUEDATE, result.getFarValueDate()  );
		pivot.setDouble(FLD_NEARLEFTAMOUNT, result.getNearLeftAmount()  );
		pivot.setDouble(FLD_NEARRIGHTAMOUNT, result.getNearRightAmount()  );
		pivot.setDouble(FLD_NEARRATE, result.getNearRate()  );
		pivot.setDouble(FLD_FORWARDPOINTS, result.getForwardPoints()  );
		pivot.setDouble(FLD_FARLEFTAMOUNT, result.getFarLeftAmount()  );
 
		pivot.setDouble(FLD_FARRIGHTAMOUNT, result.getFarRightAmount()  );
		pivot.setDouble(FLD_FARRATE, result.getFarRate()  );
		pivot.setDouble(FLD_SWAPPOINTS, result.getSwapPoints()  );
		
		// The outright check runs first, so a result that reports both outright and swap is
		// labelled Outright. A result that is neither is labelled Spot.
		if ( result.isOutright() ) pivot.setString(FLD_TRADETYPE, "Outright" );
		else {
			if ( result.isSwap() ) pivot.setString(FLD_TRADETYPE, "Swap" );
			else pivot.setString(FLD_TRADETYPE, "Spot" );
			
		}
		
	}
	
	/**
	 * Returns a new tuple for consuming results from Deutsche API 
	 * @return The tuple.
	 */
	public static Tuple createTuple() {
		// Each call builds a new tuple from the shared SCHEMA. Its fields are empty until
		// populateTuple fills them.
		return SCHEMA.createTuple();
	}

 

}
