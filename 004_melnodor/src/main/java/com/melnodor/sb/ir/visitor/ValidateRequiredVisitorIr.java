package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIr;
import com.melnodor.sb.ir.metadata.Attr;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reports every required attribute that has no value and every required list that is empty.
 */
public class ValidateRequiredVisitorIr extends BaseVisitorIr<RuntimeException> {
    private final TypecheckErrors errors;
    /**
     * The nodes being visited, innermost first; handed to the required-message providers.
     */
    private final Deque<IrObj> visitStack = new ArrayDeque<IrObj>();

    private ValidateRequiredVisitorIr(TypecheckErrors errors) {
        this.errors = errors;
    }

    /**
     * Validates each of the given trees, adding an error to errors for each missing value.
     */
    public static void validate(TypecheckErrors errors, IrObj... irObjs) {
        ValidateRequiredVisitorIr visitor = new ValidateRequiredVisitorIr(errors);
        for (IrObj irObj : irObjs) {
            if (irObj != null)
                irObj.visit(visitor);
        }
    }

    @Override
    public void acceptBase(BaseIr irObj) {
        visitStack.push(irObj);
        try {
            super.acceptBase(irObj);
        } finally {
            visitStack.pop();
        }
    }

    @Override
    public <ValueClass> void acceptAttr(Attr<ValueClass> attr) {
        if (attr.isRequired() && attr.isEmpty() && !attr.isModuleParam()) {
            errors.error(attr, attr.getDesc().getRequireAttr().getRequiredMessage(attr.getParamName(), visitStack));
        }
        super.acceptAttr(attr);
    }

    @Override
    public <ListElement> void acceptList(ListIr<ListElement> list) {
        if (list.getDesc().isRequired() && list.isEmpty()) {
            errors.error(list, list.getDesc().getRequiredAttr().getRequiredMessage(list.getParamName(), visitStack));
        }
        super.acceptList(list);
    }
}
