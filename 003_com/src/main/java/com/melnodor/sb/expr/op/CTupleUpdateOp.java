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

/**
 * Class which implements operators to take an explicitly specified tuple (any expression which is
 * typed to be a tuple) and a number of named expressions, and overwrite the matching fields of
 * a copy of the first tuple and return it.
 */
public class CTupleUpdateOp extends COp {
    /**
     * ALLOW_EXTRA lets named arguments that match no field be accepted and dropped. ALLOW_MISSING
     * lets base fields go without an update, so they keep the base tuple's value.
     */
    private final String name; 
    private final EnumSet<Options> options;
    
    /* package */ static enum Options {
        ALLOW_EXTRA,
        ALLOW_MISSING
    }
    @Override
    protected String getFunctionName() {
        return this.name;
    }

    public CTupleUpdateOp(String name, EnumSet<Options> options) {
        this.name = name;
        this.options = options;
    }

    /**
     * Score the passed in args. Returns 0 (fully applicable) iff the first argument is of a tuple
     * type. Otherwise returns Long.MAX_VALUE
     */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // With no arguments there is no base tuple, so the operator does not apply.
        if(args.length < 1) {
            return Long.MAX_VALUE;
        }
        // Only the first argument's type is checked here. The named arguments are checked in
        // instantiate.
        CType tuple = args[0].getType();
        if(!(tuple instanceof CTupleType)) {
            return Long.MAX_VALUE;
        }
        // other args have typed/aliases, so we can't actually check them all right now.
        
        return 0;
    }

    /**
     * Take the passed in expressions, validate them to be an initial tuple expression, followed by 
     * more expressions along with names, that then these names are present in the initial tuple
     * (depending on some options of the function).  The names and expressions are pulled out and
     * made into a map and put into a special expression that calculates the passed in tuple
     * at runtime, and then overwrites the appropriate fields.
     */
    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // score only accepts calls whose first argument is tuple typed, so the cast below holds.
        assert(args.length >= 1);
        AggregateExpr parentExpr = args[0];
        // Parent is verified always to be a tuple expression:
        CTupleType resType = (CTupleType) parentExpr.getType();
        Schema resSchema = resType.getSchema();
        
        // A LinkedHashMap keeps argument order. The children passed to CTupleUpdateExpr and
        // rebuilt in copyWithDifferentChildren rely on that same order.
        LinkedHashMap<Schema.Field, AggregateExpr> namedExprs = new LinkedHashMap<Schema.Field, AggregateExpr>(args.length); 
        Set<String> seenFields = new HashSet<String>();
        for(int i = 1; i < args.length; i++) {
            AggregateExpr expr = args[i];
            String name = expr.getNameString();
            if(Util.isEmpty(name)) {
                throw new ExprException(expr.getLocation(), Msg.format(
                        "{0} argument ''{1}'' requires a name.  Try naming it with an AS clause.",
                        this.getFunctionName(), expr.getStringRep()));
            }
            // Names are compared as exact strings. A second argument with the same name is
            // rejected, so each field is assigned at most once.
            if(seenFields.contains(name)) {
                throw new ExprException(expr.getLocation(), Msg.format(
                        "{0} updates field ''{1}'' multiple times", getFunctionName(), name));
            }
            // Names are recorded before the field lookup, so an extra name accepted under
            // ALLOW_EXTRA also lands in seenFields. It matches no field, so it never hides a
            // missing one.
            seenFields.add(name);
            
            int fieldIndex = resSchema.getFieldIndex(name);
            if(fieldIndex >= 0) {
                Schema.Field f = resSchema.getField(fieldIndex);
                CType destType = CUtil.toCType(f);
                if(!Coercer.canCoerce(expr.getType(), destType)) {
                    throw new ExprException(expr.getLocation(), Msg.format(
                            "new_tuple argument ''{0}'' is of type ''{1}'' which cannot be coerced to type ''{2}''",
                            expr.getStringRep(), expr.getType(), destType));
                }
                    
                // The coerced expression is stored, so the runtime assignment already has the
                // field's type.
                namedExprs.put(f, Coercer.coerce(expr, destType));
            } else if(!options.contains(Options.ALLOW_EXTRA)) {
                throw new ExprException(expr.getLocation(), Msg.format(
                        "{0} base tuple has no field named ''{1}''", getFunctionName(), name));
            }
        }
        // Unless ALLOW_MISSING is set, every field of the base tuple must be updated
        if(!options.contains(Options.ALLOW_MISSING)) {
            // The TreeSet sorts the names, so the message is stable. For example, with fields a, b
            // and c and only b updated, it reads "fails to update the fields: a, c".
            TreeSet<String> missing = new TreeSet<String>(Arrays.asList(resSchema.getFieldNames()));
            missing.removeAll(seenFields);
            if(!missing.isEmpty()) {
                throw new ExprException(loc, Msg.format("{0} fails to update the field{1}: {2}", getFunctionName(),
                        missing.size() == 1 ? "" : "s", Util.join(", ", missing)));
            }
        }
        
        return new CTupleUpdateExpr(loc, parentExpr, namedExprs);
    }

    /**
     * Special AggregateExpr allows a tuple produced by some other expression to be evaluated once
     * (in the optimal case) and then overwritten some number of times.
     */
    private class CTupleUpdateExpr extends CExpr {
        private final AggregateExpr base;
        private final LinkedHashMap<Schema.Field, AggregateExpr> overrides;

        /**
         * @param loc Location of expression for error and debugging messages.
         * @param base The tuple to overwrite
         * @param overrides Map from field to the expressions which produce the overriding values
         */
        public CTupleUpdateExpr(LocatedItem loc, AggregateExpr base,
                LinkedHashMap<Schema.Field, AggregateExpr> overrides) {
            // Children are the base first, then the overrides in map order.
            // copyWithDifferentChildren reads them back in that order.
            super(loc, base.getType(), Util.concat(base, overrides.values().toArray(new AggregateExpr[0])));
            this.base = base;
            this.overrides = overrides;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CVarDecl res = new CVarDecl(getType(), genCtxt);
            // The base is evaluated once into a local copy, and every override writes into that
            // copy.
            res.assignFrom(genCtxt, base.calculate(genCtxt));
            res.setNotNull(genCtxt);
            
            // Overrides are applied in argument order. Fields with no entry keep the base value.
            for(Map.Entry<Schema.Field, AggregateExpr> e : overrides.entrySet()) {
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

            for(Map.Entry<Schema.Field, AggregateExpr> e : overrides.entrySet()) {
                sb.append(", ").append(e.getValue().getStringRep());
            }
            sb.append(')');
            return sb.toString();
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            int i = 0;
            // Index 0 is the base. Each later child pairs with the next override key.
            AggregateExpr newBase = children.get(i++);
            LinkedHashMap<Schema.Field, AggregateExpr> newOverrides = new LinkedHashMap<Schema.Field, AggregateExpr>();
            for(Map.Entry<Schema.Field, AggregateExpr> e : overrides.entrySet()) {
                // Each new child is re-wrapped with its field's name, so the name survives the
                // copy.
                newOverrides.put(e.getKey(), children.get(i++).createNamedExpr(e.getKey().getName()));
            }
            return new CTupleUpdateExpr(getLocation(), newBase, newOverrides);
        }
    }
}
