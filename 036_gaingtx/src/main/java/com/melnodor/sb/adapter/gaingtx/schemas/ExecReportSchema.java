/*
 * Defines the tuple layout for execution reports and converts ExecutionReport objects into tuples
 * of it. Field names are declared once as constants, collected into a field array and a schema,
 * and each field's position is then resolved by name so the converter can write fields by index.
 * The two public Helper methods each create an empty tuple and set one origin flag: bulkLoad for
 * the trading path, possDup for the firm feed. Both then pass it to one shared routine that copies
 * the report's values, turning nested properties and parties into sub-tuples built with
 * SharedSchemas.
 */
package com.melnodor.sb.adapter.gaingtx.schemas;

import com.forexster.api.ExecutionReport;
import com.forexster.api.FIXCompatibleProperties;
import com.forexster.api.FIXPartyRole;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExecReportSchema {
	public  static final String FIELDNAME_POSS_DUP = "possDup";
	public  static final String FIELDNAME_BULK_LOAD = "bulkLoad";
	public static final String FIELDNAME_SEQNUM = "sequenceNumber";
	public static final String FIELDNAME_SYMBOL = "symbol";
	public static final String FIELDNAME_TRADE_ID = "tradeID";
	public static final String FIELDNAME_TRADE_DATE = "tradeDate";
	public static final String FIELDNAME_AMT ="amount";
	public static final String FIELDNAME_COUNTER_AMT="counterAmount";
	public static final String FIELDNAME_FAR_AMT="farAmount";
	public static final String FIELDNAME_FAR_COUNTER_AMT="farCounterAmount";
	public static final String FIELDNAME_COUNTERPARTY_ID="counterpartyID";
	public static final String FIELDNAME_FORWARD_PTS ="forwardPoints";
	public static final String FIELDNAME_OTHER_CUSTOM_ORDER_INFO="otherCustomOrderInfo";
	public static final String FIELDNAME_OTHER_ORDER_ID="otherOrderID";
	public static final String FIELDNAME_OTHER_ORDER_PROPERTIES="otherOrderProperties";
	public static final String FIELDNAME_OUR_CUSTOM_ORDER_INFO="ourCustomOrderInfo";
	public static final String FIELDNAME_OUR_ORDER_ID="ourOrderID";
	public static final String FIELDNAME_OUR_ORDER_PROPERTIES ="ourOrderProperties";
	public static final String FIELDNAME_OUR_PARTY_ID="ourPartyID";
	public static final String FIELDNAME_PARTIES="parties";
	public static final String FIELDNAME_RATE="rate";
	public static final String FIELDNAME_SPOT_DATE ="spotDate";
	public static final String FIELDNAME_SPOT_RATE="spotRate";
	public static final String FIELDNAME_SWAP_FAR_DATE="swapFarDate";
	public static final String FIELDNAME_SWAP_NEAR_DATE="swapNearDate";
	public static final String FIELDNAME_SWAP_RATE="swapRate";
	public static final String FIELDNAME_SWAP_NEAR_RATE="swapNearRate";
	public static final String FIELDNAME_SWAP_FAR_RATE="swapFarRate";
	public static final String FIELDNAME_FORWARD_DATE="forwardDate";
	public static final String FIELDNAME_IS_BUYING="isBuying";
	public static final String FIELDNAME_IS_FORWARD="isForward";
	public static final String FIELDNAME_IS_SPOT="isSpot";
	public static final String FIELDNAME_IS_SWAP="isSwap";
	/**
	 * The order of this array fixes each field's position. Both order-properties fields hold
	 * FIXCompatiblePropsSchema tuples, and parties holds a list of StringMapSchema tuples. Here
	 * spotRate comes before spotDate, the reverse of the name constants, which makes no difference
	 * because indices are looked up by name.
	 */
	public static final Schema.Field[] fields= new Schema.Field[] {
		new Schema.Field(FIELDNAME_POSS_DUP,CompleteDataType.forBool()),
		new Schema.Field(FIELDNAME_BULK_LOAD,CompleteDataType.forBool()),
		new Schema.Field(FIELDNAME_SEQNUM,CompleteDataType.forLong()),
		new Schema.Field(FIELDNAME_SYMBOL,CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_TRADE_ID,CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_TRADE_DATE,CompleteDataType.forTimestamp()),
		new Schema.Field(FIELDNAME_AMT,CompleteDataType.forDouble()),
		new Schema.Field(FIELDNAME_COUNTER_AMT,CompleteDataType.forDouble()),
		new Schema.Field(FIELDNAME_FAR_AMT,CompleteDataType.forDouble()),
		new Schema.Field(FIELDNAME_FAR_COUNTER_AMT,CompleteDataType.forDouble()),
		new Schema.Field(FIELDNAME_COUNTERPARTY_ID,CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_FORWARD_PTS,CompleteDataType.forDouble()),
		new Schema.Field(FIELDNAME_OTHER_CUSTOM_ORDER_INFO,CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_OTHER_ORDER_ID,CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_OTHER_ORDER_PROPERTIES,CompleteDataType.forTuple(SharedSchemas.FIXCompatiblePropsSchema.SCHEMA)),
		new Schema.Field(FIELDNAME_OUR_CUSTOM_ORDER_INFO,CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_OUR_ORDER_ID,CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_OUR_ORDER_PROPERTIES,CompleteDataType.forTuple(SharedSchemas.FIXCompatiblePropsSchema.SCHEMA)),
		new Schema.Field(FIELDNAME_OUR_PARTY_ID,CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_PARTIES,CompleteDataType.forList(CompleteDataType.forTuple(SharedSchemas.StringMapSchema.SCHEMA))),
		new Schema.Field(FIELDNAME_RATE,CompleteDataType.forDouble()),
		new Schema.Field(FIELDNAME_SPOT_RATE,CompleteDataType.forDouble()),
		new Schema.Field(FIELDNAME_SPOT_DATE,CompleteDataType.forTimestamp()),
		new Schema.Field(FIELDNAME_SWAP_RATE,CompleteDataType.forDouble()),
		new Schema.Field(FIELDNAME_SWAP_NEAR_RATE,CompleteDataType.forDouble()),
		new Schema.Field(FIELDNAME_SWAP_FAR_RATE,CompleteDataType.forDouble()),
		new Schema.Field(FIELDNAME_SWAP_NEAR_DATE,CompleteDataType.forTimestamp()),
		new Schema.Field(FIELDNAME_SWAP_FAR_DATE,CompleteDataType.forTimestamp()),
		new Schema.Field(FIELDNAME_FORWARD_DATE,CompleteDataType.forTimestamp()),
		new Schema.Field(FIELDNAME_IS_BUYING,CompleteDataType.forBool()),
		new Schema.Field(FIELDNAME_IS_FORWARD,CompleteDataType.forBool()),
		new Schema.Field(FIELDNAME_IS_SPOT,CompleteDataType.forBool()),
		new Schema.Field(FIELDNAME_IS_SWAP,CompleteDataType.forBool())
	};
	/**
	 * Every FIELDIDX constant below is resolved against this instance, so it must be initialized
	 * before them.
	 */
	public static  Schema SCHEMA=new Schema(null, fields);

	/**
	 * Each index is looked up by name once, at class load, so renaming a field means changing only
	 * its FIELDNAME constant.
	 */
	public static final int FIELDIDX_POSS_DUP =SCHEMA.getFieldIndex(FIELDNAME_POSS_DUP);
	public static final int FIELDIDX_BULK_LOAD =SCHEMA.getFieldIndex(FIELDNAME_BULK_LOAD);
	public static final int FIELDIDX_SEQNUM =SCHEMA.getFieldIndex(FIELDNAME_SEQNUM);
	public static final int FIELDIDX_SYMBOL =SCHEMA.getFieldIndex(FIELDNAME_SYMBOL);
	public static final int FIELDIDX_TRADE_ID =SCHEMA.getFieldIndex(FIELDNAME_TRADE_ID);
	public static final int FIELDIDX_TRADE_DATE =SCHEMA.getFieldIndex(FIELDNAME_TRADE_DATE);
	public static final int FIELDIDX_AMT =SCHEMA.getFieldIndex(FIELDNAME_AMT);
	public static final int FIELDIDX_COUNTER_AMT =SCHEMA.getFieldIndex(FIELDNAME_COUNTER_AMT);
	public static final int FIELDIDX_FAR_AMT =SCHEMA.getFieldIndex(FIELDNAME_FAR_AMT);
	public static final int FIELDIDX_FAR_COUNTER_AMT =SCHEMA.getFieldIndex(FIELDNAME_FAR_COUNTER_AMT);
	public static final int FIELDIDX_COUNTERPARTY_ID =SCHEMA.getFieldIndex(FIELDNAME_COUNTERPARTY_ID);
	public static final int FIELDIDX_FORWARD_PTS =SCHEMA.getFieldIndex(FIELDNAME_FORWARD_PTS);
	public static final int FIELDIDX_OTHER_CUSTOM_ORDER_INFO =SCHEMA.getFieldIndex(FIELDNAME_OTHER_CUSTOM_ORDER_INFO);
	public static final int FIELDIDX_OTHER_ORDER_ID =SCHEMA.getFieldIndex(FIELDNAME_OTHER_ORDER_ID);
	public static final int FIELDIDX_OTHER_ORDER_PROPERTIES =SCHEMA.getFieldIndex(FIELDNAME_OTHER_ORDER_PROPERTIES);
	public static final int FIELDIDX_OUR_CUSTOM_ORDER_INFO =SCHEMA.getFieldIndex(FIELDNAME_OUR_CUSTOM_ORDER_INFO);
	public static final int FIELDIDX_OUR_ORDER_ID =SCHEMA.getFieldIndex(FIELDNAME_OUR_ORDER_ID);
	public static final int FIELDIDX_OUR_ORDER_PROPERTIES =SCHEMA.getFieldIndex(FIELDNAME_OUR_ORDER_PROPERTIES);
	public static final int FIELDIDX_OUR_PARTY_ID =SCHEMA.getFieldIndex(FIELDNAME_OUR_PARTY_ID);
	public static final int FIELDIDX_PARTIES =SCHEMA.getFieldIndex(FIELDNAME_PARTIES);
	public static final int FIELDIDX_RATE =SCHEMA.getFieldIndex(FIELDNAME_RATE);
	public static final int FIELDIDX_SPOT_RATE =SCHEMA.getFieldIndex(FIELDNAME_SPOT_RATE);
	public static final int FIELDIDX_SPOT_DATE =SCHEMA.getFieldIndex(FIELDNAME_SPOT_DATE);
	public static final int FIELDIDX_SWAP_RATE =SCHEMA.getFieldIndex(FIELDNAME_SWAP_RATE);
	public static final int FIELDIDX_SWAP_NEAR_RATE =SCHEMA.getFieldIndex(FIELDNAME_SWAP_NEAR_RATE);
	public static final int FIELDIDX_SWAP_FAR_RATE =SCHEMA.getFieldIndex(FIELDNAME_SWAP_FAR_RATE);
	public static final int FIELDIDX_SWAP_NEAR_DATE =SCHEMA.getFieldIndex(FIELDNAME_SWAP_NEAR_DATE);
	public static final int FIELDIDX_SWAP_FAR_DATE =SCHEMA.getFieldIndex(FIELDNAME_SWAP_FAR_DATE);
	public static final int FIELDIDX_FORWARD_DATE =SCHEMA.getFieldIndex(FIELDNAME_FORWARD_DATE);
	public static final int FIELDIDX_IS_BUYING =SCHEMA.getFieldIndex(FIELDNAME_IS_BUYING);
	public static final int FIELDIDX_IS_FORWARD =SCHEMA.getFieldIndex(FIELDNAME_IS_FORWARD);
	public static final int FIELDIDX_IS_SPOT =SCHEMA.getFieldIndex(FIELDNAME_IS_SPOT);
	public static final int FIELDIDX_IS_SWAP =SCHEMA.getFieldIndex(FIELDNAME_IS_SWAP);

	/**
	 * Stateless static converters. Each public call builds and returns a new tuple, so no state is
	 * shared between calls.
	 */
	public static class Helper {
		/**
		 * For reports from the trading path. It sets bulkLoad and leaves possDup unset before the
		 * shared copy, so downstream code can tell the two origins apart. For example, calling
		 * with bulkLoad=false still writes an explicit false rather than leaving the field unset.
		 */
		public static Tuple tupleFromTradingExecReport(ExecutionReport rpt,boolean bulkLoad) throws StreamBaseException {
			Tuple t=SCHEMA.createTuple();
			t.setBoolean(FIELDIDX_BULK_LOAD, bulkLoad);
			return tupleFromExecReport(t,rpt);
		}

		/**
		 * The firm-feed counterpart of the method above. It sets possDup and leaves bulkLoad
		 * unset, then fills the remaining fields through the same routine.
		 */
		public static Tuple tupleFromFirmFeedExecReport(ExecutionReport rpt,boolean possDup) throws StreamBaseException {
			Tuple t=SCHEMA.createTuple();
			t.setBoolean(FIELDIDX_POSS_DUP, possDup);
			return tupleFromExecReport(t,rpt);
		}

		/**
		 * Fills t in place from rpt and returns it. The sequence number, symbol and four side/type
		 * flags are always written. Every other field is written only when the report supplies a
		 * value, so missing data stays unset instead of becoming an empty string, a zero or a
		 * parsed blank date. Nothing here catches exceptions, so any failure in a conversion
		 * propagates to the caller and no tuple is returned.
		 */
		private static Tuple tupleFromExecReport(Tuple t,ExecutionReport rpt) throws StreamBaseException {
			t.setLong(FIELDIDX_SEQNUM, rpt.getSequenceNumber());
			t.setString(FIELDIDX_SYMBOL, rpt.getSymbol());
			t.setBoolean(FIELDIDX_IS_BUYING, rpt.isBuying());
			t.setBoolean(FIELDIDX_IS_FORWARD, rpt.isForward());
			t.setBoolean(FIELDIDX_IS_SPOT, rpt.isSpot());
			t.setBoolean(FIELDIDX_IS_SWAP, rpt.isSwap());
			// A string counts as missing when it is null or only whitespace. For example, "  " is
			// skipped, while " A1 " passes the check and is stored untrimmed, spaces included.
			String strVal=rpt.getTradeID();
			if (strVal!=null && !strVal.trim().isEmpty())
				t.setString(FIELDIDX_TRADE_ID,strVal);
			strVal=rpt.getCounterPartyID();
			if (strVal!=null && !strVal.trim().isEmpty())
				t.setString(FIELDIDX_COUNTERPARTY_ID,strVal);
			strVal=rpt.getOtherCustomOrderInfo();
			if (strVal!=null && !strVal.trim().isEmpty())
				t.setString(FIELDIDX_OTHER_CUSTOM_ORDER_INFO,strVal);
			strVal=rpt.getOtherOrderID();
			if (strVal!=null && !strVal.trim().isEmpty())
				t.setString(FIELDIDX_OTHER_ORDER_ID,strVal);
			strVal=rpt.getOurCustomOrderInfo();
			if (strVal!=null && !strVal.trim().isEmpty())
				t.setString(FIELDIDX_OUR_CUSTOM_ORDER_INFO,strVal);
			strVal=rpt.getOurOrderID();
			if (strVal!=null && !strVal.trim().isEmpty())
				t.setString(FIELDIDX_OUR_ORDER_ID,strVal);
			strVal=rpt.getOurPartyID();
			if (strVal!=null && !strVal.trim().isEmpty())
				t.setString(FIELDIDX_OUR_PARTY_ID,strVal);

			// Amounts, points and rates arrive as BigDecimal and are narrowed with doubleValue(),
			// which rounds to the nearest double. A value with 20 significant digits therefore
			// keeps only about 16 or 17 of them in the tuple.
			BigDecimal bigDec=rpt.getAmount();
			if (bigDec != null) t.setDouble(FIELDIDX_AMT, bigDec.doubleValue());
			bigDec=rpt.getCounterAmount();
			if (bigDec!=null)
				t.setDouble(FIELDIDX_COUNTER_AMT,bigDec.doubleValue());
			bigDec=rpt.getFarAmount();
			if (bigDec!=null)
				t.setDouble(FIELDIDX_FAR_AMT,bigDec.doubleValue());
			bigDec=rpt.getFarCounterAmount();
			if (bigDec!=null)
				t.setDouble(FIELDIDX_FAR_COUNTER_AMT,bigDec.doubleValue());
			bigDec=rpt.getForwardPoints();
			if (bigDec!=null)
				t.setDouble(FIELDIDX_FORWARD_PTS,bigDec.doubleValue());
			bigDec=rpt.getRate();
			if (bigDec!=null)
				t.setDouble(FIELDIDX_RATE,bigDec.doubleValue());
			bigDec=rpt.getSpotRate();
			if (bigDec!=null)
				t.setDouble(FIELDIDX_SPOT_RATE,bigDec.doubleValue());
			bigDec=rpt.getSwapRate();
			if (bigDec!=null)
				t.setDouble(FIELDIDX_SWAP_RATE,bigDec.doubleValue());
			bigDec=rpt.getSwapNearRate();
			if (bigDec!=null)
				t.setDouble(FIELDIDX_SWAP_NEAR_RATE,bigDec.doubleValue());
			bigDec=rpt.getSwapFarRate();
			if (bigDec!=null)
				t.setDouble(FIELDIDX_SWAP_FAR_RATE,bigDec.doubleValue());

			// Dates arrive as text and are parsed with Timestamp.fromString. Blank text is
			// filtered out first, so only non-blank strings reach the parser, and any exception it
			// raises ends the conversion.
			strVal=rpt.getTradeDate();
			if (strVal!=null && !strVal.trim().isEmpty() ) {
				t.setTimestamp(FIELDIDX_TRADE_DATE, Timestamp.fromString(strVal));
			}
			strVal=rpt.getSpotDate();
			if (strVal!=null && !strVal.trim().isEmpty() ) {
				t.setTimestamp(FIELDIDX_SPOT_DATE, Timestamp.fromString(strVal));
			}
			strVal=rpt.getSwapNearDate();
			if (strVal!=null && !strVal.trim().isEmpty() ) {
				t.setTimestamp(FIELDIDX_SWAP_NEAR_DATE, Timestamp.fromString(strVal));
			}
			strVal=rpt.getSwapFarDate();
			if (strVal!=null && !strVal.trim().isEmpty() ) {
				t.setTimestamp(FIELDIDX_SWAP_FAR_DATE, Timestamp.fromString(strVal));
			}
			strVal=rpt.getForwardDate();
			if (strVal!=null && !strVal.trim().isEmpty() ) {
				t.setTimestamp(FIELDIDX_FORWARD_DATE, Timestamp.fromString(strVal));
			}

            // The shared helper turns the properties object into a FIXCompatiblePropsSchema tuple.
            // A null result is skipped here, leaving the field unset.
            FIXCompatibleProperties props=rpt.getOtherOrderProperties();
            if (props!=null) {
                Tuple tProps=SharedSchemas.FIXCompatiblePropsSchema.Helper.tupleFromFIXCompatibleProperties(props);
                if (tProps!=null)
                    t.setTuple(FIELDIDX_OTHER_ORDER_PROPERTIES, tProps);
            }
            // Our own order properties go through the same helper, and its result is stored
            // directly in the tuple field.
            props=rpt.getOurOrderProperties();
            if (props!=null) {
                t.setTuple(FIELDIDX_OUR_ORDER_PROPERTIES, SharedSchemas.FIXCompatiblePropsSchema.Helper.tupleFromFIXCompatibleProperties(props));
            }
            // A null map leaves the parties field unset. An empty map still stores an empty list,
            // so downstream code can distinguish "no parties reported" from "party list absent".
            Map<FIXPartyRole,String> map=rpt.getParties();
            if (map!=null)  {
                t.setList(FIELDIDX_PARTIES, listFromParties(map));
            }
			return t;
		}


		/**
		 * Converts the role-to-name map into a list of StringMapSchema tuples, one per entry, in
		 * the map's iteration order. The role is stored through its toString() and the name as
		 * given. For example, a map with two entries yields a two-element list. A null map gives
		 * an empty list rather than null.
		 */
		private static List<Tuple> listFromParties(Map<FIXPartyRole,String> parties) throws StreamBaseException {
			 List<Tuple> list=new ArrayList<Tuple>();
			 if(parties == null) return list;
			 Tuple t;
		    for (Map.Entry<FIXPartyRole, String> entry:parties.entrySet()) {
		    	// A new tuple is created for every entry because the list stores references.
		    	// Reusing a single tuple would make every element the same object, holding only
		    	// the last entry's values.
		    	t=SharedSchemas.StringMapSchema.SCHEMA.createTuple();
		    	t.setString(SharedSchemas.StringMapSchema.FIELDIDX_PARTY_ROLE, entry.getKey().toString());
		    	t.setString(SharedSchemas.StringMapSchema.FIELDIDX_NAME, entry.getValue());
		    	list.add(t);
		    }

			 return list;
		}
	}
}
