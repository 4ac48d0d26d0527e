/*
 * Runtime exception for refactoring failures that optionally carries the generated statement
 * involved; the constructor that takes a cause leaves that statement null.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.CG.Stmt;

public class RefactorException extends StreamBaseRuntimeException
{
    private static final long serialVersionUID = 8010966056745868858L;
    private final Stmt stmt;

    public RefactorException(String a_message, Stmt st)
    {
        super(a_message);
        stmt = st;
    }

    public RefactorException(String msg, Exception e) {
        super(msg, e);
        stmt = null;
    }
    
    public Stmt getStmt()
    {
        return stmt;
    }
}
