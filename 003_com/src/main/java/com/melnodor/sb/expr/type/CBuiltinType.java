/*
 * Represents a builtin function, looked up by key in a COpTable, as an expression type that can
 * only be called or turned into a compiled function type. Code generation for buffers, tuples,
 * comparison, hashing, zero and external forms throws a RuntimeException. A builtin reaches a
 * function-typed slot in two ways. rateCoercion and bindToFunction ask the table to bind the key
 * to a target argument schema and return type. getPromotedExpr builds, at run time, a
 * BasicFunction whose body text calls the builtin with the target's argument names.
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

/**
 * Type of a builtin function. Unlike literal functions, this cannot be
 * used practically for anything other than function calls.
 *
 */
public class CBuiltinType extends CType {
    /**
     * Table the key is resolved in. equals compares it by identity, so the same key from two
     * different tables gives two unequal types.
     */
    private final COpTable<String> functionTable;
    private final String key;
    private final String stringRep;

    public CBuiltinType(COpTable<String> functionTable, String key) {
        // Passes Object as value class, no DataType and no interfaces, since a builtin has no
        // stored representation of its own.
        super(Object.class, null, new Class[0]);
        this.functionTable = functionTable;
        this.key = key;
        // Built once at construction because key and table are final; toString only returns it.
        this.stringRep = "builtin function: " + key + "()";
    }

    @Override
    protected boolean supportZeroCopy() {
        return false;
    }

    public CG.Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog,
            CG.VarDecl foffset, CLValue decl) {
        throw new RuntimeException("Can't get a builtin from a buffer");
    }

    public CG.Expr compareToExpr(CValue lft, CValue rgt, GenerationContext genCtxt) {
        throw new RuntimeException("Can't compare builtins");
    }

    public CValue createNullValue() {
        throw new RuntimeException("Can't create null unknown type");
    }

    public boolean equals(Object other) {
        if (other instanceof CBuiltinType) {
            CBuiltinType bt = (CBuiltinType) other;
            return bt.key.equals(key) && bt.functionTable == functionTable;
        }
        return false;
    }


    public String getClassName(int i) {
        return null;
    }

    public CG.Expr hashExpr(CG.StmtContainer block, CValue value) {
        throw new RuntimeException("No hash expr");
    }

    public void setNull(CG.StmtContainer block, CLValue value) {
        throw new RuntimeException("No LValues");
    }

    public void setNullWithoutInitializing(CG.StmtContainer block, CLValue value) {
        throw new RuntimeException("No LValues");
    }

    public CompleteDataType createCompleteDataType() {
        return null;
    }

    public String toString() {
        return stringRep;
    }

    /**
     * Writes nothing to the buffer.
     */
    protected void putDataToBufferImpl(CG.StmtContainer block, DataOutputGen dataGen,
            CValue value) {
    }

    @Override
    protected CG.Expr nullExprImpl(CValue decl) {
        // A builtin reference is never null, so its null test is the constant false.
        return CG.literal(false);
    }

    protected CG.Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        return CG.literal("builtin function");
    }

    public CValue zero() {
        throw new RuntimeException("No zero for uknown type");
    }

    public CG.Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo) {
        throw new RuntimeException("No external expression");
    }

    public CValue fromExternalExpression(GenerationContext block, CG.Expr expr) {
        throw new RuntimeException("No external expression");
    }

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
    protected void getDataFromTupleImpl(GenerationContext genCtxt, CG.Expr tuple, CG.Expr field,
            CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        throw new RuntimeException("No serializing");
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, CG.Expr tuple, CG.Expr field,
            CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
        throw new RuntimeException("No serializing");
    }

    @Override
    public boolean isAddable() {
        return false;
    }

    /**
     * The result depends on the argument schema of the call, because the table resolves the key
     * against those argument types.
     */
    public CType getReturnType(Schema argTypes) throws ExprException {
        return functionTable.getTypeForFunction(key, argTypes);
    }

    /**
     * Scores how well this builtin fits a target type, lower being better. An equal builtin type
     * scores 0. A function type scores a fixed finite value only if the table can bind the key to
     * its argument schema and return type; the bound result is discarded. Anything else, including
     * a failed bind, scores Long.MAX_VALUE.
     */
    public long rateCoercion(CType type) {
        if (type.equals(this)) {
            return 0L;
        }
        if (type instanceof CFunctionType) {
            try {
                CFunctionType ft = (CFunctionType) type;
                functionTable.bindToFunction(key, ft.getArgumentSchema(), ft.getReturnType());
                return 4294967296L;
            } catch (ExprException ex) {
                return Long.MAX_VALUE;
            }
        }
        return Long.MAX_VALUE;
    }

    /**
     * Does the same binding as rateCoercion but keeps the generator. A failed bind is rethrown
     * unchecked as an IllegalArgumentException wrapping the ExprException.
     * CFunctionType.coerceFrom calls this when coercing a builtin value.
     */
    FunctionGen bindToFunction(CExpr builtinInstance,  CFunctionType toType) {
        try {
            return functionTable.bindToFunction(key, toType.getArgumentSchema(),
                    toType.getReturnType());
        } catch (ExprException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    protected PromotedExpr getPromotedExpr(Location location, final CType toType,
            AggregateExpr fromExpr) {
        // The promoted value is computed at run time, when calculateCurrentValue builds a wrapper
        // function around the builtin, which is the only child expression.
        return new PromotedExpr(location, toType, fromExpr) {
            @Override
            protected Object calculateCurrentValue(RuntimeEnv env) {
                // toType must be a CFunctionType; any other target fails the assertion or the
                // cast.
                CType rtSelf = toType;
                assert rtSelf instanceof CFunctionType;
                CFunctionType funcType = (CFunctionType) rtSelf;
                CompleteDataType.FunctionType completeType =
                    (CompleteDataType.FunctionType) funcType.createCompleteDataType();
                //create function body which is a simple wrapper
                //that simply calls the builtin function
                StringBuffer body = new StringBuffer(getOnlyChild().getStringRep() + "(");
                // Argument names come from the target type, so the body forwards each parameter in
                // order. With arguments a and b and a child shown as f, the body is f(a, b); with
                // no arguments it is f().
                Schema.Field[] inputs = completeType.getArgumentSchema().getFields();
                for (int i = 0; i < inputs.length; i++) {
                    // Only the last name is appended without a trailing separator.
                    if (i == inputs.length - 1) {
                        body.append(inputs[i].getName());
                    } else {
                        body.append(inputs[i].getName() + ", ");
                    }
                }
                body.append(")");

                // The wrapper is named funcWrapped_ followed by the child's name string.
                return new BasicFunction(completeType,
                                         null,
                                         null,
                                         body.toString(),
                                         "funcWrapped_" + getOnlyChild().getNameString());
            }
        };
    }
    public String getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hashCode(functionTable, key);
    }

}
