package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The output fields of an operator, as a target list gives them: sections, each taking all or
 * none of the fields of an input (renamed with a prefix and suffix) with some fields removed,
 * included or replaced, then additional expressions that include, replace, remove or set output
 * fields. An optional goal schema gives the fields and their order: missing fields are null.
 * A StreamSQL select list is a target list of additional expressions only.
 */
public class TargetList implements LocatedItem {

    /** Collects, while a target list is bound, where each output field was given. */
    public static class BindContext {
        private final Map<String, LocatedItem> fieldMap = new LinkedHashMap<String, LocatedItem>();

        public Map<String, LocatedItem> getFieldMap() {
            return fieldMap;
        }
    }

    /** One change of output fields: the action, its target and its expression. */
    public static class ExprAction {
        private final Action action;
        private final AsTarget target;
        private final SBExpr expr;
        private final SBExpr targeted;

        ExprAction(Action action, AsTarget target, SBExpr expr) throws ExprException {
            this.action = action;
            this.target = target;
            this.expr = expr;
            targeted = expr == null ? null : expr.createTargetedExpr(target);
        }

        public Action getAction() {
            return action;
        }

        /** The expression named after its target; null for REMOVE. */
        public SBExpr getExpr() {
            return targeted;
        }

        void apply(TargetListBindingQualifierTracker tracker) throws ExprException {
            switch (action) {
            case INCLUDE:
                target.includeForBinding(tracker, expr);
                break;
            case REMOVE:
                target.removeFromBinding(tracker);
                break;
            case REPLACE:
                target.replaceInBinding(tracker, expr);
                break;
            case SET:
                target.setInBinding(tracker, expr);
                break;
            default:
                throw new IllegalStateException(action.toString());
            }
        }
    }

    /** The fields of one input. */
    private static class Section {
        final LocatedString qualifier;
        final LocatedString prefix;
        final LocatedString suffix;
        final Selection selection;
        final List<ExprAction> changes = new ArrayList<ExprAction>();

        Section(LocatedString qualifier, LocatedString prefix, LocatedString suffix, Selection selection) {
            this.qualifier = qualifier;
            this.prefix = prefix == null ? LocatedString.wrap("", qualifier) : prefix;
            this.suffix = suffix == null ? LocatedString.wrap("", qualifier) : suffix;
            this.selection = selection;
        }

        /** A field of the input: name and value as in the output. */
        void addChange(Action action, LocatedString field, LocatedString expression) throws ExprException {
            AsTarget target = new NamedAsTarget(LocatedString.concat(prefix, field, suffix));
            SBExpr expr = expression != null ? ExprUtil.parseUnbound(expression)
                    : action == Action.REMOVE ? null : new UnboundMemberReference(new UnboundFieldReference(qualifier), field);
            changes.add(new ExprAction(action, target, expr));
        }

        void apply(TargetListBindingQualifierTracker tracker) throws ExprException {
            if (selection == Selection.ALL) {
                new StarTarget(qualifier, prefix, suffix).includeForBinding(tracker,
                        new UnboundStar(new UnboundFieldReference(qualifier), qualifier.getLocation()));
            }
            for (ExprAction change : changes) {
                change.apply(tracker);
            }
        }
    }

    /**
     * Fills a target list from a {@link TargetListBuilder}.
     */
    public class BuilderProxy implements TargetListBuilder.Proxy<TypecheckException> {
        @Override
        public void addQualifier(LocatedString qualifier, LocatedString prefix, LocatedString suffix, Selection selection,
                List<QualifierModifier> modifiers) throws TypecheckException {
            Section section = new Section(qualifier, prefix, suffix, selection);
            for (QualifierModifier m : modifiers) {
                section.addChange(m.getAction(), m.getField(), m.getExpression());
            }
            sections.add(section);
        }

        @Override
        public void addExtraExpression(Action action, LocatedString field, LocatedString expression)
                throws TypecheckException {
            addExpression(action, field, expression);
        }
    }

    private final Location location;
    private final List<Section> sections = new ArrayList<Section>();
    private final List<ExprAction> additional = new ArrayList<ExprAction>();
    private Schema goalSchema;

    public TargetList(LocatedItem location) {
        this.location = location == null ? Location.NOWHERE : location.getLocation();
    }

    /**
     * A select list: each expression becomes the output field its name or AS gives, or the fields
     * a "*" stands for.
     */
    public TargetList(List<? extends SBExpr> exprs) throws ExprException {
        this(Location.superSet(exprs));
        for (SBExpr e : exprs) {
            AsTarget target = e.getTarget();
            SBExpr value = e;
            if (e instanceof UnboundAs) {
                value = e.getChild(0);
            } else if (target == null && e.isStarExpr()) {
                target = new StarTarget(e);
            } else if (target == null) {
                throw new ExprException(e, Msg.format("Expression {0} needs a name; name it with AS", e.getStringRep()));
            }
            additional.add(new ExprAction(Action.INCLUDE, target, value));
        }
    }

    /**
     * Reads a target list of an operator; problems with expressions go to errors and leave the
     * expression out.
     */
    public static TargetList parse(TargetListIr ir, Schema goalSchema, TypecheckErrors errors) {
        TargetList ret = new TargetList(ir);
        ret.goalSchema = goalSchema;
        for (TargetListSectionIr sectionIr : ir.getFieldSections()) {
            LocatedString name = sectionIr.name().getLocated();
            Selection selection = sectionIr.selection().get();
            Section section = new Section(name, sectionIr.fieldPrefix().getLocated(), sectionIr.fieldSuffix().getLocated(),
                    selection == null ? Selection.NONE : selection);
            for (TargetFieldChangeIr change : sectionIr.fieldChanges()) {
                try {
                    section.addChange(change.action().get(), change.fieldName().getLocated(), expression(change));
                } catch (ExprException e) {
                    errors.error(e);
                }
            }
            ret.sections.add(section);
        }
        for (TargetFieldChangeIr change : ir.getAdditionalExpressions()) {
            try {
                ret.addExpression(change.action().get(), change.fieldName().getLocated(), expression(change));
            } catch (ExprException e) {
                errors.error(e);
            }
        }
        return ret;
    }

    private static LocatedString expression(TargetFieldChangeIr change) {
        LocatedString ret = change.expression().getLocated();
        return ret == null || ret.getString().trim().isEmpty() ? null : ret;
    }

    private void addExpression(Action action, LocatedString field, LocatedString expression) throws ExprException {
        if (expression == null && action != Action.REMOVE) {
            throw new ExprException(field, Msg.format("The {0} of output field {1} has no expression",
                    action.getName(), field));
        }
        additional.add(new ExprAction(action, ExprUtil.parseTarget(field),
                expression == null ? null : ExprUtil.parseUnbound(expression)));
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public boolean isEmpty() {
        return sections.isEmpty() && additional.isEmpty();
    }

    /** The names of the inputs whose fields the sections take. */
    public List<LocatedString> getTopLevelQualifiers() {
        List<LocatedString> ret = new ArrayList<LocatedString>();
        for (Section s : sections) {
            ret.add(s.qualifier);
        }
        return ret;
    }

    public List<ExprAction> getAdditionalExprs() {
        return additional;
    }

    /**
     * The target list as a StreamSQL select list: "q.*" for a section taking all fields of input
     * q (with "AS prefix*suffix" when renamed), and "expr AS name" for each included, replaced or
     * set field. Removals have no select-list form and are left out.
     */
    public String getStringRep() throws ExprException {
        List<String> items = new ArrayList<String>();
        for (Section s : sections) {
            if (s.selection == Selection.ALL) {
                String item = ExprUtil.handleExoticIdentifier(s.qualifier.getString()) + ".*";
                if (s.prefix.length() > 0 || s.suffix.length() > 0) {
                    item += " AS " + s.prefix + "*" + s.suffix;
                }
                items.add(item);
            }
            addItems(items, s.changes);
        }
        addItems(items, additional);
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(item);
        }
        return sb.toString();
    }

    private static void addItems(List<String> items, List<ExprAction> actions) {
        for (ExprAction a : actions) {
            if (a.getAction() != Action.REMOVE) {
                String expr = a.expr.getStringRep();
                items.add(a.target.equals(a.expr.getTarget()) ? expr
                        : expr + " AS " + ExprUtil.createFieldAlias(a.target.toHumanString()));
            }
        }
    }

    // ---- binding ----

    /**
     * The output fields, bound in ctxt, in order.
     * @param bindContext if not null, receives where each output field was given
     */
    public List<TargetedExpr> bindExprs(ExprContext ctxt, BindContext bindContext) throws ExprException {
        TargetListBindingQualifierTracker tracker = new TargetListBindingQualifierTracker(ctxt);
        for (Section s : sections) {
            s.apply(tracker);
        }
        for (ExprAction a : additional) {
            a.apply(tracker);
        }
        List<TargetedExpr> ret = tracker.getTargetedExprs();
        if (goalSchema != null) {
            ret = shapeToGoal(ret);
        }
        if (bindContext != null) {
            for (TargetedExpr e : ret) {
                LocatedItem origin = tracker.getOrigins().get(e.getNameString());
                bindContext.getFieldMap().put(e.getNameString(), origin == null ? e : origin);
            }
        }
        return ret;
    }

    /** The fields of the goal schema in its order, coerced to its types; missing ones are null. */
    private List<TargetedExpr> shapeToGoal(List<TargetedExpr> exprs) throws ExprException {
        Map<String, TargetedExpr> byName = new LinkedHashMap<String, TargetedExpr>();
        for (TargetedExpr e : exprs) {
            byName.put(e.getNameString(), e);
        }
        List<TargetedExpr> ret = new ArrayList<TargetedExpr>();
        for (Schema.Field f : goalSchema.getFields()) {
            CType type = CUtil.toCType(f);
            TargetedExpr e = byName.remove(f.getName());
            LocatedString name = LocatedString.wrap(f.getName(), e == null ? this : e);
            if (e == null) {
                ret.add(new TargetedExpr(type.createNullValue(), new NamedAsTarget(name)));
            } else if (e.getType().equals(type)) {
                ret.add(e);
            } else if (Coercer.canCoerce(e.getType(), type)) {
                ret.add(new TargetedExpr(Coercer.coerce(e.getOnlyChild(), type), new NamedAsTarget(name)));
            } else {
                throw new ExprException(e, Msg.format("Output field {0} is of type {1}, which cannot be converted to {2} of the output schema",
                        f.getName(), e.getType(), type));
            }
        }
        if (!byName.isEmpty()) {
            TargetedExpr extra = byName.values().iterator().next();
            throw new ExprException(extra, Msg.format("Output field {0} is not in the output schema {1}",
                    extra.getNameString(), goalSchema.toHumanString()));
        }
        return ret;
    }

    /** The output fields, which must not use aggregates. */
    public List<TargetedSimpleExpr> bindSimpleExprs(ExprContext ctxt, BindContext bindContext) throws ExprException {
        List<TargetedSimpleExpr> ret = new ArrayList<TargetedSimpleExpr>();
        for (TargetedExpr e : bindExprs(ctxt, bindContext)) {
            if (!e.isSimpleExpr()) {
                throw new ExprException(e, Msg.format("Output field {0} uses an aggregate function, which is not allowed here",
                        e.getNameString()));
            }
            ret.add(e instanceof TargetedSimpleExpr ? (TargetedSimpleExpr) e
                    : new TargetedSimpleExpr(e.getLocation(), e.getOnlyChild(), e.getTarget()));
        }
        return ret;
    }

    /** As {@link #bindSimpleExprs(ExprContext, BindContext)}, with problems reported to errors; null then. */
    public List<TargetedSimpleExpr> bindSimpleExprs(ExprContext ctxt, BindContext bindContext, TypecheckErrors errors) {
        try {
            return bindSimpleExprs(ctxt, bindContext);
        } catch (ExprException e) {
            errors.error(e);
            return null;
        }
    }

    /** The output fields, each an aggregate expression of ctxt. */
    public List<TargetedExpr> bindAggregateExprs(AggregateContext ctxt, BindContext bindContext) throws ExprException {
        List<TargetedExpr> ret = bindExprs(ctxt, bindContext);
        for (TargetedExpr e : ret) {
            if (!ctxt.isAggregateExpr(e)) {
                throw new ExprException(e, Msg.format(
                        "Output field {0} ({1}) is not an aggregate expression: fields outside aggregate functions must be grouped by",
                        e.getNameString(), e.getOnlyChild().getStringRep()));
            }
        }
        return ret;
    }
}
