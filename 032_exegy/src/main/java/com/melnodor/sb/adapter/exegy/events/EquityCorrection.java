/*
 * Presents an equity correction event from the XCAPI feed as a LevelOneEvent. The caller must run
 * setEvent first. It forwards the raw event and field set to the base class and keeps the field
 * set typed as EquityCorrectionFieldSet, which every getter then reads with no computation. The
 * static validFields set lists the Dictionary fields that apply to a correction, and
 * isValidFieldForEventType uses it to filter fields.
 */
package com.melnodor.sb.adapter.exegy.events;

import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCEventEquityCorrection;
import com.exegy.xcapi.XCFieldSet;
import com.melnodor.sb.adapter.exegy.Dictionary;
import com.melnodor.sb.adapter.exegy.ExegyUtil;
import com.melnodor.sb.adapter.exegy.fieldsets.EquityCorrectionFieldSet;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class EquityCorrection extends LevelOneEvent {
	private XCEventEquityCorrection xcEventEquityCorrection;
	private EquityCorrectionFieldSet fieldSet;

    /**
     * A correction lists the same fields as a cancel: last price, size and tick, but no quote
     * sides. The insertion order is kept by LinkedHashSet.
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
	 * Answers false for any field not listed above, for example XC_VOLUME.
	 */
	@Override
	public boolean isValidFieldForEventType(Dictionary.ExegyFieldID fieldId) { return null == validFields || validFields.contains(fieldId); }

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.exegy.events.LevelOneEvent#getEventType()
	 */
	@Override
	public ExegyUtil.EventType getEventType() {
		return ExegyUtil.EventType.Correction;
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.exegy.events.LevelOneEvent#setEvent(com.exegy.xcapi.XCEvent, com.exegy.xcapi.XCFieldSet)
	 */
	@Override
	public LevelOneEvent setEvent(XCEvent evt, XCFieldSet fieldSet) {
		super.setEvent(evt, fieldSet);
		// The casts fail with ClassCastException on a mismatched event or field set, after the
		// base class state has already been set.
		xcEventEquityCorrection = (XCEventEquityCorrection)evt;
		this.fieldSet = (EquityCorrectionFieldSet) fieldSet;

		return this;
	}

	/**
	 * Corrections declare their receive hitime invalid, so only the exchange hitime from the field
	 * set is meant for use.
	 */
	@Override
	public boolean isReceiveHitimeValid() {
		return false;
	}
	
	@Override
	public long getExchangeHitime() throws Exception {
		// fieldSet stays null until setEvent runs, so this and the other getters throw
		// NullPointerException if called before it.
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
		// Converts the raw trade tick flags into ExegyUtil.TickFlags instead of exposing the
		// stored value.
		return ExegyUtil.getTradeTick(fieldSet.trade_tick_flags);
	}
	
	@Override
	public int getPriceType() throws Exception {
		return fieldSet.price_type;
	}
}
