/*
 * Base for ops whose call name is given to the constructor instead of being fixed in code.
 */
package com.melnodor.sb.expr.op;

public abstract class CFunctionOp extends COp
{
    private final String functionName;
    
    public CFunctionOp(String functionName) 
    {
        this.functionName = functionName;
    }
    

    @Override
    protected String getFunctionName() {
        return functionName;
    }
 
}
