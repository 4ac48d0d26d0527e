/*
 * Input port of a box that is also a tuple item, so expressions can refer to the tuple arriving on
 * it through its tuple handle. Its schema is that of the stream it is attached to. Constructors
 * without a handle create one named "InputPort<index>of_<box name>".
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;

/** An input port of a box, usable as a tuple source in expressions. */
public final class InputPort extends Port implements TupleItem
{
    private final TupleHandle tupleHandle;

    protected InputPort(Box box, int index, Stream stream)
    {
        this(box, index, stream, new TupleHandle("InputPort" + index + "of_" + 
                 box.getName()));
    }

    protected InputPort(Box box, int index, Stream stream, TupleHandle th)
    {
        super(box, index, stream);
        tupleHandle = th;
    }

    protected InputPort(Box box, int index, Stream stream, String name)
    {
        this(box, index, stream, name, new TupleHandle("InputPort" + index + "of_" + 
                 box.getName()));
    }

    protected InputPort(Box box, int index, Stream stream, String name, TupleHandle th)
    {
        super(box, index, stream, name);
        tupleHandle = th;
    }

    public TupleHandle getTupleHandle() { return tupleHandle; }

    public Schema getSchema() { return getStream().getSchema(); }
    
    /**
     * The default name is derived from the port's index by ExprContext, not from the box or the
     * stream.
     */
    public String getDefaultName() { return ExprContext.defaultInputName(getIndex()); }
}
