package com.melnodor.sb.expr;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * An UnboundFunctionCall. This class represents a function call prior to binding.
 * The first child is the function expression; the remaining children are the arguments.
 */
public class UnboundFunctionCall extends UnboundExpr {

    /**
     * The function name is wrapped as a field reference and becomes child 0.
     */
    public UnboundFunctionCall (List<? extends SBExpr> arguments, LocatedString function, Location loc) throws ExprException {
        this(arguments, new UnboundFieldReference(function), loc);
    }

    public UnboundFunctionCall (List<? extends SBExpr> arguments, SBExpr function, Location loc) throws ExprException {
        super(loc, prepareChildren(arguments, function));
    }

    private static List<? extends SBExpr> prepareChildren(List<? extends SBExpr> arguments, SBExpr function) {
        List<SBExpr> result = new ArrayList<SBExpr>();
        // Child 0 is always the function, followed by the arguments in their given order.
        result.add(function);
        result.addAll(arguments);
        return result;
    }

    @Override
    public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
        AggregateExpr functionName;
        try {
            assert getChildCount() > 0;
            // If it's a field reference naming a builtin function, bind to that builtin.
            // Otherwise, bind like usual.
            SBExpr funcName = getChild(0);
            // A builtin is checked first, so a builtin wins over a field of the same name.
            if (funcName instanceof UnboundFieldReference && ctxt.hasBuiltinFunction(funcName.getNameString())) {
                functionName = ctxt.getBuiltinExpr(getLocation(), funcName.getNameString());
            } else {
                functionName = getChild(0).bindSingle(ctxt);
            }
        } catch (ExprContext.MissingVariableException ex) {
            // Only the binding of the function is wrapped with this message. Errors raised while
            // binding the arguments propagate unchanged.
            throw new ExprException(Msg.format("Unable to find builtin function or field \"{0}\"", ex.getName()), ex);
        }

        List<AggregateExpr> boundChildren = new LinkedList<AggregateExpr>();
        Iterator<? extends SBExpr> childrenIter = getChildren().iterator();
        // Child 0 was bound above, so it is skipped here.
        childrenIter.next();

        // Replace the function name child with a bound expression.
        boundChildren.add(functionName);
        while (childrenIter.hasNext()) {
            // An argument may expand into several bound expressions.
            boundChildren.addAll(childrenIter.next().bindList(ctxt));
        }
        AggregateExpr ret = constructBoundVersion(ctxt, boundChildren);
        assert ret.getStringRep() != null;

        return ret;
    }

    @Override
    protected final AggregateExpr constructBoundVersion(ExprContext ctxt,
            List<AggregateExpr> boundChildren) throws ExprException {
        AggregateExpr boundFunction = boundChildren.get(0);
        List<AggregateExpr> boundArgs = boundChildren.subList(1, boundChildren.size());

        // There are three accepted shapes: a builtin object, a value of FUNCTION type, or a name
        // found in the context's function table. Anything else is an error.
        if (boundFunction.getUnwrappedVersion() instanceof CBuiltinFunction) {
            return constructBuiltinCall(ctxt, boundFunction, boundArgs);
        } else if (boundFunction.getType().getDataType() == DataType.FUNCTION) {
            CFunctionType funType = (CFunctionType)boundFunction.getType();

            String[] betterMessage = new String[1];
            long score = scoreByNameOrPosition(funType.getArgumentSchema(), boundArgs.toArray(new TypedExpr[0]),
                    betterMessage, boundFunction.getStringRep(), "function");

            // Long.MAX_VALUE marks incompatible arguments. Any message the scorer produced is in
            // betterMessage[0].
            if (score >= Long.MAX_VALUE) {
                    throw new ExprException(getLocation(), betterMessage[0]);
            }

            // Coercion runs only after scoring has accepted the arguments. calculateCoercedArgs
            // asserts its preconditions instead of reporting them.
            List<AggregateExpr> coercedBoundArgs = calculateCoercedArgs(funType.getArgumentSchema(), boundArgs.toArray(new AggregateExpr[0]));

            // The argument count passed is that of the call as written. By name, the coerced list
            // has one entry per schema field, e.g. schema (a, b, c) with f(1 AS b) gives a count
            // of 1 and 3 coerced args.
            return new CFunctionCallExpr(getLocation(), (CExpr)boundFunction, boundArgs.size(), coercedBoundArgs.toArray(new AggregateExpr[0]));
        } else if (ctxt.getFunctions().containsKey(boundFunction.getStringRep())) {
            // The name is in the function table but did not bind to a builtin, so a builtin is
            // made from its rep at the function's location.
            return constructBuiltinCall(ctxt, new CBuiltinFunction(LocUtil.wrap(boundFunction.getStringRep(), boundFunction.getLocation()), ctxt.getFunctions()), boundArgs);
        } else {
            throw new ExprException(getLocation(), Msg.format("Expression {0} is not a function that can be called", boundFunction.getStringRep()));
        }
    }

    private AggregateExpr constructBuiltinCall(ExprContext ctxt, AggregateExpr boundFunction, List<AggregateExpr> boundArgs)
    throws ExprException {
        COpTable<String> opTable = ctxt.getFunctions();
        // Both callers guarantee that the unwrapped function is a CBuiltinFunction.
        CBuiltinFunction builtin = (CBuiltinFunction)boundFunction.getUnwrappedVersion();
        LocatedString functionName = builtin.getKey();
        // An aggregate context resolves the name as an aggregate function.
        if (ctxt instanceof AggregateContext) {
            boundFunction = opTable.findAggregate(getLocation(), functionName.getString(),
                    ctxt, boundArgs.toArray(new AggregateExpr[0]));
        } else {
            boundFunction = opTable.find(getLocation(), functionName.getString(), ctxt,
                    boundArgs.toArray(new AggregateExpr[0]), null);
        }
        // The resolved call carries this call's text as its rep.
        boundFunction.setStringRep(getStringRep());
        assert boundFunction.getStringRep() != null;
        return boundFunction;
    }

    public LocatedString getFunctionName() {
        // The name is child 0's rep, located at the whole call.
        return LocatedString.wrap(getChild(0).getStringRep(), getLocation());
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        StringBuilder sb = new StringBuilder();
        // The function is rendered without aliases and the arguments with them, e.g. "f(x, y)".
        sb.append(getChild(0).getStringRep());
        sb.append("(");
        boolean first = true;
        for (SBExpr arg : getChildren().subList(1, getChildCount())) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(arg.getStringRep(aliases));
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children)
    throws ExprException {
        return new UnboundFunctionCall(children.subList(1, getChildCount()), children.get(0), getLocation());
    }

    @Override
    public SBExpr refactor(RefactorContext ctxt) throws ExprException {
        return ctxt.refactorFunctionCall(this);
    }

    /**
     * Utility to convert (potentially) strangely-ordered arguments into a binding-compatible base argument. That is,
     * this method provides an Exprs that match the schema's shape and coerces the right types into the right slots.
     *
     * @param schema
     * @param args
     * @return A list of typed expressions named for the arguments of the schema.
     */
    public static List<AggregateExpr> calculateCoercedArgs(Schema schema, AggregateExpr[] args) {
        // Determine whether any of the arguments are explicitly named;
        // they must not be any at all (for by-position) or all (for by-name)
        boolean allExplicitlyNamed = true;
        boolean someExplicitlyNamed = false;

        for (TypedExpr arg: args) {
            if (arg.isExplicitlyNamed()) {
                someExplicitlyNamed = true;
            } else {
                allExplicitlyNamed = false;
            }
        }

        List<AggregateExpr> coerced = new ArrayList<AggregateExpr>();
        Schema.Field[] fields = schema.getFields();
        // By name, every schema field gets one entry in schema order. Fields not named get a typed
        // null, and arguments naming no field are dropped. With no arguments, allExplicitlyNamed
        // stays true, so the result is one null per field.
        if (allExplicitlyNamed) {
            // Index the arguments by name
            Map<String, AggregateExpr> argsByName = new HashMap<String, AggregateExpr>();
            for (AggregateExpr arg : args) {
               // If two arguments share a name, the later one replaces the earlier one.
               argsByName.put(arg.getNameString(), arg);
            }
            // ...and coerce each one to the right type
            for (Schema.Field field : fields) {
                CType dst = CUtil.toCType(field);
                if (argsByName.containsKey(field.getName())) {
                    AggregateExpr src = argsByName.get(field.getName());
                    coerced.add(Coercer.coerce(src, dst));
                } else {
                    coerced.add(dst.createNullValue());
                }
            }
        } else {
            // By position, scoreByNameOrPosition must already have rejected mixed naming and count
            // mismatches. Here they are only asserted.
            assert !someExplicitlyNamed;
            assert args.length == fields.length;

            for (int i = 0; i < args.length; i++) {
                CType dst = CUtil.toCType(fields[i]);
                coerced.add(Coercer.coerce(args[i], dst));
            }
        }

        return coerced;
    }

    /**
     * Gives a quality measure for an argument list with a given field signature, or a special value ({@link Long#MAX_VALUE})
     * if the arguments are incompatible.
     * It is assumed that every argument has a string name and a type, aside from which no information is available.
     *
     * @param schema A Schema of the field types that we're trying to match.
     * @param args An array of typed expressions with names and types.
     * @param betterMessage An array, used as an output parameter, containing the error message that would be appropriate to show the user.
     * @param functionName Name of the "function", for this purpose.  Could equally well be the name of an operator.
     * @param functionDescription Description of the "function".  Should be a word like "function" or "operator."
     * @return The summed coercion score, or {@link Long#MAX_VALUE} if the arguments are incompatible.
     */
    public static long scoreByNameOrPosition(Schema schema, TypedExpr[] args, String[] betterMessage, String functionName, String functionDescription) {
        // Get our field list
        Schema.Field[] fields = schema.getFields();

        // If we have no args, they're a perfect match.
        if(args.length == 0) return 0;

        // Determine whether any of the arguments are explicitly named;
        // they must not be any at all (for by-position) or all (for by-name)
        boolean allExplicitlyNamed = true;
        boolean someExplicitlyNamed = false;

        for (TypedExpr arg: args) {
            if (arg.isExplicitlyNamed()) {
                someExplicitlyNamed = true;
            } else {
                allExplicitlyNamed = false;
            }
        }

        // The score is the sum of Coercer.rateCoercion ratings, and one Long.MAX_VALUE rating ends
        // scoring. An empty argument list has already returned 0, before any count check, whatever
        // the schema holds.
        long score = 0L;

        if (allExplicitlyNamed) {
            for (TypedExpr arg: args) {
                // By name, each argument must name a schema field. Schema fields without an
                // argument are allowed.
                if (!schema.hasField(arg.getName())) {
                    betterMessage[0] = MessageFormat.format("Schema {0} has no field named {1}", schema.getName(), arg.getName());
                    return Long.MAX_VALUE;
                }

                try {
                    CType dst = CUtil.toCType(schema.getField(Loc.unwrap(arg.getName())));
                    CType src = arg.getType();

                    long part = Coercer.rateCoercion(src, dst);
                    if (part != Long.MAX_VALUE) {
                        score += part;
                    } else {
                        betterMessage[0] = MessageFormat.format("For argument {0} cannot coerce from type {1} to type {2}", arg.getName(), src, dst);
                        return Long.MAX_VALUE;
                    }
                } catch (TupleException ex) {
                    // This path returns without setting betterMessage.
                    return Long.MAX_VALUE;
                }

            }
        } else {
            if (someExplicitlyNamed) {
                // Any mix of named and unnamed arguments is rejected, whatever the counts are.
                betterMessage[0] = Msg.format("Mix of explicitly named and unnamed arguments.  To call a {0} by argument position, do not use AS clauses.  To call a {0} by name, use AS clauses on all arguments.", functionDescription);
                return Long.MAX_VALUE;
            }

            // By position, the argument count must equal the field count exactly.
            if (fields.length != args.length) {
                betterMessage[0] = Msg.format("Function {0} takes in {1} unnamed arguments; found {2}", functionName, fields.length, args.length);
                return Long.MAX_VALUE;
            }

            for (int i = 0; i < args.length; i++) {
                CType dst = CUtil.toCType(fields[i]);
                CType src = args[i].getType();

                long part = Coercer.rateCoercion(src, dst);
                if (part == Long.MAX_VALUE) {
                    // Argument numbers in this message are 1-based.
                    betterMessage[0] = Msg.format("Argument {0} of function {1}, corresponding to field {2}, is of type \"{3}\"; expected type \"{4}\"", i + 1, functionName, fields[i].getName(), src.toStringExternal(), dst.toStringExternal());
                    return Long.MAX_VALUE;
                } else {
                    score += part;
                }
            }
        }

        return score;
    }
}
