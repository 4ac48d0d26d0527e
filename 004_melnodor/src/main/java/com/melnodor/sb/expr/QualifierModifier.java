package com.melnodor.sb.expr;

import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.util.LocatedString;

/**
 * A change of one field within a target list section: remove it, include it, or replace (set)
 * its value with an expression.
 */
public class QualifierModifier {
    private final Action action;
    private final LocatedString field;
    private final LocatedString expression;

    public QualifierModifier(Action action, LocatedString field) {
        this(action, field, null);
    }

    public QualifierModifier(Action action, LocatedString field, LocatedString expression) {
        this.action = action;
        this.field = field;
        this.expression = expression;
    }

    public Action getAction() {
        return action;
    }

    public LocatedString getField() {
        return field;
    }

    /** Null when the change has no expression. */
    public LocatedString getExpression() {
        return expression;
    }
}
