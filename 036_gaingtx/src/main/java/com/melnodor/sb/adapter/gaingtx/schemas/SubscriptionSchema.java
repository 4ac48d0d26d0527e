/*
 * Reads subscription request tuples and applies them to a SessionManager, adding or removing
 * market-data, trading or firm-feed subscriptions. subscribe checks subscriptionType and hands the
 * tuple to one of three handlers. Each handler validates its own required fields, defaults
 * removeSubscription to false, calls the API or the manager's firm-feed registry, and then sends a
 * StatusSchema tuple asynchronously on the input adapter's status port. A status tuple is sent
 * only after the subscription change has gone through.
 */
package com.melnodor.sb.adapter.gaingtx.schemas;

import com.forexster.api.ApiException;
import com.forexster.api.FIXCompatibleProperties;
import com.forexster.api.FirmFeedApi;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.gaingtx.SessionManager;
import com.melnodor.sb.adapter.gaingtx.schemas.SharedSchemas.TagValueSchema;

import java.util.List;

public class SubscriptionSchema {
    public static final String FIELDNAME_SUBS_TYPE = "subscriptionType";
    public static final String FIELDNAME_SYMBOL = "symbol";
    public static final String FIELDNAME_ADVANCED_PROPS_STRING = "advancedBookPropertiesString";
    public static final String FIELDNAME_ADVANCED_PROPS_LIST = "advancedBookProperties";
    public static final String FIELDNAME_REMOVE_SUB = "removeSubscription";
    public static final String FIELDNAME_LAST_SEQNUM = "lastSequenceNumber";
    public static final String FIELDNAME_KEY = "key";

    /**
     * subscribe matches these names against subscriptionType without regard to case.
     */
    public enum SubscriptionType
    {
    	MARKETDATA, TRADING, FIRMFEED;
    }

    /**
     * Each kind reads only part of this schema: firm feed needs symbol and key, market data needs
     * symbol plus optional properties, trading reads lastSequenceNumber, and all three honour
     * removeSubscription.
     */
    public static final Field[] fields =
        {
            new Field(FIELDNAME_SUBS_TYPE, CompleteDataType.forString()),
            new Field(FIELDNAME_SYMBOL, CompleteDataType.forString()),
            new Field(FIELDNAME_ADVANCED_PROPS_STRING, CompleteDataType.forString()),
            new Field(FIELDNAME_ADVANCED_PROPS_LIST, CompleteDataType.forList(CompleteDataType.forTuple(TagValueSchema.SCHEMA))),
            new Field(FIELDNAME_REMOVE_SUB, CompleteDataType.forBool()),
            new Field(FIELDNAME_LAST_SEQNUM, CompleteDataType.forLong()),
            new Field(FIELDNAME_KEY, CompleteDataType.forInt())
        };
    public static final Schema SCHEMA = new Schema("SubscriptionSchema", fields);

    /**
     * Builds a schema with the same fields under a prefixed name, for example "Quote" gives
     * "QuoteSubscriptionSchema".
     */
    public static Schema getSchemaWithName(String mainName)
    {
    	return new Schema(mainName + "SubscriptionSchema", fields);
    }

    /**
     * The indices come from SCHEMA but also fit tuples of getSchemaWithName schemas, because both
     * are built from the same field array.
     */
    public static final int FIELDIDX_SUBS_TYPE = SCHEMA.getFieldIndex(FIELDNAME_SUBS_TYPE);
    public static final int FIELDIDX_SYMBOL = SCHEMA.getFieldIndex(FIELDNAME_SYMBOL);
    public static final int FIELDIDX_ADVANCED_PROPS_STRING = SCHEMA.getFieldIndex(FIELDNAME_ADVANCED_PROPS_STRING);
    public static final int FIELDIDX_ADVANCED_PROPS_LIST = SCHEMA.getFieldIndex(FIELDNAME_ADVANCED_PROPS_LIST);
    public static final int FIELDIDX_REMOVE_SUB = SCHEMA.getFieldIndex(FIELDNAME_REMOVE_SUB);
    public static final int FIELDIDX_LAST_SEQNUM = SCHEMA.getFieldIndex(FIELDNAME_LAST_SEQNUM);
    public static final int FIELDIDX_KEY = SCHEMA.getFieldIndex(FIELDNAME_KEY);

    public static class Helper
    {
    	/**
    	 * Rejects a null subscriptionType first, because the compareToIgnoreCase calls below would
    	 * otherwise be made on null.
    	 */
    	public static void subscribe(SessionManager mgr, Tuple t) throws StreamBaseException
    	{
    		String sType = t.getString(FIELDIDX_SUBS_TYPE);

    		if(null == sType)
    		{
    			throw new StreamBaseException(String.format(
    					"Subscriptions must specify a non-null value for field %s",
    					FIELDNAME_SUBS_TYPE));
    		}

    		// The match ignores case, so "marketdata", "MarketData" and "MARKETDATA" all select
    		// market data; any other text raises an exception.
    		if(sType.compareToIgnoreCase(SubscriptionType.MARKETDATA.toString()) == 0 )
    		{
    			subscribeToMarketData(mgr, t);
    		}
    		else if(sType.compareToIgnoreCase(SubscriptionType.TRADING.toString()) == 0 )
    		{
    			subscribeToTrading(mgr, t);
    		}
    		else if(sType.compareToIgnoreCase(SubscriptionType.FIRMFEED.toString()) == 0)
    		{
    			subscribeToFirmFeed(mgr, t);
    		}
    		else
    		{
    			throw new StreamBaseException("Unknown subscription type: " + sType);
    		}
    	}

    	public static void subscribeToTrading(SessionManager mgr, Tuple t) throws StreamBaseException
    	{
    		boolean removeSub = false;

    		// A null removeSubscription means subscribe.
    		if(!t.isNull(FIELDIDX_REMOVE_SUB))
    		{
    			removeSub = t.getBoolean(FIELDIDX_REMOVE_SUB);
    		}

    		Tuple statusTuple;

    		if(removeSub)
    		{
    			mgr.getAPI().removeTradeListener(mgr);

    			statusTuple = StatusSchema.Helper.tupleFromTradingUnsub();
    		}
    		else
    		{
        		// A null lastSequenceNumber falls back to 0, and that value goes both to
        		// addTradeListener and into the status text.
        		long lLastSeqNum = 0;

        		if(!t.isNull(FIELDIDX_LAST_SEQNUM))
        		{
        			lLastSeqNum = t.getLong(FIELDIDX_LAST_SEQNUM);
        		}

    			mgr.getAPI().addTradeListener(lLastSeqNum, mgr);

    			statusTuple = StatusSchema.Helper.tupleFromTradingSub(lLastSeqNum);
    		}

    		// The status tuple is built only after the listener call returns, so callers see it
    		// only for a change that went through.
    		mgr.getInputAdapter().sendOutputAsync(mgr.getInputAdapter().getStatusPort(), statusTuple);
    	}

    	public static void subscribeToFirmFeed(SessionManager mgr, Tuple t) throws StreamBaseException
    	{
    		String symbol = null;
        	int key = 0;

        	// Both required fields are checked before anything is read or the registry is touched,
        	// so a rejected tuple leaves the manager unchanged.
        	if(t.isNull(FIELDIDX_SYMBOL))
        	{
        		throw new StreamBaseException(String.format(
        				"Subscriptions of type %s must specify a non-null value for field %s",
        				SubscriptionSchema.SubscriptionType.FIRMFEED.toString(),
        				FIELDNAME_SYMBOL));
        	}
	        if(t.isNull(FIELDIDX_KEY))
	    	{
	    		throw new StreamBaseException(String.format(
	    				"Subscriptions of type %s must specify a non-null value for field %s",
	    				SubscriptionSchema.SubscriptionType.FIRMFEED.toString(),
	    				FIELDNAME_KEY));
	    	}

	        symbol = t.getString(FIELDIDX_SYMBOL);
	        key = t.getInt(FIELDIDX_KEY);

    		boolean removeSub = false;

    		if(!t.isNull(FIELDIDX_REMOVE_SUB))
    		{
    			removeSub = t.getBoolean(FIELDIDX_REMOVE_SUB);
    		}

    		Tuple statusTuple;

    		if(removeSub)
    		{
    			// removeFirmFeedApi gives back the registered feed or null; only a real feed is
    			// disposed, but the unsubscribe status is sent either way.
    			FirmFeedApi ffa =  mgr.removeFirmFeedApi(symbol, key);
    			if(null != ffa)
    			{
    				ffa.dispose();
    			}

    			statusTuple = StatusSchema.Helper.tupleFromFFUnsub(symbol, key);
    		}
    		else
    		{
    			FirmFeedApi firmFeedApi = mgr.getFirmFeedApi(symbol, key);
    			// Only create a firm feed for a symbol/key pair that has none yet
    			if(null == firmFeedApi)
	            {
		            // The new feed gets the manager as its third argument and is registered under
		            // the same symbol/key pair, so a later unsubscribe can find and dispose it.
		            firmFeedApi = mgr.getFirmFeedFactory().createFirmFeedApi(symbol, key,mgr);
	    			mgr.addFirmFeedApi(firmFeedApi, symbol, key);
	            }

    			statusTuple = StatusSchema.Helper.tupleFromFFSub(symbol, key);
    		}

    		mgr.getInputAdapter().sendOutputAsync(mgr.getInputAdapter().getStatusPort(), statusTuple);

    	}

    	public static void subscribeToMarketData(SessionManager mgr, Tuple t) throws StreamBaseException
    	{
        	if(t.isNull(FIELDIDX_SYMBOL))
        	{
        		throw new StreamBaseException(String.format(
        				"Subscriptions of type %s must specify a non-null value for field %s",
        				SubscriptionSchema.SubscriptionType.MARKETDATA.toString(),
        				FIELDNAME_SYMBOL));
        	}

    		String symbol = t.getString(FIELDIDX_SYMBOL);

    		boolean removeSub = false;

    		if(!t.isNull(FIELDIDX_REMOVE_SUB))
    		{
    			removeSub = t.getBoolean(FIELDIDX_REMOVE_SUB);
    		}


    		String advPropsString = null;

    		if(!t.isNull(FIELDIDX_ADVANCED_PROPS_STRING))
    		{
        		advPropsString = t.getString(FIELDIDX_ADVANCED_PROPS_STRING);
        		// A string that is only whitespace counts as absent, so the tag/value list below
        		// is used instead.
        		if(advPropsString.trim().isEmpty())
        		{
        			advPropsString = null;
        		}
    		}

    		// Without a properties string, build one from the tag/value list
    		if(null == advPropsString)
    		{
    			if(!t.isNull(FIELDIDX_ADVANCED_PROPS_LIST))
    			{
        			// Each list element is cast to a tag/value tuple and added to a
        			// book-properties object, whose toString() becomes the properties string. If
        			// both inputs are absent, null is passed to the API.
        			List<?> props = t.getList(FIELDIDX_ADVANCED_PROPS_LIST);
        			FIXCompatibleProperties fixProps = FIXCompatibleProperties.newBookPropertiesInstance();

        			for(Object obj : props)
        			{
        				Tuple pair = (Tuple) obj;
        				fixProps.put(pair.getString(TagValueSchema.FIELDIDX_FIX_TAG),
        						pair.getString(TagValueSchema.FIELDIDX_FIX_VAL));
        			}

        			advPropsString = fixProps.toString();
    			}
    		}

    		// The guard skips building the message when debug logging is off.
    		if(mgr.getInputAdapter().logger.isDebugEnabled())
    		{
    			mgr.getInputAdapter().logger.debug(String.format("%s Market Data Listener for symbol %s, properties: '%s'",
    				(removeSub ? "Removing" : "Adding"), symbol, advPropsString));
    		}
    		try
    		{
    			Tuple statusTuple;

    			// The status tuple is created only after the add or remove call succeeds, so a
    			// failed call sends no status.
    			if(removeSub)
                {
    				mgr.getAPI().removeMarketDataListener(symbol, advPropsString, mgr);
    				statusTuple = StatusSchema.Helper.tupleFromMDUnsub(symbol, advPropsString);
                }
    			else
                {
    				mgr.getAPI().addMarketDataListener(symbol, advPropsString, mgr);
    				statusTuple = StatusSchema.Helper.tupleFromMDSub(symbol, advPropsString);
                }

        		mgr.getInputAdapter().sendOutputAsync(mgr.getInputAdapter().getStatusPort(), statusTuple);

    		}
    		catch (ApiException ex)
    		{
        		// An ApiException from either call becomes a StreamBaseException that names the
        		// action, symbol and properties that were used.
        		throw new StreamBaseException(String.format("Error %s Market Data Listener for symbol %s, properties '%s'",
    					(removeSub ? "removing" : "adding"), symbol, advPropsString));
    		}
    	}
    }
}
