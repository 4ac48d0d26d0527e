package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;

/**
 * Simple common interface for all data in a StreamBase application.
 */
public interface Data extends Item {
    /**
     * Returns an array that describes the schemas that this data has.
     */
    public Schema[] getDataSchemas();


    /**
     * Return true if this data can be transformed into a parallel operator.
     */
    public boolean canBeTransformedIntoParallelOperator();
}
