package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.expr.visitor.ExprVisitor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.ExprUsageCollector;
import com.melnodor.sb.runtime.PortableItem;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This is the abstract superclass for all expressions in the Aggregate package.
 * We use caching/memoization to avoid the potentially exponential recalculation
 * of expressions.
 *
 * Caching introduces some problems.  Namely,
 * consider that you make a shallow copy of an expressoin which after the copy
 * shares some state with the original.  Consider now that the original gets copied
 * many times.  Since the shallow copy is space-less (ie it shares all state with
 * the original), those copies of the shallow copy could be orphaned.  If the
 * shallow copy decided to cache something that was dependant on node specific state
 * (ie a reference to that copy of a tuple or something like that) than that would
 * cause actual problem by pinning the original child in an invalid state.  This is
 * as bad as a space leak since eventually the reference will become invalid.
 * Thus we introduce the notion of cacheability (@see isCacheable) to allow
 * expressions like that to work for the time being.
 */
public abstract class AggregateExpr extends TypedExpr implements Cloneable, SBExpr
{
    /** The Children of this expression. */
    private AggregateExpr[] children;

    /**
     * Whether we should use parentheses around this AggregateExpr when printing it.
     * The Expression classes are stateless, so we cache this here.
     */
    private boolean needsParens;

    /** The string representation of this Node, either set explicitly or
     *  computed on demand when null.
     */
    private String stringRep;

    private Location location;

    private Boolean isSimpleExpr;

    /**
     * The string representation of this expression with each child replaced by
     * a reference to a substitution variable. Lazily initalized.
     */
    private String substitutedVersion;
    /**
     * Memoized result of simplify(); null until simplifyImpl first succeeds.
     */
    private AggregateExpr simplified;

    private Boolean allowedConstantFolding;


    /**
     * null means not yet computed. The getters fill these once; setChild resets them.
     */
    private Boolean canUnderflow = null;
    private Boolean canOverflow = null;
    private Integer cacheSize = null;

    /**
     * Calculates whether this AggregateExpr can underflow.
     *
     * @return <b>true</b> when this AggregateExpr can underflow (check recursively)
     */
    private boolean calcCanUnderflow()
    {
        // True if any child can underflow. A node without children returns false unless a subclass
        // overrides this.
        for (int i = 0; i < children.length; i++)
        {
            if (children[i].canUnderflow())
                return true;
        }
        return false;
    }

    /**
     * Returns whether this AggregateExpression underflows.
     *
     * @return <b>true</b> when this AggregateExpr can underflow
     */
    public boolean canUnderflow()
    {
        if (canUnderflow == null)
            canUnderflow = calcCanUnderflow() ? Boolean.TRUE : Boolean.FALSE;
        return canUnderflow.booleanValue();
    }

    /**
     * Calculates whether this AggregateExpr can overflow.
     *
     * @return <b>true</b> when this AggregateExpr can overflow (check recursively)
     */
    private boolean calcCanOverflow()
    {
        // True if any child can overflow. A node without children returns false unless a subclass
        // overrides this.
        for (int i = 0; i < children.length; i++)
        {
            if (children[i].canOverflow())
                return true;
        }
        return false;
    }

    /**
     * Returns whether this AggregateExpression overflows
     *
     * @return <b>true</b> when this AggregateExpr can overflow
     */
    public boolean canOverflow()
    {
        if (canOverflow == null)
            canOverflow = calcCanOverflow() ? Boolean.TRUE : Boolean.FALSE;
        return canOverflow.booleanValue();
    }

    /**
     * Calculates the cacheSize of this AggregateExpr, the largest cache size
     * among its children.
     *
     * @return the cache size
     */
    private int calcCacheSize()
    {
        // The largest cache size among the children, or 0 with no children. For example, children
        // with sizes 3 and 5 give 5.
        int size = 0;
        for (int i = 0; i < children.length; i++)
        {
            int value = children[i].getCacheSize();
            size = value > size ? value : size;
        }
        return size;
    }

    /**
     * Returns the cacheSize of this AggregateExpr, computed once.
     *
     * @return the cache size
     */
    public int getCacheSize()
    {
        if (cacheSize == null)
            cacheSize = calcCacheSize();
        return cacheSize.intValue();
    }

    protected AggregateExpr(LocatedItem loc, CType type, AggregateExpr[] children)
    {
        super(type);
        // The array is stored, not copied, so setChild also writes into the array the caller
        // passed in.
        this.children = children;
        location = loc.getLocation();
    }

    // Methods required for user defined aggreate functions.

    /** Does this UDA use any state not managed by the System? */
    public boolean usesUnmanagedState()
    {
        return false;
    }
    /**
     * Copy state managed by (derived from) super module passed by obj into NEW state
     * created within local user module this subExpr is contained within
     * @param obj
     */
    public void copyState(GenerationContext genCtxt, CG.Expr obj, StateRetriever stateRetriever)
    { /* NOOP */ }
    public void unCopyState(GenerationContext genCtxt, CG.Expr obj, StateRetriever stateRetriever)
    { /* NOOP */ }
    /**
     * Merge state passed by otherState with states managed by this module.
     * Equivelent to merge() for traditional AggExprs but for those using
     * external state.
     */
    public void mergeUnmagedState(GenerationContext genCtxt, CG.Expr otherState)
    { /* NOOP */ }


    /**
     * This function allows various visitors to walk the AST of an AggregateExpr,
     * performing useful actions on each node.
     *
     * @param v An ExprVisitor.
     * @exception ExprException <description>
     */
    @Override
    public void accept(ExprVisitor v) throws ExprException
    {
        // Children are visited only when visitEnter returns true, but visitLeave is always called.
        // Visitors must therefore accept a leave that has no matching visit.
        if(v.visitEnter(this)){
            v.visit(this);
            for (AggregateExpr child : children)
            {
                child.accept(v);
            }
        }

        v.visitLeave(this);
    }

    // -----------------------------------------------------------------------
    // Child Manipulation
    // -----------------------------------------------------------------------

    /**
     * Returns an array of the children of this expression.  Note that this method
     * does not copy children before returning the array so callers must not
     * modify this array.
     * @return an array of the children of this expression.
     */
    public AggregateExpr[] getChildrenArray()
    {
        return children;
    }

    /**
     * Returns a fixed-size list view of the children of this expression.
     * @return a list of this expression's children
     */
    public List<AggregateExpr> getChildren()
    {
        // The list writes through to the children array. set() replaces a child without clearing
        // the string rep, unlike setChild, and add or remove throw because the size is fixed.
        return Arrays.asList(children);
    }


    /**
     * Returns the state index of this AggregateExpr.
     *
     * It is an integer used during the calculation to access the managed
     * state of the aggregation.
     *
     * @return the index of this aggregate in it's enclosing aggregate
     */
    public int getStateIndex()
    {
        return 0;
    }

    /**
     * The number of children this AggregateExpr has.
     *
     * @return the nuber of children of this AggregateExp.
     */
    public int getChildCount()
    {
        return children.length;
    }


    public AggregateExpr getOnlyChild()
    {
        // There is no count check here. With no children this throws
        // ArrayIndexOutOfBoundsException.
        return children[0];
    }

    public AggregateExpr getLeftChild()
    {
        // Only for binary expressions. The assertion is checked only when assertions are enabled.
        assert children.length == 2;
        return children[0];
    }
    public AggregateExpr getRightChild()
    {
        assert children.length == 2;
        return children[1];
    }

    public boolean hasChild(int i)
    {
        return ((i >= 0) && (i < children.length));
    }

    /**
     * Get Child i on the expression
     * @param i The child target.
     * @return The Child
     */
    public AggregateExpr getChild(int i)
    {
        return children[i];
    }

    /**
     * Set Child i in the expression to child.
     * @param i int
     * @param child AggregateExpr
     */
    public void setChild(int i, AggregateExpr child)
    {
        children[i] = child;
        // Clears the explicit string rep so that it is regenerated from the new child.
        setStringRep(null);
        // Values memoized from the old children are cleared so they are computed again.
        simplified = null;
        substitutedVersion = null;
        staticValue = NOT_CALCULATED;
        computed = false;
        isSimpleExpr = null;
        allowedConstantFolding = null;
        canUnderflow = null;
        canOverflow = null;
        cacheSize = null;
    }

    /**
     * If this or any sub expression is unbound then this expression doesn't
     * need to be rebound it must already be bound
     * @return true if and only if this expression is bound.
     */
    @Override
    public boolean isBound()
    {
        return true;
    }

    // -----------------------------------------------------------------------
    // Support code for aggregates/UDFs
    // -----------------------------------------------------------------------
    /**
     * Puts this expression into the initial state, ie the state before
     * any values have been incremented.
     */
    public abstract void init(GenerationContext genCtxt);

    /**
     * Receives an incoming tuple field, increments this AggregateExpr's state
     * Increment doesn't actually need to calculate the value
     * for most aggregate functions.
     */
    public abstract void incr(GenerationContext genCtxt);

    /**
     * Receives an oudated tuple and decrements this AggregateExpr's state
     * Increment doesn't actually need to calculate the value
     * for most aggregate functions.
     * @throws UnsupportedOperationException if decrement not supported for this type.
     */
    public abstract void decr(GenerationContext genCtxt) throws
            UnsupportedOperationException;

    /**
     * Incorporates another AggregateExpr of the same type into this AggregateExpr so
     * that this AggregateExpr takes into acount that values that partialAggregate has.
     * Merge will always be called on the AggregateExpr who contains all previous values
     * and thus itself represents the entire set.
     */
    public abstract void merge(GenerationContext genCtxt, StateRetriever stateRetriever);

    /**
     * Receives state object containing an incoming tuple field, increments.
     * Not supported by default.
     */
    public void incrOnce(GenerationContext genCtxt)
    {
        throw new UnsupportedOperationException("incrOnce is not supported for " + getClass());
    }

    /**
     * Calculate the value of this AggregateExpr, generally called only when
     * calculation after a win boundaries. Other calls requiring calculation
     * should call calculate on the state of the AggregateExpr not on the AggregateExpr
     * iself. This will enforce bound caching communication restraints,
     * and manage state versioning accordingly.
     * @return objected dependant on type escribed by getType() on this AggregateExpr.
     */
    public final CValue calculate(GenerationContext genCtxt)
    {
        return calculate(genCtxt, true);
    }

    /**
     * Similar to calculate but allows caller to specify if intermediate components
     * of this expression should be simplified.
     */
    public final CValue calculate(GenerationContext genCtxt, boolean allowSimplify)
    {
        return genCtxt . calculateWithCaching(this, allowSimplify);
    }

    /**
     * Calculate the value of this AggregateExpr without going through the
     * context's caching.  When simplification is not allowed, a cached
     * calculation is used if available; when it is allowed and enabled, the
     * simplified expression is calculated instead.
     * @return objected dependant on type escribed by getType() on this AggregateExpr.
     */
    public final CValue calculateWithoutCaching(GenerationContext genCtxt, boolean allowSimplify)
    {
        // Without simplification, a cached calculation is used when the context allows it. With
        // simplification enabled, the simplified tree is calculated with allowSimplify false,
        // which stops it simplifying again. If simplifying throws, the unsimplified calculation
        // below runs instead.
        if (!allowSimplify && genCtxt.useCacheIfAvailable())
        {
            CValue ret = genCtxt . getCachedCalculation(this);
            if (ret != null)
                return ret;
        }
        else if (allowSimplify && CompilerProperties.getInstance().CODEGEN.SIMPLIFY_EXPRESSIONS)
        {
            try
            {
                return simplify() . calculateWithoutCaching(genCtxt, false);
            }
            catch (ExprException e)
            { /* PROCEED */ }
        }

        return calculateImpl(genCtxt);
    }

    protected abstract CValue calculateImpl(GenerationContext genCtxt);

    /** Deallocated all memory from this AggregateExpr so that the AggregateExpr is
     * prepped to be removed by GC
     */
    public abstract void release(GenerationContext genCtxt);

    /**
     * This function is the first phase of externalizing state. It declares
     * all containers and state-related fields and allocates them,
     * so that calls to init, incr, decr, merge, and calc
     * have what they need to operate.
     *
     * @param wrapper DataClassWrapperGen the data class adapter for aggregate fns to
     * convert primitive values to objects
     * @param initLoc String variable name indicating the root of where to
     * access state.
     *
     * @see #setInnerDataClass(DataClassWrapperGen, String)
     */
    public abstract void setupInnerDataClass(DataClassWrapperGen wrapper, String initLoc);
    /**
     *
     * @param otherExpr DataClassWrapperGen
     * @param location String
     */
    public void setInnerDataClass(DataClassWrapperGen otherExpr, String location)
    {
        throw new UnsupportedOperationException("setInnerDataClass is not supported for " + getClass());
    }

    // -----------------------------------------------------------------------
    // String rep code
    // -----------------------------------------------------------------------

    public final Location getLocation()
    {
        return location;
    }

    /** Can call this directly to set the literal string rep; null clears it.
      * @param exprString The string rep to use
      */
     public final void setStringRep(String exprString)
     {
        stringRep = exprString;
     }

    /** Controlls whether we print this expression with parentheses around it in certain
     *  situations. Derived types should call this in their constructor(s)
     *  @param value true if we should print parens around this, false otherwise.
     */
    public final void setNeedsParens(boolean value)
    {
        needsParens = value;
    }

    /**
     * Returns wether or not this expression should be printed with parens when
     * printed as a child.  Though the answer to this question is mostly based
     * on operator precedence, some expressions such as CaseExpr need the parens
     * even in the face of higher precedence parents.
     * @return wether parens should be printed when printing this expression as a child
     */
    public boolean needsParens()
    {
        return needsParens;
    }

    /** Prints this expression suitable for an EPL statement
     *  @return The String version of the expression.
     */
    public final String getStringRep()
    {
        return getStringRep(null);
    }

    /**
     * This routine will print the child of this expression, automatically
     * adding parenthases when needed.  Derived classes will normally just use
     * this routine instead of getChild(x).getStringRep().
     *
     * @param which the index of the child to print
     */
    protected final String printChild(int which)
    {
        AggregateExpr child = getChild(which);
        // Parentheses are added only when the child's precedence is strictly lower than what this
        // position requires. Equal precedence prints bare, which is how the 402.3 example in
        // getPrecedenceRequiredForChild tells the left side from the right.
        if (child.getPrecedence() < getPrecedenceRequiredForChild(which))
            return "(" + child.getStringRep() + ")";
        return child.getStringRep();
    }

    /**
     * Prints this string suitable for an EPL or output statement.  Uses the
     * explicitly set string rep unless none is set or exotic identifiers
     * are being handled.
     *
     * @param   aliases not used.
     * @return The String version of the expression.
     */
    public final String getStringRep(LocatedStringMap aliases)
    {
        // While exotic identifiers are being handled, any explicitly set string rep is ignored and
        // the text is always regenerated.
        if (ExprUtil.isHandleExoticIdentifiers() ||
            stringRep == null)
            return getStringRepImpl();
        return stringRep;
    }

    /**
     * The core logic for generating getStringRep().  This should be overriden by
     * all derived expressions instead of getStringRep().
     *
     * @return getStringRep() string
     */
    protected abstract String getStringRepImpl();

    /**
     * Literal string representation for this expression, assumes it is good enough
     * for EPL.
     */
    @Override
    public final String toString()
    {
        return getStringRep();
    }

    // -----------------------------------------------------------------------
    // Useful methods
    // -----------------------------------------------------------------------

    /** Return the result name best to users.
     * @return The name String
     */
    public String getNameString()
    {
        return LocatedString.unwrap(getName());
    }

    @Override
    public AsTarget getTarget()
    {
        LocatedString name = getName();
        return name == null ? null : new NamedAsTarget(name);
    }

    // -------------------------------------------------------------------------

    /**
     * Provides easy access to the evaluators cache, kept per thread
     * to allow for multiple threads to operate on the same applications.
     */
    private Map<String, Evaluator.Holder> getEvaluators()
    {
        return evaluators.get();
    }


    public AggregateExpr cloneAggregate(Location loc)
    {
        try
        {
            // clone() is shallow. A fresh children array is made so that setChild on the copy
            // leaves the original's array untouched. The child expressions themselves are shared.
            // Every other field, including the memoized flags, hash, simplified form, substituted
            // text and static value, is copied as it stands.
            AggregateExpr ret = (AggregateExpr)(this.clone());
            ret.children = new AggregateExpr[children.length];
            ret.location = loc;
            System.arraycopy(children, 0, ret.children, 0, children.length);
            return ret;
        }
        catch (CloneNotSupportedException e)
        {
            // shouldn't ever happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets field references contained in this expression which directly
     * access fields within its left child.
     */
    public TupleFieldRef getInnerFieldReference()
    {
        // default implementation returns null.
        return null;
    }

    /**
     * This method recurses through an AggregateExpr and returns a list of every
     * subexpression of a certain class found in that expression.  For example,
     * this could be used to find all window operators somehow included in the
     * expr.
     * @param <T> the actual class, usually just AggregateExpr, to search for
     * in the expr
     * @param typ the Class to search for in the expression.  If this class
     * is this expression then it will be included in the list.
     * @return a list of all T's contained as sub-expressions of this
     * expression in pre-order.
     */
    public <T extends AggregateExpr> List<T> subExprsOfType(Class<T> typ)
    {
        List<T> res = new ArrayList<T>();
        if (typ.isAssignableFrom(this.getClass()))
        {
            res.add((T)this);
        }
        for (AggregateExpr c : children)
        {
            res.addAll(c.subExprsOfType(typ));
        }
        return res;
    }

    /**
     * Given an expr return a list of all it's AggregateExpr children, flattened.
     * The list will be in pre-order.
     * Overhide in revelant singleton/list based expressions.
     * @return List<AggregateExpr> a list of all children, flattened in pre-order.
     */
    public List<AggregateExpr> flatten()
    {
        List<AggregateExpr> ret = new LinkedList<AggregateExpr>();
        flattenHelper(ret);
        return ret;

    }

    /**
     * Given an expr and a list compute every child and add it to the end of list.
     * @param soFar
     */
    protected void flattenHelper(List<AggregateExpr> soFar)
    {
        soFar.add(this);
        for (AggregateExpr expr : getChildrenArray())
        {
            expr.flattenHelper(soFar);
        }
    }


    /**
     * Returns true if and only if this expression represents a list/package of
     * items that should be splatted out in to the instance that contains this
     * expression.
     *
     * @return true if and only if this expression represents a list of items
     * that should be splatted out into the parent.
     */
    @Override
    public boolean isList()
    {
        return false;
    }

    /**
     * Assuming this expression isList, return a list of all the AggregateExprs that
     * should be splatted out in its place.
     * @param ctxt ExprContext
     * @throws ExprException
     * @return List
     */
    @Override
    public List<? extends AggregateExpr> bindList(ExprContext ctxt)
            throws ExprException
    {
        // An expression that is not a list binds to a one-element list.
        return Arrays.asList(bindSingle(ctxt));
    }

    public AggregateExpr createSubTupleExpr(Schema.Field field)
    {
        CTupleType parentType = (CTupleType)getType();
        CType resType = CUtil.toCType(field);
        return new SubTupleExpr(getLocation(),
                                resType,
                                parentType,
                                field,
                                this);
    }

    /**
     * Selects one field of the tuple value produced by the enclosing AggregateExpr. Its value
     * comes from calculating the enclosing expression, and copyWithDifferentChildren rebuilds it
     * on the first new child.
     */
    private class SubTupleExpr extends CExpr
    {
        private final CTupleType parentType;
        private final Schema.Field field;

        public SubTupleExpr(Location location, CType type, CTupleType parentType, Schema.Field field, AggregateExpr ... children)
        {
            super(location, CUtil.toCType(field), children);
            this.parentType = parentType;
            this.field = field;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt)
        {
            CValue v = AggregateExpr.this.calculate(genCtxt);
            return parentType.createSubValue(v, field);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(
                List<AggregateExpr> children)
                throws ExprException
        {
            return children.get(0).createSubTupleExpr(field);
        }

        @Override
        protected String getStringRepImpl()
        {
            return "(" + AggregateExpr.this.getStringRep() + ")." + field.getName();
        }

        public boolean exprEquals(TypedExpr expr)
             {
                 if (expr instanceof SubTupleExpr)
                 {
                     SubTupleExpr that = (SubTupleExpr)expr;
                     return super.exprEquals(expr) && Util.equals(field.getName(), that.field
                             .getName());
                 }
                 return false;
             }

             private int hashVal = 0;
             private boolean computed = false;


             public int exprHashCode()
             {
                 if (computed)
                     return hashVal;
                 computed = true;
                 return hashVal = super.exprHashCode() ^ field.getName().hashCode();
             }
    }

    public AggregateExpr substitute(TupleHandle handle, Map<String, AggregateExpr> substitutes) throws ExprException
    {
        List<AggregateExpr> substitutedChildren = new ArrayList<AggregateExpr>();
        for (AggregateExpr child : getChildren())
        {
            substitutedChildren.add(child.substitute(handle, substitutes));
        }
        AggregateExpr ret = copyWithDifferentChildren(substitutedChildren);
        // The copy's string rep is fixed to the parenthesized text of the new tree. A later
        // setChild on the copy clears it again.
        if (this.needsParens)
        {
            ret.setStringRep("(" + ret.toString() + ")");
            ret.setNeedsParens(true);
        }
        return ret;
    }

    /**
     * Rewrites the children for a pivot condition, replacing the string rep of
     * simple field references with a conditional expression on the value
     * expression, and returns a copy with the rewritten children.
     */
    public AggregateExpr rewriteWithPivotCondition(AggregateExpr valueExpression, Schema tableSchema) throws ExprException
    {
        List<AggregateExpr> substitutedChildren = new ArrayList<AggregateExpr>();
        for (AggregateExpr child : getChildren())
        {
            // For a child that is a simple field reference, the inner reference's string rep is
            // replaced before the recursion. For example, a value expression "x > 1" and a column
            // "price" give "( if(x > 1) then price else null)". The change is made on a copy of the
            // inner reference, substituted into a copy of the child, so this expression is left as
            // it was.
            if(ExprUtil.getExprType(child, child, tableSchema, new ExprContext[1])==ExprUtil.ProjectionType.SIMPLE_FIELD_REFS) {
                TupleFieldRef ref = child.getInnerFieldReference();
                AggregateExpr rewrittenRef = ref.cloneAggregate(ref.getLocation());
                rewrittenRef.setStringRep(createColumnReplacementExpression(valueExpression.toString(), child.toString(), tableSchema));
                child = child.substitute(ref.getTupleHandle(), Collections.singletonMap(ref.getFieldName(), rewrittenRef));
            }
            substitutedChildren.add(child.rewriteWithPivotCondition(valueExpression, tableSchema));
        }
        return copyWithDifferentChildren(substitutedChildren);
    }

    private final String patternPivotExpressionRewrite = "( if(%s) then %s else null)";

    private String createColumnReplacementExpression(String testExpression, String columnName, Schema tableSchema)
    {
        return String.format(patternPivotExpressionRewrite, testExpression, columnName);
    }

    /**
     * Create a copy AggregateExpr of this type, with the specified {@code children}
     * replacing this expressions existing children.
     * @param children a list of child expressions.  Must be the same size as
     * the this expressions children array.
     * @return a copy of this expression with the specified children.
     * @throws ExprException
     */
    public abstract AggregateExpr copyWithDifferentChildren(
            List<AggregateExpr> children)
            throws ExprException;

    /**
     * Basically, this is copyWithDifferentChildren, but cast the return
     * type to SBExpr, instead of AggregateExpr.
     *
     * @param children List
     * @throws ExprException
     * @return SBExpr copy of this SBExpr with bound children
     */
    public SBExpr copyWithDifferentChildren2(List children) throws
            ExprException
    {
        return copyWithDifferentChildren(children);
    }

    /**
     * Binds the children to the provided context ctxt and returns a copy
     * with the bound children.
     */
    @Override
	public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException
    {
        List<AggregateExpr> bound = new ArrayList<AggregateExpr>();
        for (AggregateExpr ex : getChildren())
        {
            bound.add(ex.bindSingle(ctxt));
        }
        AggregateExpr ret = copyWithDifferentChildren(bound);
        // Every copy must be able to produce a string rep. This is checked only when assertions
        // are enabled.
        assert(ret.getStringRep() != null);
        return ret;
    }

    @Override
	public boolean isStarExpr()
    {
        return false;
    }

    /**
     * Is this AggregateExpr an AggregateFunction.
     * <b>true</b> iff this AggregateExpr is an AggregateFunction
     */
    public abstract boolean isAggregateFunction();

    /**
     * Walk the expression tree, searching for any nodes which aren't an aggregate
     * function or a simple expression (containing no aggregate functions anywhere under
     * it.) If at any time we encounter something which doesn't meet that criteria, the
     * expression is invalid.
     * @return <b>true</b> if and only if the expression tree is a valid aggregate
     * argument.
     */
    public boolean isValidAggregateArgument()
    {
        // An aggregate function at this node makes the tree invalid. A simple expression is valid
        // at once. Any other node is valid only if every child is, so an aggregate function
        // anywhere below it also makes it invalid.
        if (isAggregateFunction())
            return false;
        if (isSimpleExpr())
            return true;
        for (AggregateExpr child : getChildrenArray())
        {
            if (!child.isValidAggregateArgument())
                return false;
        }
            return true;
    }

    public boolean isSimpleExpr()
    {
        if (isSimpleExpr == null)
            isSimpleExpr = new Boolean(this.calcIsSimpleExpr());
        return isSimpleExpr.booleanValue();
    }

    /** Calculates if the expression was comprised of only simple expression types
     *  Suitable for use inside a larger windowed expression
     *  I.E. Not other agg expressions are used.
     * @return boolean true if only simple expression types.
     */
    private boolean calcIsSimpleExpr()
    {
        // Only CExpr nodes can be simple, and every descendant must be simple too. The result is
        // memoized by isSimpleExpr.
        if (!(this instanceof CExpr))
            return false;
        for (int i = 0; i < this.getChildCount(); i++)
        {
            if (! (this.getChild(i).isSimpleExpr()))
                    return false;
        }
        return true;
    }

    /********************************************************************************
     *---- Below is the alias API --------
     ********************************************************************************/

    @Override
	public final TargetedExpr unconditionallyCreateTargetedExpr(AsTarget target)
            throws ExprException
    {
        Location loc = Location.superSet(this, target);
        // The location spans both this expression and the target. Simple expressions get the
        // simple wrapper; all others get the general one.
        if (isSimpleExpr())
        {
            return new TargetedSimpleExpr(loc, this, target);
        }
        return new TargetedExpr(loc, this, target);
    }


    @Override
    public final AggregateExpr createTargetedExpr(AsTarget target)
        throws ExprException
    {
        // When this already has the requested target it is returned as is, so no extra wrapper is
        // added.
        if (target.equals(getTarget()))
            return this;
        return unconditionallyCreateTargetedExpr(target);
    }


    @Override
	public TargetedExpr createNamedExpr(LocatedString name)
    {
        try
        {
            // The ExprException is wrapped in an unchecked exception, because this method declares
            // no checked exceptions.
            return unconditionallyCreateTargetedExpr(new NamedAsTarget(name));
        }
        catch (ExprException e)
        { throw new RuntimeException(e); }
    }


    @Override
	public TargetedExpr createNamedExpr(String name)
    {
        return createNamedExpr(LocatedString.wrap(name));
    }


    @Override
    public AggregateExpr getUnwrappedVersion()
    {
        return this;
    }


    /************************************/

    /**
     * Rewrites the expression, replacing references to the original tuple handle
     * with a new tuple handle (both handle the same schema).  Also, maps any field
     * names in the original tuple handle to new field names in the new tuple
     * handle.  The stringRep of all expressions between this one and the previous
     * stage are reset.
     *
     * @param oldTupleHandle TupleHandle
     * @param newTupleHandle TupleHandle
     * @param fieldNameMap Map
     * @return AggregateExpr
     */
    public AggregateExpr rewrite(TupleHandle oldTupleHandle,
                                 TupleHandle newTupleHandle,
                                 Map<String, String> fieldNameMap)
    {
        // Each child is rewritten into the clone. setChild clears the clone's string rep, so it is
        // regenerated from the new children.
        AggregateExpr clone = cloneAggregate(getLocation());
        for (int i = 0; i < getChildCount(); i++)
        {
            AggregateExpr child = clone.getChild(i);
            AggregateExpr newChild =
                child.rewrite(oldTupleHandle, newTupleHandle, fieldNameMap);
            clone.setChild(i, newChild);
        }
        return clone;
    }

    /**
     * Rewrites the expression, replacing references to the original tuple handle
     * with the passed in new expression.  The stringRep of all expressions between
     * this one and the previous stage are reset.
     *
     * @param oldTupleHandle TupleHandle
     * @param newExpr AggregateExpr
     * @return AggregateExpr
     */
    public AggregateExpr rewrite(TupleHandle oldTupleHandle,
                                 AggregateExpr newExpr)
    {
        AggregateExpr clone = cloneAggregate(getLocation());
        for (int i = 0; i < getChildCount(); i++)
        {
            AggregateExpr child = clone.getChild(i);
            AggregateExpr newChild = child.rewrite(oldTupleHandle, newExpr);
            clone.setChild(i, newChild);
        }
        return clone;
    }

    /**
     * Rewrites the expression so that each tuple handle is replaced with a unique
     * upstream stream name.  The stringRep of all expressions
     * between this one and the previous stage are reset.
     *
     * @param op Stream
     * @param tupleHandleToStreamName Map
     * @throws TypecheckException
     * @return AggregateExpr
     */
    public AggregateExpr rewrite(Stream op,
            Map<TupleHandle, String> tupleHandleToStreamName)
    throws TypecheckException
    {
        AggregateExpr clone = cloneAggregate(getLocation());
        for (int i = 0; i < getChildCount(); i++)
        {
            AggregateExpr child = clone.getChild(i);
            AggregateExpr newChild =
                child.rewrite(op, tupleHandleToStreamName);
            clone.setChild(i, newChild);
        }
        return clone;
    }

    /*
     * My decent definition of functional:  For every invocation of the expression
     * on the EXACT same set of inputs the result will be the same.  Additionally,
     * the invocation of the expression may not change any state within the node.
     */

    /**
     * This is sort of a soft indicator as the subexpressions might have to be
     * functional aswell.
     * @return boolean true by default only if this expression is a literal.
     */
    public boolean isPurelyFunctional()
    {
        return isLiteral();
    }

    /**
     * Determines if the expression is cacheable or not.  Note that functional and
     * cacheable are disjoint but not necessarily orthogonal as there could be
     * non-functional but cacheable conditions.
     * @return true if the expression is cacheable
     */
    public boolean isCacheable()
    {
        // A node is cacheable only if every child is. The scan stops at the first null child, so
        // later children are not consulted, and a null first child leaves the result true.
        boolean isCacheable = true;

        // Stop at the first null child
        for (AggregateExpr child: children)
        {
            if (child == null)
                break;
            if (!isCacheable || !child.isCacheable())
            {
                isCacheable = false;
                break;
            }
        }
        return isCacheable;
    }

    public boolean isModuleInstanceRequired()
    {
        for (AggregateExpr ch : getChildren())
        {
            if (ch.isModuleInstanceRequired())
                return true;
        }
        return false;
    }


    public Set<TupleFieldRef> getFunctionalInputs()
    {
        // null means some node in the tree is not purely functional. A literal yields an empty
        // set. Otherwise the result is the union of the children's inputs, and a single null child
        // makes the whole result null.
        if (!isPurelyFunctional())
            return null;
        if (isLiteral())
            return Collections.emptySet();

        Set<TupleFieldRef> collect = new HashSet<TupleFieldRef>();
        for (AggregateExpr child : children)
        {
            Set<TupleFieldRef> childInputs = child.getFunctionalInputs();
            if (childInputs == null)
                return null;
            collect.addAll(childInputs);
        }
        return collect;
    }


    /**
     * @deprecated correct spelling is {@link #isStaticallyEvaluatable()}
     * @return boolean
     */
    @Deprecated
    public final boolean isStaticlyEvaluatable()
    {
        return isStaticallyEvaluatable();
    }

    public boolean isStaticallyEvaluatable()
    {
        // A literal is static whatever its children. Otherwise every child must be static and this
        // node must be purely functional; by default only literals are.
        if (isLiteral()) return true;
        for (AggregateExpr child : children)
        {
            if (!child.isStaticallyEvaluatable())
                return false;
        }

        return isPurelyFunctional();
    }


    /**
     * Indicates whether this AggregateExpr is a literal value.
     */
    public boolean isLiteral()
    {
        return false;
    }

    private static final Object NOT_CALCULATED = new Object()
    {
        @Override
        public String toString()
        {
            return "<NOT_CALCULATED>";
        }
    };

    /**
     * Holds NOT_CALCULATED until getStaticValue succeeds. It is compared by identity, so any
     * stored result, null included, counts as calculated.
     */
    private volatile Object staticValue = NOT_CALCULATED;

    /**
     * Get result of the calculation assuming isStaticallyEvaluatable().
     * @throws ExprException
     * @throws EvalException
     */
    public final Object getStaticValue() throws ExprException, EvalException
    {
        // Double-checked locking. staticValue is volatile, so this unlocked read sees either the
        // sentinel or a fully computed value. NOT_CALCULATED, not null, marks "not yet computed",
        // so a null result is cached too and not recomputed.
        Object value = staticValue;
        if (value == NOT_CALCULATED)
        {
            synchronized (this)
            {
                // Read the field again under the lock, because another thread may have stored the
                // value while this one waited.
                value = staticValue;
                if (value == NOT_CALCULATED)
                {
                    // If this throws, or the calculation below throws, the sentinel stays in place
                    // and the next call tries again.
                    if (!isStaticallyEvaluatable())
                        throw new ExprException(this, MessageFormat.format("Expression {0} is not statically evaluatable", new Object[]{getStringRep()}));
                    value = calculateCurrentValue(RuntimeEnv.DEFAULT_STATIC);
                    staticValue = value;
                }
            }
        }
        return staticValue;
    }




    public final Object getCurrentValue(RuntimeEnv env) throws EvalException, ExprException
    {
        Object ret;
        if (isStaticallyEvaluatable())
        {
            // If static evaluation fails, the value is computed again against the given env. If
            // that also fails, the first exception is rethrown, so callers see the static failure
            // and not the second one.
            try
            {
                ret = getStaticValue();
            }
            catch (Exception e)
            {
                try
                {
                    ret = calculateCurrentValue(env);
                }
                catch (Exception e2)
                { /* throw the first exception */
                    throw e;
                }
            }
        }
        else
            ret = calculateCurrentValue(env);

        return ret;
    }




    /**
     *
     * @return this should return the same result as getStaticValue() if isStaticallyEvaluatable()
     * @throws EvalException
     */
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException
    {
        try
        {
            // Each child is evaluated through getCurrentValue, so constant subtrees reuse their
            // static values. The results are passed in child order, matching var0, var1, ... in
            // the substituted text the evaluator was compiled from.
            Evaluator.Evaluable eval = getEvaluable(env);

            List<Object>subEvaluations = new ArrayList<Object>();
            for (AggregateExpr child : getChildren())
                subEvaluations.add(child.getCurrentValue(env));
            eval.calculate(subEvaluations.toArray());

            return eval.getResult();
        }
        catch (EvalException e)
        {
            // EvalException passes through unchanged. Compilation and other StreamBase errors are
            // wrapped with this expression attached.
            throw e;
        }
        catch (CompilationException e)
        {
            throw new ExprException(this, e);
        }
        catch (StreamBaseException e)
        {
            throw new ExprException(this, e);
        }
    }

    /**
     * Returns the simplified version of this expression (see
     * {@linkplain #simplifyImpl()}), computed once and cached.
     *
     * @return the simplified expression
     */
    public final AggregateExpr simplify() throws ExprException
    {
        // Cached after the first success. If simplifyImpl throws, the field stays null and the
        // next call retries.
        if (simplified == null)
            simplified = simplifyImpl();
        return simplified;
    }


    /**
     * Allows explicitly defined sub-branches of the expression to be marked
     * non-folding.
     *
     * <p>In some cases the simplification of places where AggregateExprs flow is
     * undesirable, such as simplifying elements in a comparison, such as a
     * case expression.
     *
     * @return Boolean allows the folding of literals defined as @{code this};
     * @see CValue#SUPPORTED_LITERALS for list of supported types for
     * folding
     */
    public boolean allowLiteralsFolding()
    {
        // When constant overwriting is not allowed, folding is always permitted and nothing is
        // cached. Otherwise the result is the AND over all children, computed once; a node without
        // children yields true.
        if (!CompilerProperties.getInstance().SBD.ALLOW_OVERWRITE_CONSTANTS)
            return true;

        if (allowedConstantFolding == null)
        {
            boolean allowed = true;
            for (AggregateExpr child : children)
            {
                allowed &= child.allowLiteralsFolding();
            }
            allowedConstantFolding = new Boolean(allowed);
        }

        return allowedConstantFolding.booleanValue();
    }


    protected AggregateExpr simplifyImpl() throws ExprException
    {
        // Folds to a literal only when all of these hold: the value can be computed statically,
        // the node is functional, folding is allowed for this subtree, and the result type is a
        // supported literal type.
        if (isStaticallyEvaluatable() && isPurelyFunctional() && allowLiteralsFolding()
                && CValue.SUPPORTED_LITERALS.contains(getType().getDataType()))
        {
            try
            {
                Object result = getStaticValue();
                return CValue.literal(getLocation(), result, getType());
            }
            catch (EvalException ex)
            {

                // A failed evaluation becomes a throw expression carrying the message. The error
                // then surfaces when the expression is evaluated, not while it is simplified.
                return new CStandardFunctions.ThrowFunc(getLocation(), getType(), CValue.literal(
                        ex.getMessage()
                ));
            }
        }
        else
        {
            // When this node cannot be folded, its children are simplified and the node is
            // rebuilt, so folded children appear as literals in the copy.
            List<AggregateExpr> simplifiedChildren = new ArrayList<AggregateExpr>();
            for (AggregateExpr child : children)
            {
                simplifiedChildren.add(child.simplify());
            }
            return copyWithDifferentChildren(simplifiedChildren);

        }
    }

    protected static final String internalExpressionNoThrowRep
            = "<internally-generated expression; insufficient information present to stringify>";

    static private int hitCount = 0;
    static private int totalCount = 0;


    static private Map<String, Integer> cacheCount;

    /**
     * cacheCount is allocated only when reporting is enabled as the class loads.
     * getCacheHitBreakdown needs it non-null.
     */
    static
    {
        if (CompilerProperties.getInstance().APPGEN.REPORT_EVALUATOR_CACHE_HIT)
        {
            cacheCount = new HashMap<String, Integer>(100);
        }
        else
        {
            cacheCount = null;
        }
    }

    public static String getCacheHit()
    {
        return hitCount + " / " + totalCount + " (cache-hit / total-evaluations)";
    }

    public static String getCacheHitBreakdown()
    {
        StringBuilder bd = new StringBuilder();
        // Entries are ordered by ascending hit count. Counts are never negative, so the
        // subtraction in compare cannot overflow.
        TreeSet<Map.Entry<String, Integer>> sorted = new TreeSet<Map.Entry<String, Integer>>(
                new Comparator<Map.Entry<String, Integer>>()
                {
                    public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2)
                    {
                        int diff = ((o1.getValue()).intValue() - (o2.getValue()).intValue());
                        // break ties by key so entries with equal counts are all kept
                        return diff != 0 ? diff : o1.getKey().compareTo(o2.getKey());
                    }
                });
        synchronized (AggregateExpr.class) { sorted.addAll(cacheCount.entrySet()); }
        for (Map.Entry<String, Integer> entry : sorted)
        {
            bd.append('[').append(entry.getValue()).append(']')
              .append(" hits for [").append(entry.getKey()).append("]\n");
        }
        return bd.toString();
    }

    @SuppressWarnings({ "serial", "unchecked", "rawtypes" })
    private static final ThreadLocal<Map<String,Evaluator.Holder>> evaluators = new ThreadLocal<Map<String,Evaluator.Holder>>()
    {
        // Each thread gets its own map, so compiled holders are never shared between threads. The
        // per-thread map is also synchronized.
        @Override
        protected synchronized Map<String, Evaluator.Holder> initialValue() {
            return Collections.synchronizedMap(new HashMap<String, Evaluator.Holder>());
        }
    };

    /**
     * Returns an evaluable for this node. The holder is reused from this thread's map when the key
     * matches. A holder is stored only after it compiles without error, so a failed compilation is
     * tried again on the next call.
     */
    private Evaluator.Evaluable getEvaluable(RuntimeEnv env) throws ExprException
    {
        // The counters change only when cache-hit reporting is on. cacheCount is non-null only in
        // that case, as set up in the static block.
        if (CompilerProperties.getInstance().APPGEN.REPORT_EVALUATOR_CACHE_HIT)
        {
            synchronized (AggregateExpr.class) { totalCount++; }
        }
        String key = getEvaluatorKey();
        if (getEvaluators().containsKey(key))
        {
            if (CompilerProperties.getInstance().APPGEN.REPORT_EVALUATOR_CACHE_HIT)
            {
                synchronized (AggregateExpr.class)
                {
                    hitCount++;
                    Integer oldCount = cacheCount.get(key);
                    if (oldCount == null)
                        oldCount = 0;
                    oldCount++;
                    cacheCount.put(key, oldCount);
                }
            }
            return getEvaluators().get(key).createEvaluable(env);
        }

        CType[] childTypes = CUtil.toCTypes(getChildren());
        // Copy dynamic variables and constants from the passthrough context, if any
        ExprContext passthroughCtxt = env.getPassThroughExprCtxt();
        ExprContext toUse = new ExprContext(env.getTypecheckEnv());
        if (passthroughCtxt != null)
        {
            toUse.copyDynamicVariables(passthroughCtxt);
            toUse.copyConstants(passthroughCtxt);
        }

        Evaluator.Holder holder = Evaluator.prepareSimple(getSubstitutedVersion(), toUse, childTypes);
        try
        {
            Evaluator.compileHolders(new Evaluator.Holder[] { holder }, env.getTypecheckEnv().getClassLoader());
            // Compilation errors are recorded on the holder rather than thrown, so they are
            // rethrown here to reach the handlers below.
            if (holder.getThrowable() != null)
                throw holder.getThrowable();
            getEvaluators().put(key, holder);
            return holder.createEvaluable(env);
        }
        catch (ExprException e)
        {
            // This clause must stay before the Throwable clause, so an ExprException propagates
            // without being wrapped again.
            throw e;
        }
        catch (CompilationException e)
        {
            throw new ExprException(this, e);
        }
        catch (Throwable e)
        {
            // Any other throwable is passed through DtmUtils.checkForTransactionException before
            // being wrapped with this expression.
            e = DtmUtils.checkForTransactionException(e);
            throw new ExprException(this, e);
        }
    }



    /**
     * Prints this expression with each child replaced by a field reference named var0, var1, ...
     * of that child's type. Nodes that differ only in their child subtrees then print the same
     * text and can share one compiled holder. The text is cached after the first call.
     */
    private String getSubstitutedVersion() throws ExprException
    {
        if (substitutedVersion == null)
        {
            TupleHandle fake = new TupleHandle("AggregateSubstitution");
            List<AggregateExpr> vars = new ArrayList<AggregateExpr>();


            int i = 0;
            for (AggregateExpr child : getChildren())
            {
                // One variable per child, numbered by position, so var0 receives the first value
                // in the array built by calculateCurrentValue.
                vars.add(new TupleFieldRef(child.getType(), fake, "var" + i));
                i++;
            }
            substitutedVersion = copyWithDifferentChildren(vars).getStringRep();
        }
        return substitutedVersion;
    }


    /**
     * The key is the node text, then " --- ", then each child's complete type followed by ", "
     * ("null, " when a child has no complete type). For two children the key reads "<text> ---
     * <type0>, <type1>, ". Child types are part of the key, so the same text with different child
     * types gets its own holder.
     */
    private String getEvaluatorKey() throws ExprException
    {
        List<CompleteDataType> types = new ArrayList<CompleteDataType>();
        for (AggregateExpr child : getChildren())
        {
            types.add(child.getType().createCompleteDataType());
        }

        StringBuilder ret = new StringBuilder();

        // Simple expressions are keyed on their full text. Other nodes are keyed on the
        // substituted text.
        ret.append(this.isSimpleExpr()?toString():getSubstitutedVersion()).append(" --- ");

        for(CompleteDataType type: types)
        {
            if (type!=null)
                ret.append(type.toHumanString()).append(", ");
            else
                ret.append("null, ");
        }

        return ret.toString();
    }


    private PortableItem source;

    /**
     * The source is the BoundPortableItem responsable for
     * the creation of this expression.
     * @param item
     */
    public void setSource(PortableItem item)
    {
        // source may be set only once. A second call trips the assertion when assertions are
        // enabled.
        assert (source == null);
        source = item;
    }

    public void markUsed(ExprUsageCollector collector)
    {
        // Does nothing when no source was recorded.
        if (source != null)
            source.markUsed();
    }

    public SBExpr refactor(RefactorContext refactorCtxt)
    {
        return this;
    }

    /**
     * Returns the precedence of this expression, which is used to later determine
     * when parens should be put around our children in certain situations.  A
     * precedence of Double.MAX_VALUE indicates an operator that can be at any
     * precedence since its precedence handling is done via a set of special rules
     * (e.g. CASE or prefix function expressions).  A precedence of -1 indicates
     * an atom such as a literal or column reference (the precedence of all
     * functions is equal--it matters more if their arguments are atoms vs. complex
     * expressions such as binary statements).
     * @return the precedence number
     */
    public double getPrecedence()
    {
        return Double.MAX_VALUE;
    }

    /**
     * This method can be overridden by an expression, if its children have to
     * be of a certain precedence for the printed expression to be understood with
     * the correct meaning.  For example, if we represent the power operator as
     * a^b, and because a^b^c is ambiguous, we may want (a^b)^c and a^(b^c) to be
     * printed differently, thereby requiring parens on the left but not the right.
     * In this case, this method could return a number just slightly larger than
     * the precedence of the power expression (maybe 402.3).  If the left side
     * of the power expression has a precedence less than 402.3 it will include
     * parens around it, but if the right side has the same precedence number it
     * will not.
     * @param childNum the index of the child
     * @return the requested precedence
     */
    public double getPrecedenceRequiredForChild(int childNum)
    {
        return 0;
    }

    public boolean exprEquals(TypedExpr o)
    {
        // The classes must match exactly. Children are then compared pairwise, in order, with
        // isExprEquivalent.
        if (getClass() != o.getClass())
            return false;
        if (o instanceof AggregateExpr)
        {
            AggregateExpr that = (AggregateExpr)o;
            boolean ret = children.length == that.children.length
                    && super.exprEquals(o);
            for (int i = 0; ret && i < children.length; i++)
            {
                AggregateExpr child = children[i];
                if (!child.isExprEquivalent(that.children[i]))
                    ret = false;
            }
            return ret;
        }
        return false;
    }


    private int hashVal = 0;
    private boolean computed = false;


    /**
     * The hash is the class hash XORed with each child's hash. It ignores child order, and two
     * children with equal hashes cancel out. exprEquals still compares children in order, so equal
     * hashes alone never mean equal expressions. The hash is cached after the first call.
     */
    public int exprHashCode()
    {
        if (computed)
            return hashVal;
        int i = getClass().hashCode();
        for (AggregateExpr c : children)
            i ^= c.exprHashCode();
        computed = true;
        return hashVal = i;
    }


}
