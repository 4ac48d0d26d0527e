/*
 * Turns an equity refresh event from the XCAPI feed, the full level-one picture, into
 * LevelOneEvent getters. setEvent passes the raw event to the base class and keeps the field set
 * as an EquityRefreshFieldSet, which must happen before any getter runs. Most getters return a
 * field as stored. Exchange-time fields are converted to hitime through XCCvt using the field
 * set's exch_time_offset, and exchange codes and currency are built as trimmed strings.
 * EquitySnapshot inherits all of this behavior.
 */
package com.melnodor.sb.adapter.exegy.events;

import com.exegy.xcapi.XCCvt;
import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCEventEquityRefresh;
import com.exegy.xcapi.XCFieldSet;
import com.melnodor.sb.adapter.exegy.Dictionary;
import com.melnodor.sb.adapter.exegy.ExegyUtil;
import com.melnodor.sb.adapter.exegy.fieldsets.EquityRefreshFieldSet;

public class EquityRefresh extends LevelOneEvent {
	private XCEventEquityRefresh xcEventEquityRefresh;
	private EquityRefreshFieldSet fieldSet;

	public EquityRefresh() {
	}

	/**
	 * A refresh has no field list: every Dictionary field is reported as valid, so callers apply
	 * no filtering for this type.
	 */
	@Override
	public boolean isValidFieldForEventType(Dictionary.ExegyFieldID fieldId) { return true; }

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.exegy.events.LevelOneEvent#getEventType()
	 */
	@Override
	public ExegyUtil.EventType getEventType() {
		return ExegyUtil.EventType.Refresh;
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.exegy.events.LevelOneEvent#setEvent(com.exegy.xcapi.XCEvent, com.exegy.xcapi.XCFieldSet)
	 */
	@Override
	public LevelOneEvent setEvent(XCEvent evt, XCFieldSet fieldSet) {
		// Casts throw ClassCastException on a mismatched event or field set, after the base class
		// has already taken the event.
		super.setEvent(evt, fieldSet);
		xcEventEquityRefresh = (XCEventEquityRefresh) evt;
		this.fieldSet = (EquityRefreshFieldSet) fieldSet;

		return this;
	}

	/**
	 * The receive hitime is declared invalid for refreshes and also for EquitySnapshot, which
	 * inherits this method.
	 */
	@Override
	public boolean isReceiveHitimeValid() {
		return false;
	}

	@Override
	public int getPriceType() throws Exception {
		// fieldSet is null until setEvent, so getters called earlier throw NullPointerException.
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
	public int getClosePrice() throws Exception {
		return fieldSet.close_price;
	}

	@Override
	public long getCloseExtime() throws Exception {
		// Unlike the exchange hitime above, close_extime is stored as exchange time and is
		// converted by XCCvt together with the same exch_time_offset. The bid, ask and trade times
		// below are handled the same way.
		return XCCvt.xcCvtExTimeToHiTime(fieldSet.close_extime, fieldSet.exch_time_offset);
	}

	@Override
	public String getCloseExch() throws Exception {
		// trim strips padding at or below a space, including NULs, from the fixed-size field, and
		// the same applies to currency and the other exchange codes.
		return new String(fieldSet.close_exchange).trim();
	}

	@Override
	public int getCloseSize() throws Exception {
		return fieldSet.close_size;
	}

	@Override
	public String getCurrency() throws Exception {
		return new String(fieldSet.currency).trim();
	}

	@Override
	public int getSymbolType() throws Exception {
		return fieldSet.symbol_type;
	}

	@Override
	public String getPrimeExch() throws Exception {
		return new String(fieldSet.prime_exchange).trim();
	}

	@Override
	public boolean isShortSaleRestricted() throws Exception {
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
		return new String(fieldSet.bid_exchange).trim();
	}

	@Override
	public String getAskExchange() throws Exception {
		return new String(fieldSet.ask_exchange).trim();
	}

	@Override
	public long getBidExtime() throws Exception {
		// Applies the shared exch_time_offset from this field set, so all converted times in one
		// refresh use the same offset.
		return XCCvt.xcCvtExTimeToHiTime(fieldSet.bid_extime, fieldSet.exch_time_offset);
	}

	@Override
	public long getAskExtime() throws Exception {
		return XCCvt.xcCvtExTimeToHiTime(fieldSet.ask_extime, fieldSet.exch_time_offset);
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
	public long getTradeTime() throws Exception {
		// The trade time comes from last_extime by conversion; EquityTrade instead returns its
		// exchange hitime directly.
		return XCCvt.xcCvtExTimeToHiTime(fieldSet.last_extime, fieldSet.exch_time_offset);
	}

	@Override
	public int getPrevClose() throws Exception {
		return fieldSet.prev_close;
	}

	@Override
	public String getLastExch() throws Exception {
		return new String(fieldSet.last_exchange).trim();
	}

	@Override
	public ExegyUtil.TickFlags getTradeTickFlags() throws Exception {
		// The raw flags are mapped to a TickFlags value by ExegyUtil.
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

	/**
	 * traded_value is returned as a long, while volume and vwap_volume are ints.
	 */
	@Override
	public long getTradedValue() throws Exception {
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
		// The session price fields (open, high, low, previous close, close) are passed through
		// unconverted, in the field set's own price representation.
		return fieldSet.open_price;
	}
}
