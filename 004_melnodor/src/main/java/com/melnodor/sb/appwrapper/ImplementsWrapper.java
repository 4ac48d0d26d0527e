package com.melnodor.sb.appwrapper;

import com.melnodor.sb.runtime.ImplementsItem;
import com.melnodor.sb.util.LocatedString;

/**
 * Provides an application with info about an Implements clause it has
 */
public class ImplementsWrapper extends AppItemWrapper implements IImplementsWrapper {

    private ImplementsItem internal;
    
    public ImplementsWrapper(ImplementsItem it) {
        internal = it;
    }
    
    @Override
    public String getImportedFrom() {
        // Implements clauses are never imported, so there is no source application.
        return null;
    }

    @Override
    public String getName() {
        return internal.getName();
    }

    @Override
    public String getOriginalName() {
        // No original name is tracked for implements clauses.
        return null;
    }
    /**
     * Get the filename we implement. 
     */
    @Override
    public LocatedString whatInterface() {
        return internal.getFileName();
    }

}
