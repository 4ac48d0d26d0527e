package com.melnodor.sb.expr;

import com.melnodor.sb.expr.op.BSONMemberReference;
import com.melnodor.sb.expr.type.CBlobType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A reference to the inside of a SBTuple or CTuple
 */
public class BoundMemberReference extends CExpr
{
    private LocatedString name;

    /**
     * The source type must be a CTupleType that has this field, or the cast or member lookup
     * fails; validateAndCreate checks both.
     */
    public BoundMemberReference(Location loc, AggregateExpr src, LocatedString name)
    {
        super(loc, ((CTupleType)src.getType()).getMemberType(name.getString()), src);
        this.name = name;
    }
           
    @Override
    public boolean isPurelyFunctional()
    {
        return true;
    }

    @Override
    public boolean isCacheable()
    {
        return true;
    }

    @Override
    protected String getStringRepImpl()
    {
        String qualifierRep = printChild(0);
        // An empty qualifier prints just the field name with no leading dot.
        if (Util.isEmpty(qualifierRep))
            return name.getString();
        else 
            return Util.inputSpecialCase(qualifierRep) + '.' + ExprUtil.handleExoticIdentifier(name.getString());
    }

	@Override
	public double getPrecedence()
	{
        return 110.0;
    }

    @Override
    public double getPrecedenceRequiredForChild(int childNum)
    {
        // don't need parens around anything
        return 110.0;
    }

    public static CExpr validateAndCreate(AggregateExpr src, LocatedString name)
        throws ExprException
    {
        // For a blob source the field name becomes a string literal of a BSON lookup, located over
        // both the source and the name.
        if (src.getType() instanceof CBlobType)
        {
            return new BSONMemberReference(Location.superSet(src, name), src, new CStringValue(name.getLocation(), name.getString()));
        }
        if (!(src.getType() instanceof CTupleType))
        {
            throw new ExprException(src.getLocation(), Msg.format(
                					"Expression ''{0}'' is not of type tuple, cannot retrieve sub-field named {1}",
                					Util.inputSpecialCase(src.getStringRep()), name));
        }
        
        CTupleType s = (CTupleType) src.getType();
        // The error lists every valid field name, to help the user correct a misspelling.
        if (!s.hasField(name.getString()))
        {
            throw new ExprException(name.getLocation(), Msg.format(
                "{0} has no sub-field named {1}, valid fields: {2}", 
                new Object[] { Util.inputSpecialCase(src.getStringRep()),
                               name,
                               Arrays.asList(s.getSchema().getFieldNames()) }));
        }
        
        // The tuple type builds the node, so the result need not be a BoundMemberReference.
        return s.createMemberExpr(name, src);
    }

    public LocatedString getName()
    {
        return name;
    }
    
    /**
     * If nothing of the type is found on this node, the search falls back to the sub-expression
     * that getSubExpr builds.
     */
    public <T extends AggregateExpr> List<T> subExprsOfType(Class<T> typ)
    {
        List<T> candidate = super.subExprsOfType(typ);
        if (Util.isEmpty(candidate)) // try it on the subexpr
            return getSubExpr().subExprsOfType(typ);
        else
            return candidate;
    }
    
    /**
     * Provide an external reference to the member we are pointing at.  Used, for example, by
     * AsTarget to figure out how to alias thing.  If the TupleFieldRef we get back is null, that
     * means that this is value is complicated and cannot be easily described with a simple field reference.
     */
    public TupleFieldRef getInnerFieldReference()
    {
        return getSubExpr().getInnerFieldReference();
    }

    /**
     * This returns the internal expression that this BoundMemberReference points to.
     */
    public AggregateExpr getSubExpr()
    {
        // we are a view into a tuple AggregateExpr that is somewhere
        // inside the upstream expression.  To try that here we need to
        // create a new AggregateExpr that has this member and a copy of
        // the parent expr as children.

        CTupleType pt = getParentType();
        // A new expression is built on each call; nothing is cached.
        return getOnlyChild().createSubTupleExpr(pt.getField(name.getString()));
    }

    private CTupleType getParentType()
    {
        return (CTupleType) getOnlyChild().getType();
    }
        
    @Override
    protected CValue calculateImpl(GenerationContext genCtxt)
    {
        // always descend to the bottom of a partial tuple to see if it
        // has the field that we are looking for.
        AggregateExpr unwrappedParent = getOnlyChild().getUnwrappedVersion();
    
        // A partial tuple yields the member directly; any other parent is computed whole and then
        // the member is taken from it.
        if (unwrappedParent instanceof TargetListBindingQualifierTracker.PartialTupleExpr)
            return ((TargetListBindingQualifierTracker.PartialTupleExpr)unwrappedParent).getMemberValue(genCtxt, name.getString());
        else {
            // calculateImpl is called directly on the unwrapped parent, not calculate.
            CValue parent = unwrappedParent.calculateImpl(genCtxt);
            return getParentType().getMemberValue(parent, name.getString());
        }
    }

    @Override
    public AggregateExpr substitute(TupleHandle handle, Map<String, AggregateExpr> substitutes) throws ExprException
    {
        // Replacement is keyed by this node's printed form, so equal text means equal target.
        if (substitutes.containsKey(getStringRep())) {
            AggregateExpr ret = substitutes.get(getStringRep());
            if (needsParens() && !ret.needsParens()) {
                // The substitute from the map is changed in place, once, so later lookups of the same
                // key get the parenthesized form.
                ret.setNeedsParens(true);
                ret.setStringRep("(" + ret.getStringRep() + ")");
            }
            return ret;
        } else {
            return super.substitute(handle, substitutes);
        }
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException
    {
        // careful, if you are going to copy this around, you have to know that you are now bound, and can't
        // be restringified by name anymore.
        return new BoundMemberReference(getLocation(), children.get(0), name);
    }

    @Override
    protected TypedExpr getEquivalentExpr()
    {
        // if you are, for just doing comparisons and what-not, consider yourself to be this
        return getSubExpr();
    }
    
    @Override
    public boolean exprEquals(TypedExpr o)
    {
        if (o instanceof BoundMemberReference)
        {
            BoundMemberReference that = (BoundMemberReference)o;
            // Equal only when the field names match and the base equality holds too.
            return Util.equals(name, that.name) && super.exprEquals(o);
        }
        else
            return false;
    }

    @Override
    public int exprHashCode()
    {
        // The name hash is mixed in so references to different fields of one source tend to hash
        // apart.
        return name.hashCode() ^ super.exprHashCode();
    }
}
