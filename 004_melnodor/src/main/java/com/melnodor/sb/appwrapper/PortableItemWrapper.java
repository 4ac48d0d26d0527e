/*
 * Holds a PortableItem and answers name, original name and source application by delegating to it.
 * All three getters go through getItem, which subclasses override to return a narrower type.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.runtime.PortableItem;

/**
 * Wrapper for an Application Item
 */
public abstract class PortableItemWrapper extends AppItemWrapper {

    protected PortableItem it;
    public PortableItemWrapper(PortableItem it) {
        this.it = it;
    }

    protected PortableItem getItem() {
        return it;
    }

    @Override
    public String getName() {
        return getItem().getName();
    }
    @Override
    public String getImportedFrom() {
        return getItem().getImportedFrom();
    }
    @Override
    public String getOriginalName() {
        return getItem().getOriginalName();
    }
    
}
