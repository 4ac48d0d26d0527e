package com.melnodor.sb.runtime.filtersub;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.RuntimeExpr;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.SerializableObject;

import java.io.Serializable;

/**
 * <p>Abstract base class for filter-subscribe predicate implementations.
 * Subclasses override the process() method with a predicate evaluation
 * function.</p>
 */
public abstract
class FSPredicateImpl
    extends RuntimeExpr.RuntimeExprBase
    implements Serializable
{

    /**
     * The expression is also the manager's cache key for this impl.
     */
    public FSPredicateImpl(FSPredicateManager manager, String expression)
    {
        this.manager = manager;
        this.expression = expression;
    }

    /**
     * Evaluates this predicate against a dataclass.
     *
     * @param dc The subscribing dataclass.
     * @return true if this predicate is true, otherwise false.
     * @throws EvalException If the evaluation fails.
     */
    public abstract boolean process(DataClassBase dc)
        throws EvalException;

    /**
     * The first reference registers this impl with the manager. The count and the registration
     * change together under refLock.
     */
    void incRef()
    {
        synchronized(refLock) {
            ++refCount;
            if (refCount == 1)
                manager.registerImpl(this);
        }
    }

    /**
     * Releasing the last reference unregisters the impl. That also drops it from the manager's
     * cache, so a later create compiles it again.
     */
    void decRef()
    {
        synchronized(refLock) {
            --refCount;
            if (refCount == 0)
                manager.unregisterImpl(this);
        }
    }

    @Override
    public String toString()
    {
        return "FSPredicateImpl(" + expression + ')';
    }

    public String getExpression()
    {
        return expression;
    }

    /**
     * Only setSatisfied changes this flag; it starts false.
     */
    public boolean isSatisfied()
    {
        return satisfied;
    }

    public void setSatisfied(boolean value)
    {
        satisfied = value;
    }

    @Override
    public RuntimeEnv getEnv()
    {
        return this.manager.getEnv();
    }

    /**
     * A predicate's value is always a boolean.
     */
    @Override
    public Class<?> getResultClass()
    {
        return Boolean.class;
    }

    /**
     * Evaluates the predicate; the generated subclass casts the input to its stream's data class.
     */
    @Override
    public Object apply(DataClassBase input)
        throws EvalException
    {
        return process(input);
    }

    private final FSPredicateManager manager;
    private final String expression;
    private boolean satisfied;
    private int refCount;
    private final SerializableObject refLock = new SerializableObject();
}
