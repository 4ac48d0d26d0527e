/*
 * Field set over a read-write basket definition container. It maps the scalar basket values and
 * three constituent arrays, each by the exact name of its public field.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCReadwriteBasketDefinition;

/**
 * XCAPI field set that represents a basket definition refresh.
 */
public class BasketDefinitionRefreshFieldSet extends XCFieldSet {

    public int price_type;
    public int divisor;
    public int cash_position;
    public int number_constituents;
    public byte[][] constituent_key;
    public byte[][] constituent_key_string;
    public int[] constituent_shares;

    /**
     * These three counts are not passed to map in this constructor, unlike every field declared
     * above them.
     */
    public int constituent_key_count;
    public int constituent_key_string_count;
    public int constituent_shares_count;

    public BasketDefinitionRefreshFieldSet(XCReadwriteBasketDefinition container) {
        super(container);
        map("price_type", 360569453756284928L);
        map("divisor", 360569479526088704L);
        map("cash_position", 360569501000925184L);
        map("number_constituents", 360569483821056000L);
        // The array fields are mapped with an extra argument of 10, which the scalar mappings
        // above do not take.
        map("constituent_key", 360569488116023296L, 10);
        map("constituent_key_string", 360569509590859776L, 10);
        map("constituent_shares", 360569492410990592L, 10);

    }


}
