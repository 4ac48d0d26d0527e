/*
 * Turns a list of named argument expressions into a tuple-building expression. instantiate builds
 * a schema from the arguments, optionally under a type name, and wraps the same arguments in a
 * CTupleExpr. score gives every call the cost 0, whatever its arguments. getSchema is a stricter
 * schema builder that checks each argument before turning it into a field, and it keeps the fields
 * in argument order.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CTupleOp extends COp {
    
	@Override
    protected String getFunctionName() {
	    return "tuple";
    }
	
	/**
	 * Returns 0 for any argument list, so this operator never scores a call as invalid on types or
	 * count.
	 */
	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll)
	{
		return 0;
	}
	
	@Override
	public CExpr instantiate(String typeName, Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		Schema s = ExprUtil.createSchema(typeName, loc, args);
		return new CTupleExpr(loc, s, Arrays.asList(args), true);
	}
	
	/**
	 * Same as the overload above, but it passes null as the type name, so the schema is built
	 * without one.
	 */
	@Override
	public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		Schema s = ExprUtil.createSchema(null, loc, args);
		return new CTupleExpr(loc, s, Arrays.asList(args), true);
	}

    /**
     * Each argument must carry a name, must have a type that can become a field, and must not
     * repeat an earlier field name. The first argument that breaks a rule throws. For arguments
     * named x, y, x, the third fails the duplicate check.
     */
    protected Schema getSchema(String schemaName, Location loc, AggregateExpr[] args) throws ExprException {
        Set<String> usedNames = new HashSet<String>(args.length);
        List<Schema.Field> fields = new ArrayList<Schema.Field>(args.length);
    	for(AggregateExpr expr : args) {
    	    LocatedString name = expr.getName();
    	    if (name == null) {
                // An unnamed argument is reported at its own location, while the later errors use
                // the location of the whole tuple.
                throw new ExprException(expr.getLocation(), Msg.format(
                        "tuple sub-expression ''{0}'' requires a name.  Try naming it with an AS clause.",
                        expr.getStringRep()));
    	    }
    	    // createField returns null for types that cannot be stored in a tuple field, which the
    	    // next check turns into an error.
    	    Schema.Field f = expr.getType().createField(name);
            if (f == null) {
                throw new ExprException(loc, Msg.format(
                        "tuple sub-expression ''{0}'' has type ''{1}'' which is invalid for a field.  " +
                        "Try casting it with a type conversion function (such as int() or double()).",
                        expr.getStringRep(), expr.getType().toStringExternal()));
            }
            if (usedNames.contains(f.getName())) {
                throw new ExprException(loc, Msg.format(
                        "tuple expression has multiple fields named ''{0}''",
                        f.getName()));
            }
            fields.add(f);
    	    usedNames.add(f.getName());
    	}
    	return new Schema(schemaName, fields);
    }
}
