/*
 * Builds expressions that copy a base tuple and replace some of its fields, as in name(base, expr
 * AS field, ...). instantiate checks the named arguments against the base tuple's schema, coerces
 * each one to its field's type, and collects them in argument order. The two options relax the
 * rules for names the base lacks and for base fields left out. The resulting CTupleUpdateExpr has
 * the base's type. It generates code that copies the base and then writes each override into its
 * field.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CTupleUpdateOp extends COp {
    
    /**
     * ALLOW_EXTRA accepts argument names that are not fields of the base. ALLOW_MISSING lets base
     * fields go without an argument, so they keep their base values.
     */
    enum Options {
        ALLOW_EXTRA,
        ALLOW_MISSING
     }
    
    private final String name;
    private final EnumSet<Options> options;
    
	@Override
    protected String getFunctionName() {
	    return name;
    }
	
    /** Create a tuple update operator with the given name and allowances. */
    public CTupleUpdateOp(String name, EnumSet<Options> options) {
        this.name = name;
        this.options = options;
    }

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll)
	{
		// A call needs at least a base argument of tuple type, and Long.MAX_VALUE marks anything
		// else as not a valid call. Any tuple base costs 0, whatever the other arguments are.
		if (args.length < 1)
			return Long.MAX_VALUE;

		CType tuple = args[0].getType();
		if (! (tuple instanceof CTupleType))
			return Long.MAX_VALUE; // not a valid call.
		
		return 0;
	}
	
	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
	    // The assert and the cast below hold only for calls whose score was not Long.MAX_VALUE,
	    // that is, calls with a tuple as the first argument.
	    assert args.length >= 1;
	    AggregateExpr parentExpr = args[0];
	    CTupleType resType = (CTupleType) parentExpr.getType();
	    Schema resSchema = resType.getSchema();
	    // Keys are base schema fields. LinkedHashMap keeps argument order, which later fixes both
	    // the child order and the order of the generated assignments.
	    LinkedHashMap<Schema.Field, AggregateExpr> namedExprs = new LinkedHashMap<Schema.Field, AggregateExpr>(args.length);
	    // Holds every argument name, including names the base lacks, so duplicates are caught even
	    // among extra names.
	    Set<String> seenFields = new HashSet<String>();
        for (int i = 1; i < args.length; i++) {
            AggregateExpr expr = args[i];
            String name = expr.getNameString();
            if (Util.isEmpty(name)) {
                throw new ExprException(expr.getLocation(), Msg.format(
                        "{0} argument ''{1}'' requires a name.  Try naming it with an AS clause.",
                        getFunctionName(), expr.getStringRep()));
            }
            if (seenFields.contains(name)) {
                throw new ExprException(expr.getLocation(), Msg.format(
                        "{0} updates field ''{1}'' multiple times",
                        getFunctionName(), name));
            }
            seenFields.add(name);
            int fieldIndex = resSchema.getFieldIndex(name);
            if (fieldIndex >= 0) {
                Schema.Field f = resSchema.getField(fieldIndex);
                CType destType = CUtil.toCType(f);
                if (!Coercer.canCoerce(expr.getType(), destType)) {
                    throw new ExprException(expr.getLocation(), Msg.format(
                            "new_tuple argument ''{0}'' is of type ''{1}'' which cannot be coerced to type ''{2}''",
                            expr.getStringRep(), expr.getType(), destType));
                }
                namedExprs.put(f, Coercer.coerce(expr, destType));
            } else if (!options.contains(Options.ALLOW_EXTRA)) {
                throw new ExprException(expr.getLocation(), Msg.format(
                        "{0} base tuple has no field named ''{1}''",
                        getFunctionName(), name));
            }
	    }
        if (!options.contains(Options.ALLOW_MISSING)) {
            // The TreeSet sorts the names left over. With base fields c, a, b and only b updated,
            // the message lists "a, c" and uses the plural "fields".
            TreeSet<String> missing = new TreeSet<String>(Arrays.asList(resSchema.getFieldNames()));
            missing.removeAll(seenFields);
            if (!missing.isEmpty()) {
                throw new ExprException(loc, Msg.format("{0} fails to update the field{1}: {2}", 
                        getFunctionName(), (missing.size() == 1) ? "" : "s", Util.join(", ", missing)));
            }
        }
        return new CTupleUpdateExpr(loc, parentExpr, namedExprs);
	}
	
	private class CTupleUpdateExpr extends CExpr {
	    private final AggregateExpr base;
	    private final LinkedHashMap<Schema.Field, AggregateExpr> overrides;

        public CTupleUpdateExpr(LocatedItem loc, AggregateExpr base, LinkedHashMap<Schema.Field, AggregateExpr> overrides) {
            // Children are the base followed by the override values in map order, and
            // copyWithDifferentChildren depends on this layout.
            super(loc, base.getType(), Util.concat(base, overrides.values().toArray(new AggregateExpr[0])));
            this.base = base;
            this.overrides = overrides;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CVarDecl res = new CVarDecl(getType(), genCtxt);
            // Copying the whole base first lets fields without an override keep their base values.
            // The loop then overwrites only the named fields.
            res.assignFrom(genCtxt, base.calculate(genCtxt));
            res.setNotNull(genCtxt);
            for (Map.Entry<Schema.Field, AggregateExpr> e : overrides.entrySet()) {
                CLValue lhs = ((CTupleType)getType()).createSubDecl(genCtxt, res, e.getKey());
                lhs.assignFrom(genCtxt, e.getValue().calculate(genCtxt));
            }
            return res;
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        protected String getStringRepImpl() {
            StringBuilder sb = new StringBuilder();
            sb.append(CTupleUpdateOp.this.getFunctionName()).append('(');
            sb.append(base.getStringRep());
            // Only the override expressions are printed after the base, not their field names.
            for (Map.Entry<Schema.Field, AggregateExpr> e : overrides.entrySet()) {
                sb.append(", ").append(e.getValue().getStringRep());
            }
            sb.append(')');
            return sb.toString();
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            int i = 0;
            AggregateExpr newBase = children.get(i++);
            LinkedHashMap<Schema.Field, AggregateExpr> newOverrides = new LinkedHashMap<Schema.Field, AggregateExpr>();
            for (Map.Entry<Schema.Field, AggregateExpr> e : overrides.entrySet()) {
                // Children arrive in constructor order, so index 0 is the new base and each
                // following child replaces the override at the same map position. createNamedExpr
                // gives the child the field's name.
                newOverrides.put(e.getKey(), children.get(i++).createNamedExpr(e.getKey().getName()));
            }
            return new CTupleUpdateExpr(getLocation(), newBase, newOverrides);
        }
	}
}
