package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulator;

/**
 * Exception to be thrown when underflow occurs.
 * Underflow here means the subtraction of the historical result from the invalidation
 * result using merge combination caused a negative/invalid result.
 * (Hence the need of subtraction logic in the combine method of fragmentary aggregator instances).
 *
 */
public class UnderflowException extends StreamBaseRuntimeException
{
    private static final long serialVersionUID = 9099649296955694894L;
    private final DataClassBase groupByKey;
    /**
     * Stays 0 unless the four-argument constructor supplies a size.
     */
    private final int approximateSizeBytes;

    private static final String _UNDERFLOW_MESSAGE = "Underflow occurred for group-by ";

    /** Pass only a string-message. */
    public UnderflowException(String message)
    {
        super(message);
        groupByKey = null;
        approximateSizeBytes = 0;
    }

    /** Pass a string-message built from the passed groupByKey. */
    public UnderflowException(DataClassBase groupByKey)
    {
        // A null key still yields a readable message.
        super(_UNDERFLOW_MESSAGE + (groupByKey == null ? "<no-group-by>" : groupByKey));
        this.groupByKey = groupByKey;
        approximateSizeBytes = 0;
    }

    /** Pass the groupByKey and an additional string-message. */
    public UnderflowException(DataClassBase groupByKey, String message)
    {
        super(message);
        this.groupByKey = groupByKey;
        approximateSizeBytes = 0;
    }

    /** Pass the groupByKey and an additional string-message, as well as approx size (bytes). */
    public UnderflowException(DataClassBase groupByKey, String message, int approxSizeBytes)
    {
        super(message);
        this.groupByKey = groupByKey;
        this.approximateSizeBytes = approxSizeBytes;
    }

    public DataClassBase getGroupByKey()
    {
        return groupByKey;
    }

    public Tuple getGroupByKeyAsTuple()
    {
        // No key, no tuple; the message-only constructor always leaves the key null.
        if (groupByKey == null)
            return null;
        // Serializes the key with the stored approximate size, which is 0 for the first three
        // constructors.
        return DynAggregateAccumulator.serialiseKeyToBlobTuple(groupByKey, approximateSizeBytes);
    }
}
