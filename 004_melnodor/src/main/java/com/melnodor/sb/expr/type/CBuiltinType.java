/*
 * Types a reference to a builtin function, identified by a key in a COpTable, rather than a data
 * value. Buffer, tuple, hash, comparison, null creation, zero and external-expression operations
 * throw, while the null test, string form and buffer write are fixed or empty. The working paths
 * are getReturnType, rateCoercion and bindToFunction, each of which asks the function table to
 * resolve the key against a signature. getPromotedExpr turns the builtin into a BasicFunction
 * whose body calls it with the target function type's argument names. Equality needs both the same
 * key and the same table instance.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.BasicFunction;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.google.common.base.Objects;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

public class CBuiltinType extends CType {
    private final COpTable<String> functionTable;
    private final String key;
    private final String stringRep;

    public CBuiltinType(COpTable<String> ft, String key) {
        // Uses Object as the value class, no DataType and no component classes.
        super(Object.class, null, new Class[0]);
        this.functionTable = ft;
        this.key = key;
        // Built once here and returned by toString.
        this.stringRep = "builtin function: " + key + "()";
    }

    @Override
    protected boolean supportZeroCopy() {
        return false;
    }

    @Override
    public CG.Expr getDataFromBufferImpl(GenerationContext block,
            ByteOpGenerator bog, CG.VarDecl foffset, CLValue decl) {
        throw new RuntimeException("Can't get a builtin from a buffer");
    }

    @Override
    public CG.Expr compareToExpr(CValue lft, CValue rgt, GenerationContext genCtxt) {
        throw new RuntimeException("Can't compare builtins");
    }

    @Override
    public CValue createNullValue() {
        throw new RuntimeException("Can't create null unknown type");
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof CBuiltinType) {
            CBuiltinType bt = (CBuiltinType) other;
            // The table is compared by identity, so two separately built tables with the same
            // functions give unequal types.
            return bt.key.equals(key) && bt.functionTable == functionTable;
        }
        return false;
    }

    @Override
    public String getClassName(int i) {
        // Returns null for every index, since there are no components.
        return null;
    }

    @Override
    public CG.Expr hashExpr(CG.StmtContainer block, CValue value) {
        throw new RuntimeException("No hash expr");
    }

    @Override
    public void setNull(CG.StmtContainer block, CLValue value) {
        throw new RuntimeException("No LValues");
    }

    @Override
    public void setNullWithoutInitializing(CG.StmtContainer block, CLValue value) {
        throw new RuntimeException("No LValues");
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        // Returns null, since a builtin has no complete data type.
        return null;
    }

    @Override
    public String toString() {
        return stringRep;
    }

    @Override
    protected void putDataToBufferImpl(CG.StmtContainer block,
            DataOutputGen buf, CValue value) {
    }

    @Override
    protected CG.Expr nullExprImpl(CValue decl) {
        // A builtin reference is never null.
        return CG.literal(false);
    }

    @Override
    protected CG.Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        return CG.literal("builtin function");
    }

    @Override
    public CValue zero() {
        throw new RuntimeException("No zero for uknown type");
    }

    @Override
    public CG.Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo) {
        throw new RuntimeException("No external expression");
    }

    @Override
    public CValue fromExternalExpression(GenerationContext block,
            CG.Expr builtinInstance) {
        throw new RuntimeException("No external expression");
    }

    @Override
    public CG.Type getExternalExpressionType() {
        throw new RuntimeException("No external expression type");
    }

    @Override
    public Class<?> getEvalBaseClass() {
        throw new RuntimeException("No eval class");
    }

    @Override
    public String getCacheGetterMethod() {
        throw new RuntimeException("no eval cache to retrieve");
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext genCtxt, CG.Expr tuple,
            CG.Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        throw new RuntimeException("No serializing");
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, CG.Expr tuple,
            CG.Expr field, CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
        throw new RuntimeException("No serializing");
    }

    @Override
    public boolean isAddable() {
        return false;
    }
    
    public CType getReturnType(Schema argTypes) throws ExprException {
        // Lets the function table choose the return type for these argument types; any
        // ExprException it raises propagates.
        return this.functionTable.getTypeForFunction(key, argTypes);
    }
    
    @Override
    public long rateCoercion(CType type) {
        // Cost ranking: 0 for the identical type, 1L<<32 (4294967296) when the table can bind to
        // the target signature, and Long.MAX_VALUE for a non-function target or a failed bind.
        if (type.equals(this)) {
            return 0;
        }
        if (!(type instanceof CFunctionType)) {
            return Long.MAX_VALUE;
        }
        try {
            CFunctionType ft = (CFunctionType) type;
            // The bound function is discarded; the call only checks that binding succeeds.
            this.functionTable.bindToFunction(key, ft.getArgumentSchema(), ft.getReturnType());
            return 1L<<32;
        } catch (ExprException ex) {
            return Long.MAX_VALUE;
        }
        
    }
    
    FunctionGen bindToFunction(CExpr builtinInstance, CFunctionType toType) {
        try {
            // Unlike rateCoercion, a bind failure here is rethrown as an unchecked
            // IllegalArgumentException.
            return this.functionTable.bindToFunction(key, toType.getArgumentSchema(), toType.getReturnType());
        } catch (ExprException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    protected PromotedExpr getPromotedExpr(Location location, CType toType, AggregateExpr fromExpr) {
        return new PromotedExpr(location, toType, fromExpr) {
            @Override
            protected Object calculateCurrentValue(RuntimeEnv env){
                
                assert toType instanceof CFunctionType;
                // A target that is not a CFunctionType fails this cast with a ClassCastException
                // when assertions are off.
                CFunctionType t = (CFunctionType) toType;
                CompleteDataType.FunctionType completeType = (CompleteDataType.FunctionType) t.createCompleteDataType();
                StringBuffer body = new StringBuffer(this.getOnlyChild().getStringRep() + "(");
                Schema.Field[] inputs = completeType.getArgumentSchema().getFields();
                // Puts ", " after every name but the last; for a child rendered as "max" with
                // fields a and b the body becomes "max(a, b)", and with no fields it is "max()".
                for (int i =0; i < inputs.length; i++){
                	if(i==inputs.length -1){
                		body.append(inputs[i].getName());
                	}
                	else{
                		body.append(inputs[i].getName() + ", ");
                	}
                }
                body.append(")");
                // Names the wrapper "funcWrapped_" plus the child's name string, passing null for
                // two arguments.
                return new BasicFunction(completeType, null, null, body.toString(), "funcWrapped_" + this.getOnlyChild().getNameString());
            }
        };
    }
    
    public String getKey(){
    	return this.key;
    }
    
    /**
     * Provide the hashcode as the hash of the name and functionTable, so that different functions having the same
     * name but from different function tables do not produce the same hash code.
     */
    @Override
    public int hashCode(){
        // Hashes both key and table, matching equals, which needs both to agree.
        return Objects.hashCode(functionTable, key);
    }
}
