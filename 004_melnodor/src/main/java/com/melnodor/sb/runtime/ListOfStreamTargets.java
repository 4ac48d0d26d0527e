/*
 * Fans a single tuple out to several stream targets in array order. The constructor checks, only
 * when assertions are enabled, that every target creates the same data class as the first target.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

/**
 * Enqueue a tuple to multiple targets.  This use case requires 
 * that all targets share the same {@link DataClassBase} type.
 */
public class ListOfStreamTargets extends StreamTargetImpl {
    private final StreamTarget[] targets;
    
    public ListOfStreamTargets(Path p, StreamTarget... targets) {
        super(p);
        this.targets = targets;
        assert sameDataClasses();
    }

    private boolean sameDataClasses()
    {
        // Each target builds a new data class instance for the comparison; the per-target
        // assertion carries the message, and the method returns true so the outer assert itself
        // never fails.
        if (targets.length > 1) {
            DataClassBase dc0 = targets[0].newDataClass();
            for (int i=1; i<targets.length; i++) {
                assert targets[i].newDataClass().getClass() == dc0.getClass() :
                        Msg.format("path {0} target {1} not same dataclass as target {2}", getPath(), targets[0].getPath(), targets[i].getPath());
            }
        }
        return true;
    }

    public void enqueue(DataClassBase tuple) throws EvalException {
        for(int i=0; i < targets.length; i++) {
            // The same tuple instance goes to every target; an EvalException from one target stops
            // delivery to the ones after it.
            targets[i].enqueue(tuple);
        }
    }
    
    public DataClassBase newDataClass() {
       return (targets.length > 0) ? targets[0].newDataClass() : null;
    }

}
