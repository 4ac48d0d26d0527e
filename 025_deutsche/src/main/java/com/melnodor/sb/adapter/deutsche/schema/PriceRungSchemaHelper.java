/*
 * Describes a price-rung tuple holding two currency strings and bid and ask lists of strings, and
 * turns those lists into integer rungs. Each list entry is either a single number or a near:far
 * pair. The plain rung getters take the near part, while the Far getters take the far part and
 * fall back to the single value. Every getter reads fields by name and returns null when the field
 * is null.
 */
package com.melnodor.sb.adapter.deutsche.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

public class PriceRungSchemaHelper
{

    public static final String FIELD_NAME_CCY1 = "Ccy1";
    public static final String FIELD_NAME_CCY2 = "Ccy2";
    public static final String FIELD_NAME_BID_RUNGS = "BidRungs";
    public static final String FIELD_NAME_ASK_RUNGS = "AskRungs";

    public static final Schema.Field FIELDS[] = new Schema.Field[] {
        new Schema.Field(FIELD_NAME_CCY1, CompleteDataType.forString()),
        new Schema.Field(FIELD_NAME_CCY2, CompleteDataType.forString()),
        new Schema.Field(FIELD_NAME_BID_RUNGS, CompleteDataType.forList(CompleteDataType.forString())),
        new Schema.Field(FIELD_NAME_ASK_RUNGS, CompleteDataType.forList(CompleteDataType.forString()))
        };
        
    public static final Schema EXPECTED_SCHEMA = new Schema(null, FIELDS);
    
    public static Schema getSchema() {
        return EXPECTED_SCHEMA;
    }
    
    private PriceRungSchemaHelper() {
        super();
    }
    
    public static String getCcy1(Tuple tuple) throws NullValueException, TupleException {
    	// Checks isNull first so that a null field comes back as Java null instead of reaching
    	// getString.
    	return tuple.isNull(FIELD_NAME_CCY1) ? null : tuple.getString(FIELD_NAME_CCY1);
    }
    
    public static String getCcy2(Tuple tuple) throws NullValueException, TupleException {
    	return tuple.isNull(FIELD_NAME_CCY2) ? null : tuple.getString(FIELD_NAME_CCY2);
    }
    
    @SuppressWarnings("unchecked")
    public static List<Integer> getBidRungs(Tuple tuple) throws NullValueException, NullPointerException, TupleException {
    	List<String> rungPairs = null;
    	if(tuple.isNull(FIELD_NAME_BID_RUNGS) ) {
    		return null;
    	} else { 
    		rungPairs = tuple.getList(FIELD_NAME_BID_RUNGS);
    		List<Integer> rungs = new ArrayList<Integer>();
        	for (String s : rungPairs){
        	    // Only the part before the first colon is used: for "2.6:5" that is "2.6", which
        	    // Math.round turns into 3, narrowed from long to int. An entry with no colon is
        	    // used whole, and a non-numeric part makes parseDouble throw
        	    // NumberFormatException.
        	    String[] nearFar = s.split(":");
        	    rungs.add((int)Math.round(Double.parseDouble(nearFar[0])));
        	}
        	return rungs;
    	}
    }
    
    @SuppressWarnings("unchecked")
    public static List<Integer> getFarBidRungs(Tuple tuple) throws NullValueException, NullPointerException, TupleException {
    	List<String> rungPairs = null;
    	if(tuple.isNull(FIELD_NAME_BID_RUNGS) ) {
    		return null;
    	} else { 
    		rungPairs = tuple.getList(FIELD_NAME_BID_RUNGS);
    		List<Integer> rungs = new ArrayList<Integer>();
        	for (String s : rungPairs){
        	    String[] nearFar = s.split(":");
        	    // A two-part entry gives its far value, so "1000000:2000000" yields 2000000. A
        	    // single value such as "500" yields 500, and an entry with three or more parts
        	    // falls back to its first part.
        	    if (nearFar.length == 2) {
        	    	rungs.add((int)Math.round(Double.parseDouble(nearFar[1])));
        	    }
        	    else 
        	    {
        	    	rungs.add((int)Math.round(Double.parseDouble(nearFar[0])));
        	    }
        	}
        	return rungs;
    	}
    }
    
    @SuppressWarnings("unchecked")
    public static List<Integer> getAskRungs(Tuple tuple) throws NullValueException, TupleException {
    	
    	// Unlike the other rung getters, a null tuple gives null here instead of a
    	// NullPointerException from calling isNull on it.
    	if (tuple == null) {
    		return null;
    	}
    	
    	List<String> rungPairs = null;
    	if(tuple.isNull(FIELD_NAME_ASK_RUNGS)) {
    		return null;
    	} else {
    		rungPairs = tuple.getList(FIELD_NAME_ASK_RUNGS);
    		List<Integer> rungs = new ArrayList<Integer>();
        	// Uses the same near-part rule as getBidRungs. An empty list gives an empty result,
        	// not null.
        	for (String s : rungPairs){
        	    String[] nearFar = s.split(":");
        	    rungs.add((int)Math.round(Double.parseDouble(nearFar[0])));
        	}
        	return rungs;
    	}
		
    }
    
    @SuppressWarnings("unchecked")
    public static List<Integer> getFarAskRungs(Tuple tuple) throws NullValueException, TupleException {
    	List<String> rungPairs = null;
    	if(tuple.isNull(FIELD_NAME_ASK_RUNGS)) {
    		return null;
    	} else {
    		rungPairs = tuple.getList(FIELD_NAME_ASK_RUNGS);
    		List<Integer> rungs = new ArrayList<Integer>();
        	for (String s : rungPairs){
        	    String[] nearFar = s.split(":");
        	    if(nearFar.length == 2) {
        	    	rungs.add((int)Math.round(Double.parseDouble(nearFar[1])));
        	    }
        	    else
        	    {
        	    	rungs.add((int)Math.round(Double.parseDouble(nearFar[0])));
        	    }
        	}
        	return rungs;
    	}
		
    }

}
