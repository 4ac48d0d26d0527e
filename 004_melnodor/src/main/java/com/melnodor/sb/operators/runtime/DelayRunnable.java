package com.melnodor.sb.operators.runtime;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.exceptions.OutOfOrderException;

public abstract class DelayRunnable 
    implements ModuleRunnable
{
    protected DataClassBase dcg;

    public DelayRunnable(DataClassBase dcg, 
                         ParallelModule parallel, 
                         Timestamp msecs /*timestamp msecs*/)
        throws EvalException 
    {
        // Reject a negative delay before copying or scheduling anything, so a rejected runnable is
        // never registered.
        if(msecs.toMsecs() < 0)
        {
            throw new OutOfOrderException("Negative delays not allowed");
        }
        // need a copy of the dcg in case it is overwritten before we are done.
        try
        {
            this.dcg = (DataClassBase) dcg.clone();
        }
        catch (CloneNotSupportedException cnse)
        { 
            // The constructor declares only EvalException, so a failed clone is rethrown
            // unchecked.
            throw new RuntimeException(cnse);
        }
        
        // schedule relative to the time service's target time
        Timestamp futureTs;
        // The fire time is the time service's target time plus the delay. For example, a target of
        // 1000 ms and a delay of 250 ms schedules at 1250 ms.
        futureTs = Timestamp.msecs
            (0, 
             parallel.getTimeServiceTargetTimeAsTimestamp().toMsecs()+ msecs.toMsecs());

        // Scheduling comes last, so the copied dcg is already in place when this runnable is
        // registered.
        parallel.schedule(futureTs, this);
    }

}
