package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.PureFunction;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * This class represents a java function call where 
 * the method class and method name are passed in at creation time.
 *
 */
public class MethodCallOp extends AbstractAggregateExprs.InstanceNamedCFunction {

    private final Class callee;
    private final String methodName;
    private final boolean pure;
    
    public MethodCallOp(String functionName, Location loc, Class callee, 
            String methodName, CType retType, COpTable.Purity purity, AggregateExpr... args) {
        super(functionName, loc, retType, args);
        this.callee = callee;
        this.methodName = methodName;

        
        assert purity != null : functionName +  " has null purity"; 
        
        // AUTO is resolved once here into PURE or IMPURE. The rest of the class sees only the
        // boolean.
        if (purity == COpTable.Purity.AUTO) {
            purity = COpTable.Purity.PURE;
            //See if there are methods not marked pure and if so, mark as not purely functional
            //This could potentially ignore overloading, and will mark a method that has
            //two overloads with pure and impure variants as impure because of the impure variant.
            //This is conservative (since it will not optimize the pure variant).
            for (Method m : callee.getMethods()) {
                if (!m.getName().equals(methodName))
                    continue;
                if (m.getAnnotation(PureFunction.class) == null) {
                    purity = COpTable.Purity.IMPURE;
                }
            }
        }
        
        pure = purity == COpTable.Purity.PURE;
    }

    @Override
    public CValue getStaticCValue() throws ExprException {
        assert isStaticallyEvaluatable();
        try {
            Object value = getStaticValue();
            return CValue.literal(getLocation(), value, getType());
        } catch (EvalException e) {
            throw new ExprException(getLocation(), "Exception while evaluating static value", e);
        }
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        // The children's method-call types select the overload. Anything other than exactly one
        // match is an EvalException.
        CompleteDataType[] argTypes = new CompleteDataType[getChildCount()];
        for (int n = 0; n < argTypes.length; n++) {
            argTypes[n] = 
                getChild(n).getType().getMethodCallOpCType().createCompleteDataType();
        }
        
        List<Method> methods = CallJavaUtil.getMatchingMethods(getLocation(), 
                callee, methodName, argTypes);
        
        if (methods.size() != 1)
            throw new EvalException("Could not determine the correct method for " + methodName);
        
        Object[] args = new Object[argTypes.length];
        boolean anyNull = false;
        for (int n = 0; n < args.length; n++) {
            AggregateExpr child = getChild(n);
            args[n] = child.getType().toMethodCallObject(child.getCurrentValue(env));
            anyNull |= args[n] == null;
        }
        
        // Any null argument gives a null result without invoking the method, as the generated code
        // does.
        if (anyNull)
            return null;
        
        try {
            // A null receiver means the method is invoked as a static method.
            return getType().fromMethodCallObject(methods.get(0).invoke(null, args));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            // An EvalException thrown by the target method propagates unwrapped. Any other failure
            // is wrapped.
            if (cause != null && cause instanceof EvalException)
                throw (EvalException)cause;
            throw new EvalException(e);
        } catch (Exception e) {
            throw new EvalException(e);
        }
    }

    @Override
    public boolean isPurelyFunctional() {
        return pure;
    }
    
    @Override
    public boolean isCacheable() {            
        // An impure call is never cacheable, whatever the parent class would allow.
        if (isPurelyFunctional()) {
            return super.isCacheable();
        }
        return false;
    }
    
    @Override
    protected CValue calculateImpl(GenerationContext block) {

        CVarDecl ret = new CVarDecl(getLocation(), getType()).add(block);

        //We need these slightly odd looking null checks so that we can reuse the same
        //expressions (otherwise we get the same expressions copied lots of times).
        //(this is ugly because we may have to create CValues).

        int childCount = getChildCount();
        CValue exprs[] = new CValue[childCount];
        CG.Expr values[] = new CG.Expr[childCount];
        CG.Expr anyNullExpr = null;
        for (int i = 0; i < childCount; i++) {
            // Each child is calculated once. Its value and null flag are reused for both the null
            // test and the call.
            exprs[i] = getChild(i).calculate(block);
            values[i] = exprs[i].getType().toMethodCallOpType(exprs[i], block);

            if (anyNullExpr == null) {
                anyNullExpr = exprs[i].nullExpr();
            } else {
                anyNullExpr = CG.Op.OR(anyNullExpr, exprs[i].nullExpr());
            }
        }

        GenerationContext mainBlock = block;
        // With no children, anyNullExpr stays null and the call is made unconditionally.
        if (anyNullExpr != null) {
            CG.If ifstmt = new CG.If();
            block.add(ifstmt);
            CG.StmtContainer nullBlock = ifstmt.addCondition(anyNullExpr);
            ret.setNull(nullBlock);

            //need to push else block so method call happens only if no child null
            mainBlock = block.push(ifstmt.elseBlock);
        }

        CG.VarDecl value = new CG.VarDecl(getType().getMethodCallOpType(), null,
                new CG.StaticMethodCall(callee, methodName, values));
        mainBlock.add(value);

        ret.assignFrom(mainBlock, getType().fromMethodCallOpType(mainBlock, value));

        return ret;
    }
    
    @Override
    public MethodCallOp copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new MethodCallOp(getFunctionName(), getLocation(), callee, methodName, getType(), 
                pure ? COpTable.Purity.PURE : COpTable.Purity.IMPURE, children.toArray(new AggregateExpr[]{}));
    }
}
