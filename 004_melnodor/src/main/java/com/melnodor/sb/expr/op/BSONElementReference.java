/*
 * Indexes into a BSON value held as a blob, written list[index], and yields the selected element
 * as a blob. The generated code calls a BSONUtil lookup chosen by the index type at generation
 * time: by position for INT or LONG, by field name for STRING, or with a blob index for BLOB. Any
 * other index type fails while the code is being generated, not when it runs.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.runtime.BSONUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

public class BSONElementReference extends CExpr {

    public BSONElementReference(final LocatedItem loc,
            final AggregateExpr list, final AggregateExpr index) {
        super(loc, CType.BLOB, list, index);
    }

    @Override
    protected CValue calculateImpl(final GenerationContext genCtxt) {
        final CG.Expr lst = getChild(0).calculate(genCtxt).toExternalExpression(
                genCtxt);
        final CValue index = getChild(1).calculate(genCtxt);
        final CG.Expr rawResult;

        // The choice depends on the static type of the index, so a given expression always calls
        // the same lookup.
        switch (index.getType().getDataType()) {
            case INT:
            case LONG:
                // A LONG index is narrowed by the int cast, so a value outside the int range keeps
                // only its low 32 bits.
                rawResult = new CG.StaticMethodCall(BSONUtil.class,
                        "indexFieldByPosition", lst, index
                                .toExternalExpression(genCtxt).cast(int.class));
                break;

            case STRING:
                rawResult = new CG.StaticMethodCall(BSONUtil.class,
                        "indexFieldByName", lst, index
                                .toExternalExpression(genCtxt));
                break;

            case BLOB:
                rawResult = new CG.StaticMethodCall(BSONUtil.class,
                        "indexFieldByBSON", lst, index
                                .toExternalExpression(genCtxt));
                break;

            default:
                throw new RuntimeException("Unexpected index type for BSON index");
        }

        // The result is declared as a BLOB variable in the current generation context, and the
        // lookup result is assigned to it.
        final CVarDecl result = new CVarDecl(CType.BLOB);
        
        result.add(genCtxt);
        result.assign(genCtxt, 0, rawResult);
        return result;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    protected String getStringRepImpl() {
        return getChild(0).getStringRep() + "[" + getChild(1).getStringRep()
                + "]";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        // Rebuilds the expression with both new children, keeping the original location.
        return new BSONElementReference(getLocation(), children.get(0), children.get(1));
    }

}
