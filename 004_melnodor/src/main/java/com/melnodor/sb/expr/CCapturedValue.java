package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CCaptureType;
import com.melnodor.sb.util.Location;

public class CCapturedValue extends CValue
{
    /**
     *  If our capture type has N members, then this is a CTuple of N+1 elements, of
     *  the cooresponding types.
     */
    public CCapturedValue(Location loc, CCaptureType type, CG.Expr value)
    {
        super(loc, type);
        tupleValue = value;
    }

    @Override
    public CG.Expr componentRef(int i)
    {
        switch (i)
        {
            case 0:
                // Only index 0 is accepted; it is the whole tuple expression, and any other index
                // throws.
                return tupleValue;

            default:
                throw new RuntimeException("We only have two components here");
        }
    }
    
    @Override
    protected String getStringRepImpl()
    {
        return "<internally generated capture: " + ((CCaptureType)getType()).toString() + ">";
    }
    
    private final CG.Expr tupleValue;
}
