package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCReadwriteBasketDefinition;

/**
 * XCAPI field set that represents the status of a basket definition.
 */
public class BasketDefinitionStatusFieldSet extends XCFieldSet {

    /**
     * Status text kept as raw bytes; turning it into a String is left to the code that reads this
     * field.
     */
    public byte[] status_string;

    public BasketDefinitionStatusFieldSet(XCReadwriteBasketDefinition container) {
        super(container);
        map("status_string", 295548729841156096L);
    }
}
