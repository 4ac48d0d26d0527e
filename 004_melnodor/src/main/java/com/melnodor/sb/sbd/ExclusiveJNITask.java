/*
 * Wraps an integer task id as a Runnable that logs it and hands it to native code.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.util.Msg;

public class ExclusiveJNITask implements Runnable
{
    private int _taskId;
    
    public ExclusiveJNITask(int taskId)
    {
        _taskId = taskId;
    }
    
    @Override
    public void run()
    {
        Msg.debug("Running task {0} in thread {1}", String.valueOf(_taskId), Thread.currentThread().getName());
        runTask(_taskId);
    }
    
    /**
     * Static, so the native side receives the class rather than this task instance.
     */
    public static native void runTask(int taskId);
}
