package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the select expression, either as a regular select or as one of the
 * insert class of statements (INSERT, UPSERT, or REPLACE).
 */
public abstract class SSQLAbstractSelect extends SSQLExpression
{
    /**
     * The input stream: schema, tuple handle, name and error stream all come from it.
     */
    protected final SSQLStream stream;

    public SSQLAbstractSelect(SSQLStream stream)
    {
        this.stream=stream;
    }

    /**
     * Populates the given context with references to the input.
     *
     * @param ctxt the context to populate
     */
    public abstract void populateWithInputReferences(ExprContext ctxt);

    /**
     * Returns a reference for each field of the input stream's schema.
     */
    public Set<TupleFieldRef> getAvailableReferences() {
        // A new set is built on every call, so callers may modify it.
        Set<TupleFieldRef> ret = new HashSet<TupleFieldRef>();
        for (Schema.Field f : stream.getSchema().getFields()) {
            // These references carry no source location.
            TupleFieldRef reference = new TupleFieldRef(stream.getTupleHandle(), f);
            ret.add(reference);
        }
        return ret;
    }

    public String getInputName() {
        return stream.getName();
    }

    public TupleHandle getInputHandle() {
        return stream.getTupleHandle();
    }

    public Schema getInputSchema() {
        return stream.getSchema();
    }

    /**
     * Expand virtual fields in the select
     * @param targets the expanded per-field targets list.
     * @return a new expression with the virtual entries expanded.
     */
    public abstract SSQLAbstractSelect expandVirtual(List<TargetedExpr> targets)
        throws SSQLException;

    public abstract List<TargetedExpr> getTargets() throws SSQLException;

    /** {@inheritDoc} */
    @Override
    public void setErrorStream(Stream s, Location l)
        throws SSQLException
        {
        super.setErrorStream(s, l);
        // Passed on to the input stream as well, so both report errors to the same stream.
        stream.setErrorStream(s, l);
        }
}
