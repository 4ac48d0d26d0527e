/*
 * Parameters object that reports no settings; both factories and the constructor produce the same
 * bare instance.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.Collections;
import java.util.List;

public class EmptyParamsIr extends BaseOpParamsIr {

    public static EmptyParamsIr createEmpty(final LocatedItem location) {
        return new EmptyParamsIr(location);
    }

    public static EmptyParamsIr createNew(final LocatedItem location) {
        return new EmptyParamsIr(location);
    }

    public EmptyParamsIr(LocatedItem location) {
        super(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptEmptyParams(this);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        // The list is empty, and Collections.emptyList cannot be modified, so no parameter can be
        // added through it.
        return Collections.emptyList();
    }
}
