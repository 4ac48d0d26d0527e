/*
 * Exposes a constant item's name data through PortableItemWrapper and its assigned expression as
 * text. getItem casts the stored item, so it must be a ConstantNamedSchemaItem.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.runtime.ConstantNamedSchemaItem;

/**
 * Wrapper for Application Constants
 */
public class ConstantWrapper extends PortableItemWrapper implements IConstantWrapper {

    
    public ConstantWrapper(ConstantNamedSchemaItem item) {
        super(item);
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.appwrapper.PortableItemWrapper#getItem()
     */
    @Override
    protected ConstantNamedSchemaItem getItem() {
        return (ConstantNamedSchemaItem)it;
    }

    @Override
    public String getExpression() {
        return getItem().getExpr().getStringRep();
    }

}
