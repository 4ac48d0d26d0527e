/*
 * Records a parallel clause: a name, an optional data-parallel count and a key. It then turns them
 * into a module dispatch descriptor.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.util.LocatedString;

public class SSQLParallelClause extends SSQLElement {

    private String name;
    /**
     * Defaults to 0, which isDataParallel reads as not data parallel.
     */
    private int dataParallelCount;
    private LocatedString dataParallelKey;

    public void setName(String name) {
        this.name = name;
    }

    public void setDataParallelCount(int n) {
        this.dataParallelCount = n;
    }

    public void setDataParallelKey(LocatedString key) {
        this.dataParallelKey = key;
    }

    public String getName() {
        return this.name;
    }

    public int getDataParallelCount() {
        return this.dataParallelCount;
    }

    public LocatedString getDataParallelKey() {
        return this.dataParallelKey;
    }

    /**
     * Returns the same name as getName.
     */
    public String getNameOverride() {
        return this.name;
    }
    
    public boolean isDataParallel() { return dataParallelCount > 0; }
    
    /**
     * Always true: an instance of this clause means parallel execution.
     */
    public boolean isParallel() { return true; }

    public ModuleDispatchDescriptor getDispatchDescriptor() {
        // The descriptor is built with the parallel flag set, the count, the key and this clause's
        // location, plus a null last argument.
        return new ModuleDispatchDescriptor(true, 
                                            this.getDataParallelCount(), 
                                            dataParallelKey,
                                            this.getLocation(),
                                            null);
    }
    
}
