/*
 * Quartz job contract that also receives the TaskScheduler operator instance.
 */
package com.melnodor.sb.adapter.taskscheduler;

import org.quartz.Job;

interface ITaskSchedulerJob extends Job {
    public void setOperatorInstance(TaskScheduler operator);
}
