/*
 * Keeps one serializable value in a transactional memory object identified by path and partition,
 * read and replaced through a getter and setter.
 */
package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.annotation.ByValue;

import java.io.Serializable;

public class OperatorState extends TransactionalMemory {
    @ByValue
    private Serializable state;

    /**
     * Package-private, so only classes in this package can create one.
     */
    OperatorState(Serializable value, String path, String partition) {
        super(path, partition);
        state = value;
    }

    public Serializable getValue() {
        return state;
    }

    public void setValue(Serializable value) {
        state = value;
    }
}
