/*
 * Handle on a shared, reference-counted predicate implementation. Construction takes a reference,
 * alter moves the handle to a newly compiled expression and releases the old implementation, and
 * delete releases it and leaves the handle empty. Readers copy the volatile field once, so during
 * a concurrent alter or delete they see either the old or the new implementation. An empty handle
 * reports unsatisfied, and its expression is an empty string.
 */
package com.melnodor.sb.runtime.filtersub;

import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Msg;

import java.io.Serializable;

public final
class FSPredicate
    implements Serializable
{
    private final FSPredicateManager _manager;
    private volatile FSPredicateImpl _impl;

    FSPredicate(FSPredicateManager manager, FSPredicateImpl impl)
    {
        _manager = manager;
        _impl = impl;
        _impl.incRef();
    }

    /**
     * A handle collected while it still holds an implementation logs an error and releases its
     * reference.
     */
    @Override
    protected void finalize()
        throws Throwable
    {
        super.finalize();
        if (_impl != null) {
            Msg.error(this + " is being GC'd, but was never closed");
            delete();
        }
    }

    @Override
    public String toString()
    {
        FSPredicateImpl impl = _impl;
        String expr = impl == null ? "null" : impl.getExpression();
        return "FSPredicate(" + expr + ")";
    }

    public boolean isSatisfied()
    {
        FSPredicateImpl impl = _impl;
        return impl == null ? false : impl.isSatisfied();
    }

    public String getExpression()
    {
        FSPredicateImpl impl = _impl;
        return impl == null ? "" : impl.getExpression();
    }

    public void alter(String newExpression)
        throws ExprException, CompilationException
    {
        // Compiling first means a bad expression throws before the current implementation is
        // touched.
        FSPredicateImpl newImpl = _manager.createImpl(newExpression);
        FSPredicateImpl oldImpl = _impl;

        newImpl.incRef();
        _impl = newImpl;
        // the new impl is installed before the old one is released
        if (oldImpl != null) {
            oldImpl.decRef();
        }
    }

    public void delete()
    {
        // A second delete trips this when assertions are enabled and otherwise does nothing.
        assert _impl != null : "Predicate already deleted";
        FSPredicateImpl oldImpl = _impl;
        _impl = null;
        // the impl is detached before it is released
        if (oldImpl != null) {
            oldImpl.decRef();
        }
    }

    public FSPredicateImpl getImpl()
    {
        return _impl;
    }
}
