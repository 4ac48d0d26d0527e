package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.metadata.AttrStorageMethod;

/** Implemented by IR classes that have a storage method attribute. */
public interface IStorageMethodParamOwner {

    /**
     * Implementations shown return the attribute object they hold, so callers work on the live
     * attribute.
     */
    public AttrStorageMethod getAttrStorageMethod();

}
