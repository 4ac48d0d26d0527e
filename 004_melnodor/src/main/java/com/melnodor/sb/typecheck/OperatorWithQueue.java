package com.melnodor.sb.typecheck;

import com.melnodor.sb.client.internal.StorageMethod;

/** Operators which implement this interface have a configurable queue storage method */ 
public interface OperatorWithQueue {

    /** Retrieve queue storage method configuration for subclasses */
    public abstract StorageMethod getQueueStorageMethod();

}
