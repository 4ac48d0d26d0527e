/*
 * Holds the single timeout setting of the delay operator as a string attribute.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

public class DelayParamsIr extends BaseOpParamsIr {
    public static final String TYPE = "delay";

    /**
     * The timeout descriptor is marked required and as an expression, and it has no default.
     */
    private static final Desc<String> TIMEOUT = new Desc<String>("timeout").required().expr();
    private final AttrString timeout;

    public DelayParamsIr(final LocatedItem location) {
        super(location);
        timeout = new AttrString(TIMEOUT, location);
    }

    /**
     * createNew and createEmpty build identical instances, since there is no extra setup to do.
     */
    public static DelayParamsIr createNew(final LocatedItem location) {
        return new DelayParamsIr(location);
    }

    public static DelayParamsIr createEmpty(final LocatedItem location) {
        return new DelayParamsIr(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptDelayParams(this);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        // Only timeout is reported as an operator parameter.
        return children(timeout);
    }

    public AttrString timeout() {
        return timeout;
    }
}
