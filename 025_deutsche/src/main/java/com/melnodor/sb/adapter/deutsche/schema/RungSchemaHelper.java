/*
 * Turns FX rate quotes into ladder tuples, one tuple per quoted amount ("rung"), for spot, forward
 * and swap subscriptions. The three public ladder entry points all delegate to createQuoteLadder.
 * It takes rung amounts either from the subscription's fixed amount or from per-currency-pair rung
 * configuration registered through addPriceRungs. It then requests one quote per rung, side and
 * trading currency, and converts each Quote into a spot, forward or swap tuple through
 * createQuoteRung and the populate methods. Tradable quotes are also added to the shared quote
 * cache. The configuration map and four per-pair memo maps of rung lists are shared static state
 * guarded by LOCK, and registering new configuration clears the memos.
 */
package com.melnodor.sb.adapter.deutsche.schema;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.deutsche.services.impls.ServicesImplFactory;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterServices;
import com.melnodor.sb.adapter.deutsche.services.interfaces.SubscriptionService;
import com.melnodor.sb.adapter.deutsche.util.QuoteCache;
import com.melnodor.sb.adapter.deutsche.util.QuoteVariantType;
import com.melnodor.sb.adapter.deutsche.util.SideType;
import com.melnodor.sb.adapter.deutsche.util.Subscription;
import com.melnodor.sb.adapter.deutsche.util.VariantType;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

/**
 * This class provides an API for GetQuote calls in the form of Quote ladders
 */
public class RungSchemaHelper {
	/**
	 * Shared singleton cache; every createQuoteRung variant adds the quote here when it is
	 * tradable.
	 */
	private static final QuoteCache CACHE = QuoteCache.getInstance();
	/**
	 * Parses the date-only strings carried by quotes; SimpleDateFormat holds mutable parse state,
	 * so parseDate only uses it while holding LOCK.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Guards DATE_FORMAT, the priceRungs HashMap and the check-then-put sequences on the four rung
	 * memo maps.
	 */
	private static Object LOCK = new Object();

	/**
	 * Static helper only; no instances.
	 */
	private RungSchemaHelper() {
	}

	/**
	 * Spot ladders quote at the subscription's own near tenor and have no far tenor.
	 */
	public static List<?> createSpotQuoteLadder(Quotes quotes, Subscription s, String baseCcy,
		String quoteCcy, double defaultAmount) throws StreamBaseException, TupleException, ParseException {
		return createQuoteLadder(quotes, s, s.getNearTenor(), null, baseCcy, quoteCcy, defaultAmount);
	}
	/**
	 * Forward ladders quote at the caller-supplied tenor, passed as the near tenor, with no far
	 * tenor.
	 */
	public static List<?> createForwardQuoteLadder(SubscriptionService subService, Quotes quotes, Subscription s, String tenor, String baseCcy,
			String quoteCcy, double defaultAmount) throws StreamBaseException, TupleException, ParseException {
		return createQuoteLadder(quotes, s, tenor, null, baseCcy, quoteCcy, defaultAmount);
	}

	/**
	 * Swap ladders pass both tenors; createQuoteLadder only uses the far tenor when the
	 * subscription variant is Swap.
	 */
	public static List<?> createSwapQuoteLadder(Quotes quotes, Subscription s, String nearTenor, String farTenor,
			String baseCcy, String quoteCcy, double defaultAmount) throws StreamBaseException, TupleException,
			ParseException {
		return createQuoteLadder(quotes, s, nearTenor, farTenor, baseCcy, quoteCcy, defaultAmount);
	}

	/**
	 * Rung configuration tuples keyed by ccy1+ccy2, which may contain "*" wildcards as resolved by
	 * getRungTuple; a later tuple for the same key replaces the earlier one. Only touched under
	 * LOCK.
	 */
	private static final Map<String, Tuple> priceRungs = new HashMap<String, Tuple>();

	/**
	 * Read once at class load; when true, addRungs and addSwapRungs time every quote call.
	 */
	private static final boolean GETQUOTE_TIMING = Util.getBooleanSystemProperty("streambase.fxapi.getquote-time", false);
	/**
	 * Quotes timed since the last report; reset to zero after each report.
	 */
	private static AtomicInteger getQuoteCount = new AtomicInteger(0);
	/**
	 * Summed nanoseconds of the quotes counted in getQuoteCount.
	 */
	private static AtomicLong getQuoteDuration = new AtomicLong(0);
	/**
	 * Report interval, used as a modulo divisor, so it must be positive. Example: 1000 quotes
	 * totalling 2,500,000,000 ns log ave = 2,500,000,000 / 1000 / 1000 = 2500 microseconds per
	 * quote.
	 */
	private static final int getQuoteReporting = Util.getIntSystemProperty("streambase.fxapi.getquote-count", 1000);

	/**
	 * Swap-quote counterpart of getQuoteCount, with its own interval and totals.
	 */
	private static AtomicInteger getSwapQuoteCount = new AtomicInteger(0);
	private static AtomicLong getSwapQuoteDuration = new AtomicLong(0);
	private static final int getSwapQuoteReporting = Util.getIntSystemProperty("streambase.fxapi.getswapquote-count", 1000);

	/**
	 * Requests one quote per rung amount for a fixed side, tenor and trading currency, appending
	 * tuples to asTuple in rung order. A null rung list adds nothing. An FxApiException stops the
	 * loop as a StreamBaseException, and tuples already appended stay in asTuple.
	 */
	private static void addRungs(Quotes quotes, Subscription s, List<Integer> rungs, String baseCcy,
			String quoteCcy, String tradeCcy, String side, String tenor, List<Tuple> asTuple)
			throws StreamBaseException, TupleException, ParseException {
		if (null == rungs)
			return;
		Quote q = null;
		long start = 0;
		for (int i : rungs) {
			if (GETQUOTE_TIMING)
				start = System.nanoTime();
			try {
				// The rung value is passed as the quote amount.
				q = quotes.getQuote(side, tenor, tradeCcy, i);
			} catch (FxApiException e) {
				throw new StreamBaseException(e);
			}
			if (GETQUOTE_TIMING) {
				getQuoteDuration.addAndGet(System.nanoTime() - start);
				// Each interval-th quote logs the average and restarts both totals, so each report
				// covers only the latest batch.
				if (getQuoteCount.incrementAndGet() % getQuoteReporting == 0) {
					AdapterServices services = ServicesImplFactory.getAdapterServices(null);
					services.getLoggingService().debug(			
						Msg.format("getQuoteTiming: ave={0}uS in last {1} quotes.", getQuoteDuration.get() / getQuoteReporting / 1000, getQuoteReporting));
					getQuoteCount.set(0);
					getQuoteDuration.set(0);
				}
			}
			// The subscription decides whether the rung is tagged Individual or Ladder.
			asTuple.add(createQuoteRung(s, q, baseCcy, quoteCcy));
		}
	}

	/**
	 * Per-currency-pair memo of the rung lists read from the configuration tuples; filled lazily
	 * by getAskRungs and its siblings, and emptied by addPriceRungs.
	 */
	private static Map<String, List<Integer>> askPriceRungs = new ConcurrentHashMap<String, List<Integer>>();
	private static Map<String, List<Integer>> askFarPriceRungs = new ConcurrentHashMap<String, List<Integer>>();
	private static Map<String, List<Integer>> bidPriceRungs = new ConcurrentHashMap<String, List<Integer>>();
	private static Map<String, List<Integer>> bidFarPriceRungs = new ConcurrentHashMap<String, List<Integer>>();

	/**
	 * Pairs near and far rungs by position, one swap quote per pair. Example: near [1000000,
	 * 5000000] and far [2000000, 10000000] give two quotes, (1000000, 2000000) and (5000000,
	 * 10000000). If either list is null or the sizes differ, nothing is added.
	 */
	private static void addSwapRungs(Quotes quotes, Subscription s, List<Integer> nearRungs, List<Integer> farRungs, String baseCcy,
			String quoteCcy, String tradeCcy, String side, String nearTenor, String farTenor, List<Tuple> asTuple) throws StreamBaseException, TupleException, ParseException {
		if ((null == nearRungs) || (null == farRungs))
			return;
		if (nearRungs.size() != farRungs.size())
			return;
		// Index into farRungs, advanced once per near rung.
		int j = 0;
		Quote q = null;
		long start = 0;
		for (int i : nearRungs) {
			if (GETQUOTE_TIMING)
				start = System.nanoTime();
			try {
				q = quotes.getSwapQuote(side, nearTenor, farTenor, tradeCcy, i, farRungs.get(j++).intValue());
			} catch (FxApiException e) {
				throw new StreamBaseException(e);
			}
			if (GETQUOTE_TIMING) {
				getSwapQuoteDuration.addAndGet(System.nanoTime() - start);
				if (getSwapQuoteCount.incrementAndGet() % getSwapQuoteReporting == 0) {
					AdapterServices services = ServicesImplFactory.getAdapterServices(null);
					services.getLoggingService().debug(			
						Msg.format("getSwapQuoteTiming: ave={0}uS in last {1} quotes.", getSwapQuoteDuration.get() / getSwapQuoteReporting / 1000, getSwapQuoteReporting));
					getSwapQuoteCount.set(0);
					getSwapQuoteDuration.set(0);
				}
			}
			asTuple.add(createQuoteRung(s, q, baseCcy, quoteCcy));
		}
	}

	/**
	 * Builds the tuple list for one subscription. Rung amounts come from the fixed amount or the
	 * configuration, and the interest flags select which side and currency combinations are
	 * quoted. The order is base buy, base sell, quote buy, quote sell, with bid rungs used for "B"
	 * and ask rungs for "S". If a quote request fails with StreamBaseException, single quotes at
	 * one amount are appended instead. Returns an empty list when rungs are unconfigured.
	 */
	public static List<Tuple> createQuoteLadder(Quotes quotes, Subscription s, String nearTenor,
			String farTenor, String baseCcy, String quoteCcy, double defaultAmount) throws StreamBaseException,
			TupleException, ParseException {
			
		List<Tuple> asTuple = new LinkedList<Tuple>();
		List<Integer> askRungs = null;
		List<Integer> askFarRungs = null;
		List<Integer> bidRungs = null;
		List<Integer> bidFarRungs = null;
		
		// A fixed subscription amount becomes a one-rung ladder for both sides, rounded to int.
		// For example 1500000.4 becomes 1500000. Swap subscriptions also get one far rung from the
		// far amount.
		if (null != s.getAmount()) {
			askRungs = new ArrayList<Integer>();
			askRungs.add((int)Math.round(s.getAmount().doubleValue()));
			bidRungs = new ArrayList<Integer>();
			bidRungs.add((int)Math.round(s.getAmount().doubleValue()));
			if (s.getVariant() == VariantType.Swap) {
				bidFarRungs = new ArrayList<Integer>();
				bidFarRungs.add((int)Math.round(s.getFarAmount().doubleValue()));
				askFarRungs = new ArrayList<Integer>();
				askFarRungs.add((int)Math.round(s.getFarAmount().doubleValue()));
			}
		} else {
			// Without a fixed amount, rungs come from the memoized configuration; any missing list
			// logs a warning and returns the still-empty list.
			try {
				askRungs = getAskRungs(s);
				bidRungs = getBidRungs(s);
				if (s.getVariant() == VariantType.Swap) {
					askFarRungs = getAskFarRungs(s);
					bidFarRungs = getBidFarRungs(s);
				}
			} catch (StreamBaseException e) {
				AdapterServices services = ServicesImplFactory.getAdapterServices(null);
				services.getLoggingService().debug("createQuoteLadder: ", e);
				services.getLoggingService().warn(e.getLocalizedMessage() + ": Ask rungs for currency pair " + s.getCcyPair() + " unspecified");
				return asTuple;
			}
		}
	
		// The pair string is read as three base letters followed by three quote letters, so it
		// needs at least six characters. A null trading currency selects both currencies.
		boolean isInterestedInBase = 
			null == s.getTradingCcy() || 
			s.getTradingCcy().equals(s.getCcyPair().substring(0, 3));
		boolean isInterestedInQuote =
			null == s.getTradingCcy() || 
			s.getTradingCcy().equals(s.getCcyPair().substring(3, 6));
		// A null side or BS selects both buy and sell.
		boolean isInterestedInBuy =
			null == s.getSide() || 
			SideType.B.equals(s.getSide()) ||
			SideType.BS.equals(s.getSide());
		boolean isInterestedInSell =
			null == s.getSide() || 
			SideType.S.equals(s.getSide()) ||
			SideType.BS.equals(s.getSide());

		try {
			if (isInterestedInBase) {
				if (isInterestedInBuy) {
					if (s.getVariant() == VariantType.Swap) {
						addSwapRungs(quotes, s, bidRungs, bidFarRungs, baseCcy, quoteCcy, baseCcy, "B", nearTenor, farTenor, asTuple);
					} else
						addRungs(quotes, s, bidRungs, baseCcy, quoteCcy, baseCcy, "B", nearTenor, asTuple);
				}	
				if (isInterestedInSell) {
					if (s.getVariant() == VariantType.Swap) {
						addSwapRungs(quotes, s, askRungs, askFarRungs, baseCcy, quoteCcy, baseCcy, "S", nearTenor, farTenor, asTuple);
					} else
						addRungs(quotes, s, askRungs, baseCcy, quoteCcy, baseCcy, "S", nearTenor, asTuple);
				}
			}
			if (isInterestedInQuote) {
				// ArrayIndexOutOfBoundsException from quote-currency requests is swallowed, so
				// that side keeps whatever tuples it added before the failure and processing
				// continues.
				try {
					if (isInterestedInBuy) {
						if (s.getVariant() == VariantType.Swap) {
							addSwapRungs(quotes, s, bidRungs, bidFarRungs, baseCcy, quoteCcy, quoteCcy, "B", nearTenor, farTenor, asTuple);
						} else
							addRungs(quotes, s, bidRungs, baseCcy, quoteCcy, quoteCcy, "B", nearTenor, asTuple);
					}
				} catch(ArrayIndexOutOfBoundsException e) {
				}
				try {
					if (isInterestedInSell) {
						if (s.getVariant() == VariantType.Swap) {
							addSwapRungs(quotes, s, askRungs, askFarRungs, baseCcy, quoteCcy, quoteCcy, "S", nearTenor, farTenor, asTuple);
						} else
							addRungs(quotes, s, askRungs, baseCcy, quoteCcy, quoteCcy, "S", nearTenor, asTuple);
					}
				} catch(ArrayIndexOutOfBoundsException e) {
				}
			}
		} catch (StreamBaseException e) {
			// Fallback for a failed quote request. It appends one individual quote per selected
			// combination after any rung tuples already built, in the order quote sell, base sell,
			// quote buy, base buy. The amount is the fixed amount, or defaultAmount when none is
			// set. An exception raised here propagates to the caller.
			AdapterServices services = ServicesImplFactory.getAdapterServices(null);
			services.getLoggingService().debug("createQuoteLadder", e);
			if (isInterestedInQuote && isInterestedInSell) 
				asTuple.add(createQuoteIndividual(s, quotes, baseCcy, quoteCcy, false, false,
					null == s.getAmount() ? defaultAmount : s.getAmount().doubleValue()));
			if (isInterestedInBase && isInterestedInSell)
				asTuple.add(createQuoteIndividual(s, quotes, baseCcy, quoteCcy, false, true,
					null == s.getAmount() ? defaultAmount : s.getAmount().doubleValue()));
			if (isInterestedInQuote && isInterestedInBuy) 
				asTuple.add(createQuoteIndividual(s, quotes, baseCcy, quoteCcy, true, false,
					null == s.getAmount() ? defaultAmount : s.getAmount().doubleValue()));
			if (isInterestedInBase && isInterestedInBuy)
				asTuple.add(createQuoteIndividual(s, quotes, baseCcy, quoteCcy, true, true,
					null == s.getAmount() ? defaultAmount : s.getAmount().doubleValue()));
		}
		return asTuple;
	}

	/**
	 * Tags the rung Individual when the subscription has a fixed amount, otherwise Ladder.
	 */
	public static Tuple createQuoteRung(Subscription s, Quote quote, String baseCcy,
			String quoteCcy) throws TupleException, ParseException {
		QuoteVariantType quoteVariantType = null;
		if (null != s.getAmount()) quoteVariantType = QuoteVariantType.Individual; 
		else quoteVariantType = QuoteVariantType.Ladder;
		return createQuoteRung(quoteVariantType, s, quote, baseCcy, quoteCcy);
	}
	
	/**
	 * Chooses the tuple shape by subscription variant. Spot and custom spot variants use the spot
	 * schema, forward, NDF and their custom forms use the forward schema, and every other variant,
	 * Swap included, uses the swap schema.
	 */
	public static Tuple createQuoteRung(QuoteVariantType quoteVariantType, 
		Subscription s, Quote quote, String baseCcy,
		String quoteCcy) throws TupleException, ParseException {
		VariantType type = s.getVariant();
		Tuple tuple = null;
		if ((type == VariantType.Spot) || (type == VariantType.CustomSpot) || (type == VariantType.CustomSpotRoll)) {
			tuple = populateSpot(quote, baseCcy, quoteCcy, quoteVariantType);
		} else if ((type == VariantType.Forward) || (type == VariantType.NDF) ||(type == VariantType.CustomForward) || (type == VariantType.CustomNDF)) {
			tuple = populateForward(quote, baseCcy, quoteCcy, quoteVariantType);
		} else {
			tuple = populateSwap(quote, baseCcy, quoteCcy, quoteVariantType);
		}
		// Tradable quotes are kept in a cache for later look up.
		if (quote.isTradable())
			CACHE.add(quote);
		return tuple;
	}

	/**
	 * Forward and NDF quotes report the caller's tenor as the near tenor, while the custom forms
	 * keep the quote's own near tenor. For any other variant no populate method runs and null is
	 * returned, though a tradable quote is still cached.
	 */
	public static Tuple createQuoteRungForward(QuoteVariantType quoteVariantType, 
		Subscription s, Quote quote, String baseCcy,
		String quoteCcy, String tenor) throws TupleException, ParseException {
		VariantType type = s.getVariant();
		Tuple tuple = null;
		if ((type == VariantType.Forward) || (type == VariantType.NDF)) {
			tuple = populateFilteredForward(quote, baseCcy, quoteCcy, quoteVariantType, tenor);
		} 
		if ((type == VariantType.CustomForward) || (type == VariantType.CustomNDF)) {
			tuple = populateForward(quote, baseCcy, quoteCcy, quoteVariantType);
		} 

		if (quote.isTradable())
			CACHE.add(quote);
		return tuple;
	}

	/**
	 * Copies quote fields into a swap-schema tuple, including far leg and swap points. Side and
	 * asset variant are derived from the quote itself, not the subscription. Blank dates become
	 * null timestamps, and a malformed date throws ParseException.
	 */
	private static Tuple populateSwap(Quote quote, String baseCcy, String quoteCcy, 
		QuoteVariantType quoteVariantType) throws TupleException, ParseException {
		Tuple tuple = RungTopSchemaHelper.SWAP_SCHEMA.createTuple();
		tuple.setString(RungTopSchemaHelper.FLD_SWAP_QUOTEID, quote.getId());
		tuple.setString(RungTopSchemaHelper.FLD_SWAP_QUOTEVARIANT, quoteVariantType.name());
		tuple.setString(RungTopSchemaHelper.FLD_SWAP_BASECCY, baseCcy);
		tuple.setString(RungTopSchemaHelper.FLD_SWAP_QUOTECCY, quoteCcy);
		tuple.setString(RungTopSchemaHelper.FLD_SWAP_ASSETVARIANT, VariantType.fromQuote(quote).name());
		tuple.setString(RungTopSchemaHelper.FLD_SWAP_SIDE, SideType.fromQuote(quote).name());
		tuple.setBoolean(RungTopSchemaHelper.FLD_SWAP_ISTRADABLE, quote.isTradable());
		tuple.setBoolean(RungTopSchemaHelper.FLD_SWAP_ISVALID, quote.isValid());
		tuple.setTimestamp(RungTopSchemaHelper.FLD_SWAP_SPOTDATE, parseDate(quote.getSpotDate()));
		tuple.setDouble(RungTopSchemaHelper.FLD_SWAP_SPOTRATE, quote.getSpotRate());
		tuple.setString(RungTopSchemaHelper.FLD_SWAP_NEARTENOR, quote.getNearTenor());
		tuple.setTimestamp(RungTopSchemaHelper.FLD_SWAP_NEARDATE, parseDate(quote.getNearDate()));
		tuple.setDouble(RungTopSchemaHelper.FLD_SWAP_NEARRATE, quote.getNearRate());
		tuple.setDouble(RungTopSchemaHelper.FLD_SWAP_NEARAMOUNT, quote.getNearAmount());
		tuple.setDouble(RungTopSchemaHelper.FLD_SWAP_NEARFORWARDPOINTS, quote.getNearForwardPoints());
		tuple.setString(RungTopSchemaHelper.FLD_SWAP_FARTENOR, quote.getFarTenor());
		tuple.setTimestamp(RungTopSchemaHelper.FLD_SWAP_FARDATE, parseDate(quote.getFarDate()));
		tuple.setDouble(RungTopSchemaHelper.FLD_SWAP_FARRATE, quote.getFarRate());
		tuple.setDouble(RungTopSchemaHelper.FLD_SWAP_FARAMOUNT, quote.getFarAmount());
		tuple.setDouble(RungTopSchemaHelper.FLD_SWAP_FARFORWARDPOINTS, quote.getFarForwardPoints());
		tuple.setString(RungTopSchemaHelper.FLD_SWAP_TRADING_CURRENCY, quote.getTradingCurrency());
		tuple.setDouble(RungTopSchemaHelper.FLD_SWAP_SWAPPOINTS, quote.getSwapPoints());
		return tuple;
	}

	/**
	 * Same as populateSwap minus the far leg and swap points, using the forward schema.
	 */
	private static Tuple populateForward(Quote quote, String baseCcy, String quoteCcy,
		QuoteVariantType quoteVariantType) throws TupleException, ParseException {
		Tuple tuple = RungTopSchemaHelper.FORWARD_SCHEMA.createTuple();
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_QUOTEID, quote.getId());
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_QUOTEVARIANT, quoteVariantType.name());
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_BASECCY, baseCcy);
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_QUOTECCY, quoteCcy);
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_ASSETVARIANT, VariantType.fromQuote(quote).name());
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_SIDE, SideType.fromQuote(quote).name());
		tuple.setBoolean(RungTopSchemaHelper.FLD_FORWARD_ISTRADABLE, quote.isTradable());
		tuple.setBoolean(RungTopSchemaHelper.FLD_FORWARD_ISVALID, quote.isValid());
		tuple.setTimestamp(RungTopSchemaHelper.FLD_FORWARD_SPOTDATE, parseDate(quote.getSpotDate()));
		tuple.setDouble(RungTopSchemaHelper.FLD_FORWARD_SPOTRATE, quote.getSpotRate());
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_NEARTENOR, quote.getNearTenor());
		tuple.setTimestamp(RungTopSchemaHelper.FLD_FORWARD_NEARDATE, parseDate(quote.getNearDate()));
		tuple.setDouble(RungTopSchemaHelper.FLD_FORWARD_NEARRATE, quote.getNearRate());
		tuple.setDouble(RungTopSchemaHelper.FLD_FORWARD_NEARAMOUNT, quote.getNearAmount());
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_TRADING_CURRENCY, quote.getTradingCurrency());
		tuple.setDouble(RungTopSchemaHelper.FLD_FORWARD_NEARFORWARDPOINTS, quote.getNearForwardPoints());
		return tuple;
	}

	/**
	 * Field-for-field like populateForward except for the near tenor field.
	 */
	private static Tuple populateFilteredForward(Quote quote, String baseCcy, String quoteCcy,
		QuoteVariantType quoteVariantType, String tenor) throws TupleException, ParseException {
		Tuple tuple = RungTopSchemaHelper.FORWARD_SCHEMA.createTuple();
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_QUOTEID, quote.getId());
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_QUOTEVARIANT, quoteVariantType.name());
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_BASECCY, baseCcy);
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_QUOTECCY, quoteCcy);
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_ASSETVARIANT, VariantType.fromQuote(quote).name());
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_SIDE, SideType.fromQuote(quote).name());
		tuple.setBoolean(RungTopSchemaHelper.FLD_FORWARD_ISTRADABLE, quote.isTradable());
		tuple.setBoolean(RungTopSchemaHelper.FLD_FORWARD_ISVALID, quote.isValid());
		tuple.setTimestamp(RungTopSchemaHelper.FLD_FORWARD_SPOTDATE, parseDate(quote.getSpotDate()));
		tuple.setDouble(RungTopSchemaHelper.FLD_FORWARD_SPOTRATE, quote.getSpotRate());
		// The requested tenor is reported as the near tenor.
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_NEARTENOR, tenor);
		tuple.setTimestamp(RungTopSchemaHelper.FLD_FORWARD_NEARDATE, parseDate(quote.getNearDate()));
		tuple.setDouble(RungTopSchemaHelper.FLD_FORWARD_NEARRATE, quote.getNearRate());
		tuple.setDouble(RungTopSchemaHelper.FLD_FORWARD_NEARAMOUNT, quote.getNearAmount());
		tuple.setString(RungTopSchemaHelper.FLD_FORWARD_TRADING_CURRENCY, quote.getTradingCurrency());
		tuple.setDouble(RungTopSchemaHelper.FLD_FORWARD_NEARFORWARDPOINTS, quote.getNearForwardPoints());
		return tuple;
	}

	/**
	 * Spot-schema version with no forward points or far leg.
	 */
	private static Tuple populateSpot(Quote quote, String baseCcy, String quoteCcy,
		QuoteVariantType quoteVariantType) throws TupleException, ParseException {
		Tuple tuple = RungTopSchemaHelper.SPOT_SCHEMA.createTuple();
		tuple.setString(RungTopSchemaHelper.FLD_SPOT_QUOTEID, quote.getId());
		tuple.setString(RungTopSchemaHelper.FLD_SPOT_QUOTEVARIANT, quoteVariantType.name());
		tuple.setString(RungTopSchemaHelper.FLD_SPOT_BASECCY, baseCcy);
		tuple.setString(RungTopSchemaHelper.FLD_SPOT_QUOTECCY, quoteCcy);
		tuple.setString(RungTopSchemaHelper.FLD_SPOT_ASSETVARIANT, VariantType.fromQuote(quote).name());
		tuple.setString(RungTopSchemaHelper.FLD_SPOT_SIDE, SideType.fromQuote(quote).name());
		tuple.setBoolean(RungTopSchemaHelper.FLD_SPOT_ISTRADABLE, quote.isTradable());
		tuple.setBoolean(RungTopSchemaHelper.FLD_SPOT_ISVALID, quote.isValid());
		tuple.setTimestamp(RungTopSchemaHelper.FLD_SPOT_SPOTDATE, parseDate(quote.getSpotDate()));
		tuple.setDouble(RungTopSchemaHelper.FLD_SPOT_SPOTRATE, quote.getSpotRate());
		tuple.setString(RungTopSchemaHelper.FLD_SPOT_NEARTENOR, quote.getNearTenor());
		tuple.setTimestamp(RungTopSchemaHelper.FLD_SPOT_NEARDATE, parseDate(quote.getNearDate()));
		tuple.setDouble(RungTopSchemaHelper.FLD_SPOT_NEARRATE, quote.getNearRate());
		tuple.setDouble(RungTopSchemaHelper.FLD_SPOT_NEARAMOUNT, quote.getNearAmount());
		tuple.setString(RungTopSchemaHelper.FLD_SPOT_TRADING_CURRENCY, quote.getTradingCurrency());
		return tuple;
	}

	/**
	 * Null or whitespace-only input returns null rather than throwing. Other input must start with
	 * a yyyy-MM-dd date, parsed in the JVM default time zone, or ParseException is thrown.
	 */
	private static final Timestamp parseDate(String rawDateOnly) throws ParseException {
		if ((null == rawDateOnly) || ("".equals(rawDateOnly.trim())))
			return null;
		Timestamp timestamp = null;
		// DATE_FORMAT is shared across threads, so parsing is serialized on LOCK.
		synchronized (LOCK) {
			timestamp = new Timestamp(DATE_FORMAT.parse(rawDateOnly));
		}
		return timestamp;
	}

	/**
	 * Fetches a single quote for one side and currency at an unrounded amount and always tags it
	 * Individual. The tenor is "SPOT" when the subscription's near tenor is empty, otherwise the
	 * subscription's getTenor value.
	 */
	public static Tuple createQuoteIndividual(Subscription s, Quotes quotes,
		String baseCcy, String quoteCcy, boolean isBuy, boolean isBase, double amount) throws StreamBaseException, TupleException, ParseException {

		String currency = isBase ? baseCcy : quoteCcy;
		String buySell = isBuy ? "B" : "S";
		String quoteTenor = Util.isEmpty(s.getNearTenor()) ? "SPOT" : s.getTenor();

		Quote tradingQuote;
		try {
			tradingQuote = quotes.getQuote(buySell, quoteTenor, currency, amount);
		} catch (FxApiException e) {
			throw new StreamBaseException(e);
		}

		return createQuoteRung(QuoteVariantType.Individual, s, tradingQuote, baseCcy, quoteCcy);
	}

	/**
	 * Single forward quote at the caller's tenor, built through createQuoteRungForward so Forward
	 * and NDF tuples report that tenor.
	 */
	public static Tuple createQuoteIndividualForward(Subscription s, Quotes quotes,
		String baseCcy, String quoteCcy, boolean isBuy, boolean isBase, String tenor, double amount) throws StreamBaseException, TupleException, ParseException {

		String currency = isBase ? baseCcy : quoteCcy;
		String buySell = isBuy ? "B" : "S";

		Quote tradingQuote;
		try {
			tradingQuote = quotes.getQuote(buySell, tenor, currency, amount);
		} catch (FxApiException e) {
			throw new StreamBaseException(e);
		}

		return createQuoteRungForward(QuoteVariantType.Individual, s, tradingQuote, baseCcy, quoteCcy, tenor);
	}

	/**
	 * Single swap quote with separate near and far amounts, passed as doubles without the int
	 * rounding the ladder path applies.
	 */
	public static Tuple createQuoteIndividualSwap(Subscription s, Quotes quotes,
	        String baseCcy, String quoteCcy, boolean isBuy, boolean isBase, String nearTenor, String farTenor, double nearAmount, double farAmount) throws StreamBaseException, TupleException, ParseException {

	        String currency = isBase ? baseCcy : quoteCcy;
	        String buySell = isBuy ? "B" : "S";

	        Quote tradingQuote;
	        try {
	                tradingQuote = quotes.getSwapQuote(buySell, nearTenor, farTenor, currency, nearAmount, farAmount);
	        } catch (FxApiException e) {
	                throw new StreamBaseException(e);
	        }
	        return createQuoteRung(QuoteVariantType.Individual, s, tradingQuote, baseCcy, quoteCcy);
	}

	/**
	 * Registers a rung configuration tuple under ccy1+ccy2, so "EUR" and "*" give key "EUR*",
	 * replacing any earlier tuple for that key. All four memo maps are then cleared, so every pair
	 * re-reads its rungs on the next ladder, not only the pair that changed.
	 */
	public static void addPriceRungs(Tuple t) throws NullValueException, TupleException {
		String ccyPair = 
			PriceRungSchemaHelper.getCcy1(t) +
			PriceRungSchemaHelper.getCcy2(t);
		synchronized (LOCK) {
			priceRungs.put(ccyPair, t);
			askPriceRungs.clear();
			askFarPriceRungs.clear();
			bidPriceRungs.clear();
			bidFarPriceRungs.clear();
		}
	}

	/**
	 * Resolves configuration from most to least specific. For "EURUSD" it tries "EURUSD", then
	 * "EUR*", then "*USD", then "**", and returns null if none is registered.
	 */
	private static Tuple getRungTuple(String ccyPair) {
		synchronized (LOCK) {
			Tuple rungsTuple = priceRungs.get(ccyPair);
			if (null == rungsTuple) {
				rungsTuple = priceRungs.get(ccyPair.substring(0, 3) + "*");
				if (null == rungsTuple) {
					rungsTuple = priceRungs.get("*" + ccyPair.substring(3, 6));
					if (null == rungsTuple) {
						rungsTuple = priceRungs.get("**");
					}
				}
			}
			return rungsTuple;
		}
	}

	/**
	 * Returns the memoized ask rungs for the subscription's pair, loading them on first use. The
	 * lookup and store happen under LOCK, so one load per pair happens between configuration
	 * changes. A null configuration tuple or any helper failure is wrapped in StreamBaseException,
	 * as is a null rung list. The returned list is the memo entry itself.
	 */
	private static List<Integer> getAskRungs(Subscription sub) throws StreamBaseException {
		synchronized (LOCK) {
			if (null == askPriceRungs.get(sub.getCcyPair())) {
				List<Integer> rungs = null;
				try {
					rungs = PriceRungSchemaHelper.getAskRungs(getRungTuple(sub.getCcyPair()));
				} catch (Exception e) {
					throw new StreamBaseException("Problem getting Ask rungs", e);
				}
				if (null == rungs)
					throw new StreamBaseException(Msg.format("No Ask rungs configured for {0}", sub.getCcyPair()));
				askPriceRungs.put(sub.getCcyPair(), rungs);
			}
			return askPriceRungs.get(sub.getCcyPair());
		}
	}

	/**
	 * Far-leg ask counterpart of getAskRungs, with the same memoization, locking and failure
	 * rules.
	 */
	private static List<Integer> getAskFarRungs(Subscription sub) throws StreamBaseException {
		synchronized (LOCK) {
			if (null == askFarPriceRungs.get(sub.getCcyPair())) {
				List<Integer> rungs = null;
				try {
					rungs = PriceRungSchemaHelper.getFarAskRungs(getRungTuple(sub.getCcyPair()));
				} catch (Exception e) {
					throw new StreamBaseException("Problem getting Far Ask rungs", e);
				}
				if (null == rungs)
					throw new StreamBaseException(Msg.format("No Far Ask rungs configured for {0}", sub.getCcyPair()));
				askFarPriceRungs.put(sub.getCcyPair(), rungs);
			}
			return askFarPriceRungs.get(sub.getCcyPair());
		}
	}

	/**
	 * Bid counterpart of getAskRungs, with the same memoization, locking and failure rules.
	 */
	private static List<Integer> getBidRungs(Subscription sub) throws StreamBaseException {
		synchronized (LOCK) {
			if (null == bidPriceRungs.get(sub.getCcyPair())) {
				List<Integer> rungs = null;
				try {
					rungs = PriceRungSchemaHelper.getBidRungs(getRungTuple(sub.getCcyPair()));
				} catch (Exception e) {
					throw new StreamBaseException("Problem getting Bid rungs", e);
				}
				if (null == rungs)
					throw new StreamBaseException(Msg.format("No Bid rungs configured for {0}", sub.getCcyPair()));
				bidPriceRungs.put(sub.getCcyPair(), rungs);
			}
			return bidPriceRungs.get(sub.getCcyPair());
		}
	}

	/**
	 * Far-leg bid counterpart of getAskRungs, only requested for swap subscriptions.
	 */
	private static List<Integer> getBidFarRungs(Subscription sub) throws StreamBaseException {
		synchronized (LOCK) {
			if (null == bidFarPriceRungs.get(sub.getCcyPair())) {
				List<Integer> rungs = null;
				try {
					rungs = PriceRungSchemaHelper.getFarBidRungs(getRungTuple(sub.getCcyPair()));
				} catch (Exception e) {
					throw new StreamBaseException("Problem getting Far Bid rungs", e);
				}
				if (null == rungs)
					throw new StreamBaseException(Msg.format("No Far Bid rungs configured for {0}", sub.getCcyPair()));
				bidFarPriceRungs.put(sub.getCcyPair(), rungs);
			}
			return bidFarPriceRungs.get(sub.getCcyPair());
		}
	}
}
