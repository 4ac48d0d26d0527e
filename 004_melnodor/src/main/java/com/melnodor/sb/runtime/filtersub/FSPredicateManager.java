/*
 * Compiles filter-subscribe expressions into predicate implementations and shares one
 * implementation per expression text through a cache. It also keeps the list of implementations
 * that at least one handle references. createImpl compiles each expression once even when threads
 * ask for it at the same time. An implementation's reference count calls registerImpl on its first
 * reference and unregisterImpl on its last, and unregisterImpl also drops the cache entry. The
 * list is copied on every change and published through a volatile field, so readers iterate it
 * without locking.
 */
package com.melnodor.sb.runtime.filtersub;

import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.RuntimeExpr;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.SerializableObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public
class FSPredicateManager
{
    /**
     * Cache marker meaning some thread is compiling this expression; other callers wait until it
     * is replaced or removed.
     */
    private class Placeholder
        implements Serializable
    {
        Placeholder(String expression)
        {
            this._expression = expression;
        }

        @Override
        public String toString()
        {
            return "Placeholder(" + _expression + ")";
        }

        private final String _expression;
    }

    /**
     * Takes the runtime environment and class loader from the given module.
     */
    public FSPredicateManager(RuntimeExpr.EvaluatorFactory evaluatorFactory, Module module)
    {
        this(evaluatorFactory, module.getEnv(), module.getClass().getClassLoader());
    }

    public FSPredicateManager(RuntimeExpr.EvaluatorFactory evaluatorFactory,
                              RuntimeEnv runtimeEnv,
                              ClassLoader loader)
    {
        this._evaluatorFactory = evaluatorFactory;
        this._predicateList = new ArrayList<FSPredicateImpl>(2);
        this._predicateListLock = new SerializableObject();
        this._runtimeEnv = runtimeEnv;
        this._loader = loader;
    }

    /**
     * Returns the current snapshot; registrations replace the field instead of changing this list,
     * so a caller iterating it sees a fixed set.
     */
    public List<FSPredicateImpl> getTempPredicateImplList()
    {
        return _predicateList;
    }

    public FSPredicate create(String expression)
        throws ExprException, CompilationException
    {
        return new FSPredicate(this, createImpl(expression));
    }

    protected
    FSPredicateImpl createImpl(String expression)
        throws ExprException, CompilationException
    {
        FSPredicateImpl impl = null;
        // Under the cache lock, a miss claims the key with a placeholder so this thread compiles,
        // and a placeholder means another thread is compiling, so wait and look again. Any other
        // entry is reused as is.
        while (true) {
            synchronized (_implCache) {
                Object cached = _implCache.get(expression);
                if (cached == null) {
                    Placeholder ph = new Placeholder(expression);
                    _implCache.put(expression, ph);
                } else if (cached instanceof Placeholder) {
                    try {
                        _implCache.wait();
                    } catch (InterruptedException ex){
                    }
                    continue;
                } else {
                    impl = (FSPredicateImpl)cached;
                }
            }
            break;
        }
        // Compilation runs outside the lock so other expressions are not blocked. On success the
        // placeholder becomes the implementation; on failure it is removed and the exception
        // propagates, so a woken waiter finds a miss and compiles itself.
        if (impl == null) {
            boolean success = false;
            try {
                Msg.debug2("Generating FSPredicateImpl for {0}", new Object[] {expression});
                impl = createImplInternal(expression);
                success = true;
            } finally {
                if (success) {
                    synchronized (_implCache) {
                        _implCache.put(expression, impl);
                        _implCache.notifyAll();
                    }
                } else {
                    synchronized (_implCache) {
                        _implCache.remove(expression);
                        _implCache.notifyAll();
                    }
                }

            }
        }
        return impl;
    }

    protected
    FSPredicateImpl createImplInternal(String expression)
        throws ExprException, CompilationException
    {
        // The object array carries this manager and the expression, the two arguments
        // FSPredicateImpl's constructor takes.
        return (FSPredicateImpl)_evaluatorFactory
            .createEvaluator(getEnv(), expression, "filtered subscribe expression",
                             _loader, new Object[] {this, expression});
    }

    void registerImpl(FSPredicateImpl impl)
    {
        Msg.debug2("Registering {0}", new Object[] {impl});
        synchronized (_predicateListLock) {
            // Copy-on-write: an iteration already running over the old list is unaffected by the
            // add.
            List<FSPredicateImpl> newList = new ArrayList<FSPredicateImpl>(_predicateList);
            newList.add(impl);
            this._predicateList = newList;
        }
        Msg.debug2("Registered {0}", new Object[] {impl});
    }

    void unregisterImpl(FSPredicateImpl impl)
    {
        Msg.debug2("Unregistering {0}", new Object[] {impl});
        synchronized (_predicateListLock) {
            int index = _predicateList.indexOf(impl);
            // An implementation not in the list throws IllegalArgumentException before the cache
            // is touched.
            if (index == -1) {
                throw new IllegalArgumentException
                    (Msg.format("Cannot delete {0}: not present in predicate list", new Object[] {impl}));
            }
            List<FSPredicateImpl> newList = new ArrayList<FSPredicateImpl>(_predicateList);
            newList.remove(index);
            this._predicateList = newList;
        }
        // Dropping the entry makes the next create for this expression compile a fresh
        // implementation.
        synchronized (_implCache) {
            _implCache.remove(impl.getExpression());
            _implCache.notifyAll();
        }
        Msg.debug2("Unregistered {0}", new Object[] {impl});
    }

    public RuntimeEnv getEnv()
    {
        return this._runtimeEnv;
    }

    private final RuntimeExpr.EvaluatorFactory _evaluatorFactory;
    /**
     * Only ever replaced after construction, never changed in place; writers serialize on
     * _predicateListLock.
     */
    private volatile List<FSPredicateImpl> _predicateList;
    private final SerializableObject _predicateListLock;
    /**
     * Maps expression text to a Placeholder while compiling, or else to the compiled
     * implementation; it is also the monitor for wait and notifyAll.
     */
    private final Map<String,Object> _implCache = new HashMap<String,Object>();
    private final ClassLoader _loader;
    private final RuntimeEnv _runtimeEnv;
}
