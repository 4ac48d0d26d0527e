/*
 * Generates code for dotproduct over numeric lists. calcReturnElementType, used by both score and
 * instantiate, combines the element types of all list arguments into one primitive numeric type
 * and skips null-typed arguments. The emitted code runs in two passes. The first evaluates each
 * argument, sets a null flag if the argument or any element scanned is null, and tracks the
 * longest list length. Unless the flag is set, the second pass loops up to that length, multiplies
 * the elements at each index across the lists long enough to have one, and sums those products.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@code dotproduct}.
 */
public class ListDotProductOp extends COp {

    public ListDotProductOp() {
    }

    public static final String NAME = "dotproduct";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // Relies on score having accepted these arguments, in which case calcReturnElementType
        // returns a CPrimitiveType.
        final CPrimitiveType retType = (CPrimitiveType) calcReturnElementType(args);

        return new CopBasedCExpr(loc, ctxt, retType, args) {

            @Override
            public boolean isPurelyFunctional() {
                return true;
            }
            
            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                final CVarDecl res = new CVarDecl(getLocation(), retType, genCtxt);
                
                // Runtime flag that is ORed with every argument's and every scanned element's null
                // expression; once true, the result goes through the null case.
                final CG.VarDecl nullValue = new CG.VarDecl(boolean.class, null, CG.literal(false));
                genCtxt.add(nullValue);
                
                // Runtime length of the longest list seen; the product loop runs this many times.
                final CG.VarDecl maxLen = new CG.VarDecl(int.class, null, CG.literal(0));
                genCtxt.add(maxLen);
                
                final List<CValue> children = new ArrayList<CValue>(getChildCount());
                for(AggregateExpr child: getChildrenArray()) {
                    final CValue childVal = child.calculate(genCtxt);
                    children.add(childVal);
                    
                    genCtxt.add(nullValue.assign(CG.Op.OR(nullValue, childVal.nullExpr())));
                    if(childVal.getType().isList()) {
                        CListType childType = (CListType)childVal.getType();
                        /*
                         * if(!nullValue) { 
                         *   maxLen = MATHMAX(maxLen, <childLength>); 
                         *   for(int i = 0; i < <childLength>; i++) { 
                         *     nullValue = OR(nullValue, <childVal.elementValue(i)>.nullExpr())
                         *   }
                         * }
                         */
                        final CG.If nullCheck = new CG.If();
                        genCtxt.add(nullCheck);
                        // Length and elements of a list are read only while no null has been seen
                        // so far at runtime.
                        final CG.Block nonNullBlock = nullCheck.addCondition(CG.Op.NOT(nullValue));
                        final CG.VarDecl childLen = childType.createLengthInElementsDecl(childVal, nonNullBlock);
                        nonNullBlock.add(maxLen.assign(CG.Op.MATHMAX(maxLen, childLen)));
                        final CG.VarDecl index = new CG.VarDecl(int.class, null, CG.literal(0));
                        nonNullBlock.add(index);
                        final CG.For elementLoop = CListType.createElementLoop(index, childLen, nonNullBlock);
                        final CValue elementValue = childType.getElementValue(childVal, index);
                        // A single null element anywhere makes the whole result take the null
                        // path.
                        elementLoop.add(nullValue.assign(CG.Op.OR(nullValue, elementValue.nullExpr())));
                    }
                }
                
                // Everything after this is emitted only for the case where no argument or element
                // was null.
                final GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, nullValue, res);
                
                final CG.VarDecl total = new CG.VarDecl(retType.getComponentType(0), null, CG.literal(0));
                nonNullCtxt.add(total);
                
                final CG.VarDecl index = new CG.VarDecl(int.class, null, CG.literal(0));
                nonNullCtxt.add(index);
                final CG.For loop = CListType.createElementLoop(index, maxLen, nonNullCtxt);
                // Reset to 1 at each index, so an index missing from a shorter list acts as a
                // factor of 1: [1,2,3] and [4,5] give 1*4 + 2*5 + 3 = 17.
                final CG.VarDecl partProduct = new CG.VarDecl(retType.getComponentType(0), null, CG.literal(1));
                loop.add(partProduct);
                
                for(CValue v: children) {
                    if(v.getType().isList()) {
                        //partProduct *= <v>.elementValue(index); 
                        final CListType vtype = (CListType) v.getType();
                        final CG.If boundsCheck = new CG.If();
                        loop.add(boundsCheck);
                        // An index at or past this list's length skips the multiplication and
                        // leaves partProduct unchanged.
                        final CG.Block inBoundsBlock = boundsCheck.addCondition(CG.Op.LT(index, vtype.getLength(v)));
                        inBoundsBlock.add(partProduct.assign(CG.Op.MULTIPLY(partProduct, vtype.getElementValue(v, index).componentRef(0))));
                    }
                }
                
                // total = <total> + <partProduct>
                loop.add(new CG.Op.PlusAssign(total, partProduct));
                
                // The sum is stored with a false null flag, since this context only runs when
                // nothing was null.
                retType.assignValue(nonNullCtxt, res, total, CG.literal(false));
                return res;
            }

        };
    }
    
    /**
     * @param args argument types
     * @return return element type or null if no math operation can be performed on these types
     */
    private static CType calcReturnElementType(TypedExpr[] args) {
        // Stays null until the first list argument is seen.
        CType returnElementType = null;
        for (TypedExpr t: args) {
            CType type = t.getType();
            if (type.isList()) {
                CType elementType = ((CListType)type).getElementType();
                if (returnElementType == null) {
                    returnElementType = elementType;
                } else {
                    // Each further list widens the running type to a common super type of the two.
                    returnElementType = Coercer.findSuperType(returnElementType, elementType);
                }
                // Checked after each merge, so the first non-numeric element type ends the search.
                if (!returnElementType.isNumeric()) {
                    return null;
                }
            } else if (type instanceof CNullType) {
                // Do nothing.
            } else {
                // Any argument that is neither a list nor null-typed makes the operation
                // inapplicable.
                return null;
            }
        }
        // This also rejects calls with no list arguments at all, since returnElementType is still
        // null then.
        if (!(returnElementType instanceof CPrimitiveType)) {
            return null;
        }
        return returnElementType;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // At least two arguments are required; otherwise the call scores 0 exactly when a return
        // element type can be found.
        if(args.length < 2) {
            return Long.MAX_VALUE;
        }
        final CType returnElementType = calcReturnElementType(args);
        return returnElementType == null ? Long.MAX_VALUE : 0;
    }

}
