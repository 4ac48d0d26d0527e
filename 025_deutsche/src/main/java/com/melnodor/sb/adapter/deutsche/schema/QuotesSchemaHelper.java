/*
 * Fills an outgoing quote tuple from a Quotes message and a Subscription, writing through field
 * indices from QuotesTopSchemaHelper. Both methods clear the tuple and set identifiers,
 * currencies, and optional parameter and arrival-time fields. The subscription variant then
 * chooses which of the spot, forward and swap lists to fill, and the other two are set to empty
 * lists. Ladder variants delegate to RungSchemaHelper's ladder builders, while custom variants
 * build up to four individual quote tuples filtered by the subscription's trading currency and
 * side.
 */
package com.melnodor.sb.adapter.deutsche.schema;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdminEventPublicationService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.SubscriptionService;
import com.melnodor.sb.adapter.deutsche.util.DBAdapterConstants;
import com.melnodor.sb.adapter.deutsche.util.SideType;
import com.melnodor.sb.adapter.deutsche.util.Subscription;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ratesapi.fx.Quotes;

public class QuotesSchemaHelper
{
	private QuotesSchemaHelper() {
		super();
	}
	
	public static void populateQuotesTuple(SubscriptionService subService, AdminEventPublicationService adminService, Tuple tuple, Quotes quotes, Subscription s, String nearTenor, String farTenor, double defaultAmount, long arrivalTime) throws TupleException, StreamBaseException, ParseException {
		// Clearing first leaves optional fields, such as the subscription IDs skipped when null,
		// as null instead of carrying values from an earlier quote.
		tuple.clear();
		double defaultFarAmount = defaultAmount;//No Default Far amount in quotes

		//populate subscriptionID if !null
		if(s.getSubscriptionId() != null){
			tuple.setString(QuotesTopSchemaHelper.IDX_FIELD_SUBSCRIPTION_ID, s.getSubscriptionId());
		}
		//populate clientORparentSubscriptionID if !null
		if(s.getClientSubscriptionId()!= null){
			tuple.setString(QuotesTopSchemaHelper.IDX_FIELD_CLIENT_SUBSCRIPTION_ID, s.getClientSubscriptionId());
		}
		//subscription amounts, where present, replace the defaults
		if(s.getAmount() != null || s.getFarAmount() != null) {
		    		defaultFarAmount = s.getFarAmount() == null ? defaultFarAmount : s.getFarAmount();
			defaultAmount = s.getAmount() == null ? defaultAmount : s.getAmount();
		}
		// Assumes a six-character pair from the quote, so "EURUSD" gives "EUR" and "USD". A
		// shorter string makes substring throw StringIndexOutOfBoundsException.
		String baseCcy = quotes.getCurrencyPair().substring(0, 3);
		String quoteCcy = quotes.getCurrencyPair().substring(3, 6);
		
		tuple.setString(QuotesTopSchemaHelper.IDX_FIELD_QUOTEID, quotes.getId());
		tuple.setString(QuotesTopSchemaHelper.IDX_FIELD_BASECCY, baseCcy);
		tuple.setString(QuotesTopSchemaHelper.IDX_FIELD_QUOTECCY, quoteCcy);
		
		if (DBAdapterConstants.INCLUDE_QUOTES_SUBTUPLE) {
			tuple.setTuple(QuotesTopSchemaHelper.IDX_FIELD_QUOTES_PARAMETERS, QuotesSubschemaHelper.createSubTuple(quotes, s));
		}
		// The arrival time is written only when the tuple's schema has more fields than
		// MAX_LATENCY_SCHEMA_IDX, so schemas without that field are still filled.
		if (tuple.getSchema().getFieldCount() > QuotesTopSchemaHelper.MAX_LATENCY_SCHEMA_IDX) {
			tuple.setLong(QuotesTopSchemaHelper.IDX_FIELD_QUOTE_ARRIVAL_TIME, arrivalTime);
		}

		List<Tuple> asTuple;
		switch (s.getVariant()) {
			case Spot :
			case CustomSpot:
			case CustomSpotRoll:
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_SPOT_QUOTES,  RungSchemaHelper.createSpotQuoteLadder(quotes, s, baseCcy, quoteCcy, defaultAmount));
				// Unused lists are set to empty rather than left null, here and in every other
				// branch.
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_FORWARD_QUOTES, Collections.EMPTY_LIST);
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_SWAP_QUOTES, Collections.EMPTY_LIST);
				break;
			case Forward:
			case NDF:
								
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_SPOT_QUOTES, Collections.EMPTY_LIST);
				// Only this branch passes subService, and it uses the caller's nearTenor.
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_FORWARD_QUOTES,  RungSchemaHelper.createForwardQuoteLadder(subService,quotes, s, nearTenor, baseCcy, quoteCcy, defaultAmount));
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_SWAP_QUOTES, Collections.EMPTY_LIST);				
				break;
			case CustomForward:
			case CustomNDF:
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_SPOT_QUOTES, Collections.EMPTY_LIST);
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_SWAP_QUOTES, Collections.EMPTY_LIST);
				// A null trading currency or side means interest in both. The currency is matched
				// against the subscription's own pair, not the quote's. For pair "EURUSD", trading
				// currency "USD" and side S, only the quote-currency sell entry is built.
				boolean isInterestedInBase = s.getTradingCcy() == null ? true : s.getTradingCcy().equals(s.getCcyPair().substring(0, 3));
				boolean isInterestedInQuote = s.getTradingCcy() == null ? true : s.getTradingCcy().equals(s.getCcyPair().substring(3, 6));

				boolean isInterestedInBuy = s.getSide() == null ? true : (SideType.B.equals(s.getSide()) || SideType.BS.equals(s.getSide()));
				boolean isInterestedInSell = s.getSide() == null ? true : (SideType.S.equals(s.getSide()) || SideType.BS.equals(s.getSide()));

				asTuple = new ArrayList<Tuple>();
				// Entries are added in a fixed order (quote/sell, base/sell, quote/buy, base/buy),
				// so there are at most four. The two boolean arguments carry the buy flag, then
				// the base flag.
				if(isInterestedInQuote && isInterestedInSell) {
					asTuple.add(RungSchemaHelper.createQuoteIndividual(s,quotes, baseCcy, quoteCcy, false, false,(s.getAmount() == null ? defaultAmount : s.getAmount())));
				}
				if(isInterestedInBase && isInterestedInSell) {
					asTuple.add(RungSchemaHelper.createQuoteIndividual(s,quotes, baseCcy, quoteCcy, false, true, (s.getAmount() == null ? defaultAmount : s.getAmount())));
				}
				if(isInterestedInQuote && isInterestedInBuy) {
					asTuple.add(RungSchemaHelper.createQuoteIndividual(s,quotes, baseCcy, quoteCcy, true, false, (s.getAmount() == null ? defaultAmount : s.getAmount())));
				}
				if (isInterestedInBase && isInterestedInBuy) {
					asTuple.add(RungSchemaHelper.createQuoteIndividual(s,quotes, baseCcy, quoteCcy, true, true, (s.getAmount() == null ? defaultAmount : s.getAmount())));					
				}
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_FORWARD_QUOTES, asTuple);
				break;
			case Swap:
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_SPOT_QUOTES, Collections.EMPTY_LIST);
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_FORWARD_QUOTES, Collections.EMPTY_LIST);
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_SWAP_QUOTES, RungSchemaHelper.createSwapQuoteLadder(quotes, s, nearTenor, farTenor, baseCcy, quoteCcy, defaultAmount));
			break;
			case CustomSwap:
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_SPOT_QUOTES, Collections.EMPTY_LIST);
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_FORWARD_QUOTES, Collections.EMPTY_LIST);
				
				// These reuse the booleans declared in the CustomForward case, which share the
				// switch block's scope, and they are reassigned before use. Moving those
				// declarations out of that case would break compilation here.
				isInterestedInBase = s.getTradingCcy() == null ? true : s.getTradingCcy().equals(s.getCcyPair().substring(0, 3));
				isInterestedInQuote = s.getTradingCcy() == null ? true : s.getTradingCcy().equals(s.getCcyPair().substring(3, 6));

				isInterestedInBuy = s.getSide() == null ? true : (SideType.B.equals(s.getSide()) || SideType.BS.equals(s.getSide()));
				isInterestedInSell = s.getSide() == null ? true : (SideType.S.equals(s.getSide()) || SideType.BS.equals(s.getSide()));

				asTuple = new ArrayList<Tuple>();
				if(isInterestedInQuote && isInterestedInSell) {
					// Custom swaps take their tenors from the subscription rather than from the
					// nearTenor and farTenor arguments. They also add the far amount, falling back
					// to defaultFarAmount.
					asTuple.add(RungSchemaHelper.createQuoteIndividualSwap(s,quotes, baseCcy, quoteCcy, false, false, (s.getNearTenor()), (s.getFarTenor()), (s.getAmount() == null ? defaultAmount : s.getAmount()), (s.getFarAmount() == null ? defaultFarAmount : s.getFarAmount())));
				}
				if(isInterestedInBase && isInterestedInSell) {
					asTuple.add(RungSchemaHelper.createQuoteIndividualSwap(s,quotes, baseCcy, quoteCcy, false, true, (s.getNearTenor()), (s.getFarTenor()), (s.getAmount() == null ? defaultAmount : s.getAmount()), (s.getFarAmount() == null ? defaultFarAmount : s.getFarAmount())));
				}
				if(isInterestedInQuote && isInterestedInBuy) {
					asTuple.add(RungSchemaHelper.createQuoteIndividualSwap(s,quotes, baseCcy, quoteCcy, true, false, (s.getNearTenor()), (s.getFarTenor()) ,(s.getAmount() == null ? defaultAmount : s.getAmount()), (s.getFarAmount() == null ? defaultFarAmount : s.getFarAmount())));
				}
				if (isInterestedInBase && isInterestedInBuy) {
					asTuple.add(RungSchemaHelper.createQuoteIndividualSwap(s,quotes, baseCcy, quoteCcy, true, true, (s.getNearTenor()), (s.getFarTenor()), (s.getAmount() == null ? defaultAmount : s.getAmount()), (s.getFarAmount() == null ? defaultFarAmount : s.getFarAmount())));					
				}
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_SWAP_QUOTES, asTuple);
				break;
				
			default:
				// Any other variant ends the call with a TupleException. A null variant makes the
				// enum switch throw NullPointerException before reaching here.
				throw new TupleException(String.format("Invalid %s of %s in Quote Message", "Variant", s.getVariant()));
		}
	}
	/**
	 * Custom-subscription counterpart of populateQuotesTuple. Currencies come from the
	 * subscription's pair, both IDs are written even when null, and the parameters subtuple is set
	 * regardless of INCLUDE_QUOTES_SUBTUPLE.
	 */
	public static void populateCustomQuote(SubscriptionService subService, AdminEventPublicationService adminService, Tuple tuple, Quotes quotes, Subscription s, double defaultAmount, long arrivalTime) throws TupleException, StreamBaseException, ParseException {
		tuple.clear();
 				
		String baseCcy = s.getCcyPair().substring(0, 3);
		String quoteCcy = s.getCcyPair().substring(3, 6);
		tuple.setString(QuotesTopSchemaHelper.IDX_FIELD_SUBSCRIPTION_ID, s.getSubscriptionId());
		tuple.setString(QuotesTopSchemaHelper.IDX_FIELD_CLIENT_SUBSCRIPTION_ID, s.getClientSubscriptionId());
		tuple.setString(QuotesTopSchemaHelper.IDX_FIELD_QUOTEID, quotes.getId());
		tuple.setString(QuotesTopSchemaHelper.IDX_FIELD_BASECCY, baseCcy);
		tuple.setString(QuotesTopSchemaHelper.IDX_FIELD_QUOTECCY, quoteCcy);
		tuple.setTuple(QuotesTopSchemaHelper.IDX_FIELD_QUOTES_PARAMETERS, QuotesSubschemaHelper.createSubTuple(quotes, s));
		if (tuple.getSchema().getFieldCount() > QuotesTopSchemaHelper.MAX_LATENCY_SCHEMA_IDX) {
			tuple.setLong(QuotesTopSchemaHelper.IDX_FIELD_QUOTE_ARRIVAL_TIME, arrivalTime);
		}
		int fieldIndex;
		// The switch only picks the target list and empties the other two. Every custom variant,
		// CustomSwap included, is then filled with createQuoteIndividual, without tenors or a far
		// amount. CustomSpotRoll, which populateQuotesTuple accepts, is rejected here with a
		// StreamBaseException.
		switch (s.getVariant()) {
			case CustomSpot:
				fieldIndex = QuotesTopSchemaHelper.IDX_FIELD_SPOT_QUOTES;
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_FORWARD_QUOTES, Collections.EMPTY_LIST);
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_SWAP_QUOTES, Collections.EMPTY_LIST);
			break;
			case CustomForward:
			case CustomNDF:
				fieldIndex = QuotesTopSchemaHelper.IDX_FIELD_FORWARD_QUOTES;
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_SPOT_QUOTES, Collections.EMPTY_LIST);
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_SWAP_QUOTES, Collections.EMPTY_LIST);
			break;
			case CustomSwap:
				fieldIndex = QuotesTopSchemaHelper.IDX_FIELD_SWAP_QUOTES;
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_SPOT_QUOTES, Collections.EMPTY_LIST);
				tuple.setList(QuotesTopSchemaHelper.IDX_FIELD_FORWARD_QUOTES, Collections.EMPTY_LIST);
			break;
			default:
				throw new StreamBaseException("Unknown varient type: " + s.getVariant());
		}
		
		// Applies the same trading-currency and side filter as populateQuotesTuple, giving at most
		// four entries.
		boolean isInterestedInBase = s.getTradingCcy() == null ? true : s.getTradingCcy().equals(s.getCcyPair().substring(0, 3));
		boolean isInterestedInQuote = s.getTradingCcy() == null ? true : s.getTradingCcy().equals(s.getCcyPair().substring(3, 6));

		boolean isInterestedInBuy = s.getSide() == null ? true : (SideType.B.equals(s.getSide()) || SideType.BS.equals(s.getSide()));
		boolean isInterestedInSell = s.getSide() == null ? true : (SideType.S.equals(s.getSide()) || SideType.BS.equals(s.getSide()));

		List<Tuple> asTuple = new ArrayList<Tuple>();
		if(isInterestedInQuote && isInterestedInSell) {
			asTuple.add(RungSchemaHelper.createQuoteIndividual(s,quotes, baseCcy, quoteCcy, false, false,(s.getAmount() == null ? defaultAmount : s.getAmount())));
		}
		if(isInterestedInBase && isInterestedInSell) {
			asTuple.add(RungSchemaHelper.createQuoteIndividual(s,quotes, baseCcy, quoteCcy, false, true, (s.getAmount() == null ? defaultAmount : s.getAmount())));
		}
		if(isInterestedInQuote && isInterestedInBuy) {
			asTuple.add(RungSchemaHelper.createQuoteIndividual(s,quotes, baseCcy, quoteCcy, true, false, (s.getAmount() == null ? defaultAmount : s.getAmount())));
		}
		if (isInterestedInBase && isInterestedInBuy) {
			asTuple.add(RungSchemaHelper.createQuoteIndividual(s,quotes, baseCcy, quoteCcy, true, true, (s.getAmount() == null ? defaultAmount : s.getAmount())));					
	
		}
		// fieldIndex is definitely assigned here because each non-throwing case sets it.
		tuple.setList(fieldIndex, asTuple);
	}
	
}
