package com.melnodor.sb.appwrapper;

/**
 * Constant item whose value is given by one expression.
 */
public interface IConstantWrapper extends IAppItemWrapper {
    
    /**
     * Single expression assigned to the named Constant
     */
    public abstract String getExpression();
    
    
}
