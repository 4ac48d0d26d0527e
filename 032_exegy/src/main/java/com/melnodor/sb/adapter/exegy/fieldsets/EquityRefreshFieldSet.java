/*
 * Declares one public field for each value that a refresh of a real-time equity summary carries,
 * and binds each field to a numeric field identifier in the constructor. A caller builds the set
 * once against an XCRealtimeEquitySummary, then calls get with an event and reads the public
 * fields directly, as the listeners here do with their field sets. Prices are held as int,
 * timestamps as long, and exchange and currency codes as byte arrays that callers turn into
 * strings. get writes into the instance's fields, which is why the basket listeners keep one field
 * set per thread through ThreadLocal.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeEquitySummary;

/**
 * Helper class to Extract fields from Exegy containers
 */
public class EquityRefreshFieldSet extends XCFieldSet {
	//@formatter:off
	public long exchange_hitime;
	public long sequence;
	public int instrument_status;
	public int market_status;
	/**
	 * Prices are raw ints rather than doubles, and price_type is mapped with them;
	 * ExegyUtil.setTuplePriceField in the basket listener takes a price together with such a type.
	 */
	public int close_price;
	public long close_extime;
	public byte[] close_exchange;
	public int close_size;
	public byte[] currency;
	public int symbol_type;
	public byte[] prime_exchange;
	public int price_type;
	public int ask_price;
	public int ask_size;
	public long ask_extime;
	public byte[] ask_exchange;
	public int bid_price;
	public int bid_size;
	public long bid_extime;
	public byte[] bid_exchange;
	public int last_price;
	public int open_price;
	public int last_size;
	public long last_extime;
	public int prev_close;
	public byte[] last_exchange;
	public int trade_tick_flags;
	public int total_change;
	public int volume;
	public int vwap_volume;
	public long traded_value;
	public int high_price;
	public int low_price;
	public int exch_time_offset;
	public boolean short_sale_restricted;
	//@formatter:on

	@SuppressWarnings("deprecation")
	public EquityRefreshFieldSet(XCRealtimeEquitySummary container) {
		super(container);
		//@formatter:off
		map("exchange_hitime",        290201061765939200L);
		// The sequence identifier is the same constant in every field set shown here, including
		// the trade, trading action and price book sets.
		map("sequence",               288230462051057664L);
		map("instrument_status",      290201066060906496L);
		map("market_status",          290201078945808384L);
		map("close_price",            290200713873588224L);
		map("close_extime",           290201087535742976L);
		map("close_exchange",         290200722463522816L);
		map("close_size",             290200941506854912L);
		map("currency",               290200748233326592L);
		map("symbol_type",            290201023111233536L);
		map("prime_exchange",         290201053176004608L);
		map("price_type",             290200950096789504L);
		map("ask_price",              290200769708163072L);
		map("ask_size",               290200778298097664L);
		map("ask_extime",             290201104715612160L);
		map("ask_exchange",           290200795477966848L);
		map("bid_price",              290200765413195776L);
		map("bid_size",               290200774003130368L);
		map("bid_extime",             290201100420644864L);
		map("bid_exchange",           290200791182999552L);
		map("last_price",             290200808362868736L);
		map("open_price",             290200812657836032L);
		map("last_size",              290200816952803328L);
		map("last_extime",            290201117600514048L);
		map("prev_close",             290201040291102720L);
		map("last_exchange",          290200829837705216L);
		map("trade_tick_flags",       290200838427639808L);
		map("total_change",           290200868492410880L);
		map("volume",                 290200872787378176L);
		map("vwap_volume",            290200954391756800L);
		map("traded_value",           290200885672280064L);
		map("high_price",             290200898557181952L);
		map("low_price",              290200902852149248L);
		map("exch_time_offset",       290200958686724096L);
		map("short_sale_restricted",  290201083240775680L);
		//@formatter:on
	}
}
