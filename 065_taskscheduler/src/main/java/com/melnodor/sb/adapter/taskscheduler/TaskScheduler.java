package com.melnodor.sb.adapter.taskscheduler;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.ILogStatusManager;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.calendar.BaseCalendar;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.spi.JobFactory;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;
import org.slf4j.Logger;

/**
 * This class implements an input adapter for the StreamBase container using the Quartz Scheduler
 */
public class TaskScheduler extends InputAdapter implements Parameterizable
{

	/**
	 * This is the tuple that was on the control that caused a job to be scheduled, this can be
	 * retrived during the execute method of the Job like this context.getJobDetail().getJobDataMap()
	 * .get(JOB_DATA_TASK_SCHEDULER_INPUT_TUPLE) then cast it to a Tuple
	 */
	public static final String JOB_DATA_TASK_SCHEDULER_INPUT_TUPLE = "TASK_SCHEDULER_INPUT_TUPLE";

	/** Command for the scheduler */
	public static final String COMMAND_ADD = "add";
	/** Command for the scheduler */
	public static final String COMMAND_DELETE = "delete";
	/** Command for the scheduler */
	public static final String COMMAND_PAUSE = "pause";
	/** Command for the scheduler */
	public static final String COMMAND_RESUME = "resume";

	/** Control port field name */
	public static final String FIELD_CONTROL_SCHEDULER_CONTROL = "schedulerControl";

	/** Control port field name */
	public static final String FIELD_CONTROL_COMMAND = "command";
	/** Control port field name */
	public static final String FIELD_CONTROL_ID = "id";

	/** Control port field name */
	public static final String FIELD_CONTROL_CRON_SCHEDULE = "cronSchedule";
	/** Control port field name */
	public static final String FIELD_CONTROL_CRON_SCHEDULE_CRON = "cron";
	/** Control port field name */
	public static final String FIELD_CONTROL_CRON_SCHEDULE_FIRE_TIMES = "fireTimes";
	/** Control port field name */
	public static final String FIELD_CONTROL_CRON_SCHEDULE_START_AT = "startAt";

	/** Control port field name */
	public static final String FIELD_CONTROL_SIMPLE_SCHEDULE = "simpleSchedule";
	/** Control port field name */
	public static final String FIELD_CONTROL_SIMPLE_SCHEDULE_START_AT = "startAt";
	/** Control port field name */
	public static final String FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_HOURS = "intervalHours";
	/** Control port field name */
	public static final String FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_MINUTES = "intervalMinutes";
	/** Control port field name */
	public static final String FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_SECONDS = "intervalSeconds";
	/** Control port field name */
	public static final String FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_MILLISECONDS = "intervalMilliSeconds";
	/** Control port field name */
	public static final String FIELD_CONTROL_SIMPLE_SCHEDULE_REPEAT_COUNT = "repeatCount";

	/** Output field name */
	public static final String FIELD_OUTPUT_ID = "id";
	/**
	 * This is the fire time
	 */
	public static final String FIELD_OUTPUT_FIRE_TIME = "fireTime";
	/**
	 * This is the next scheduled fire time or null if this was the last firing
	 */
	public static final String FIELD_OUTPUT_NEXT_FIRE_TIME = "nextFireTime";
	/**
	 * This is the previous scheduled fire time
	 */
	public static final String FIELD_OUTPUT_PREVIOUS_FIRE_TIME = "previousFireTime";
	/**
	 * This is the originally scheduled fire time
	 */
	public static final String FIELD_OUTPUT_SCHEDULED_FIRE_TIME = "scheduledFireTime";
	/**
	 * This is the number of times that the trigger has been fired
	 */
	public static final String FIELD_OUTPUT_FIRE_COUNT = "fireCount";
	/** The input tuple that caused this execution */
	public static final String FIELD_OUTPUT_INPUT_TUPE = "inputTuple";

	/** Control input port number */
	public static final int CONTROL_INPUT_PORT_NUMBER = 0;

	/** Data output port number */
	public static final int DATA_OUTPUT_PORT_NUMBER = 0;
	/** Status output port number */
	public static final int STATUS_OUTPUT_PORT_NUMBER = 1;

	public static final long serialVersionUID = 1516820043966L;

	// //////////////////////////////////////////////////////////////
	// Parameterizable Params
	//

	protected LogLevel logLevel = LogLevel.INFO;
	protected Logger logger;

	protected StatusPort statusPort = null;

	protected LogStatusManager logStatusManager;

	protected boolean enableStatusPort = true;

	// //////////////////////////////////////////////////////////////

	/** This is the scheduler that does all of the work */
	private Scheduler scheduler;

	/**
	 * The scheduler properties default: organizing these variables this way allows us to create the
	 * GUI easily
	 */
	protected String[][] schedulerProperties = new String[][] {
		{ "org.quartz.scheduler.instanceName", "StreambaseScheduler" },
		{ "org.quartz.threadPool.threadCount", "3" },
		{ "org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore" } };
		
	/**
	 * Names of jobs paused by a "pause" command on the control port. suspend() and resume() skip
	 * these names, so a container resume does not restart a job the user paused. It is keyed by
	 * job name alone because every job this operator creates is in the default group.
	 */
	private Set<String> userPausedJobs = new HashSet<String>();	

	// ///////////////////////////////////////////////
	// ---------- APIs for Operator Designer ----------
	//
	public TaskScheduler()
	{
		super();
		logger = getLogger();

		setPortHints(1, 2);
		setDisplayName("TIBCO Task Scheduler");
		setShortDisplayName("Task Scheduler");
	}

	public PortCounts getPortCounts() throws TypecheckException
	{
		// The status port is optional, so there are two output ports only when it is enabled.
		return new PortCounts(1, (getEnableStatusPort()) ? 2 : 1);
	}

	public URL getIconResource(IconKind iconType)
	{
		switch (iconType)
		{
			case CANVAS_OVERLAY_ICON:
				return this.getClass().getResource("Schedule_clock_48x48.png");
			case PALETTE_ICON_LARGE:
				return this.getClass().getResource("Schedule_clock_24x24.png");
			case PALETTE_ICON_SMALL:
				return this.getClass().getResource("Schedule_clock_16x16.png");
		}

		return null;
	}

	public boolean allowsConcurrency()
	{
		// Returning false keeps the operator out of concurrent execution.
		return false;
	}

	/**
	 * @return the list of commands that this operator supports
	 */
	private String getCommandsString()
	{
		// The same list appears in the schema field description and in the unknown-command error.
		return String.join(",", new String[] { COMMAND_ADD, COMMAND_DELETE, COMMAND_PAUSE, COMMAND_RESUME });
	}

	/**
	 * @param mainName
	 * @return the sub schema for the cron control fields
	 */
	private Schema createControlPortCronScheduleSchema(String mainName)
	{
		// An empty or null mainName gives a schema with the name "".
		return new Schema((mainName != null && mainName.length() > 0) ? mainName + "ControlCronScheduleSchema"
				: "", new Schema.Field[] {
				new Schema.Field(FIELD_CONTROL_CRON_SCHEDULE_CRON, "The cron expression to use when adding",
						CompleteDataType.forString()),
				new Schema.Field(
						FIELD_CONTROL_CRON_SCHEDULE_FIRE_TIMES,
						"The number of times to fire before stopping, a null value mean forever.  The output tuples nextFireTime field will be null for the last fired.",
						CompleteDataType.forInt()),
				new Schema.Field(FIELD_CONTROL_CRON_SCHEDULE_START_AT,
						"The specific time to start this schedule at, if null it will be started immediately",
						CompleteDataType.forTimestamp()) });
	}

	/**
	 * @param mainName
	 * @return the sub schema for the simple schedule fields
	 */
	private Schema createControlPortSimpleScheduleSchema(String mainName)
	{
		return new Schema(
				(mainName != null && mainName.length() > 0) ? mainName + "ControlSimpleScheduleSchema" : "",
				new Schema.Field[] {
						new Schema.Field(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_HOURS,
								"Specify a repeat interval in hours", CompleteDataType.forInt()),
						new Schema.Field(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_MINUTES,
								"Specify a repeat interval in minutes", CompleteDataType.forInt()),
						new Schema.Field(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_SECONDS,
								"Specify a repeat interval in seconds", CompleteDataType.forInt()),
						new Schema.Field(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_MILLISECONDS,
								"Specify a repeat interval in milliseconds", CompleteDataType.forInt()),
						new Schema.Field(
								FIELD_CONTROL_SIMPLE_SCHEDULE_REPEAT_COUNT,
								"Specify a the number of time the trigger will repeat - total number of firings will be this number + 1.  The output tuples nextFireTime field will be null for the last fired.",
								CompleteDataType.forInt()),
						new Schema.Field(FIELD_CONTROL_SIMPLE_SCHEDULE_START_AT,
								"The specific time to start this schedule at, if null it will be started immediately",
								CompleteDataType.forTimestamp()) });
	}

	/**
	 * @param mainName
	 * @return the sub schema for the scheduler control scheduler fields
	 */
	private Schema createControlPortScheduleSchema(String mainName)
	{
		return new Schema((mainName != null && mainName.length() > 0) ? mainName + "ControlScheduleSchema" : "",
				new Schema.Field[] {
						new Schema.Field(FIELD_CONTROL_COMMAND, "One of [" + getCommandsString() + "]",
								CompleteDataType.forString()),
						new Schema.Field(FIELD_CONTROL_ID, "The Id of the job", CompleteDataType.forString()),
						new Schema.Field(FIELD_CONTROL_CRON_SCHEDULE, "The cron schedule to use when adding",
								CompleteDataType.forTuple(createControlPortCronScheduleSchema(mainName))),
						new Schema.Field(FIELD_CONTROL_SIMPLE_SCHEDULE, "The simple schedule to use when adding.",
								CompleteDataType.forTuple(createControlPortSimpleScheduleSchema(mainName))) });
	}

	/**
	 * @param mainName
	 * @return the control port schema
	 */
	private Schema createControlPortSchema(String mainName)
	{
		return new Schema((mainName != null && mainName.length() > 0) ? mainName + "ControlSchema" : "",
				new Schema.Field[] { Schema.createTupleField(FIELD_CONTROL_SCHEDULER_CONTROL,
						createControlPortScheduleSchema(mainName)) });
	}

	/**
	 * This method returns the list of alternate schemas we are offering to help the user build the
	 * operator as quickly as possible.
	 */
	public Schema[] getProposedInputSchemas(String mainName)
	{
		return new Schema[] { createControlPortSimpleScheduleSchema(mainName),
				createControlPortCronScheduleSchema(mainName), createControlPortScheduleSchema(mainName),
				createControlPortSchema(mainName) };
	}

	public void typecheck() throws TypecheckException
	{
		// The control port must match the schema built here with an empty name. Inner fields may
		// be left out, which is why the add methods test hasField.
		AdapterUtil.validateSchema(this, createControlPortSchema(""), getInputSchema(CONTROL_INPUT_PORT_NUMBER), true, CONTROL_INPUT_PORT_NUMBER,
				// inputport 0
				"Control", // control port name
				null,
				// alternativeSchema
				false, // min schema, not including all control fields
				null);

		// Create the schema for the data output port
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.STRING, FIELD_OUTPUT_ID));
		fields.add(Schema.createField(DataType.TIMESTAMP, FIELD_OUTPUT_FIRE_TIME));
		fields.add(Schema.createField(DataType.TIMESTAMP, FIELD_OUTPUT_NEXT_FIRE_TIME));
		fields.add(Schema.createField(DataType.TIMESTAMP, FIELD_OUTPUT_PREVIOUS_FIRE_TIME));
		fields.add(Schema.createField(DataType.TIMESTAMP, FIELD_OUTPUT_SCHEDULED_FIRE_TIME));
		fields.add(Schema.createField(DataType.INT, FIELD_OUTPUT_FIRE_COUNT));
		// The output carries the whole control tuple, so the output schema changes whenever the
		// input schema does.
		fields.add(Schema.createTupleField(FIELD_OUTPUT_INPUT_TUPE, getInputSchema(CONTROL_INPUT_PORT_NUMBER)));
		setOutputSchema(DATA_OUTPUT_PORT_NUMBER, new Schema("", fields));

		if (getEnableStatusPort())
		{
			// The status port is built only at typecheck. init() later swaps in the runtime output
			// schema.
			statusPort = new StatusPort(
					STATUS_OUTPUT_PORT_NUMBER,
					this,
					getLogger(),
					getInputSchema(CONTROL_INPUT_PORT_NUMBER), // Input schema for control port
					true, // Include inputTuple
					false // Include runtime info
					);
			setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());
		}
	}

	@Override
	public void init() throws StreamBaseException
	{
		super.init();
		// This replaces the logger set in the constructor with one at the configured log level.
		logger = AdapterUtil.getLogger(this, getLogLevel());

		if (getEnableStatusPort())
		{
			// statusPort can be null here. LogStatusManager then gets a null status port.
			if (statusPort != null)
				statusPort.setSchema(this.getRuntimeOutputSchema(STATUS_OUTPUT_PORT_NUMBER));
		}

		// Until init() runs, getLogStatusManager() returns null.
		logStatusManager = new LogStatusManager(logger, statusPort, true);

		try
		{
			StdSchedulerFactory schedFact = new StdSchedulerFactory();

			// Properties come from schedulerProperties. With the default RAMJobStore, jobs are
			// held only in memory. threadCount 3 allows at most three jobs to run at the same
			// time.
			schedFact.initialize(getSchedulerPropertiesAsProperties());

			scheduler = schedFact.getScheduler();

			// The anonymous JobFactory below needs the operator, and inside it "this" would refer
			// to the factory.
			final TaskScheduler operator = this;
			// This replaces the default job factory so that jobs implementing ITaskSchedulerJob
			// receive this operator. It is installed before start(), so no job is created by the
			// default factory.
			scheduler.setJobFactory(new JobFactory()
			{
				// Creates the job instance and hands it this operator when it supports that
				@Override
				public Job newJob(TriggerFiredBundle triggerFiredBundle, Scheduler scheduler) throws SchedulerException
				{
					JobDetail jobDetail = triggerFiredBundle.getJobDetail();
					Class<? extends Job> jobClass = jobDetail.getJobClass();
					try
					{
						if (getLogStatusManager().getLogger().isDebugEnabled())
						{
							getLogStatusManager().getLogger().debug(
									"Producing instance of Job '" + jobDetail.getKey() + "', class=" + jobClass.getName());
						}

						// The job class must have a public no-argument constructor. Any failure to
						// create it is wrapped in a SchedulerException.
						Job job = jobClass.newInstance();
						// If this implements ITaskSchedulerJob set the instance of the operator
						if (job instanceof ITaskSchedulerJob)
							((ITaskSchedulerJob) job).setOperatorInstance(operator);
						return job;
					}
					catch (Exception e)
					{
						SchedulerException se = new SchedulerException("Problem instantiating class '"
								+ jobDetail.getJobClass().getName() + "'", e);
						throw se;
					}
				}

			});

		}
		catch (SchedulerException e)
		{
			throw new StreamBaseException("Couldn't get an instance of the scheduler.", e);
		}
		// the scheduler will not execute jobs until it has been started (though they can be scheduled
		// before start() has been called).
		try
		{
			scheduler.start();
		}
		catch (SchedulerException e)
		{
			throw new StreamBaseException("Couldn't start the scheduler.", e);
		}
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		// A null control sub-tuple or a null command becomes "", which falls through to the
		// unknown-command error. Commands are matched ignoring case.
		Tuple scheduleTuple = tuple.isNull(FIELD_CONTROL_SCHEDULER_CONTROL) ? null : tuple
				.getTuple(FIELD_CONTROL_SCHEDULER_CONTROL);

		String command = scheduleTuple != null && !scheduleTuple.isNull(FIELD_CONTROL_COMMAND) ? scheduleTuple
				.getString(FIELD_CONTROL_COMMAND) : "";

		if (command.equalsIgnoreCase(COMMAND_ADD))
		{
			addJob(tuple);
		}
		else if (command.equalsIgnoreCase(COMMAND_DELETE))
		{
			deleteJob(tuple);
		}
		else if (command.equalsIgnoreCase(COMMAND_PAUSE))
		{
			pauseJob(tuple);
		}
		else if (command.equalsIgnoreCase(COMMAND_RESUME))
		{
			resumeJob(tuple);
		}
		else
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Command",
					tuple.toString(),
					"Unknown or missing command, valid options are [" + getCommandsString() + "]",
					tuple);
		}
	}

	/**
	 * Add a job based on the input tuple
	 * 
	 * @param tuple
	 * @throws NullValueException
	 * @throws TupleException
	 */
	private void addJob(Tuple tuple) throws NullValueException, TupleException
	{
		Tuple scheduleTuple = tuple.getTuple(FIELD_CONTROL_SCHEDULER_CONTROL);

		Tuple cronScheduleTuple = scheduleTuple.isNull(FIELD_CONTROL_CRON_SCHEDULE) ? null : scheduleTuple
				.getTuple(FIELD_CONTROL_CRON_SCHEDULE);

		Tuple simpleScheduleTuple = scheduleTuple.isNull(FIELD_CONTROL_SIMPLE_SCHEDULE) ? null : scheduleTuple
				.getTuple(FIELD_CONTROL_SIMPLE_SCHEDULE);

		// A null id is treated like an empty one and rejected. The id becomes both the job name
		// and the trigger name.
		String id = scheduleTuple.isNull(FIELD_CONTROL_ID) ? "" : scheduleTuple.getString(FIELD_CONTROL_ID);

		if (id.length() <= 0)
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Add",
					"",
					"The " + FIELD_CONTROL_ID + " field is required and cannot be null or empty",
					tuple);
			return;
		}

		// Exactly one of cronSchedule and simpleSchedule must be non-null.
		if ((cronScheduleTuple == null && simpleScheduleTuple == null)
				|| (cronScheduleTuple != null && simpleScheduleTuple != null))
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Add",
					"",
					"You must supply at least one of the fields " + FIELD_CONTROL_CRON_SCHEDULE + " or "
							+ FIELD_CONTROL_SIMPLE_SCHEDULE + " the other must be null",
					tuple);
			return;
		}

		if (cronScheduleTuple != null)
		{
			addCronJob(tuple, cronScheduleTuple, id);
		}
		else if (simpleScheduleTuple != null)
		{
			addSimpleJob(tuple, simpleScheduleTuple, id);
		}
	}

	/**
	 * Add a cron job based on the input tuple
	 * 
	 * @param tuple
	 * @param cronScheduleTuple
	 * @param id
	 */
	private void addCronJob(Tuple tuple, Tuple cronScheduleTuple, String id)
	{
		try
		{
			String cronExpression = cronScheduleTuple.isNull(FIELD_CONTROL_CRON_SCHEDULE_CRON) ? "" : cronScheduleTuple
					.getString(FIELD_CONTROL_CRON_SCHEDULE_CRON);
			// fireTimes and startAt are checked with hasField because typecheck accepts a control
			// schema that leaves out some fields. The cron field is read without that check, so it
			// must be present in the schema.
			Integer fireTimes = cronScheduleTuple.getSchema().hasField(FIELD_CONTROL_CRON_SCHEDULE_FIRE_TIMES)
					&& !cronScheduleTuple.isNull(FIELD_CONTROL_CRON_SCHEDULE_FIRE_TIMES) ? Integer
					.valueOf(cronScheduleTuple.getInt(FIELD_CONTROL_CRON_SCHEDULE_FIRE_TIMES)) : null;
			Timestamp startDate = cronScheduleTuple.getSchema().hasField(FIELD_CONTROL_CRON_SCHEDULE_START_AT)
					&& !cronScheduleTuple.isNull(FIELD_CONTROL_CRON_SCHEDULE_START_AT) ? cronScheduleTuple
					.getTimestamp(FIELD_CONTROL_CRON_SCHEDULE_START_AT) : null;

			if (cronExpression.length() <= 0)
			{
				getLogStatusManager().sendLogAndStatusOutput(
						LogLevel.ERROR,
						"Add",
						"",
						"The " + FIELD_CONTROL_CRON_SCHEDULE_CRON + " field is required and cannot be null or empty",
						tuple);
				return;
			}

			// validate the cron string
			try
			{
				// The expression is checked before the trigger is built. A bad string is then
				// reported on the status port with its error offset and is not thrown out of
				// cronSchedule as an unchecked exception.
				CronExpression.validateExpression(cronExpression);
			}
			catch (ParseException e)
			{
				getLogStatusManager().sendLogAndStatusOutput(
						LogLevel.ERROR,
						"Add",
						cronExpression,
						"The Cron Expression " + cronExpression + " offset " + e.getErrorOffset() + " is not valid: "
								+ e.getMessage(), tuple);
				return;

			}

			// Add the input tuple in the job data
			JobDataMap jobDataMap = new JobDataMap();
			if (tuple != null)
			{
				// The job keeps a clone, not the tuple passed in. The job reads it later on a
				// scheduler thread, after processTuple has returned. A failing clone is reported
				// as an add error.
				jobDataMap.put(JOB_DATA_TASK_SCHEDULER_INPUT_TUPLE, tuple.clone());
			}

			// check if there is an existing job with the same id to determine
			// if this
			// is a new job or just an update of an existing one
			JobKey jobKey = new JobKey(id, JobKey.DEFAULT_GROUP);
			TriggerKey triggerKey = new TriggerKey(id, TriggerKey.DEFAULT_GROUP);

			// Job and trigger share the same id, so a match on either one means this add is an
			// update of an existing id, not a new job.
			boolean exists = scheduler.checkExists(jobKey) || scheduler.checkExists(triggerKey);

			TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger().withIdentity(triggerKey);

			// Without startAt the trigger is due at once. A startAt in the past also makes the
			// first firing due at once, as a misfire.
			triggerBuilder = (startDate != null) ? triggerBuilder.startAt(startDate.toDate()) : triggerBuilder
					.startNow();

			Trigger newTrigger = triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
					.build();

			// fireTimes is turned into an end date. The end date is computed from the trigger's
			// own start and cron schedule, using a calendar in the default time zone that excludes
			// no times. Example: a cron of every minute starting at 10:00:00 with fireTimes 3
			// fires at 10:00, 10:01 and 10:02, and the end date falls just after 10:02. On the
			// last firing nextFireTime is then null.
			if (fireTimes != null)
			{
				// Create the end date calculated from the times
				Date endDate = TriggerUtils.computeEndTimeToAllowParticularNumberOfFirings((OperableTrigger) newTrigger,
						new BaseCalendar(Calendar.getInstance().getTimeZone()), fireTimes.intValue());

				// Rebuild trigger
				newTrigger = newTrigger.getTriggerBuilder().endAt(endDate).build();
			}

			// storeDurably(true) lets Scheduler.addJob(job, true) store the job without a trigger
			// when updating. It also keeps the job stored after its trigger has fired for the last
			// time, so delete, pause and resume can still find it by id.
			JobDetail newJob = JobBuilder.newJob(TaskSchedulerJob.class).withIdentity(jobKey)
					.usingJobData(jobDataMap).storeDurably(true).build();

			// On update, addJob with replace=true swaps in the new job detail, including the new
			// input tuple. rescheduleJob then replaces the trigger stored under the same key with
			// the new schedule.
			if (exists)
			{
				// Add (aka update) the job and replace any trigger for this job
				scheduler.addJob(newJob, true);
				if (scheduler.rescheduleJob(triggerKey, newTrigger) == null)
					scheduler.scheduleJob(newTrigger.getTriggerBuilder().forJob(jobKey).build());
				getLogStatusManager().sendLogAndStatusOutput(
						LogLevel.INFO,
						LogLevel.DEBUG,
						"Updated",
						id,
						"Job " + id + " updated.",
						tuple);
			}
			else
			{
				// Add the new job with the trigger
				scheduler.scheduleJob(newJob, newTrigger);
				getLogStatusManager().sendLogAndStatusOutput(
						LogLevel.INFO,
						LogLevel.DEBUG,
						"Added",
						id,
						"Job " + id + " added.",
						tuple);
			}

		}
		catch (SchedulerException e)
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Add",
					id,
					"Unable to add: " + e.getMessage(),
					tuple);
		}
		catch (CloneNotSupportedException e)
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Add",
					id,
					"Unable to add: " + e.getMessage(),
					tuple);
		}
		catch (TupleException e)
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Add",
					id,
					"Unable to add: " + e.getMessage(),
					tuple);
		}

	}

	/**
	 * Add a simple job based on the input tuple
	 * 
	 * @param tuple
	 * @param simpleScheduleTuple
	 * @param id
	 */
	private void addSimpleJob(Tuple tuple, Tuple simpleScheduleTuple, String id)
	{
		try
		{
			Timestamp startDate = simpleScheduleTuple.getSchema().hasField(FIELD_CONTROL_SIMPLE_SCHEDULE_START_AT)
					&& !simpleScheduleTuple.isNull(FIELD_CONTROL_SIMPLE_SCHEDULE_START_AT) ? simpleScheduleTuple
					.getTimestamp(FIELD_CONTROL_SIMPLE_SCHEDULE_START_AT) : null;

			// Every simple-schedule field is optional in the schema. A missing field is treated
			// the same as a null one.
			Integer repeatCount = simpleScheduleTuple.getSchema().hasField(FIELD_CONTROL_SIMPLE_SCHEDULE_REPEAT_COUNT)
					&& !simpleScheduleTuple.isNull(FIELD_CONTROL_SIMPLE_SCHEDULE_REPEAT_COUNT) ? Integer
					.valueOf(simpleScheduleTuple.getInt(FIELD_CONTROL_SIMPLE_SCHEDULE_REPEAT_COUNT)) : null;

			int hours = simpleScheduleTuple.getSchema().hasField(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_HOURS)
					&& !simpleScheduleTuple.isNull(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_HOURS) ? simpleScheduleTuple
					.getInt(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_HOURS) : 0;
			int mins = simpleScheduleTuple.getSchema().hasField(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_MINUTES)
					&& !simpleScheduleTuple.isNull(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_MINUTES) ? simpleScheduleTuple
					.getInt(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_MINUTES) : 0;
			int seconds = simpleScheduleTuple.getSchema().hasField(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_SECONDS)
					&& !simpleScheduleTuple.isNull(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_SECONDS) ? simpleScheduleTuple
					.getInt(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_SECONDS) : 0;
			int milliseconds = simpleScheduleTuple.getSchema().hasField(
					FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_MILLISECONDS)
					&& !simpleScheduleTuple.isNull(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_MILLISECONDS) ? simpleScheduleTuple
					.getInt(FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_MILLISECONDS) : 0;

			// We must have a duration
			if (hours <= 0 && mins <= 0 && seconds <= 0 && milliseconds <= 0)
			{
				getLogStatusManager()
						.sendLogAndStatusOutput(
								LogLevel.ERROR,
								"Add",
								"",
								"You must supply a value greater than zero in one of the fields "
										+ FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_HOURS + ", "
										+ FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_MINUTES + ", "
										+ FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_SECONDS + ", or "
										+ FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_MILLISECONDS, tuple);
				return;
			}

			// Only 1 of the fields should be set
			int valuesSet = 0;
			if (hours > 0)
				valuesSet++;
			if (mins > 0)
				valuesSet++;
			if (seconds > 0)
				valuesSet++;
			if (milliseconds > 0)
				valuesSet++;
			if (valuesSet > 1)
			{
				getLogStatusManager().sendLogAndStatusOutput(
						LogLevel.ERROR,
						"Add",
						"",
						"Only one of the fields " + FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_HOURS + ", "
								+ FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_MINUTES + ", "
								+ FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_SECONDS + ", or "
								+ FIELD_CONTROL_SIMPLE_SCHEDULE_INTERVAL_MILLISECONDS
								+ " can be set, the rest must be null or 0", tuple);
				return;
			}

			// Add the input tuple in the job data
			JobDataMap jobDataMap = new JobDataMap();
			if (tuple != null)
			{
				jobDataMap.put(JOB_DATA_TASK_SCHEDULER_INPUT_TUPLE, tuple.clone());
			}

			// Build up the schedule
			SimpleScheduleBuilder simpleScheduleBuilder = SimpleScheduleBuilder.simpleSchedule();

			if (hours > 0)
				simpleScheduleBuilder = simpleScheduleBuilder.withIntervalInHours(hours);
			if (mins > 0)
				simpleScheduleBuilder = simpleScheduleBuilder.withIntervalInMinutes(mins);
			if (seconds > 0)
				simpleScheduleBuilder = simpleScheduleBuilder.withIntervalInSeconds(seconds);
			if (milliseconds > 0)
				simpleScheduleBuilder = simpleScheduleBuilder.withIntervalInMilliseconds(milliseconds);

			// Repeat the given number of times, or forever when no count is set
			if (repeatCount != null)
				simpleScheduleBuilder = simpleScheduleBuilder.withRepeatCount(repeatCount);
			else
				simpleScheduleBuilder = simpleScheduleBuilder.repeatForever();

			// check if there is an existing job with the same id to determine
			// if this is a new job or just an update of an existing one
			JobKey jobKey = new JobKey(id, JobKey.DEFAULT_GROUP);
			TriggerKey triggerKey = new TriggerKey(id, TriggerKey.DEFAULT_GROUP);

			boolean exists = scheduler.checkExists(jobKey) || scheduler.checkExists(triggerKey);

			TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger().withIdentity(triggerKey);

			triggerBuilder = (startDate != null) ? triggerBuilder.startAt(startDate.toDate()) : triggerBuilder
					.startNow();

			Trigger newTrigger = triggerBuilder.withSchedule(simpleScheduleBuilder).build();

			JobDetail newJob = JobBuilder.newJob(TaskSchedulerJob.class).withIdentity(jobKey)
					.usingJobData(jobDataMap).storeDurably(true).build();

			if (exists)
			{
				// Add (aka update) the job and replace any trigger for this job
				scheduler.addJob(newJob, true);
				if (scheduler.rescheduleJob(triggerKey, newTrigger) == null)
					scheduler.scheduleJob(newTrigger.getTriggerBuilder().forJob(jobKey).build());
				getLogStatusManager().sendLogAndStatusOutput(
						LogLevel.INFO,
						LogLevel.DEBUG,
						"Updated",
						id,
						"Job " + id + " updated.",
						tuple);
			}
			else
			{
				// Add the new job with the trigger
				scheduler.scheduleJob(newJob, newTrigger);
				getLogStatusManager().sendLogAndStatusOutput(
						LogLevel.INFO,
						LogLevel.DEBUG,
						"Added",
						id,
						"Job " + id + " added.",
						tuple);
			}

		}
		catch (SchedulerException e)
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Add",
					id,
					"Unable to add: " + e.getMessage(),
					tuple);
		}
		catch (CloneNotSupportedException e)
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Add",
					id,
					"Unable to add: " + e.getMessage(),
					tuple);
		}
		catch (TupleException e)
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Add",
					id,
					"Unable to add: " + e.getMessage(),
					tuple);
		}
	}

	/**
	 * Delete a job based on the input tuple
	 * 
	 * @param tuple
	 * @throws NullValueException
	 * @throws TupleException
	 */
	private void deleteJob(Tuple tuple) throws NullValueException, TupleException
	{
		Tuple scheduleTuple = tuple.getTuple(FIELD_CONTROL_SCHEDULER_CONTROL);

		String id = scheduleTuple.isNull(FIELD_CONTROL_ID) ? "" : scheduleTuple.getString(FIELD_CONTROL_ID);

		if (id.length() <= 0)
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Delete",
					"",
					"The " + FIELD_CONTROL_ID + " field is required and cannot be null or empty",
					tuple);
			return;
		}

		try
		{
			JobKey jobKey = new JobKey(id, JobKey.DEFAULT_GROUP);
			// A missing id is reported as an error, not ignored. deleteJob also removes the job's
			// trigger.
			if (!scheduler.checkExists(jobKey))
			{
				getLogStatusManager().sendLogAndStatusOutput(
						LogLevel.ERROR,
						"Delete",
						id,
						"Job " + id + " could not be found.",
						tuple);
			}
			else
			{
				scheduler.deleteJob(jobKey);
				userPausedJobs.remove(jobKey.getName());
				getLogStatusManager().sendLogAndStatusOutput(
						LogLevel.INFO,
						LogLevel.DEBUG,
						"Deleted",
						id,
						"Job " + id + " deleted.",
						tuple);
			}
		}
		catch (SchedulerException e)
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Delete",
					id,
					"Unable to delete: " + e.getMessage(),
					tuple);
		}

	}

	/**
	 * Pause a job based on the input tuple
	 * 
	 * @param tuple
	 * @throws NullValueException
	 * @throws TupleException
	 */
	private void pauseJob(Tuple tuple) throws NullValueException, TupleException
	{
		Tuple scheduleTuple = tuple.getTuple(FIELD_CONTROL_SCHEDULER_CONTROL);

		String id = scheduleTuple.isNull(FIELD_CONTROL_ID) ? "" : scheduleTuple.getString(FIELD_CONTROL_ID);

		if (id.length() <= 0)
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Pause",
					"",
					"The " + FIELD_CONTROL_ID + " field is required and cannot be null or empty",
					tuple);
			return;
		}

		try
		{
			JobKey jobKey = new JobKey(id, JobKey.DEFAULT_GROUP);
			// Pausing also pauses the job's trigger, so no firings happen until resume.
			if (!scheduler.checkExists(jobKey))
			{
				getLogStatusManager().sendLogAndStatusOutput(
						LogLevel.ERROR,
						"Pause",
						id,
						"Job " + id + " could not be found.",
						tuple);
			}
			else
			{
				scheduler.pauseJob(jobKey);
				// The name is recorded only after pauseJob succeeded. If pauseJob throws, the set
				// is left unchanged.
				userPausedJobs.add(jobKey.getName());
				getLogStatusManager().sendLogAndStatusOutput(
						LogLevel.INFO,
						LogLevel.DEBUG,
						"Paused",
						id,
						"Job " + id + " paused.",
						tuple);
			}
		}
		catch (SchedulerException e)
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Pause",
					id,
					"Unable to pause: " + e.getMessage(),
					tuple);
		}

	}

	/**
	 * Resume a job based on the input tuple
	 * 
	 * @param tuple
	 * @throws NullValueException
	 * @throws TupleException
	 */
	private void resumeJob(Tuple tuple) throws NullValueException, TupleException
	{
		Tuple scheduleTuple = tuple.getTuple(FIELD_CONTROL_SCHEDULER_CONTROL);

		String id = scheduleTuple.isNull(FIELD_CONTROL_ID) ? "" : scheduleTuple.getString(FIELD_CONTROL_ID);

		if (id.length() <= 0)
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Resume",
					"",
					"The " + FIELD_CONTROL_ID + " field is required and cannot be null or empty",
					tuple);
			return;
		}

		try
		{
			JobKey jobKey = new JobKey(id, JobKey.DEFAULT_GROUP);
			if (!scheduler.checkExists(jobKey))
			{
				getLogStatusManager().sendLogAndStatusOutput(
						LogLevel.ERROR,
						"Resume",
						id,
						"Job " + id + " could not be found.",
						tuple);
			}
			else
			{
				scheduler.resumeJob(jobKey);
				// Dropping the name lets later suspend() and resume() calls pause and restart this
				// job along with the rest.
				userPausedJobs.remove(jobKey.getName());				
				getLogStatusManager().sendLogAndStatusOutput(
						LogLevel.INFO,
						LogLevel.DEBUG,
						"Resumed",
						id,
						"Job " + id + " resumed.",
						tuple);
			}
		}
		catch (SchedulerException e)
		{
			getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Resume",
					id,
					"Unable to resume: " + e.getMessage(),
					tuple);
		}

	}

	@Override
	public void shutdown()
	{
		// scheduler is null if init never ran or failed before the scheduler was created.
		if (scheduler != null)
		{
			try
			{
				// shutdown() returns without waiting for running jobs to finish. Errors are
				// ignored so that container shutdown goes on.
				scheduler.shutdown();
			}
			catch (SchedulerException e)
			{
			}
		}
	}

	/**
	 * We are being suspended, pause
	 */
	@Override
	public void suspend() throws Exception
	{
		// All job groups are covered, though every job added through the control port is in the
		// default group.
		Set<JobKey> jobs = scheduler.getJobKeys(GroupMatcher.anyJobGroup());
	 
		for(JobKey jobKey : jobs) {
			// Jobs the user paused are left alone here, so the matching resume() leaves them
			// paused. A "pause" command that arrives while suspended also lands in the set, so
			// that job stays paused after resume().
			if(!userPausedJobs.contains(jobKey.getName())) 
				scheduler.pauseJob(jobKey);
		}
	}

	/**
	 * We are being resumed, resume
	 */
	@Override
	public void resume() throws Exception
	{
		Set<JobKey> jobs = scheduler.getJobKeys(GroupMatcher.anyJobGroup());
		
		for(JobKey jobKey : jobs) {
			if(!userPausedJobs.contains(jobKey.getName())) 
				scheduler.resumeJob(jobKey);
		}
	}

	public boolean getEnableStatusPort()
	{
		return enableStatusPort;
	}

	public void setEnableStatusPort(boolean enableStatusPort)
	{
		this.enableStatusPort = enableStatusPort;
	}

	// ---------- End Operator Designer APIs ----------
	// ///////////////////////////////////////////////

	/**
	 * @return The scheduler property values as properties
	 */
	public Properties getSchedulerPropertiesAsProperties()
	{
		Properties props = new Properties();

		// Each entry needs at least two elements, key first and value second. A later entry with
		// the same key overwrites an earlier one.
		for (String[] entry : schedulerProperties)
		{
			props.put(entry[0], entry[1]);
		}

		return props;
	}

	/**
	 * @return The scheduler property values as an array (used for GUI)
	 */
	public String[][] getSchedulerProperties()
	{
		// This returns the stored array itself. Changes to it apply the next time init() builds
		// the scheduler.
		return schedulerProperties;
	}

	/**
	 * @param schedulerProperties
	 *            The scheduler property values as an array (used for GUI)
	 */
	public void setSchedulerProperties(String[][] schedulerProperties)
	{
		this.schedulerProperties = schedulerProperties;
	}

	public LogLevel getLogLevel()
	{
		return logLevel;
	}

	public void setLogLevel(LogLevel level)
	{
		logLevel = level;
	}

	public ILogStatusManager getLogStatusManager()
	{
		return logStatusManager;
	}

}
