/*
 * Checks that merging the serialised state of one sum accumulator with no group-by into another
 * carries over the row count.
 */
package com.melnodor.sb.runtime.dynagg;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import org.junit.Test;

public class DynAggregateAccumulatorGenTest {

    @Test
    public void mergingASerialisedStateWithoutGroupByAddsItsRowCount() throws Exception {
        Schema schema = new Schema(null, new Schema.Field("x", CompleteDataType.forInt()));
        DynAggregateAccumulator source = DynAggregateAccumulatorFactory.create("t", "sum(x) AS s", null, schema);
        DynAggregateAccumulator target = DynAggregateAccumulatorFactory.create("t", "sum(x) AS s", null, schema);
        // Both accumulators are locked before adding, serialising and merging, and are unlocked in
        // finally in reverse order.
        source.lock();
        target.lock();
        try {
            // Adds rows x = 1, 2, 3 to the source. After the merge, the target size must be 3, the
            // number of rows, not the sum 6.
            for (int i = 1; i <= 3; i++) {
                Tuple row = schema.createTuple();
                row.setInt("x", i);
                source.add(row);
            }
            for (Tuple blob : source.serialiseAllDirtyValuesToBlobTuples()) {
                target.mergeSerialisedBlobTuple(blob);
            }
            assertEquals(3, target.getSize());
        } finally {
            target.unlock();
            source.unlock();
        }
    }
}
