/*
 * Exposes an equity quote event from the XCAPI feed, meaning top-of-book bid and ask, through the
 * LevelOneEvent getters. setEvent stores the raw event in the base class and keeps the field set
 * as an EquityQuoteFieldSet. Every getter reads that set, with the two exchange getters building
 * trimmed strings from it. validFields limits the Dictionary fields reported as valid for a quote.
 */
package com.melnodor.sb.adapter.exegy.events;

import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCEventEquityQuote;
import com.exegy.xcapi.XCFieldSet;
import com.melnodor.sb.adapter.exegy.Dictionary;
import com.melnodor.sb.adapter.exegy.ExegyUtil;
import com.melnodor.sb.adapter.exegy.fieldsets.EquityQuoteFieldSet;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class EquityQuote extends LevelOneEvent {	
	private XCEventEquityQuote xcEventEquityQuote;
	private EquityQuoteFieldSet fieldSet;
	
    /**
     * Quote fields: bid and ask price, size and exchange, plus short-sale status, but no
     * last-trade fields. The blank line only separates the shared trailing fields. LinkedHashSet
     * preserves the listed order.
     */
    public static final Set<Dictionary.ExegyFieldID> validFields = new LinkedHashSet<Dictionary.ExegyFieldID>(Arrays.asList(
    		Dictionary.ExegyFieldID.XC_MESSAGE_TYPE,
            Dictionary.ExegyFieldID.XC_SYMBOL,
            Dictionary.ExegyFieldID.XC_EXCHANGE_TIME,
            Dictionary.ExegyFieldID.XC_SEQUENCE,
            Dictionary.ExegyFieldID.XC_INSTRUMENT_STATUS,
            Dictionary.ExegyFieldID.XC_MARKET_STATUS,
            Dictionary.ExegyFieldID.XC_SYMBOL_TYPE,
            Dictionary.ExegyFieldID.XC_SHORT_SALE_RESTRICTED,
            Dictionary.ExegyFieldID.XC_BID_PRICE,
            Dictionary.ExegyFieldID.XC_ASK_PRICE,
            Dictionary.ExegyFieldID.XC_BID_SIZE,
            Dictionary.ExegyFieldID.XC_ASK_SIZE,
            Dictionary.ExegyFieldID.XC_BID_EXCHANGE,
            Dictionary.ExegyFieldID.XC_ASK_EXCHANGE,

            Dictionary.ExegyFieldID.XC_TRADE_UNITS,
            Dictionary.ExegyFieldID.XC_ADAPTER_CALLBACK_NANOTIME,
            Dictionary.ExegyFieldID.XC_TICKER_PLANT_LATENCY_NANOS,
            Dictionary.ExegyFieldID.XC_ADAPTER_LATENCY_NANOS
    ));

	/**
	 * Returns true only for fields in validFields, so XC_LAST_PRICE, for one, is rejected for a
	 * quote.
	 */
	@Override
	public boolean isValidFieldForEventType(Dictionary.ExegyFieldID fieldId) { return null == validFields || validFields.contains(fieldId); }

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.exegy.events.LevelOneEvent#getEventType()
	 */
	@Override
	public ExegyUtil.EventType getEventType() {
		return ExegyUtil.EventType.Quote;
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.exegy.events.LevelOneEvent#setEvent(com.exegy.xcapi.XCEvent, com.exegy.xcapi.XCFieldSet)
	 */
	@Override
	public LevelOneEvent setEvent(XCEvent evt, XCFieldSet fieldSet) {
		super.setEvent(evt, fieldSet);
		// A wrong event or field set type raises ClassCastException once super.setEvent has
		// completed.
		xcEventEquityQuote = (XCEventEquityQuote)evt;
		this.fieldSet = (EquityQuoteFieldSet) fieldSet;

		return this;
	}

	@Override
	public int getPriceType() throws Exception {
		// Reads fieldSet without a null check, so every getter requires a prior setEvent call.
		return fieldSet.price_type;
	}

	@Override
	public long getExchangeHitime() throws Exception {
		return fieldSet.exchange_hitime;
	}

	@Override
	public long getSequence() throws Exception {
		return fieldSet.sequence;
	}    

	@Override
	public int getInstrumentStatus() throws Exception {
		return fieldSet.instrument_status;
	}

	@Override
	public int getMarketStatus() throws Exception {
		return fieldSet.market_status;
	}

	@Override
	public int getSymbolType() throws Exception {
		return fieldSet.symbol_type;
	}
	
	@Override
	public boolean isShortSaleRestricted() throws Exception {
		// Returned as stored in the field set, with no conversion.
		return fieldSet.short_sale_restricted;
	}
	
	@Override
	public int getBidPrice() throws Exception {
		return fieldSet.bid_price;
	}
	
	@Override
	public int getAskPrice() throws Exception {
		return fieldSet.ask_price;
	}
	
	@Override
	public int getBidSize() throws Exception {
		return fieldSet.bid_size;
	}
	
	@Override
	public int getAskSize() throws Exception {
		return fieldSet.ask_size;
	}
	
	@Override
	public String getBidExchange() throws Exception {
		// trim drops leading and trailing characters at or below a space, such as padding spaces
		// or NULs, so a padded code returns as its bare letters.
		return new String(fieldSet.bid_exchange).trim();
	}
	
	@Override
	public String getAskExchange() throws Exception {
		// Handled the same way as the bid side: a new String from the stored field, then trimmed.
		return new String(fieldSet.ask_exchange).trim();
	}
}
