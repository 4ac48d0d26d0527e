package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.BoundMemberReference;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TupleFieldRef;

/**
 * This visitor walks a bound expression and reports each field name it
 * refers to through {@link #notifyFound(String)}
 */
public abstract class NeededFieldsSearch implements BoundExprVisitor {
    protected final Schema schema;

    public NeededFieldsSearch(Schema schema) {
        this.schema = schema;
    }

    /**
     * A matched node reports its name and returns false, so its children are not searched.
     */
    public boolean visitEnter(SBExpr expr) {
        // Unwrap as early as possible (i.e. in every node), since
        // some
        // node types might themselves be wrapped (to associate source location)
        AggregateExpr boundExpr = ((AggregateExpr) expr).getUnwrappedVersion();

        String name = null;
        // Member references and field refs are reported even when the schema has no such field.
        if (boundExpr instanceof BoundMemberReference) {
            name = ((BoundMemberReference) boundExpr).getNameString();
            notifyFound(name);
            return false;
        } else if (boundExpr instanceof TupleFieldRef) {
            name = ((TupleFieldRef) boundExpr).getFieldName();
            notifyFound(name);
            return false;
        } else if ((name = expr.getNameString()) != null && schema.hasField(name)) {
            notifyFound(name);
            return false;
        }
        return true;
    }

    public boolean visitLeave(SBExpr expr) throws ExprException {
        return true;
    }

    public void visit(SBExpr expr) throws ExprException {
        // nothing to do here
    }

    /**
     * May be called more than once with the same name, and with names that are not in the schema.
     */
    public abstract void notifyFound(String fieldName);

    public void reset() {
    }
}
