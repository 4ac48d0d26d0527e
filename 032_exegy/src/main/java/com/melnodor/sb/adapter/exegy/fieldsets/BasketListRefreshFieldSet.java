package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeBasketList;

/**
 * XCAPI field set that represents a Basket List, which is a list of one or more unique basket keys.
 */
public class BasketListRefreshFieldSet extends XCFieldSet {

    public int basket_count;
    /**
     * One byte array per basket key. basket_count is mapped as a separate scalar.
     */
    public byte[][] basket_key;

    public BasketListRefreshFieldSet(XCRealtimeBasketList container) {
        super(container);
        map("basket_count", 294704322090893312L);
        // Array field, so map takes the extra argument of 10.
        map("basket_key", 294704309205991424L, 10);
    }
}
