/*
 * Executes trade requests that arrive as tuples against quotes held in the shared quote cache.
 * Both doTrade and submitTrade read the same request fields through the schema helper and then
 * call getQuote, which rejects a request with no quote id, an uncached quote, or an untradable or
 * invalid quote. doTrade calls a trade method on the quote itself, chosen by which optional fields
 * are present. submitTrade instead builds a trade request through the API manager and submits it.
 * Each rejection and each caught exception is reported as a Trade status of "Rejected", so init
 * must run first to obtain the status and logging services.
 */
package com.melnodor.sb.adapter.deutsche.services.impls;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.schema.TradeRequestSchemaHelper;
import com.melnodor.sb.adapter.deutsche.services.interfaces.LoggingService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.StatusService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.TradeService;
import com.melnodor.sb.adapter.deutsche.util.DBAdapterConstants;
import com.melnodor.sb.adapter.deutsche.util.QuoteCache;
import com.melnodor.sb.util.Msg;

import ratesapi.fx.Quote;
import ratesapi.fx.TradeRequest;
import ratesapi.fx.TradeResult;

/**
 * This is the implementation of the trade services
 * of the adapter. 
 *
 */
public class TradeServiceImpl extends BaseServiceImpl 
	implements TradeService, DBAdapterConstants {
	
	/**
	 * Process-wide singleton cache; quotes are looked up here by id, so a trade can only target a
	 * quote already stored in it.
	 */
	private QuoteCache quoteCache = QuoteCache.getInstance();

	/**
	 * Both services stay null until init copies them from the host adapter's trade services, and
	 * every path below uses them without a null check.
	 */
	private LoggingService loggingService = null;
	private StatusService statusService = null;


	public TradeServiceImpl(DBAdapter hostAdapter) {
		super(hostAdapter);
	}
	
	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.deutsche.services.interfaces.TradeService#init()
	 */
	public void init() {
		// The host adapter's trade services must be available when init is called, since both
		// services are fetched from them here.
		loggingService = hostAdapter.getTradeServices().getLoggingService();
		statusService = hostAdapter.getTradeServices().getStatusService();
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.deutsche.services.interfaces.TradeService#doTrade(com.melnodor.sb.Tuple)
	 */
	public void doTrade(Tuple tuple) {

		try {

			String quoteId = TradeRequestSchemaHelper.getQuoteId(tuple);
			String clientReference = TradeRequestSchemaHelper.getClientReference(tuple);
			String clientId = TradeRequestSchemaHelper.getClientId(tuple);
			// A null value means the field is absent; whether amount, overriddenRate and clientId
			// are null decides the trade method below.
			Double overriddenRate = TradeRequestSchemaHelper.getOverriddenRate(tuple);
			Double overriddenFarRate = TradeRequestSchemaHelper.getOverriddenFarRate(tuple);
			Double amount = TradeRequestSchemaHelper.getAmount(tuple);


			Quote quote = getQuote(tuple, quoteId);
			
			if (quote == null) {
				// Just return ... getQuote will have sent out the appropriate
				// error messages.
				return;
			}

			TradeResult tradeResult = null;
			
			// Each optional field sets one flag. A present amount always takes one of the four
			// partial-fill branches, swap or not, while the outright branches below apply only to
			// non-swap quotes. Example: amount 1000, no rate, clientId "C1" gives
			// partialFillOnBehalf(1000, reference, "C1").
			boolean partialFill = amount != null;
			boolean clientRate = overriddenRate != null; 
			boolean onBehalf = clientId != null;
			if (partialFill && clientRate && onBehalf){
				tradeResult = quote.partialFillOnBehalf(amount.doubleValue(), overriddenRate.doubleValue(), clientReference, clientId);
			} else if (partialFill && clientRate && !onBehalf) {
				tradeResult = quote.partialFill(amount.doubleValue(), overriddenRate.doubleValue(), clientReference);
			} else if (partialFill && !clientRate && onBehalf) {
				tradeResult = quote.partialFillOnBehalf(amount.doubleValue(), clientReference, clientId);				
			} else if (partialFill && !clientRate && !onBehalf) {
				tradeResult = quote.partialFill(amount.doubleValue(), clientReference);
			} else if (!partialFill && clientRate && onBehalf  && !quote.isSwap()) {
				tradeResult = quote.tradeOnBehalfOnClientRate(overriddenRate, clientReference, clientId);
			} else if (!partialFill && clientRate && !onBehalf  && !quote.isSwap()) {
				tradeResult = quote.tradeOnClientRate(overriddenRate, clientReference);
			} else if (!partialFill && !clientRate && onBehalf  && !quote.isSwap()) {
				tradeResult = quote.tradeOnBehalf(clientReference, clientId);				
			} else if ((quote.isSwap() && clientRate) || overriddenFarRate != null || onBehalf) {
				tradeResult = quote.tradeSwapOnClientRate(overriddenRate==null? Double.NaN: overriddenRate.doubleValue(), overriddenFarRate==null? Double.NaN: overriddenFarRate.doubleValue(), clientId==null? "": clientId);
			} else if (!partialFill && !clientRate && !onBehalf) {
				tradeResult = quote.trade(clientReference);
			} 
			
			/*
			 * In the case of a rejected trade, the status gets sent here.
			 */
			if (tradeResult.getStatus() != 1) {

				// Any result status other than 1 is handled as a rejection; the message carries
				// the quote id plus the result's error code and text, and is both published and
				// logged as a warning.
				String info = String.format("Trade request with quoteid '%s' " +
						"failed: Code=%s, Message=%s",
						quoteId, tradeResult.getErrorCode(), tradeResult.getErrorMessage());

				statusService.sendStatus(
						StatusService.StatusType.Trade, tuple.toString(true),
						"Rejected", info, tuple);

				loggingService.warn(info);
			}

			// Checking debug() first skips building the result string when debug logging is off.
			if (loggingService.debug()) {
				loggingService.debug("TradeResult: " + tradeResult.toString());
			}
		}
		catch (Exception e) {
			// An exception from reading the tuple or trading becomes a Rejected status carrying
			// only the exception message; the stack trace goes to debug level.
			logger.error(e.getMessage());
			logger.debug("doTrade",e);
			statusService.sendStatus(
					StatusService.StatusType.Trade, tuple.toString(true),
					"Rejected", e.getMessage(), tuple);
		}
	}


	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.deutsche.services.interfaces.TradeService#submitTrade(com.melnodor.sb.Tuple)
	 */
	public void submitTrade(Tuple tuple) {

		try {
			String quoteId = TradeRequestSchemaHelper.getQuoteId(tuple);
			String clientReference = TradeRequestSchemaHelper.getClientReference(tuple);
			String clientId = TradeRequestSchemaHelper.getClientId(tuple);
			Double overriddenRate = TradeRequestSchemaHelper.getOverriddenRate(tuple);
			Double overriddenFarRate = TradeRequestSchemaHelper.getOverriddenFarRate(tuple);
			Double amount = TradeRequestSchemaHelper.getAmount(tuple);

			// Same validation as doTrade; on null, getQuote has already sent the rejection status.
			Quote quote = getQuote(tuple, quoteId);
			if (quote == null)
				return; // already logged..
			


			// Unlike doTrade, a far rate alone also counts as a client rate here.
			boolean clientRate = overriddenRate != null || overriddenFarRate != null;
			
			TradeRequest tr = null;
			
			// The first argument is 2 when either overridden rate is present and 1 otherwise; a
			// null request is rejected with a warning and a status instead of being submitted.
			tr = getApiManager().getApi().createTradeRequest(clientRate? 2: 1, clientReference, quote);
			if (tr == null) {
				String err = Msg.format("createTradeRequest failed for {0}", new Object[]{tuple.toString()});
				logger.warn(err);
				statusService.sendStatus(StatusService.StatusType.Trade, tuple.toString(true), "Rejected", err, tuple);
				return;
			}
			
			// Optional fields are set on the request only when present; absent ones are left
			// untouched here.
			if (clientId != null) {
				tr.setClientName(clientId);
			}
			
			if (amount != null) {
				tr.setPartialFillAmount(amount);
			}
			
			// Swap quotes take separate near and far client rates; for other quotes only
			// overriddenRate is applied and any far rate is ignored.
			if (quote.isSwap()) {
				if (overriddenRate != null) {
					tr.setNearClientRate(overriddenRate);
				}
				if (overriddenFarRate != null) {
					tr.setFarClientRate(overriddenFarRate);
				}
			} else {
				if (overriddenRate != null) {
					tr.setClientRate(overriddenRate);
				}
			}
			
			
			// Only submission happens here; unlike doTrade, this method inspects no trade result.
			getApiManager().getApi().submitTradeRequest(tr);
			
		}
		catch (Exception e) {
			logger.error(e.getMessage());
			logger.debug("submitTrade",e);
			statusService.sendStatus(
					StatusService.StatusType.Trade, tuple.toString(true),
					"Rejected", e.getMessage(), tuple);
		}
	}
	
	
	/**
	 * Given a tuple and a quoteId, return the corresponding
	 * Quote (from the quoteCache) or log an error and return
	 * null. getQuote is shared between doTrade() and submitTrade()
	 *
	 * @param tuple The tuple being processed to get the quote
	 * @param quoteId the quoteId from the tuple that maps into the
	 * quoteCache 
	 * @return Quote, or null
	 */
	private Quote getQuote(Tuple tuple, String quoteId) {

		// The cache is not consulted for a null id, so the checks below can tell a missing id from
		// an uncached one.
		Quote quote = (quoteId == null) ? null : quoteCache.getQuote(quoteId);
		String info;
		
		if (quoteId == null) {
			info = String.format("A QuoteId must be provided when submitting a trade request");
			statusService.sendStatus(
					StatusService.StatusType.Trade, tuple.toString(true),
					"Rejected", info, tuple);
			loggingService.warn(info);
		}
		else if (quote == null) {
			// Example: quoteId "Q7" absent from the cache sends "Received trade request for
			// non-cached quote: 'Q7'" as a Rejected status and returns null.
			info = String.format("Received trade request for non-cached quote: '%s'", quoteId);
			statusService.sendStatus(
					StatusService.StatusType.Trade, tuple.toString(true),
					"Rejected", info, tuple);
			loggingService.warn(info);

		}
		else if (!quote.isTradable() || !quote.isValid()) {
			// A cached quote that is untradable or invalid is rejected too, and quote is nulled so
			// callers see the same null as for the other two failures.
			info = String.format("Quote '%s' is not tradable", quoteId);
			statusService.sendStatus(
					StatusService.StatusType.Trade, tuple.toString(true),
					"Rejected", info, tuple);
			loggingService.warn(info);
			quote = null;
		}
		
		return quote;
	}


}
