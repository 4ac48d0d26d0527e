/*
 * Holds the parameters of an iterate operator: a required iterate expression, optional condition
 * and where expressions, a target list over one input named "input", and a storage method.
 * createNew also adds one INCLUDE change to the target list's additional expressions. createEmpty
 * leaves the target list as the constructor builds it. Visitors dispatch through
 * acceptIterateParams.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

public class IterateParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {

    public static final String TYPE = "iterate";

    /**
     * Required and marked expr; the condition and where descriptors below are marked expr but are
     * not required.
     */
    private static final Desc<String> ITERATE_EXPR = new Desc<String> ("iterate-expr", "").required().expr();
    private static final Desc<String> ITERATE_COND = new Desc<String> ("iterate-cond").expr();
    private static final Desc<String> ITERATE_WHERE = new Desc<String> ("iterate-where").expr();

    public static IterateParamsIr createNew(LocatedItem location) {
        IterateParamsIr ret = new IterateParamsIr(location);
        // The change is an INCLUDE action built from "element" and "each.element".
        TargetFieldChangeIr addEachElement = new TargetFieldChangeIr(EventFlowXmlConstants.TargetListParams.Action.INCLUDE,
                                                                     "element", "each.element");
        // Added to the list that getAdditionalExpressions returns, so the new object's target list
        // is changed in place before it is returned.
        ret.getTargetList().getAdditionalExpressions().add(addEachElement);
        return ret;
    }

    public static IterateParamsIr createEmpty(LocatedItem location) {
        return new IterateParamsIr(location);
    }

    private final AttrString iterateExpr;
    private final AttrString iterateCond;
    private final AttrString iterateWhere;
    private final TargetListIr targetList;
    private final AttrStorageMethod storageMethod;

    public IterateParamsIr(LocatedItem location) {
        super(location);
        iterateExpr = new AttrString(ITERATE_EXPR, location);
        iterateCond = new AttrString(ITERATE_COND, location);
        iterateWhere = new AttrString(ITERATE_WHERE, location);
        targetList = new TargetListIr(location, new String[] { "input" });
        storageMethod = new AttrStorageMethod(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptIterateParams(this);
    }

    @Override
    public List<? extends IrObj> getOperatorParams() {
        // Uses the accessors for the three expressions; they return the same fields, so the
        // children are the objects held here.
        return children(iterateExpr(), iterateCond(), iterateWhere(), targetList, storageMethod);
    }

    public TargetListIr getTargetList() {
        return targetList;
    }

    /**
     * Copies into the existing final target list through set rather than swapping the reference.
     */
    public void setTargetList(TargetListIr targetList) {
        this.targetList.set(targetList);
    }

    public AttrString iterateExpr() {
        return iterateExpr;
    }

    public AttrString iterateCond() {
        return iterateCond;
    }

    public AttrString iterateWhere() {
        return iterateWhere;
    }

    @Override
    public AttrStorageMethod getAttrStorageMethod() {
        return storageMethod;
    }
}
