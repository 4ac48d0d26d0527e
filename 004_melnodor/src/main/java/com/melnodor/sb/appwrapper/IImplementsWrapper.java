package com.melnodor.sb.appwrapper;

import com.melnodor.sb.util.LocatedString;

/**
 * Wraps an implements clause rather than a portable item.
 */
public interface IImplementsWrapper extends IAppItemWrapper {
    
    /**
     * Get the filename we implement. 
     */
    public LocatedString whatInterface();
    
    
}
