package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CLValue;

/**
 * Gives generated code access to state variables by variable ID, optionally through a map index,
 * plus an unmanaged state object.
 */
public interface StateRetriever {

    /**
     * Get state by variable ID, using the mapIndex (or null if not using maps)
     * 
     * @param mapIndex (can be null)
     */
    CLValue getState(CG.Expr mapIndex, int varID);
    
    /**
     * Get state by variable ID, using the primary mapIndex
     */
    CLValue getState(int varID);
    
    /**
     * Gets the "internal" state class for state that is not added via
     * stateVar() calls. Used for declaring other fields and caching complex
     * values.
     */
    CG.Expr getUnmanagedState();
}
