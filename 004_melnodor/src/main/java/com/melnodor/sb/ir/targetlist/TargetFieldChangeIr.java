/*
 * One change in a target list: an action, the name of the field it applies to, and an optional
 * expression, each kept as a child attribute. It is built empty at a location for reading, or from
 * plain values at Location.NOWHERE. TargetListIr creates these for the changes in each section and
 * for its additional expressions.
 */
package com.melnodor.sb.ir.targetlist;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * One change of a target list: an action on a field, with the expression the field gets. In XML
 * the element name is the action, the field is an attribute and the expression is the text.
 */
public class TargetFieldChangeIr extends BaseIr {
    /**
     * The action descriptor is not marked as an XML attribute, as the action is carried by the
     * element name.
     */
    private static final EnumDesc<Action> ACTION = EnumDesc.create("action", Action.class);
    private static final Desc<String> FIELD = new Desc<String>("field").xmlAttr().required();
    /**
     * The expression is kept as character data and marked as an expression.
     */
    private static final Desc<String> EXPRESSION = new Desc<String>("expression").xmlCData().expr();

    private final AttrEnum<Action> action;
    private final AttrString fieldName;
    private final AttrString expression;

    public TargetFieldChangeIr(LocatedItem location) {
        super(location);
        action = new AttrEnum<Action>(ACTION, location);
        fieldName = new AttrString(FIELD, location);
        expression = new AttrString(EXPRESSION, location);
    }

    /**
     * A change built from values alone has no source position.
     */
    public TargetFieldChangeIr(Action action, String fieldName, String expression) {
        this(Location.NOWHERE);
        this.action.set(action);
        this.fieldName.set(fieldName);
        this.expression.set(expression);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptTargetFieldChange(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // The action comes first among the children, then the field name and the expression.
        return children(action, fieldName, expression);
    }

    public AttrEnum<Action> action() {
        return action;
    }

    public AttrString fieldName() {
        return fieldName;
    }

    public AttrString expression() {
        return expression;
    }

    @Override
    public String toString() {
        // The " = " part is left out when there is no expression, so a change without one prints
        // only its action and field.
        return action + " " + fieldName + (expression.isEmpty() ? "" : " = " + expression);
    }
}
