package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The output fields of a target list while it is applied, in order: each is a bound expression
 * or, for a tuple field whose fields are given one by one (as by "AS t.a"), a nested tracker.
 * The {@link AsTarget}s of the target list call the include, remove, replace and set methods.
 */
public class TargetListBindingQualifierTracker {

    /**
     * A tuple field of the output made of separately given fields.
     */
    public static class PartialTupleExpr extends CTupleExpr {
        public PartialTupleExpr(Location loc, Schema schema, List<? extends AggregateExpr> fields) {
            super(loc, schema, fields);
        }

        /** The value of one field, computed without the others. */
        public CValue getMemberValue(GenerationContext genCtxt, String name) {
            CTupleType type = (CTupleType) getType();
            return getChild(type.getSchema().getFieldIndex(name)).calculate(genCtxt);
        }
    }

    private final ExprContext ctxt;
    /** Output name to bound expression or nested tracker. */
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();
    /** Where each output field was given. */
    private final Map<String, LocatedItem> origins = new LinkedHashMap<String, LocatedItem>();

    public TargetListBindingQualifierTracker(ExprContext ctxt) {
        this.ctxt = ctxt;
    }

    // ---- plain names ----

    /**
     * @param asTuple expr is a star expression whose fields become a tuple field called name
     */
    public void includeNamedAsTarget(LocatedString name, SBExpr expr, boolean asTuple) throws ExprException {
        if (!asTuple) {
            includeNamedAsTargetWithDeclare(name, expr);
            return;
        }
        TargetListBindingQualifierTracker sub = new TargetListBindingQualifierTracker(ctxt);
        sub.includeStarTarget(LocatedString.wrap("", name), LocatedString.wrap("", name), expr);
        put(name, sub, true);
    }

    /** Adds output field name, which must not exist yet, computed by expr. */
    public void includeNamedAsTargetWithDeclare(LocatedString name, SBExpr expr) throws ExprException {
        put(name, expr.bindSingle(ctxt), true);
    }

    public void removeNamedAsTarget(LocatedString name) throws ExprException {
        checkExists(name);
        fields.remove(name.getString());
        origins.remove(name.getString());
    }

    /** Gives output field name, which must exist, the value of expr. */
    public void replaceNamedAsTarget(LocatedString name, SBExpr expr) throws ExprException {
        checkExists(name);
        put(name, expr.bindSingle(ctxt), false);
    }

    /** Gives output field name the value of expr, adding it when it does not exist. */
    public void setNamedAsTarget(LocatedString name, SBExpr expr) throws ExprException {
        put(name, expr.bindSingle(ctxt), false);
    }

    // ---- stars ----

    /** Adds prefix + f + suffix for every field f that starExpr stands for. */
    public void includeStarTarget(LocatedString prefix, LocatedString suffix, SBExpr starExpr) throws ExprException {
        for (AggregateExpr e : star(prefix, suffix, starExpr)) {
            put(e.getName(), e, true);
        }
    }

    public void removeStarTarget(LocatedString prefix, LocatedString suffix) throws ExprException {
        String p = prefix.getString();
        String s = suffix.getString();
        boolean removed = false;
        for (String name : new ArrayList<String>(fields.keySet())) {
            if (name.length() >= p.length() + s.length() && name.startsWith(p) && name.endsWith(s)) {
                fields.remove(name);
                origins.remove(name);
                removed = true;
            }
        }
        if (!removed) {
            throw new ExprException(prefix, Msg.format("There are no output fields matching {0}*{1} to remove", p, s));
        }
    }

    public void replaceStarTarget(LocatedString prefix, LocatedString suffix, SBExpr starExpr) throws ExprException {
        for (AggregateExpr e : star(prefix, suffix, starExpr)) {
            checkExists(e.getName());
            put(e.getName(), e, false);
        }
    }

    public void setStarTarget(LocatedString prefix, LocatedString suffix, SBExpr starExpr) throws ExprException {
        for (AggregateExpr e : star(prefix, suffix, starExpr)) {
            put(e.getName(), e, false);
        }
    }

    private List<AggregateExpr> star(LocatedString prefix, LocatedString suffix, SBExpr starExpr) throws ExprException {
        StarTarget target = new StarTarget(starExpr, prefix, suffix);
        if (starExpr.isBound()) {
            throw new ExprException(starExpr, Msg.format("{0} AS {1} needs a wildcard expression",
                    starExpr.getStringRep(), target.toHumanString()));
        }
        return new UnboundAs(starExpr, target).bindList(ctxt);
    }

    // ---- fields of tuple fields ----

    public void includeQualifiedAsTarget(LocatedString qualifier, AsTarget target, SBExpr expr) throws ExprException {
        target.includeForBinding(sub(qualifier, true), expr);
    }

    public void removeQualifiedAsTarget(LocatedString qualifier, AsTarget target) throws ExprException {
        target.removeFromBinding(sub(qualifier, false));
    }

    public void replaceQualifiedAsTarget(LocatedString qualifier, AsTarget target, SBExpr expr) throws ExprException {
        target.replaceInBinding(sub(qualifier, false), expr);
    }

    public void setQualifiedAsTarget(LocatedString qualifier, AsTarget target, SBExpr expr) throws ExprException {
        target.setInBinding(sub(qualifier, true), expr);
    }

    /**
     * The tracker of the tuple field qualifier; one made from its current value when it is an
     * expression of tuple type, or a new one when it does not exist and create holds.
     */
    private TargetListBindingQualifierTracker sub(LocatedString qualifier, boolean create) throws ExprException {
        Object current = fields.get(qualifier.getString());
        if (current instanceof TargetListBindingQualifierTracker) {
            return (TargetListBindingQualifierTracker) current;
        }
        TargetListBindingQualifierTracker ret = new TargetListBindingQualifierTracker(ctxt);
        if (current == null) {
            if (!create) {
                checkExists(qualifier);
            }
            put(qualifier, ret, true);
            return ret;
        }
        AggregateExpr tuple = (AggregateExpr) current;
        if (!(tuple.getType() instanceof CTupleType)) {
            throw new ExprException(qualifier, Msg.format("Output field {0} is not a tuple, so it has no fields", qualifier));
        }
        for (Schema.Field f : ((CTupleType) tuple.getType()).getSchema().getFields()) {
            LocatedString name = LocatedString.wrap(f.getName(), qualifier);
            ret.put(name, tuple.createSubTupleExpr(f), true);
        }
        put(qualifier, ret, false);
        return ret;
    }

    // ---- state ----

    private void checkExists(LocatedString name) throws ExprException {
        if (!fields.containsKey(name.getString())) {
            throw new ExprException(name, Msg.format("There is no output field named {0}; fields: {1}", name,
                    fields.keySet()));
        }
    }

    private void put(LocatedString name, Object value, boolean mustBeNew) throws ExprException {
        if (mustBeNew && fields.containsKey(name.getString())) {
            throw new ExprException(name, Msg.format("There is more than one output field named {0}", name));
        }
        fields.put(name.getString(), value);
        origins.put(name.getString(), name);
    }

    /** Where each output field was given, by name. */
    Map<String, LocatedItem> getOrigins() {
        return origins;
    }

    /**
     * The output fields, in order, each named after its field.
     */
    public List<TargetedExpr> getTargetedExprs() throws ExprException {
        List<TargetedExpr> ret = new ArrayList<TargetedExpr>();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            LocatedString name = LocatedString.wrap(e.getKey(), origins.get(e.getKey()));
            AggregateExpr value;
            if (e.getValue() instanceof TargetListBindingQualifierTracker) {
                List<TargetedExpr> subFields = ((TargetListBindingQualifierTracker) e.getValue()).getTargetedExprs();
                value = new PartialTupleExpr(name.getLocation(),
                        ExprUtil.createSchema(subFields.toArray(new AggregateExpr[subFields.size()])), subFields);
            } else {
                value = (AggregateExpr) e.getValue();
            }
            if (value instanceof TargetedExpr && e.getKey().equals(value.getNameString())) {
                ret.add((TargetedExpr) value);
            } else {
                ret.add(new TargetedExpr(value, new NamedAsTarget(name)));
            }
        }
        return ret;
    }
}
