/*
 * Binds a price book summary's per-level data to array fields, with one array per attribute and
 * side: exchange, country, price, volume, extime and order count for asks and bids. The depth
 * passed to the constructor sets how many levels each array mapping covers, while the scalar
 * ask_count and bid_count come from their own identifiers. The ask and bid mappings mirror each
 * other, so a change on one side should be matched on the other.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimePriceBookSummary;

/**
 * Helper class to Extract fields from Exegy containers
 */
public class PriceBookUpdateFieldSet extends XCFieldSet {
    //@formatter:off
    public long sequence;
    /**
     * price_type is mapped alongside the int price arrays, as in the equity sets.
     */
    public int price_type;
    public int exch_time_offset;
    public int bid_count;
    public int ask_count;
    public byte[][]       ask_exchange;
    public byte[][]       ask_country;
    public int[]          ask_price;
    public int[]          ask_volume;
    public int[]          ask_order_count;
    public long[]         ask_extime;
    public int ask_exchange_count;
    public int ask_country_count;
    public int ask_price_count;
    public int ask_volume_count;
    public int ask_order_count_count;
    public int ask_extime_count;
    public byte[][]       bid_exchange;
    public byte[][]       bid_country;
    public int[]          bid_price;
    public int[]          bid_volume;
    public int[]          bid_order_count;
    public long[]         bid_extime;
    public int bid_exchange_count;
    public int bid_country_count;
    public int bid_price_count;
    public int bid_volume_count;
    public int bid_order_count_count;
    public int bid_extime_count;
    //@formatter:on

    @SuppressWarnings("deprecation")
    public PriceBookUpdateFieldSet(XCRealtimePriceBookSummary container, int depth) {
        super(container);

        //@formatter:off
		map("sequence", 288230462051057664L);
		map("price_type", 145522627383918592L);
		map("exch_time_offset", 145522751937970176L);
		
		map("ask_count", 145522614499016704L);
		// The third argument gives the number of levels mapped for an array; with depth 5,
		// ask_price is mapped for five levels, and callers must index within the same depth.
		map("ask_exchange", 145522567254376448L, depth);
		map("ask_country", 145522571549343744L, depth);
		map("ask_price", 145522575844311040L, depth);
		map("ask_volume", 145522717578231808L, depth);
		map("ask_extime", 145522743348035584L, depth);
		map("ask_order_count", 145522635973853184L, depth);

		map("bid_count", 145522618793984000L);
		map("bid_exchange", 145522588729212928L, depth);
		map("bid_country", 145522593024180224L, depth);
		map("bid_price", 145522597319147520L, depth);
		map("bid_volume", 145522721873199104L, depth);
		map("bid_extime", 145522747643002880L, depth);
		map("bid_order_count", 145522640268820480L, depth);
        //@formatter:on
    }
}
