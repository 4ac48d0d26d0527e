/*
 * Wraps one bound aggregate expression and gives it an AS target, which supplies its name and is
 * asked to validate the child as soon as the wrapper is built. The first three constructors only
 * turn their arguments into the four-argument form: a derived location, a plain string or a
 * located string. Equality and hashing add the target to the superclass's, and the string form and
 * precedence depend on whether the child already has an equal target. Copies keep the stored
 * location and target and swap only the child.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.List;
import java.util.Map;

/**
 * Inherit from this class to provide a single-child wrapper for another {@link CExpr},
 * giving it a user-given name. The target validates the given expression on construction.
 */
public class TargetedExpr extends WrappedCExpr {

	/**
	 * Never null, as the full constructor asserts; it supplies the name, the explicit-naming flag
	 * and the alias printed after AS.
	 */
	private final AsTarget target;
	
	public TargetedExpr(AggregateExpr child, AsTarget name) throws ExprException {
	    // The location is the span covering both the child and the target.
	    this(Location.superSet(child, name), child, name);
	}

	public TargetedExpr(LocatedItem loc, AggregateExpr child, String name) throws ExprException{
	    // A bare name gets the expression's own location and then becomes a named target in the
	    // next constructor.
	    this(loc, child, LocatedString.wrap(name, loc));
	}
	   
   public TargetedExpr(LocatedItem loc, AggregateExpr child, LocatedString name) throws ExprException{
       // Every plain name becomes a NamedAsTarget, so callers holding only a name never build a
       // target themselves.
       this(loc, child, new NamedAsTarget(name));
   }

	public TargetedExpr(LocatedItem loc, AggregateExpr child, AsTarget target) throws ExprException {
	   super(loc, child);
	   assert target != null;
	   this.target = target;
	   // Runs after the field is set; if the target rejects the child, the ExprException leaves
	   // the constructor and no wrapper is returned.
	   target.validateExpression(child);
	}
	   
	@Override
	public boolean exprEquals(TypedExpr o) {
	   if (o instanceof TargetedExpr) {
	      TargetedExpr that = (TargetedExpr) o;
          // Needs both the superclass equality and an equal target, so the same child under two
          // different names compares unequal.
          return super.exprEquals(o) && Util.equals(target, that.target);
	   } else return false;
	}
	
   /**
    * Cache for exprHashCode; the separate computed flag lets a hash that happens to be 0 still
    * count as cached.
    */
   private int hashVal = 0;
   private boolean computed = false;
	/** Combine the child's hash code with the target's, caching the result. */
	@Override
	public int exprHashCode() {
	  // Once computed, the value is never recomputed for the life of this object.
	  if (computed) {
	    return hashVal;
	  }
	  computed = true;
          return hashVal = super.exprHashCode() ^ target.hashCode();
	}

	@Override
   protected String getStringRepImpl() {
       AggregateExpr child = this.getOnlyChild();
       AsTarget childTarget = child.getTarget();
       // An equal target on the child would make the AS clause repeat its name, so the child's own
       // text is used; e.g. a child printing x with target x prints x, while target y prints x AS
       // y, with y passed through createFieldAlias.
       if (target.equals(childTarget)) {
           return child.getStringRep();           
       } else {
           String strRHS = ExprUtil.createFieldAlias(target.toHumanString());
           return new StringBuilder(child.getStringRep())
               .append(" AS ")
               .append(strRHS).toString();
       }
	}

   @Override
	public double getPrecedence() {
       AggregateExpr child = getOnlyChild();
       AsTarget childTarget = child.getTarget();
       // An alias that adds no text ranks as tightly bound as possible; a printed AS clause gets
       // the fixed value 10.0.
       if (target.equals(childTarget)) return Double.MAX_VALUE;
       else {
           return 10.0;
       }
	}

	@Override
    public double getPrecedenceRequiredForChild(int childNum) {
	    // The only child is held to this node's own precedence, so the requirement drops to 10.0
	    // only when an AS clause is printed.
	    return getPrecedence();
	}

   @Override
   public boolean isExplicitlyNamed() {
       return target.isExplicitlyNamed();
   }

   @Override
   public LocatedString getName() {
       // The name comes from the target's leaf name, not from the child.
       return target.getLeafName();
   }
   
   /** Return the target for this expression */
   @Override
   public AsTarget getTarget() {
       return target;
   }

	@Override
	public String getNameString() {
		return getName().getString();
	}

	/**
	 * Goes through the full constructor, so the target validates the new child again.
	 */
	protected TargetedExpr copyWithDifferentChildren(AggregateExpr child) throws ExprException {
		return new TargetedExpr(getLocation(), child, target);
	}

    @Override
    public TargetedExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Only the first element is used, since this wrapper has a single child.
        return new TargetedExpr(getLocation(), children.get(0), target);
    }
	
   @Override
   public TargetedExpr rewrite(
         TupleHandle origTupleHandle, 
         TupleHandle newTupleHandle,
         Map<String, String> fieldNameMap) {
      // Narrows the superclass result so callers keep the TargetedExpr type; the same holds for
      // the two overloads below.
      return (TargetedExpr)super.rewrite(origTupleHandle, newTupleHandle, fieldNameMap);
   }

   @Override
   public TargetedExpr rewrite(TupleHandle origTupleHandle, AggregateExpr newExpr) {
      return (TargetedExpr)super.rewrite(origTupleHandle, newExpr);
   }
   
   @Override
   public TargetedExpr rewrite(Stream stream, Map<TupleHandle, String> tupleHandleToStreamName) throws TypecheckException {
      return (TargetedExpr)super.rewrite(stream, tupleHandleToStreamName);
   }

}
