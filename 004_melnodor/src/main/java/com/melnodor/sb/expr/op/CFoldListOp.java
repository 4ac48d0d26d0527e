/*
 * Implements a fold over one or more lists walked in step. The arguments are a function, an
 * initial accumulator and then the lists. Each loop step calls the function with the accumulator
 * followed by the current element of every list and stores the result back into the accumulator.
 * foldleft chooses between the default counter loop and the startForCounter variant called with
 * false. score checks the function against two expected signatures: first with the accumulator
 * typed as the initial value, then with it typed as the function's own return type.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

public class CFoldListOp extends CFunctionOp
{
    private class CFoldListExpr extends AbstractAggregateExprs.InstanceNamedCFunction
    {       
        public CFoldListExpr(Location loc, CType retType, AggregateExpr[] args)
        {
            super(CFoldListOp.this.getFunctionName(), loc, retType, args);
        }
        
        @Override
        public boolean isPurelyFunctional() 
        {
            return true;
        }
        
        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) 
        {
            // Starts at -1 and is filled in by CAnyListOp.genCheckListArgsLengthsEqual, which also
            // returns the values of the list children.
            CG.VarDecl listLength = new CG.VarDecl(CG.Type.INT, CG.unique("lstLen"), CG.literal(-1)).addTo(genCtxt);
            
            // Children 0 and 1 are the function and the initial value. Example: fold(f, init, a,
            // b) has four children and therefore two lists.
            final int numLists = getChildCount() - 2;

            final CValue[] inlistValues = CAnyListOp.genCheckListArgsLengthsEqual(genCtxt, getChildrenArray(), 2, getChildCount(), listLength);
               
            // The function value is evaluated once into a variable, outside the loop, rather than
            // on every iteration.
            final CVarDecl function = new CVarDecl(getChild(0).getType(), CG.unique("foldfunc"), genCtxt, getChild(0).calculate(genCtxt));  
    
            // The accumulator starts as the initial value coerced to the fold's return type.
            final CVarDecl ret = new CVarDecl(getType(), CG.unique("ret"), genCtxt, 
                        getType().coerceFrom(getChild(1).calculate(genCtxt)));             
            
            
            final CValue[] args = new CValue[numLists + 1];
            
            if(foldleft) {
                genCtxt = genCtxt.startForCounter(CG.literal(0), listLength);
            } else {
                genCtxt = genCtxt.startForCounter(CG.literal(0), listLength, false);
            }
                
            // Slot 0 is always the accumulator variable, so each call sees the value left by the
            // previous iteration.
            args[0] = ret;
                
            for(int i = 0; i < numLists; i++) {
                final CListType lType = (CListType)inlistValues[i].getType();
                
                // Each element variable defaults to null and is assigned only when its list value
                // is not null.
                CVarDecl argVar = new CVarDecl(lType.getElementType(), null, genCtxt, CValue.NULL);
                
                GenerationContext ifCtxt = genCtxt.startIf(CG.Op.NOT(inlistValues[i].nullExpr()));
                
                CValue listElement = lType.getElementValue(inlistValues[i], genCtxt.getForCounter());
                argVar.assignFrom(ifCtxt, lType.getElementType(), listElement.toExternalExpression(ifCtxt));
                
                ifCtxt.endIf();

                args[i + 1] = argVar;
            }

            final CExpr funcCall = new CFunctionCallExpr(Location.NOWHERE, function, args);

            // Overwriting the accumulator with the call result is what carries the fold from one
            // iteration to the next.
            ret.assignFrom(genCtxt, funcCall.calculate(genCtxt));

            genCtxt = genCtxt.endFor();

            return ret;
        }

        @Override
        public AggregateExpr 
        copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException
        {
            // The copy keeps the already computed return type instead of deriving it again.
            return new CFoldListExpr(getLocation(), getType(), children.toArray(new AggregateExpr[0]));
        }
    }
    
    private boolean foldleft;
    
    public CFoldListOp(String name, boolean left)
    {
        super(name);        
        this.foldleft = left;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException 
    {
        final AggregateExpr fnArg = args[0];
        
        final Schema functionInputSchema = getFunctionInputSchema(args);
        
        final CType retType;
        // For a builtin function the return type is derived from the input schema, and the
        // function argument at index 0 is replaced with a concrete function for that schema.
        if (fnArg.getType() instanceof CBuiltinType) {
            final CBuiltinType builtType = (CBuiltinType)fnArg.getType();
            retType = builtType.getReturnType(functionInputSchema);
            
            args = CAnyListOp.convertBuiltinArgsToFunctions(args, 0, functionInputSchema, retType);
        } else {
            CFunctionType fnType = (CFunctionType)fnArg.getType();
            retType = fnType.getReturnType();
        }

        return new CFoldListExpr(loc, retType, args);
    }
    
    private Schema
    getFunctionInputSchema(TypedExpr[] args) 
        throws ExprException
    {
        // Field f1 takes the initial value's type and each list contributes its element type as
        // f2, f3 and so on. Example: fold(f, x, list of int, list of string) with x an int gives
        // (f1 int, f2 int, f3 string).
        ArrayList<Schema.Field> inputSchemaFields = new ArrayList<Schema.Field>(args.length - 1);
        inputSchemaFields.add(new Schema.Field("f1", args[1].getType().createCompleteDataType()));

        for(int i = 2; i < args.length; i++) {
            TypedExpr lst = args[i];
            // A non-list argument throws; score catches this and treats it as no match.
            if (lst.getType().getDataType() != DataType.LIST) {
                throw new ExprException(Location.NOWHERE, "Expected list type. Got " + lst.getType());
            }
            CompleteDataType type = lst.getType().createCompleteDataType().getElementType();
            inputSchemaFields.add(new Schema.Field("f" + i, type));
        }

        return new Schema(null, inputSchemaFields);  
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) 
    {
        // At least one list is required after the function and the initial value.
        if(args.length < 3)
            return Long.MAX_VALUE;
        
        final TypedExpr fn = args[0];
        
        Schema fromInputSchema = null;
        
        try {
            fromInputSchema = getFunctionInputSchema(args);
            
            final CType fnRetType;
            
            if (fn.getType() instanceof CBuiltinType) {
                fnRetType = ((CBuiltinType)fn.getType()).getReturnType(fromInputSchema);
            } else if(fn.getType().getDataType() == DataType.FUNCTION) {
                fnRetType = ((CFunctionType)fn.getType()).getReturnType();
            } else {
                fnRetType = null;
            }
                    
            final CFunctionType fromFnType = new CFunctionType(fromInputSchema, fnRetType); 
            
            // The first check rejects early when the function cannot take the initial value as its
            // accumulator.
            long score = CFunctionType.scoreTypeForFunctionCall(fn.getType(), fromFnType);
            
            if (score == Long.MAX_VALUE)
                return Long.MAX_VALUE;
            
            // The second schema replaces f1 with the function's return type, because from the
            // second iteration on the accumulator holds the function's output. Its score is the
            // one returned.
            final ArrayList<Schema.Field> inputSchemaFields = new ArrayList<Schema.Field>(args.length - 1);
            inputSchemaFields.add(new Schema.Field("f1", fnRetType.createCompleteDataType()));
            for(int i = 1; i < fromInputSchema.getFieldCount(); i++) {
                Schema.Field fld = fromInputSchema.getField(i);
                inputSchemaFields.add(new Schema.Field(fld.getName(), fld.getCompleteDataType()));
            }

            final Schema altInputSchema = new Schema(null, inputSchemaFields);
            
            return CFunctionType.scoreTypeForFunctionCall(fn.getType(), new CFunctionType(altInputSchema, fnRetType));  
                  
        } catch (ExprException e) {
            return Long.MAX_VALUE;
        }
    }
}
