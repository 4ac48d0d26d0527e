package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;

/**
 * Base class for StreamSQL statements.
 * @sbapi
 */
public abstract class SSQLStatement extends SSQLElement {
    /**
     * Dummy statement for comments or empty queries.
     */
    public static class NoOp extends SSQLStatement {
    }
    
    /**
     * Sets the location for this statement from a node in the AST.
     * 
     * @param root the AST node to use to determine which part of this statement
     *        was created from user input.
     * @return this, so calls can be chained.
     */
    public SSQLStatement setLocationFrom(AST root) {
        // This uses the inherited AST-based setLocation. Returning this lets a parsed statement be
        // created and located in one expression.
        setLocation(root);
        return this;
    }

    /**
     * Queries override <code>modifyApp</code>
     */
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
    }
}
