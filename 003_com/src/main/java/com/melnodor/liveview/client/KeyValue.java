package com.melnodor.liveview.client;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a table's key fields in a row: equal rows keys are equal key values.
 */
public final class KeyValue
{
    private final List<Object> values;

    public KeyValue(List<Object> values)
    {
        this.values = values;
    }

    /**
     * The key value of the row for the key fields.
     */
    public static KeyValue of(Tuple tuple, List<Schema.Field> keyFields) throws TupleException
    {
        List<Object> values = new ArrayList<Object>();
        for (Schema.Field f : keyFields)
            values.add(tuple.getField(f.getName()));
        return new KeyValue(values);
    }

    public List<Object> getValues()
    {
        return values;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof KeyValue && ((KeyValue) o).values.equals(values);
    }

    @Override
    public int hashCode()
    {
        return values.hashCode();
    }

    @Override
    public String toString()
    {
        return values.toString();
    }
}
