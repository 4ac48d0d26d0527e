/*
 * Binds the status values of a trading-action event, namely instrument and market status, symbol
 * and price type and the short-sale restriction flag, plus timestamp and sequence, so get can fill
 * them from an XCRealtimeEquitySummary event.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeEquitySummary;

/**
 * Helper class to Extract fields from Exegy containers
 */
public class EquityTradingActionFieldSet extends XCFieldSet {
	//@formatter:off
	public long exchange_hitime;
	public long sequence;
	public int instrument_status;
	public int market_status;
	public int symbol_type;
	public int price_type;
	public boolean short_sale_restricted;
	//@formatter:on

	@SuppressWarnings("deprecation")
	public EquityTradingActionFieldSet(XCRealtimeEquitySummary container) {
		super(container);
		//@formatter:off
		map("exchange_hitime",        303711564295307264L);
		// The same sequence identifier appears in every field set shown here.
		map("sequence",               288230462051057664L);
		map("instrument_status",      303711568590274560L);
		map("market_status",          303711577180209152L);
		map("symbol_type",            303711534230536192L);
		map("price_type",             303711521345634304L);
		map("short_sale_restricted",  303711581475176448L);
		//@formatter:on
	}
}
