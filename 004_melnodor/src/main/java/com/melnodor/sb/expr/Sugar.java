package com.melnodor.sb.expr;

import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Documents the syntactic sugar used to rewrite functions in the context
 * of an expression tree, either before or after binding has been performed.
 */
public class Sugar {
    private final List <SBExpr> origArgs;
    private final AggregateExpr[] boundOrigArgs;
    private final String origOpName;
    private final Location boundLocation;

    /**
     * @param origOpNameArg the original operation name
     * @param origArgs the original, unbound arguments
     */
    public Sugar(final String origOpNameArg, final SBExpr... origArgs) {
        this(origOpNameArg, null, null, origArgs);
    }

    private Sugar(
        final String origOpNameArg,
        final AggregateExpr[] boundArgsArg,
        final Location boundLocationArg,
        final SBExpr... origArgsArg) {

        // The name is stored in lower case, so the user's casing is not kept. A null name throws
        // NullPointerException here.
        this.origOpName = origOpNameArg.toLowerCase();
        // The varargs are copied into a new list. An unbound Sugar has null bound arguments and a
        // null bound location.
        this.origArgs = new ArrayList <SBExpr> (origArgsArg.length);
        for (SBExpr arg : origArgsArg) {
            this.origArgs.add(arg);
        }
        this.boundOrigArgs = boundArgsArg;
        this.boundLocation = boundLocationArg;
    }

    private Sugar(
        final String origOpNameArg,
        final AggregateExpr[] boundArgsArg,
        final Location boundLocationArg,
        final List <SBExpr> origArgArg) {
        
        this.origOpName = origOpNameArg.toLowerCase();
        // This wraps the given list without copying it. A bound Sugar therefore shares its
        // original arguments with the Sugar it was built from.
        this.origArgs = Collections.unmodifiableList(origArgArg);
        this.boundOrigArgs = boundArgsArg;
        this.boundLocation = boundLocationArg;        
    }

    /**
     * Get the user-specified term used to denote the function holder, for
     * error message reporting.
     * @return known old operation name term
     */
    public String getOriginalOpName() {
        return this.origOpName;
    }
    
    /**
     * Return the operation arguments found in the parse tree, before expression
     * binding occurred.
     * @return the original arguments list
     */
    public List <SBExpr> getOriginalArgs() {
        return this.origArgs; 
    }

    /**
     * Returns the internal array itself; it is null until constructBoundVersion has produced this
     * instance.
     */
    public AggregateExpr[] getBoundArgs() {
        return boundOrigArgs;
    }

    public Location getBoundLocation() {
        return boundLocation;
    }

    public Sugar constructBoundVersion(final ExprContext ctxt)
        throws ExprException {
        
        // Binds each original argument singly, in order. The bound location is the union of all
        // argument locations. With no arguments, the array is empty and the location stays
        // NOWHERE.
        AggregateExpr[] newBoundArgs = new AggregateExpr[origArgs.size()];
        Location newBoundLoc = Location.NOWHERE;
        int i = 0;
        for (SBExpr sugarArg : origArgs) {
            newBoundArgs[i++] = sugarArg.bindSingle(ctxt);
            newBoundLoc = Location.superSet(newBoundLoc, sugarArg.getLocation());
        }
        return new Sugar(origOpName, newBoundArgs, newBoundLoc, origArgs);
    }
}
