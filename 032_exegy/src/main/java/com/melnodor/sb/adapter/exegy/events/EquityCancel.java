/*
 * Wraps an equity cancel event from the XCAPI feed so it can be read through the LevelOneEvent
 * interface. setEvent must be called first. It hands the raw event and field set to the base
 * class, then keeps the field set cast to EquityCancelFieldSet, and each getter below reads one
 * field of that set. The static validFields set fixes which Dictionary fields a cancel exposes,
 * and isValidFieldForEventType checks a field against it.
 */
package com.melnodor.sb.adapter.exegy.events;

import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCEventEquityCancel;
import com.exegy.xcapi.XCFieldSet;
import com.melnodor.sb.adapter.exegy.Dictionary;
import com.melnodor.sb.adapter.exegy.ExegyUtil;
import com.melnodor.sb.adapter.exegy.fieldsets.EquityCancelFieldSet;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class EquityCancel extends LevelOneEvent {
	private XCEventEquityCancel xcEventEquityCancel;
	private EquityCancelFieldSet fieldSet;

    /**
     * Fields a cancel carries: header, status, last price, size and trade tick, with no bid or
     * ask. LinkedHashSet keeps this listed order for any code that iterates the set.
     */
    public static final Set<Dictionary.ExegyFieldID> validFields = new LinkedHashSet<Dictionary.ExegyFieldID>(Arrays.asList(
    		Dictionary.ExegyFieldID.XC_MESSAGE_TYPE,
            Dictionary.ExegyFieldID.XC_SYMBOL,
            Dictionary.ExegyFieldID.XC_EXCHANGE_TIME,
            Dictionary.ExegyFieldID.XC_SEQUENCE,
            Dictionary.ExegyFieldID.XC_INSTRUMENT_STATUS,
            Dictionary.ExegyFieldID.XC_MARKET_STATUS,
            Dictionary.ExegyFieldID.XC_SYMBOL_TYPE,
            Dictionary.ExegyFieldID.XC_LAST_PRICE,
            Dictionary.ExegyFieldID.XC_LAST_SIZE,
            Dictionary.ExegyFieldID.XC_TRADE_TICK,
            Dictionary.ExegyFieldID.XC_TRADE_UNITS,
            Dictionary.ExegyFieldID.XC_ADAPTER_CALLBACK_NANOTIME,
            Dictionary.ExegyFieldID.XC_TICKER_PLANT_LATENCY_NANOS,
            Dictionary.ExegyFieldID.XC_ADAPTER_LATENCY_NANOS
    ));

	/**
	 * The result is simple membership in validFields, so a field such as XC_BID_PRICE that is
	 * absent from the list yields false.
	 */
	@Override
	public boolean isValidFieldForEventType(Dictionary.ExegyFieldID fieldId) { return null == validFields || validFields.contains(fieldId); }

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.exegy.events.LevelOneEvent#getEventType()
	 */
	@Override
	public ExegyUtil.EventType getEventType() {
		return ExegyUtil.EventType.Cancel;
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.exegy.events.LevelOneEvent#setEvent(com.exegy.xcapi.XCEvent, com.exegy.xcapi.XCFieldSet)
	 */
	@Override
	public LevelOneEvent setEvent(XCEvent evt, XCFieldSet fieldSet) {
		super.setEvent(evt, fieldSet);
		// Both casts throw ClassCastException if the caller passes an event or field set of
		// another kind, and super.setEvent has already run by that point.
		xcEventEquityCancel = (XCEventEquityCancel)evt;
		this.fieldSet = (EquityCancelFieldSet) fieldSet;

		return this;
	}

	/**
	 * A cancel reports no valid receive hitime, whereas the exchange hitime below is read from the
	 * field set.
	 */
	@Override
	public boolean isReceiveHitimeValid() {
		return false;
	}
	
	@Override
	public long getExchangeHitime() throws Exception {
		// Getters read fieldSet directly, so calling one before setEvent throws
		// NullPointerException.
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
	public int getLastPrice() throws Exception {
		return fieldSet.last_price;
	}
	
	@Override
	public int getLastSize() throws Exception {
		return fieldSet.last_size;
	}
	
	@Override
	public ExegyUtil.TickFlags getTradeTickFlags() throws Exception {
		// The stored tick flags go through ExegyUtil.getTradeTick and are returned as a TickFlags
		// value, not as the raw field.
		return ExegyUtil.getTradeTick(fieldSet.trade_tick_flags);
	}
	
	@Override
	public int getPriceType() throws Exception {
		return fieldSet.price_type;
	}
}
