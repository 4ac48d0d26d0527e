/*
 * Field set over a static basket constituent container; the constructor maps two public fields, a
 * halted flag and a halted price, each to an XCAPI field identifier by its exact name.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCStaticBasketConstituent;

/**
 * XCAPI field set that represents a static basket constituent.
 */
public class BasketConstituentFieldSet extends XCFieldSet {

    public boolean is_halted;
    public int halted_price;

    public BasketConstituentFieldSet(XCStaticBasketConstituent container) {
        super(container);
        map("is_halted", 296111684089544704L);
        map("halted_price", 296111692679479296L);
    }

}
