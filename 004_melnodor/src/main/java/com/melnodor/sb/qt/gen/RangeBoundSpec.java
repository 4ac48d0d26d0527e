package com.melnodor.sb.qt.gen;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * A range bound spec specifies a bound of an inequality for a field with a certain name.
 * i.e. (field_name > 3) would be specified as a RangeBoundSpec of "field_name GT(=,>,...) 3".
 *
 */
public class RangeBoundSpec implements LocatedItem {
    private final Location location;
    private final CExpr bound;
    private final RangeBoundOp op;
    private final String field;

    /**
     * Only the location of loc is kept, not loc itself.
     */
    public RangeBoundSpec(LocatedItem loc, CExpr bound, RangeBoundOp op, String field) {
        this.location = loc.getLocation();
        this.bound = bound;
        this.op = op;
        this.field = field;
    }

    @Override
    public String toString() {
        // Prints bound, op and field joined by dashes; the op prints as its paramValue, e.g. "gt".
        return Msg.format("{0}-{1}-{2}", getBound(), getOp(), getField());
    }

    public CExpr getBound() {
        return bound;
    }

    public RangeBoundOp getOp() {
        return op;
    }

    public String getField() {
        return field;
    }

    @Override
    public Location getLocation() {
        return location;
    }
}
