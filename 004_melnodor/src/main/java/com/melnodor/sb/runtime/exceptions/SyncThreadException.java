/*
 * Wraps a failure from a scheduled module task, naming the task's runtime class in the message and
 * keeping the failure as the cause.
 */
package com.melnodor.sb.runtime.exceptions;

import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.util.Msg;

public class SyncThreadException extends EvalException {
    private static final long serialVersionUID = -135131064820606355L;

    public SyncThreadException(ModuleRunnable mr, Throwable e) {
        super(Msg.format("Exception in scheduled task {0}", new Object[] { mr.getClass().getName() }), e);
    }

}
