package com.melnodor.sb.ir.util;

import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.util.Loc;

/**
 * Adds sections and expressions to an existing target list.
 */
public class TargetListIrBuilder {
    private final TargetListIr targetList;

    public TargetListIrBuilder(TargetListIr targetList) {
        this.targetList = targetList;
    }

    /**
     * Adds an additional expression giving field its value from expression.
     */
    public void addAdditional(EventFlowXmlConstants.TargetListParams.Action action, String field, String expression) {
        targetList.getAdditionalExpressions().add(new TargetFieldChangeIr(action, field, expression));
    }

    public TargetListSectionIr createFieldSection(String name, EventFlowXmlConstants.TargetListParams.Selection selection) {
        return targetList.createFieldSection(name, Loc.wrap(selection, targetList));
    }
}
