package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;

/**
 * The Coercer class is a collection of static utility functions to make coercion
 * testing easier.
 */
public final class Coercer {
    private Coercer() {
    }

    /**
     * Determine the supertype for a set of types.
     * 
     * @param types The given types for which a super type is to be
     *            determined.
     * @return The supertype, or null if there are no types.
     */
    public static CType findSuperType(CType... types) {
        // An empty array returns null. Once any element is null the result stays null, because the
        // pairwise overload returns null for a null argument.
        CType res = null;
        if (types.length > 0)
            res = types[0];
        for (CType t : types)
            res = findSuperType(res, t);
        return res;
    }

    /**
     * Determine the supertype for a set of expressions.
     * 
     * @param exprs The given expressions for which a super type is to be
     *            determined.
     * @return The supertype.
     */
    public static CType findSuperType(TypedExpr... exprs) {
        return findSuperType(CUtil.toCTypes(exprs));
    }

    /**
     * Finds the type that can be assigned from both given types, falling back to
     * the supertype of their complete data types.
     * 
     * @param t1
     * @param t2
     * @return the supertype, or null if either type is null
     */
    public static CType findSuperType(CType t1, CType t2) {
        if (t1 == null || t2 == null)
            return null;
        // t1 is checked first, so when each type can assign from the other, t1 is returned.
        if (t1.canAssignFrom(t2))
            return t1;
        if (t2.canAssignFrom(t1))
            return t2;
        // Reached only when neither type assigns from the other.
        return CUtil.toCType(CompleteDataType.findSuperType(t1.createCompleteDataType(), t2.createCompleteDataType()));
    }

    /**
     * a looser <code>findSuperType</code> method, based on whether one type
     * can be coerced into the other.
     * 
     * @param t1
     * @param t2
     * @return the supertype, or null if either type is null
     */
    public static CType findLooseSuperType(CType t1, CType t2) {
        if (t1 == null || t2 == null)
            return null;
        // Same order as findSuperType: t1 wins when t2 can be coerced into it, even if the reverse
        // also holds.
        if (canCoerce(t2, t1))
            return t1;
        if (canCoerce(t1, t2))
            return t2;
        return CUtil.toCType(CompleteDataType.findSuperType(t1.createCompleteDataType(), t2.createCompleteDataType()));
    }

    /**
     * Rate the supplied coercion, returning Long.MAX_VALUE
     * if the coercion is illegal. Uses the rating mechanism of the CompleteDataType
     * class when the source type has one.
     *
     * @see com.melnodor.sb.CompleteDataType#rateCoercion(com.melnodor.sb.CompleteDataType,
     *           com.melnodor.sb.CompleteDataType)
     * 
     * @param from
     * @param to
     * @return the rating
     */
    public static long rateCoercion(CType from, CType to) {
        // Types with no CompleteDataType rate the coercion themselves; all others use the
        // CompleteDataType rating.
        if (from.createCompleteDataType() == null)
            return from.rateCoercion(to);
        return CompleteDataType.rateCoercion(from.createCompleteDataType(), to.createCompleteDataType());
    }

    /**
     * Whether a coercion between two types is legal.
     * 
     * @see #rateCoercion
     * @param from
     * @param to
     * @return whether the coercion can happen.
     */
    public static boolean canCoerce(CType from, CType to) {
        return canCoerce(rateCoercion(from, to));
    }

    /**
     * Boolean for whether this rated coercion is legal.
     * 
     * @param coercionRating
     * @return legal
     */
    public static boolean canCoerce(long coercionRating) {
        // Long.MAX_VALUE is the rating for an illegal coercion; any smaller rating is legal.
        return coercionRating < Long.MAX_VALUE;
    }

    /**
     * Creates a coerced [promoted] version of the input.
     * 
     * @param from the expression to coerce
     * @param to the type to coerce to
     * @return the promoted version of the input
     */
    public static CExpr coerce(CExpr from, CType to) {
        // The promoted result must itself be a CExpr, or this cast throws ClassCastException.
        return (CExpr) (coerce((AggregateExpr) from, to));
    }
    
    public static AggregateExpr coerce(AggregateExpr from, CType to) {
        return from.getType().promoteTo(from, to);
    }
}
