/*
 * Generates code that throws an UnderflowException carrying a message child when evaluated. Its
 * declared result type can come from a second child, an explicit type, or NULL, so the call can
 * stand in any branch of an aggregate expression; the null value it returns only satisfies the
 * type.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.qt.runtime.UnderflowException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * A call to _throwunderflow(message) throws an UnderflowException with the given message.
 *
 */
public class ThrowUnderflow extends CStandardFunctions.ThrowFunc {

    /** The canonical name of this function */
    public static final String NAME = "_" + "throwunderflow";

    /**
     * The result type is the second child's type. For example, the decrement expressions pass the
     * state as the second argument, so the throw types as the state tuple.
     */
    public ThrowUnderflow(Location loc, AggregateExpr msg, AggregateExpr toTypeExpr) {
        super(loc, makeType(toTypeExpr), msg, toTypeExpr);
    }

    public ThrowUnderflow(Location loc, AggregateExpr child) {
        super(loc, CType.NULL, child);
    }

    private static CType makeType(AggregateExpr toType) {
        return toType.getType();
    }

    /**
     * Used by promoteType and single-child copies to keep a chosen result type.
     */
    public ThrowUnderflow(Location loc, CType toType, AggregateExpr child) {
        super(loc, toType, child);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CG.Expr argExpr = getOnlyChild().calculate(genCtxt).toExternalExpression(genCtxt);
        // The throw is emitted inside a constant-true if block, and endIf then returns to the
        // enclosing block.
        genCtxt = genCtxt.startIf(CG.literal(true));
        genCtxt.add(new CG.Throw(UnderflowException.class, CG.Null, argExpr));
        genCtxt = genCtxt.endIf();
        // unreachable
        return getType().createNullValue();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Two children keep the two-argument form, which takes its type again from the second
        // child. Otherwise the current type is kept and only the message child is used.
        if (children.size() == 2) {
            return new ThrowUnderflow(getLocation(), children.get(0), children.get(1));
        }
        return new ThrowUnderflow(getLocation(), getType(), children.get(0));
    }

    @Override
    public AggregateExpr promoteType(Location loc, CType toType, AggregateExpr child) {
        return new ThrowUnderflow(loc, toType, child);
    }

}
