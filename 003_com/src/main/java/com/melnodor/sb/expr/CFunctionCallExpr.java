/*
 * Generates code for calling a function-valued expression. If the callee unwraps to an Inlineable,
 * the expression it expands to from the arguments is calculated in place. Otherwise the function
 * value is calculated and a runtime check that throws on a null function is emitted. Its component
 * 0 is used as the evaluator object; a compile-time CG.Null there gives the return type's null
 * value. Otherwise shared data classes for the argument schema and a one-field result schema are
 * declared, the arguments are stored into the argument instance, and the evaluator's apply call
 * fills the result, whose field 0 is the value. The function is always the first child and the
 * arguments follow, which copyWithDifferentChildren relies on.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CFunctionCallExpr extends CExpr {

    protected final CExpr function;
    protected final AggregateExpr[] args;
    /**
     * Kept apart from args.length: it is what gets passed to inline and, as a literal, to apply.
     */
    protected final int argc;


    public CFunctionCallExpr(Location loc, CExpr function, AggregateExpr... arguments) {
        // A null argument array gives argc 0.
        this(loc, function, arguments == null ? 0 : arguments.length, arguments);
    }

    public CFunctionCallExpr(Location loc, CExpr function, int argc, AggregateExpr... arguments) {
        // The function's type must be a CFunctionType, or this cast throws ClassCastException. The
        // children list is the function followed by the arguments.
        super(loc, ((CFunctionType) function.getType()).getReturnType(), Util.concat(function, arguments));
        this.function = function;
        this.args = arguments;
        this.argc = argc;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        final CFunctionType typ = (CFunctionType) function.getType();
        CValue funValue;

        if (function.getUnwrappedVersion() instanceof Inlineable) {
            // inlineable functions are expanded in place instead of being called
            Inlineable inline = ((Inlineable) function.getUnwrappedVersion());
            // The inlined expression, not a call, supplies the value, so none of the code below is
            // emitted.
            return inline.inline(argc, args).calculate(genCtxt);
        }
        funValue = function.calculate(genCtxt);
        // The null check is emitted before the evaluator is used, so a null function at run time
        // throws EvalException instead of failing inside apply.
        this.nullGuard(genCtxt, funValue);

        final CG.Expr evaluator = funValue.componentRef(0);

        // A callee known at generation time to be null makes the whole call null without emitting
        // any call.
        if (evaluator instanceof CG.Null) {
            return getType().createNullValue();
        }

        final DataClassGen
        arg = DataClassCache.createSharedDataClass(typ.getArgumentSchema()),
        result = DataClassCache.createSharedDataClass(new CType[] { typ.getReturnType() });

        // Unique names keep several calls in the same generated block from clashing.
        final CG.VarDecl argDecl = arg.newVarDecl(CG.unique("arg"));
        genCtxt.add(argDecl);
        CG.VarDecl resultDecl = result.newVarDecl(CG.unique("result"));
        genCtxt.add(resultDecl);

        loadArgDataClass(genCtxt, arg, argDecl.ref());

        // The apply result is passed through result.cast, and resultDecl is replaced by what the
        // cast returns, so the value is read from that declaration.
        resultDecl = result.cast(
                genCtxt,
                evaluator.call("apply",
                        argDecl.ref(),
                        resultDecl.ref(),
                        CG.literal(argc))
                );

        return result.getValue(resultDecl.ref(), 0);
    }

    protected void nullGuard(GenerationContext genCtxt, CValue funValue) {
        // startIf returns the nested context, and endIf returns the outer one. Reassigning the
        // parameter does not change the caller's context.
        genCtxt = genCtxt.startIf(funValue.nullExpr());
        genCtxt.add(new CG.Throw(EvalException.class, "Attempted to call a null function"));
        genCtxt = genCtxt.endIf();
    }

    protected void loadArgDataClass(GenerationContext genCtxt, DataClassGen arg, CG.Expr argValue) {
        CValue[] calculatedArgs = new CValue[args.length];
        int i = 0;
        // Arguments are calculated in their given order, so any code they emit appears in that
        // order.
        for (AggregateExpr a : args) {
            calculatedArgs[i] = a.calculate(genCtxt);
            i++;
        }

        arg.callSetFields(
                genCtxt,
                argValue,
                new CExprList(calculatedArgs));
    }

    @Override
    protected String getStringRepImpl() {
        // <function name>(<args list>)
        List<String> argStrings = new ArrayList<String>();
        for (AggregateExpr arg : args) {
            argStrings.add(arg.getStringRep());
        }

        // For a function f and arguments a and b this yields "f(a, b)".
        return this.function.getStringRep() + "(" + Util.join(", ", argStrings) + ")";
    }
    
    @Override
    public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> ch) throws ExprException {
        // Child 0 becomes the function and the rest become the arguments. The original argc is
        // kept rather than recounted.
        final CFunctionCallExpr ret = new CFunctionCallExpr(getLocation(),
                (CExpr)ch.get(0), argc, (AggregateExpr[]) ch.subList(1, ch.size()).toArray(new AggregateExpr[0]));
        return ret;
    }

    @Override
    public boolean isPurelyFunctional() {
        // the call expression itself does not access any global state
        return true;
    }

    @Override
    public boolean isCacheable() {
        // A function call expr is cacheable if the *called function* is cacheable
        return this.function.isCacheable();
    }
}
