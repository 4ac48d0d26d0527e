package com.melnodor.sb.appwrapper;

/**
 * Interface for application item wrappers.
 */
public interface IAppItemWrapper {
    
    /**
     * Get the name of this application item
     */
    public abstract String getName();
    
    /**
     * Get the name of this application item as specified orginally
     * in its source code, eg, the Name in an "import ApplicationFileName <Name>"
     */
    public abstract String getOriginalName();
    
    /**
     * Get the name of the other application this item came from
     */
    public abstract String getImportedFrom();

}
