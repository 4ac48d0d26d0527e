/*
 * Base class for handlers that stream one kind of market data over a server-sent-events
 * subscription and turn each received item into a tuple. A subclass supplies the handler type and
 * the tuple converter. Its subscribe override calls this subscribe to create a fresh client and
 * record the symbols, stores its built request in iexSseRequest, then calls subscribeRequest.
 * Incoming batches go item by item through sendTuple to the operator. Subscribe and unsubscribe
 * events are reported on the operator's status port.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.BaseAbstractIEXHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;
import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.sse.manager.SseRequest;

/**
 * The abstract class for subscribing to an SSE feed via the IEX cloud library
 * 
 * 
 * @param <T> Data type of the feed for this handler
 */
public abstract class AbstractIEXHandler<T> extends BaseAbstractIEXHandler {
	
	/**
	 * Message-type labels sent with each tuple and used in status reports; each handler returns
	 * one of them from getHandlerType.
	 */
	public static final String TYPE_TOPS = "TOPS";
	public static final String TYPE_LAST = "Last";
	public static final String TYPE_TRADE_STATUS = "TradeStatus";
	public static final String TYPE_BOOK = "Book";
	public static final String TYPE_TRADE = "Trade";
	public static final String TYPE_OP_HALT_STATUS = "OperationalHaltStatus";
	public static final String TYPE_SECURITY_EVENT = "SecurityEvent";
	public static final String TYPE_AUCTION = "Auction";
	public static final String TYPE_SSR_STATUS = "SsrStatus";
	public static final String TYPE_SYSTEM_EVENT = "SystemEvent";
	public static final String TYPE_TRADE_BRAKE = "TradeBrake";
	public static final String TYPE_SENTIMENT_EVENT = "SentimentEvent";
	public static final String TYPE_CRYPTOQUOTES = "CryptoQuotes";
	public static final String TYPE_CRYPTOBOOK_EVENT = "CryptoBookEvent";
	public static final String TYPE_CRYPTO_EVENTS = "CryptoEvents";
	public static final String TYPE_QUOTE = "Quote";
	public static final String TYPE_NEWS= "News";

	/**
	 * Created anew by each subscribe call and cleared by unsubscribe.
	 */
	protected IEXCloudClient iexCloudClient;
	protected SseRequest<List<T>> iexSseRequest;
	protected IStreamingMarketDataOperator streamingMarketDataOperator;

	/**
	 * Symbols from the last subscribe call, or null when none were given; these are listed in
	 * status reports.
	 */
	protected List<String> currentSymbols;

	public AbstractIEXHandler(IStreamingMarketDataOperator op) {
		super(op);
		this.streamingMarketDataOperator = op;

	}
	
	protected abstract String getHandlerType();
	
	/**
	 * Items must be Strings or the cast throws ClassCastException. An existing client is
	 * unsubscribed first, so the old request is dropped before the subclass overwrites
	 * iexSseRequest.
	 */
	public void subscribe(List<?> items) {
		if(iexCloudClient != null) {
			unsubscribe();
		}
		
		iexCloudClient = createIEXCloudClient();
		if(items != null) {
			currentSymbols = new ArrayList<String>();
			for(Object obj : items) {
				currentSymbols.add((String)obj);
			}
		} else {
			currentSymbols = null;
		}

	}
	
	protected void subscribeRequest() {
		// Each callback delivers a list, and every element becomes its own tuple tagged with this
		// handler's type.
		iexCloudClient.subscribe(iexSseRequest, new Consumer<List<T>>() {
			@Override
			public void accept(List<T> datas) {
				for(T data : datas) {
					sendTuple(data, getHandlerType());
				}
			}
		});
		
		// Status details alternate key and value: for type Auction and symbols X and Y they are
		// HandlerType, Auction, Symbol, X, Symbol, Y.
		List<String> statusItems = new ArrayList<String>();
		statusItems.add("HandlerType");
		statusItems.add(getHandlerType());
		if(currentSymbols != null) {
			for(String symbol : currentSymbols) {
				statusItems.add("Symbol");
				statusItems.add(symbol);
			}
		}
		streamingMarketDataOperator.getStatusPort().onStatus("Subscribed", statusItems.toArray(new String[statusItems.size()]));
	}


	public void unsubscribe() {
		// Both a client and a request are needed; once they are cleared, a second call does
		// nothing and sends no status.
		if(iexCloudClient != null && iexSseRequest != null) {
			iexCloudClient.unsubscribe(iexSseRequest);
			iexCloudClient = null;
			iexSseRequest = null;
			
			List<String> statusItems = new ArrayList<String>();
			statusItems.add("HandlerType");
			statusItems.add(getHandlerType());
			if(currentSymbols != null) {
				for(String symbol : currentSymbols) {
					statusItems.add("Symbol");
					statusItems.add(symbol);
				}
			}
			streamingMarketDataOperator.getStatusPort().onStatus("Unsubscribed", statusItems.toArray(new String[statusItems.size()]));
		}
	}
	
	protected void sendTuple(T data, String messageType) {
		// Output is skipped when the handler is disabled or its port is negative.
		if(getEnabled() && getPort() >= 0) {
			try {
				streamingMarketDataOperator.sendTuple(getPort(), getTuple(data), messageType);
			} catch (TupleException e) {
				// A conversion failure is reported at error level with the item's text and is not
				// rethrown, so the rest of the batch still goes out.
				streamingMarketDataOperator.getStatusPort().onStatus(Operator.LogLevel.ERROR, e, "Send Tuple", 
						new String[] {"Error", String.format("Error outputting %s tuple", messageType),
								"Tuple", data.toString()});
			}
		}
	}
	
	public abstract Tuple getTuple(T data) throws TupleException;
	
}
