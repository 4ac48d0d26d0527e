package com.melnodor.sb.typecheck;

import com.melnodor.sb.client.internal.StorageMethod;

/** Operators which implement this interface have a configurable data storage method */ 
public interface OperatorWithData {

    /** Retrieve storage method configuration for subclasses */
    public abstract StorageMethod getDataStorageMethod();

}
