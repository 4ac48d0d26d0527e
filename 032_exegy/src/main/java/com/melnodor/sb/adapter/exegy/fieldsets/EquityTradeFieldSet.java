/*
 * Binds the subset of equity-summary values that a trade event carries to numeric identifiers:
 * last price and size, the trade exchange, running volume and traded value, and open, high and low
 * prices, plus status, timestamp and sequence. A caller fills the public fields from an
 * XCRealtimeEquitySummary event with get.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeEquitySummary;

/**
 * Helper class to Extract fields from Exegy containers
 */
public class EquityTradeFieldSet extends XCFieldSet {
	//@formatter:off
	public long exchange_hitime;
	public long sequence;
	public int instrument_status;
	public int market_status;
	public int symbol_type;
	public int price_type;
	public boolean short_sale_restricted;
	public int last_price;
	public int last_size;
	/**
	 * The refresh set has separate ask, bid, close and last exchanges, but a trade has a single
	 * exchange field, mapped under the name exchange.
	 */
	public byte[] exchange;
	public int trade_tick_flags;
	public int volume;
	public int vwap_volume;
	public long traded_value;
	public int open_price;
	public int total_change;
	public int high_price;
	public int low_price;
	//@formatter:on

	@SuppressWarnings("deprecation")
	public EquityTradeFieldSet(XCRealtimeEquitySummary container) {
		super(container);
		//@formatter:off
		map("exchange_hitime",        289637897064153088L);
		// Uses the same sequence identifier as the refresh and trading action sets.
		map("sequence",               288230462051057664L);
		map("instrument_status",      289637901359120384L);
		map("market_status",          289637909949054976L);
		map("symbol_type",            289637832639643648L);
		map("price_type",             289637763920166912L);
		map("short_sale_restricted",  289637922833956864L);
		map("last_price",             289637776805068800L);
		map("last_size",              289637781100036096L);
		map("exchange",               289637918538989568L);
		map("trade_tick_flags",       289637768215134208L);
		map("volume",                 289637836934610944L);
		map("vwap_volume",            289637841229578240L);
		map("traded_value",           289637854114480128L);
		map("open_price",             289637866999382016L);
		map("total_change",           289637871294349312L);
		map("high_price",             289637875589316608L);
		map("low_price",              289637879884283904L);
		//@formatter:on
	}
}
