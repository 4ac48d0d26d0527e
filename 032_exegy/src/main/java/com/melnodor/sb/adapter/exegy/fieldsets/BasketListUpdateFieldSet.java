package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeBasketList;

/**
 * XCAPI field set that represents an update to a Basket List, which is a list of one or more unique basket keys.
 */
public class BasketListUpdateFieldSet extends XCFieldSet {

    public int update_count;
    /**
     * update_action and basket_key are both arrays mapped with the same third argument of 10.
     * update_count is a separate scalar.
     */
    public int[] update_action;
    public byte[][] basket_key;

    public BasketListUpdateFieldSet(XCRealtimeBasketList container) {
        super(container);
        map("update_count", 294985814247473152L);
        map("update_action", 294985818542440448L, 10);
        map("basket_key", 294985788477669376L, 10);
    }
}
