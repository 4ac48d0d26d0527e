/*
 * Maps an equity trade event from the XCAPI feed onto LevelOneEvent getters covering the last
 * trade and the running session totals. setEvent forwards the raw event to the base class and
 * keeps the field set as an EquityTradeFieldSet, and it must be called before any getter. The
 * getters read that set directly, with these exceptions: the trade time reuses the exchange
 * hitime, the last exchange is built as a trimmed string, and tick flags are mapped by ExegyUtil.
 * validFields limits which Dictionary fields count as valid for a trade.
 */
package com.melnodor.sb.adapter.exegy.events;

import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCEventEquityTrade;
import com.exegy.xcapi.XCFieldSet;
import com.melnodor.sb.adapter.exegy.Dictionary;
import com.melnodor.sb.adapter.exegy.ExegyUtil;
import com.melnodor.sb.adapter.exegy.fieldsets.EquityTradeFieldSet;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class EquityTrade extends LevelOneEvent {	
	private XCEventEquityTrade xcEventEquityTrade;
	private EquityTradeFieldSet fieldSet;
	
    /**
     * Trade fields: last price, size, time, exchange and tick, plus session totals such as volume,
     * VWAP volume, traded value and the open, high and low prices. No bid or ask fields are
     * included. LinkedHashSet keeps the listed order.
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
            Dictionary.ExegyFieldID.XC_LAST_PRICE,
            Dictionary.ExegyFieldID.XC_LAST_SIZE,
            Dictionary.ExegyFieldID.XC_TRADE_TIME,
            Dictionary.ExegyFieldID.XC_LAST_EXCH,
            Dictionary.ExegyFieldID.XC_TRADE_TICK,
            Dictionary.ExegyFieldID.XC_TOTAL_CHANGE,
            Dictionary.ExegyFieldID.XC_TRADE_UNITS,
            Dictionary.ExegyFieldID.XC_VOLUME,
            Dictionary.ExegyFieldID.XC_VWAP_VOLUME,
            Dictionary.ExegyFieldID.XC_TRADED_VALUE,
            Dictionary.ExegyFieldID.XC_HIGH_PRICE,
            Dictionary.ExegyFieldID.XC_LOW_PRICE,
            Dictionary.ExegyFieldID.XC_OPEN_PRICE,
            Dictionary.ExegyFieldID.XC_ADAPTER_CALLBACK_NANOTIME,
            Dictionary.ExegyFieldID.XC_TICKER_PLANT_LATENCY_NANOS,
            Dictionary.ExegyFieldID.XC_ADAPTER_LATENCY_NANOS
    ));

	/**
	 * Membership in validFields decides the result, so quote fields such as XC_ASK_SIZE return
	 * false for a trade.
	 */
	@Override
	public boolean isValidFieldForEventType(Dictionary.ExegyFieldID fieldId) { return null == validFields || validFields.contains(fieldId); }

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.exegy.events.LevelOneEvent#getEventType()
	 */
	@Override
	public ExegyUtil.EventType getEventType() {
		return ExegyUtil.EventType.Trade;
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.exegy.events.LevelOneEvent#setEvent(com.exegy.xcapi.XCEvent, com.exegy.xcapi.XCFieldSet)
	 */
	@Override
	public LevelOneEvent setEvent(XCEvent evt, XCFieldSet fieldSet) {
		super.setEvent(evt, fieldSet);
		// Both casts throw ClassCastException on a mismatched event or field set, after
		// super.setEvent has already stored the event.
		xcEventEquityTrade = (XCEventEquityTrade)evt;
		this.fieldSet = (EquityTradeFieldSet) fieldSet;

		return this;
	}

	@Override
	public int getPriceType() throws Exception {
		// Every getter reads fieldSet without a check, so calling one before setEvent throws
		// NullPointerException.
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
		return fieldSet.short_sale_restricted;
	}
	
	@Override
	public int getLastPrice() throws Exception {
		return fieldSet.last_price;
	}
	
	@Override
	public int getLastSize() throws Exception {
		return fieldSet.last_size;
	}
	
	/**
	 * Returns exchange_hitime unconverted, the same value as getExchangeHitime, whereas
	 * EquityRefresh converts last_extime with an offset.
	 */
	@Override
	public long getTradeTime() throws Exception {
		return fieldSet.exchange_hitime;
	}
	
	@Override
	public String getLastExch() throws Exception {
		// The trade field set holds the exchange under the name exchange rather than
		// last_exchange. trim removes padding at or below a space.
		return new String(fieldSet.exchange).trim();
	}
	
	@Override
	public ExegyUtil.TickFlags getTradeTickFlags() throws Exception {
		// Raw flags become an ExegyUtil.TickFlags value rather than being returned as stored.
		return ExegyUtil.getTradeTick(fieldSet.trade_tick_flags);
	}
	
	@Override
	public int getTotalChange() throws Exception {
		return fieldSet.total_change;
	}
	
	@Override
	public int getVolume() throws Exception {
		return fieldSet.volume;
	}
	
	@Override
	public int getVwapVolume() throws Exception {
		return fieldSet.vwap_volume;
	}
	
	@Override
	public long getTradedValue() throws Exception {
		// traded_value is a long, which gives it more range than the int volume fields.
		return fieldSet.traded_value;
	}
	
	@Override
	public int getHighPrice() throws Exception {
		return fieldSet.high_price;
	}
	
	@Override
	public int getLowPrice() throws Exception {
		return fieldSet.low_price;
	}
	
	@Override
	public int getOpenPrice() throws Exception {
		// The session open price is returned exactly as stored, like the high and low prices above
		// it.
		return fieldSet.open_price;
	}
}
