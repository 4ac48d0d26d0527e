package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.runtime.EvalUtil;

/**
 * Helpers that generate calls on an error object. Each returns an expression; nothing is evaluated
 * at generation time.
 */
public class EvalExceptionGen {
    
    /**
     * Generates an expression that returns the description string in an error.
     *
     * @param errorArg The expression that evaluates to the error
     * @return A String expression
     */
    public static CG.Expr getDescription(CG.Expr errorArg) {
        return errorArg.call("getDescription");
    }
    
    public static CG.Expr getDescriptionBytes(CG.Expr errorArg) {
        return getBytes(getDescription(errorArg));
    }
    
    /*
     * Get the logical operator path of the operator that threw the error
     */
    public static CG.Expr getOperatorPath(CG.Expr errorArg) {
        return errorArg.call("getOperatorPath");
    }
    
    /*
     * Get the bytes of the logical operator path of the operator that threw the error
     */
    public static CG.Expr getOperatorPathBytes(CG.Expr errorArg) {
        return getBytes(getOperatorPath(errorArg));
    }
    
    
    /**
     * Generates an expression that returns bytes holding the error offending tuple as a string.
     *
     * @param errorArg The expression that results in an error object.
     * @return A byte-array-view valued expression built from the tuple string.
     */
    public static CG.Expr getTupleByteArrayView(CG.Expr errorArg) {
        // Goes through EvalUtil instead of getBytes, so the result is a byte-array view rather
        // than a byte[].
        return new CG.StaticMethodCall(EvalUtil.class,
                "stringToByteArrayView", errorArg.call("getTupleString"));
    }
    
    
    /**
     * Generates a call to getBytes() on a String expression.
     *
     * @param str A String expression
     * @return A byte[] expression
     */
    public static CG.Expr getBytes(CG.Expr str) {
        // Generates String.getBytes() with no charset, so at run time the bytes depend on the
        // platform default charset.
        return str.call("getBytes");
    }
    
    /**
     * Generates an expression that returns the logical operator name of the operator that threw
     * the error.
     *
     * @param errorArg The expression that evaluates to the error
     * @return A String expression
     */
    public static CG.Expr getNodeName(CG.Expr errorArg) {
        return errorArg.call("getNodeName");
    }
    
    /**
     * Generates an expression that returns the input port number of the tuple that caused the offending
     * exception.
     *
     * @param errorArg The expression that evaluates to the error
     * @return int valued expression
     */
    public static CG.Expr getInputPort(CG.Expr errorArg) {
        return errorArg.call("getInputPort");
    }
    
    /**
     * Generates an expression that returns the type of the exception name 
     *
     * @param errorArg The expression that evaluates to the error
     * @return String expression
     */
    public static CG.Expr getType(CG.Expr errorArg) {
        return errorArg.call("getType");
    }
    
    public static CG.Expr getTypeBytes(CG.Expr errorArg) {
        return getBytes(getType(errorArg));
    }
    
    /**
     * Generates an expression that returns the recommended action that should be taken when dealing
     * with the exception.
     *
     * @param errorArg The expression that evaluates to the error
     * @return String expression
     */
    public static CG.Expr getAction(CG.Expr errorArg) {
        return errorArg.call("getAction");
    }
    
    public static CG.Expr getActionBytes(CG.Expr errorArg) {
        return getBytes(getAction(errorArg));
    }
    
    public static CG.Expr getNodeNameBytes(CG.Expr errorArg) {
        return getBytes(getNodeName(errorArg));
    }
}
