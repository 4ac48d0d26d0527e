/*
 * Quartz job that turns each trigger firing into a tuple on the TaskScheduler operator's data
 * output port. setOperatorInstance must be called before execute runs, because both the output
 * path and the error path use the operator. execute takes the job key's name as the id, copies the
 * firing times and an optional control tuple into the output, and sends it asynchronously.
 */
package com.melnodor.sb.adapter.taskscheduler;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

import java.util.Date;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class TaskSchedulerJob implements ITaskSchedulerJob {
	private TaskScheduler operator;
	
	@Override
	public void setOperatorInstance(TaskScheduler operator) {
		this.operator = operator;
	}	
	
	public void execute(JobExecutionContext context)
		throws JobExecutionException {
		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
		// id and controlTuple are read outside the try, so the error path can still report them.
		final String id = context.getJobDetail().getKey().getName();
		Tuple controlTuple = (Tuple) jobDataMap.get("TASK_SCHEDULER_INPUT_TUPLE");
		try {
			Date fireTime = context.getFireTime();
			Date nextFireTime = context.getNextFireTime();
			Date prevFireTime = context.getPreviousFireTime();
			Date scheduledFireTime = context.getScheduledFireTime();
	
			Tuple outputTuple = operator.getOutputSchema(TaskScheduler.DATA_OUTPUT_PORT_NUMBER).createTuple();
			
			outputTuple.setString("id", id);
			// A null time leaves its field unset, for example previousFireTime on a trigger's
			// first firing.
			if (fireTime != null) {
				outputTuple.setTimestamp("fireTime", new Timestamp(fireTime));
			}
			
			if (nextFireTime != null) {
				outputTuple.setTimestamp("nextFireTime", new Timestamp(nextFireTime));
			}
			if (prevFireTime != null) {
				outputTuple.setTimestamp("previousFireTime", new Timestamp(prevFireTime));
			}
			if (scheduledFireTime != null) {
				outputTuple.setTimestamp("scheduledFireTime", new Timestamp(scheduledFireTime));
			}
			
			outputTuple.setInt("fireCount", context.getRefireCount());
			
			if (controlTuple != null) {
				outputTuple.setTuple("inputTuple", controlTuple);
			}
			
			operator.sendOutputAsync(TaskScheduler.DATA_OUTPUT_PORT_NUMBER, outputTuple);
		} catch (Exception e) {
			operator.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Execute", id, "The job did not execute properly and all future jobs will be terminated: " +e.getMessage(),controlTuple);
			// With unscheduleAllTriggers set, Quartz removes every trigger of this job, so a
			// single failure stops all of its future runs.
			JobExecutionException e2 = new JobExecutionException(e);
			e2.setUnscheduleAllTriggers(true);
			throw e2;
		}
	}
}
