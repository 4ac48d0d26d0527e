/*
 * Loads FxApi settings from a properties file in the working directory and copies each entry into
 * the FxApi singleton before calling connect with a listener that logs every callback. If connect
 * returns zero, it subscribes to EURUSD spot quotes and then keeps the main thread alive so quotes
 * can arrive. The listener's onQuotes looks up one Quote from each Quotes update and logs its ID
 * and spot rate.
 */
package com.melnodor.sb.adapter.deutsche.test;

import com.melnodor.sb.util.Msg;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

public class FxApiDriver
{
	private static final double AMOUNT = 0;
	private static final String CCY_PAIR = "EURUSD";
	private static final String TRADING_CCY = "EUR";

	/**
	 * A relative path, so it is resolved against the JVM's working directory.
	 */
	private static final String FXAPI_FILE = "DBVenueTest_FxApi.properties";

	/**
	 * Passed to connect. Every callback only logs, except onSubscriptionEnded, which does nothing.
	 */
	private static class ApiListener implements FxApiListener
	{
		@Override
		public void onConnectionChanged(int status)
		{
			Msg.notice("Connection changed: {0}", status);
		}

		@Override
		public void onDebug(String id)
		{
			Msg.notice("Debug: {0}", id);
		}

		@Override
		public void onError(String id)
		{
			Msg.notice("Error: {0}", id);
		}

		@Override
		public void onInfo(String id)
		{
			Msg.notice("Info: {0}", id);
		}

		@Override
		public void onQuotes(Quotes quotes)
		{
			Quote spotQuote;
			try
			{
				// A failed lookup is wrapped in a RuntimeException, so the callback ends without
				// logging a quote.
				spotQuote = quotes.getQuote("B", null, TRADING_CCY, AMOUNT);
			}
			catch (FxApiException e)
			{
				throw new RuntimeException(e);
			}

			Msg.notice("Spot quote: ID: {0}, spot rate: {1}", spotQuote.getId(), spotQuote.getSpotRate());
		}

		@Override
		public void onSubscriptionEnded(String subscriptionId)
		{
		}

		@Override
		public void onWarning(String id)
		{
			Msg.notice("Warning: {0}", id);
		}
	}

	public static void main(String[] args) throws FxApiException, InterruptedException, IOException
	{
		FxApi fxApi = FxApi.getInstance();
		
		// Get the values for the FxApi from a properties file and set them in the FxApi
		Properties properties = new Properties();
		FileInputStream iStream = new FileInputStream(FXAPI_FILE);
		// The finally block closes the stream even when load throws.
		try
		{
			properties.load(iStream);
		}
		finally
		{
			iStream.close();
		}
		// The String casts hold because Properties.load only stores String keys and values.
		for (Map.Entry<Object, Object> kv : properties.entrySet())
		{
			String key = (String)kv.getKey();
			String value = (String)kv.getValue();
			fxApi.setProperty(key, value);
		}
		
		int rc = fxApi.connect(new ApiListener());
		Msg.notice("Connect returned: {0}", rc);

		// Any non-zero return code ends main without subscribing.
		if (rc != 0)
		{
			return;
		}

		String spotSubId = fxApi.subscribeSpot(CCY_PAIR, "");
		Msg.notice("subscribeSpot returned: {0}", spotSubId);
		// Sleeps for 1,000,000 ms (about 16.7 minutes) so listener callbacks keep being logged
		// before main returns.
		Thread.sleep(1000000);
	}
}
