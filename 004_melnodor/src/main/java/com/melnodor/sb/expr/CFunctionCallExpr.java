/*
 * Generates code that calls a function value. An Inlineable function is expanded in place.
 * Otherwise the function value is calculated and guarded against null, and the arguments are
 * packed into an instance of a shared data class. The generated code then calls apply with the
 * argument object, a result object and the argument count, and reads the answer from column 0 of
 * the result class. The children are the function followed by the arguments, which
 * copyWithDifferentChildren relies on.
 */
package com.melnodor.sb.expr;

import static com.melnodor.sb.codegen.CG.literal;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.VarDecl;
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
     * Can differ from args.length when the second constructor is used. It is what gets passed to
     * inline and to apply.
     */
    protected final int argc;

    public CFunctionCallExpr(Location loc, CExpr function, AggregateExpr... arguments) {
        // A null argument array gives an argc of 0.
        this(loc, function, (arguments == null) ? 0 : arguments.length, arguments);
    }

    public CFunctionCallExpr(Location loc, CExpr function,
            int argc, AggregateExpr... arguments) {
        // The function's type must be a CFunctionType, and the call's type is that function type's
        // return type.
        super(loc, ((CFunctionType) function.getType()).getReturnType(),
                Util.concat(function, arguments));
        this.function = function;
        this.args = arguments;
        this.argc = argc;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CFunctionType typ = (CFunctionType) function.getType();
        // Inlining is checked before the function value is calculated, so an inlined call emits no
        // null guard and no data classes.
        if (function.getUnwrappedVersion() instanceof Inlineable) {
            Inlineable inline = (Inlineable) function.getUnwrappedVersion();
            return inline.inline(argc, args).calculate(genCtxt);
        }
        CValue funValue = function.calculate(genCtxt);

        // Null guard on the function value
        nullGuard(genCtxt, funValue);

        CG.Expr evaluator = funValue.componentRef(0);

        // If the function value is a null constant, the call yields a null of the return type and
        // emits no call.
        if (evaluator instanceof CG.Null) {
            // the function was known at compile time to be null
            return getType().createNullValue();
        }
        // The argument class follows the function's argument schema, and the result class holds
        // just the return type.
        DataClassGen arg = DataClassCache.createSharedDataClass(typ.getArgumentSchema());
        DataClassGen result = DataClassCache.createSharedDataClass(new CType[] { typ.getReturnType() });
        VarDecl argDecl = arg.newVarDecl(CG.unique("arg"));
        genCtxt.add(argDecl);
        VarDecl resultDecl = result.newVarDecl(CG.unique("result"));
        genCtxt.add(resultDecl);
        loadArgDataClass(genCtxt, arg, argDecl.ref());
        // apply receives the argument object, the result object and argc. Its return value is cast
        // to the result class and becomes the variable the value is read from.
        resultDecl = result.cast(genCtxt, evaluator.call("apply", argDecl.ref(), resultDecl.ref(), literal(argc)));
        return result.getValue(resultDecl.ref(), 0);
    }

    protected void nullGuard(GenerationContext genCtxt, CValue funValue) {
        // The throw is emitted only inside the branch where the function value is null, and endIf
        // closes that branch before the caller continues.
        genCtxt = genCtxt.startIf(funValue.nullExpr());
        genCtxt.add(new CG.Throw(EvalException.class, "Attempted to call a null function"));
        genCtxt = genCtxt.endIf();
    }

    protected void loadArgDataClass(GenerationContext genCtxt, DataClassGen arg, CG.Expr argValue) {
        CValue[] argsCalc = new CValue[args.length];
        int i = 0;
        // Arguments are calculated in order, each emitting its code into genCtxt before any field
        // of the argument object is set.
        for (AggregateExpr a: args) {
            argsCalc[i] = a.calculate(genCtxt);
            ++i;
        }
        arg.callSetFields(genCtxt, argValue, new CExprList(argsCalc));
    }

    @Override
    protected String getStringRepImpl() {
        List<String> argStrings = new ArrayList<String>();
        for (AggregateExpr arg: args)
            argStrings.add(arg.getStringRep());
        return function.getStringRep() + '(' + Util.join(", ", argStrings) + ')';
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Child 0 is the function and the remaining children are the arguments; argc is carried
        // over unchanged.
        return new CFunctionCallExpr(this.getLocation(), (CExpr) children.get(0), argc, children.subList(1, children.size()).toArray(new AggregateExpr[0]));
    }

    @Override
    public boolean isPurelyFunctional() {
        // Returns true no matter which function is called.
        return true;
    }

    @Override
    public boolean isCacheable() {
        // Function could be constant, e.g. a literal function
        return function.isCacheable();
    }
}
