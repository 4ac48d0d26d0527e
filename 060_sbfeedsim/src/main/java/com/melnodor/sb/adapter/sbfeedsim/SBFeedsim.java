/*
 * Runs a feed simulation file inside the engine and emits its data. At typecheck, a cached runner
 * parses the file so that output port 0 carries status tuples and each simulated stream gets the
 * next port, in file order. At run time, run() builds a fresh runner, registers it as a JMX MBean,
 * starts it and turns its notifications into status tuples. An optional control port changes speed
 * and limits, pauses, starts, stops or loads another file. Control tuples that arrive before the
 * runner is ready wait in delayQueue, and validated load requests reach run() through
 * filenameQueue.
 */
package com.melnodor.sb.adapter.sbfeedsim;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.sbfeedsim.StatusSchemaHelper.StatusAction;
import com.melnodor.sb.adapter.sbfeedsim.StatusSchemaHelper.StatusType;
import com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimDataSourceManager;
import com.melnodor.sb.feedsim.runner.AbstractFeedSimRunner;
import com.melnodor.sb.feedsim.runner.AbstractFeedSimRunner.FeedSimulationOperation;
import com.melnodor.sb.feedsim.runner.AbstractFeedSimRunner.FeedSimulationStatus;
import com.melnodor.sb.feedsim.runner.FeedSimCmdLineRunnerMBean;
import com.melnodor.sb.feedsim.runner.FeedSimRunnerEmbedded;
import com.melnodor.sb.feedsim.runner.FeedSimStatus;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.slf4j.Logger;

/**
 * Input adapter that runs an embedded Feed Simulation.
 */
public class SBFeedsim extends InputAdapter implements Parameterizable,
        Runnable {
    public static final long serialVersionUID = 1323877781521L;
    private final Logger logger = getLogger();

    /**
     * Path of the simulation file, resolved through getResourceFile both at typecheck and when
     * run() first initializes the simulation.
     */
    private String sbfsFileName;

    /**
     * When true, typecheck demands exactly one input port whose first two fields are the command
     * and its numeric value; when false, it demands zero input ports.
     */
    private boolean enableControlPort = false;

    /**
     * Seconds between LASTNUMTUPLES status tuples; zero disables reporting. run() counts this in
     * 250 ms polls, and sets it back to zero if the tuple count cannot be read.
     */
    private int rateOutputPeriodS = 0;

    /**
     * With the control port enabled, a true value keeps initializeFeedSim from starting the
     * simulation until a start command arrives. stopFeedSim and the completion notification both
     * set it back to true, so a later start command can run the simulation again.
     */
    private boolean waitForStartCommand = false;

    /**
     * Remembers that the runner was switched into as-fast-as-possible mode, so a later ordinary
     * multiplier turns that mode off before applying a speedup factor.
     */
    private boolean runningFastAsPossible = false;

    /**
     * Input field that carries the file name for the load command; when empty, typecheck leaves
     * filenameField unresolved and load is refused.
     */
    private String filenameFieldName;

    private LogLevel logLevel;

    private static final String ADAPTER_NAME = "TIBCO StreamBase Feed Simulation Input Adapter";
    private final String ADAPTER_SHORT_NAME = "Feed Simulation";
    /**
     * Runner for the live simulation. initializeFeedSim replaces it on each (re)initialization,
     * and it stays null until run() first does so; control, suspend, resume and shutdown all call
     * into it.
     */
    private FeedSimRunnerEmbedded feedSimCmdLineRunner = null;
    /**
     * Separate runner used only to parse the file for typecheck and port counts; it is created
     * once, under lock, and then reused.
     */
    private FeedSimRunnerEmbedded feedSimTypecheckCmdLineRunner = null;

    static final String FEEDSIM_KEYWORD = "feedsim";
    static final String SIMULATOR_KEYWORD = "simulator";
    static final String CSV_KEYWORD = "csv";

    /**
     * Guards creation of the typecheck runner and the handoff between processTuple and
     * checkDelayQueue around beanReady.
     */
    private final Object lock = new Object();
    /**
     * Platform MBean server, set by initializeFeedSim; while it is null, shutdown, suspend and
     * resume leave the runner alone.
     */
    private MBeanServer beanServer;
    /**
     * Stays false while a runner is being set up. Control tuples that arrive meanwhile go to
     * delayQueue instead of reaching a runner that is not there yet.
     */
    AtomicBoolean beanReady = new AtomicBoolean(false);
    /**
     * Control tuples held back until checkDelayQueue replays them in arrival order.
     */
    LinkedBlockingQueue<Tuple> delayQueue;
    /**
     * File names that processTuple has validated for loading; run() polls this queue and
     * reinitializes with each name it takes.
     */
    LinkedBlockingQueue<String> filenameQueue;
    /**
     * Resolved by typecheck from filenameFieldName; a null value makes the load command report an
     * error and return.
     */
    Schema.Field filenameField;
    /**
     * Number of tuples processed in the most recent reporting period, written by run() and read by
     * size().
     */
    private final AtomicLong countLastCycle = new AtomicLong(0);

    /**
     * Defaults: no input ports and two output ports (status plus one data stream), empty file and
     * field names, and INFO logging.
     */
    public SBFeedsim() {
        setPortHints(0, 2);
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription("The Feed Simulation Input adapter is an embedded adapter that uses Feed Simulation configuration files to define the adapter's output ports and their schemas, and to determine what data is emitted from each adapter port.");
        setSbfsFileName(""); //$NON-NLS-1$
        setFilenameFieldName(""); //$NON-NLS-1$
        setLogLevel(LogLevel.INFO);
    }

    private final String COMMAND_FIELD_NAME = "command";
    /**
     * Set during typecheck to whichever name, "scale" or "value", the control port's second field
     * uses. processTuple reads the command's numeric argument under this name.
     */
    private String COMMAND_VALUE_NAME;
    /**
     * Also serves as the command word for speed changes in processTuple.
     */
    private final String EARLY_VALUE_NAME = "scale"; //$NON-NLS-1$
    private final String LATER_VALUE_NAME = "value"; //$NON-NLS-1$

    /**
     * Schema of output port 0; sendStatusTuple fills its fields through StatusSchemaHelper.
     */
    private final Schema statusSchema = StatusSchemaHelper.SCHEMA;


    /**
     * Derives the output schemas from the parsed simulation and checks that every referenced data
     * file is readable. Then it validates the control port layout and the report period, and sets
     * COMMAND_VALUE_NAME and filenameField for later use by processTuple.
     */
    public void typecheck() throws TypecheckException {
        Simulation sim = getCmdRunnerForTypecheck().getSimulation();
        if (sim == null) {
            throw new TypecheckException("Could not parse feed simulation file."); //$NON-NLS-1$
        }
        // hookup status port
        int port = 0;
        // Status goes first, so the data streams occupy ports 1 to N in file order; load in
        // processTuple relies on this numbering.
        setOutputSchema(port++, statusSchema);
        // hookup data ports
        for (Iterator<SimStream> strIter = sim.getSimStreams()
                .iterator(); strIter.hasNext();) {
            SimStream stream = strIter.next();
            Schema s = getSBSchemaFromSimSchema(stream.getSchema());
            setOutputSchema(port++, s);

            // Only streams with a data source need a file. The data source manager is asked first;
            // if it returns null, the URI is resolved as an adapter resource, and a failure there
            // becomes a TypecheckException.
            if (stream.getProcessingOptions().getDataSource() != null) {
                String uri = stream.getProcessingOptions()
                        .getDataSource().getDataSourceURI();

                File fileForDataSource = FeedSimDataSourceManager
                        .getFileForDataSource(stream, false);

                if (fileForDataSource == null) {
                    try {
                        fileForDataSource = getResourceFile(uri);
                    } catch (StreamBaseException exception) {
                        throw new TypecheckException(MessageFormat.format(
                                "File {0} does not exist or cannot be read", uri), exception);
                    }
                }

                // A readable file moves on to the next stream; a missing or unreadable one fails
                // typecheck.
                if (fileForDataSource != null && fileForDataSource.canRead())
                    continue;
                throw new TypecheckException(MessageFormat.format(
                        "File {0} does not exist or cannot be read", uri));
            }
        }

        if (enableControlPort) {
            requireInputPortCount(1);
            // At least two fields are needed; any fields after the second are not inspected except
            // the optional file name field.
            if (getInputSchema(0).getFieldCount() < 2) {
                throw new TypecheckException(
                        "The control port needs two input fields: "
                                + "\"" + COMMAND_FIELD_NAME + "\""
                                + " and (" + "\"" + EARLY_VALUE_NAME + "\""
                                + " or \"" + LATER_VALUE_NAME + "\""
                                + ")");
            }
            // Both field names are compared case-insensitively, so "Command" and "SCALE" are
            // accepted.
            Schema.Field f = getInputSchema(0).getField(0);
            // make sure first field is String CommandName
            if (f.getDataType() == DataType.STRING && COMMAND_FIELD_NAME.equalsIgnoreCase(f.getName())) {
                // if the command field exists then assume its the first one
                // and look for the second field name to match
                f = getInputSchema(0).getField(1);
                if (f.getDataType() == DataType.DOUBLE &&
                        (EARLY_VALUE_NAME.equalsIgnoreCase(f.getName()) ||
                                LATER_VALUE_NAME.equalsIgnoreCase(f.getName()))) {
                    // first two fields look good Command=String and commandValue=double
                    if (EARLY_VALUE_NAME.equalsIgnoreCase(f.getName())) {
                        COMMAND_VALUE_NAME = EARLY_VALUE_NAME;
                    } else if (LATER_VALUE_NAME.equalsIgnoreCase(f.getName())) {
                        COMMAND_VALUE_NAME = LATER_VALUE_NAME;
                    }
                    // The file name field is optional; when it is named, it must exist in the
                    // control schema and be a string.
                    if (!Util.isEmpty(filenameFieldName)) {

                        try {
                            if (!(getInputSchema(0).hasField(filenameFieldName) && getInputSchema(0)
                                    .getField(filenameFieldName).getDataType() == DataType.STRING)) {
                                throw new PropertyTypecheckException(this, "filenameFieldName",
                                        "If the File Name Field is specified is must exist in the input schema and must be a string");
                            }
                            filenameField = getInputSchema(0).getField(filenameFieldName);
                        } catch (TupleException e) {
                            throw new TypecheckException("Error checking filename field name");
                        }
                    }
                } else {
                    throw new TypecheckException(
                            "The second field of the control port must be a double and must be named \"" +
                                    EARLY_VALUE_NAME + "\" or \"" +
                                    LATER_VALUE_NAME + "\"");
                }
            } else {
                throw new TypecheckException(
                        "The first field of the control port must be a string and must be named \"" +
                                COMMAND_FIELD_NAME + "\"");
            }
        } else {
            // Without the control port enabled, the adapter must have no input port.
            requireInputPortCount(0);
        }

        // Zero disables reporting; any negative period is rejected here.
        if (rateOutputPeriodS != 0) {
            if (rateOutputPeriodS < 1) {
                throw new PropertyTypecheckException(this, "reportRateS", "Rate output period must be greater then 1S."); //$NON-NLS-1$
            }
        }
    }

    /**
     * Keywords under which the adapter can be found in searches.
     */
    public String[] getSearchKeywords() {
        return new String[] { FEEDSIM_KEYWORD, SIMULATOR_KEYWORD, CSV_KEYWORD};
    }

    /**
     * Builds the typecheck runner on first use and returns the same instance on later calls. Any
     * Throwable, including initializer errors, is logged at debug level and rethrown as a
     * TypecheckException.
     */
    private AbstractFeedSimRunner getCmdRunnerForTypecheck()
            throws TypecheckException {
        synchronized (lock) {
            if (feedSimTypecheckCmdLineRunner != null)
                return feedSimTypecheckCmdLineRunner;

            try {
                feedSimTypecheckCmdLineRunner = new FeedSimRunnerEmbedded(this);
                feedSimTypecheckCmdLineRunner.initSimulation();
                File sbfs = getResourceFile(getSbfsFileName());
                feedSimTypecheckCmdLineRunner.setSimulationURIString(sbfs
                        .toURI().toString());
            } catch (Throwable t) { // catch things like ExceptionInInitializerError etc.
                logger.debug(this.getName(), t);
                throw new TypecheckException(t);
            }

            return feedSimTypecheckCmdLineRunner;
        }
    }

    /**
     * Maps a schema field's type name, ignoring case: the seven primitive names come first, then
     * "tuple" builds a nested schema from the field's own schema, and "list" is delegated to the
     * overload for the field's complete data type.
     */
    private CompleteDataType getCompleteDataType(SimSchemaField f)
            throws TypecheckException {
        String strType = f.getDataTypeName().getName();

        CompleteDataType type = getCompleteDataTypeFromString(strType);
        if (type != null) {
            return type;
        }

        if (strType.equalsIgnoreCase("tuple")) { //$NON-NLS-1$
            return CompleteDataType.forTuple(getSBSchemaOfTuple(f));
        }
        if (strType.equalsIgnoreCase("list")) { //$NON-NLS-1$
            return getCompleteDataType(f.getDataType());
        }

        throw new TypecheckException("Unsupported type: " + strType); //$NON-NLS-1$
    }

    /**
     * Recursive conversion for complete data types; for example, list of list of int becomes
     * forList(forList(forInt())), and a tuple element becomes a tuple type built from its nested
     * schema.
     */
    private CompleteDataType getCompleteDataType(SimCompleteDataType type)
            throws TypecheckException {
        String strType = type.getDataTypeName().getName();

        CompleteDataType completeType = getCompleteDataTypeFromString(strType);
        if (completeType != null) {
            return completeType;
        }

        if (strType.equalsIgnoreCase("tuple")) { //$NON-NLS-1$
            SimSchema tupleSchema = type.getSchema();
            Schema s = getSBSchemaFromSimSchema(tupleSchema);
            return CompleteDataType.forTuple(s);

        }
        if (strType.equalsIgnoreCase("list")) { //$NON-NLS-1$
            return CompleteDataType.forList(getCompleteDataType(type
                    .getElementType()));
        }

        throw new TypecheckException("Unsupported type: " + strType); //$NON-NLS-1$
    }

    /**
     * Returns null for any name that is not one of the seven primitives, so callers go on to test
     * for tuple and list.
     */
    private CompleteDataType getCompleteDataTypeFromString(String strType) {
        if (strType.equalsIgnoreCase("int")) //$NON-NLS-1$
        {
            return CompleteDataType.forInt();
        }

        if (strType.equalsIgnoreCase("long")) //$NON-NLS-1$
        {
            return CompleteDataType.forLong();
        }

        if (strType.equalsIgnoreCase("double")) //$NON-NLS-1$
        {
            return CompleteDataType.forDouble();
        }

        if (strType.equalsIgnoreCase("bool")) //$NON-NLS-1$
        {
            return CompleteDataType.forBoolean();
        }

        if (strType.equalsIgnoreCase("string")) //$NON-NLS-1$
        {
            return CompleteDataType.forString();
        }

        if (strType.equalsIgnoreCase("blob")) //$NON-NLS-1$
        {
            return CompleteDataType.forBlob();
        }

        if (strType.equalsIgnoreCase("timestamp")) //$NON-NLS-1$
        {
            return CompleteDataType.forTimestamp();
        }

        return null;
    }

    // this is just a helper function so we can do a
    // complete data type and a tuple type
    private Schema getSBSchemaOfTuple(SimSchemaField f)
            throws TypecheckException {
        SimSchema simSchema = f.getSchema();
        return getSBSchemaFromSimSchema(simSchema);
    }

    /**
     * Keeps the field order of the simulation schema and builds an unnamed schema. Any
     * StreamBaseException raised while building a field is logged and rethrown as a
     * TypecheckException.
     */
    private Schema getSBSchemaFromSimSchema(SimSchema simSchema)
            throws TypecheckException {
        Iterator<SimSchemaField> fieldIter = simSchema.getFields().iterator();

        List<Schema.Field> sbFields = new ArrayList<Schema.Field>();
        while (fieldIter.hasNext()) {
            SimSchemaField f = fieldIter.next();
            String fieldName = f.getName();

            try {
                sbFields.add(new Schema.Field(fieldName, getCompleteDataType(f)));
            } catch (StreamBaseException e) {
                logger.debug(this.getName(), e);
                throw new TypecheckException(e);
            }
        }
        return new Schema(null, sbFields);
    }

    /**
     * One output port per simulated stream plus the status port; for example, three streams give
     * four outputs. If the file cannot be parsed, it falls back to two outputs.
     */
    public PortCounts getPortCounts() {
        int outputPorts = 2;
        try {
            outputPorts = getCmdRunnerForTypecheck().getSimulation()
                    .getSimStreams().size() + 1; // add one for status port
        } catch (Exception e) {
            logger.debug(this.getName(), e);
        }
        return new PortCounts(enableControlPort ? 1 : 0, outputPorts);
    }

    /**
     * Resets the ready flag and creates fresh queues before the runnable is registered, so control
     * tuples arriving before run() finishes initializing are queued. A failure to apply the log
     * level is only logged as a warning.
     */
    @Override
    public void init() throws StreamBaseException {
        super.init();
        beanReady.set(false);
        delayQueue = new LinkedBlockingQueue<Tuple>();
        filenameQueue = new LinkedBlockingQueue<String>();
        try {
            // apply the configured log level to the operator logger
            Operator.setLogLevel(logger, getLogLevel());
        } catch (StreamBaseException e) {
            logger.warn(MessageFormat.format("{0}: Failed to set the log level to {1}, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.",
                    this.getName(), getLogLevel()));
        }
        registerRunnable(this, true);
    }

    /**
     * Acts only once run() has set beanServer: it stops the live runner and unregisters its MBean,
     * and logs rather than throws any exception.
     */
    public void shutdown() {
        try {
            if (beanServer != null) {
                feedSimCmdLineRunner.stopSimulation();
                beanServer.unregisterMBean(getObjectName());
            }
        } catch (Exception e) {
            logger.warn(this.getName(), e); // $NON-NLS-1$
        }
    }

    /**
     * A status tuple is always sent; the runner is paused only after run() has created it.
     */
    public void suspend() {
        sendStatusTuple(StatusType.INFO, StatusAction.SUSPEND,
                ""); //$NON-NLS-1$

        if (beanServer != null) {
            feedSimCmdLineRunner.pauseSimulation();
        }
    }

    /**
     * Mirrors suspend: a RESUME status tuple is always sent, and the runner is resumed only when
     * it exists.
     */
    public void resume() {
        sendStatusTuple(StatusType.INFO, StatusAction.RESUME,
                ""); //$NON-NLS-1$

        if (beanServer != null) {
            feedSimCmdLineRunner.resumeSimulation();
        }
    }

    @Override // runnable starts when engine transitions to running
    public void run() {
        // If the first initialization fails, run() ends and no further load commands are serviced.
        if (!initializeFeedSim(getSbfsFileName())) {
            return;
        }

        // Replays control tuples that arrived before the runner existed, then marks the adapter
        // ready.
        checkDelayQueue();

        ObjectName objName = getObjectName();
        long lastCount = 0;

        // one quarter seconds
        int rateOutputCount = 0;
        int loopCount = 0;
        // loopCount counts 250 ms polls; a 5 s period gives rateOutputCount 20, so a report goes
        // out about every 20 polls.
        if (rateOutputPeriodS != 0) {
            rateOutputCount = rateOutputPeriodS * 4;
        }

        while (shouldRun()) {
            String filename;
            try {
                // The poll timeout is also the loop's clock for rate reporting, and it lets
                // shouldRun() be checked at least every 250 ms.
                filename = filenameQueue.poll(250L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return; // the call to shouldRun() should end the loop
            }

            if (filename != null) {
                // Clearing the flag first makes control tuples queue while the runner is being
                // replaced. The old MBean is unregistered because initializeFeedSim registers the
                // new runner under the same ObjectName; a failure to unregister ends the loop.
                beanReady.set(false);

                try {
                    beanServer.unregisterMBean(objName);
                } catch (MBeanRegistrationException | InstanceNotFoundException e) {
                    logger.error("Error unregistering bean: " + e.getMessage(), e);
                    return;
                }

                if (!initializeFeedSim(filename)) {
                    return;
                }

                checkDelayQueue();

                // Counters restart so the first report after a reload is not computed against the
                // previous runner's total.
                lastCount = 0;
                rateOutputCount = 0;
                loopCount = 0;

                if (rateOutputPeriodS != 0) {
                    rateOutputCount = rateOutputPeriodS * 4;
                }
            }

            // Reports the difference from the previous total; for example, a count of 1500 after a
            // last count of 1000 sends 500 and stores 1500 as the new baseline.
            if (rateOutputCount != 0 && loopCount >= rateOutputCount) {
                loopCount = 0;
                Object oCount = null;
                try {
                    oCount = feedSimCmdLineRunner.getTuplesProcessed();
                } catch (Exception e) {
                    logger.debug(this.getName(), e);
                    logger.info(MessageFormat
                            .format("{0} Problem getting tuples processed count: {1}",
                                    this.getName(), e.getMessage()));
                    // Once the count cannot be read, reporting stays off for the rest of the run,
                    // including after reloads, because rateOutputPeriodS is now zero.
                    rateOutputPeriodS = 0; // disable reporting, assumes there is something wrong
                    rateOutputCount = 0;
                }
                if (oCount != null) {
                    Long count = (Long) oCount;
                    Long lastCycle = count - lastCount;
                    countLastCycle.set(lastCycle);
                    sendStatusTuple(StatusType.INFO,
                            StatusAction.LASTNUMTUPLES,
                            Long.toString(lastCycle));
                    lastCount = count;
                }
            }
            if (rateOutputCount != 0)
                loopCount++;
        }
    }

    /**
     * Runs under lock, so a port 0 tuple cannot slip into the queue after it has been drained but
     * before the flag is set. Replayed tuples pass port 1, which skips the readiness check in
     * processTuple and so avoids queueing them again.
     */
    private void checkDelayQueue() {
        synchronized (lock) {
            while (!delayQueue.isEmpty())
                processTuple(1, delayQueue.poll());
            beanReady.set(true);
        }
    }

    /**
     * Creates a runner, registers it as an MBean, loads the given file resolved as a resource,
     * listens for its notifications, makes relative data paths absolute and then starts it unless
     * waiting for a start command. Any exception is logged and returns false.
     */
    private boolean initializeFeedSim(String filename) {
        sendStatusTuple(StatusType.INFO, StatusAction.INITIALIZING,
                ""); //$NON-NLS-1$

        try {
            // JMX get platform server
            beanServer = ManagementFactory.getPlatformMBeanServer();

            ObjectName objName = getObjectName();

            feedSimCmdLineRunner = new FeedSimRunnerEmbedded(this);
            StandardMBean mbean = new StandardMBean(feedSimCmdLineRunner,
                    FeedSimCmdLineRunnerMBean.class);

            beanServer.registerMBean(mbean, objName);

            feedSimCmdLineRunner.initSimulation();
            feedSimCmdLineRunner.setSimulationURIString(getResourceFile(filename)
                    .toURI().toString());

            // A one-element array lets the anonymous listener store the error cause, since
            // captured locals cannot be reassigned.
            Throwable errorCause[] = new Throwable[1];
            feedSimCmdLineRunner.addNotificationListener(
                    new NotificationListener() {
                        @Override
                        public void handleNotification(Notification notification,
                                Object handback) {
                            // only interested in status here maybe stored error
                            if (!(notification.getSource() instanceof FeedSimStatus)) {
                                return;
                            }

                            FeedSimStatus fsStatus = (FeedSimStatus) notification
                                    .getSource();

                            // Completion is only reported when the user data reads "Simulation
                            // ending"; it also sets the wait flag so a later start command can run
                            // the simulation again.
                            if (fsStatus.getCode() == FeedSimulationStatus.COMPLETED
                                    .getStatusCode()) {
                                Object ud = notification.getUserData();
                                if (ud != null
                                        && "Simulation ending".equals(ud.toString())) //$NON-NLS-1$
                                {
                                    setWaitForStartCommand(true);
                                    sendStatusTuple(StatusType.INFO,
                                            StatusAction.COMPLETE,
                                            "Simulation complete: " //$NON-NLS-1$
                                                    + ud.toString());
                                }
                            } else if (fsStatus.getCode() == FeedSimulationStatus.ERROR
                                    .getStatusCode()) {
                                if (fsStatus.getException() != null)
                                    errorCause[0] = fsStatus.getException();
                                else
                                    errorCause[0] = new StreamBaseException(
                                            "(no cause given)"); //$NON-NLS-1$

                                sendStatusTuple(StatusType.ERROR,
                                        StatusAction.CONTINUING,
                                        Util.isEmpty(fsStatus.getMessage()) ? "" //$NON-NLS-1$
                                                : fsStatus.getMessage()
                                                        + " Exception: " //$NON-NLS-1$
                                                        + errorCause[0]
                                                                .getMessage());
                            }
                        }

                        @SuppressWarnings("unused")
                        private void removeMyself() {
                            try {
                                feedSimCmdLineRunner
                                        .removeNotificationListener(this);
                            } catch (ListenerNotFoundException e) {
                                // ignore
                            }
                        }
                    },
                    null,
                    null);

            // Must run after the file is loaded and before start, so relative CSV paths resolve
            // against the adapter's resources rather than the working directory.
            updateFeedSimResourceDirectories();
            // Equivalent to starting unless the control port is enabled and a start command is
            // awaited.
            if (!getEnableControlPort()
                    || getEnableControlPort() && !getWaitForStartCommand()) {
                feedSimCmdLineRunner.startSimulation();
            }
        } catch (Exception e) {
            logger.warn(this.getName(), e);
            return false;
        }
        return true;
    }

    /**
     * For each stream whose data source URI is non-empty and relative, replaces it with the
     * absolute path of the resolved resource. Absolute URIs are left unchanged, and any failure is
     * logged and rethrown as a StreamBaseException.
     */
    private void updateFeedSimResourceDirectories()
            throws StreamBaseException {
        // handle csv relative file names
        for (Iterator<SimStream> strIter = feedSimCmdLineRunner.getSimulation()
                .getSimStreams()
                .iterator(); strIter.hasNext();) {
            SimStream stream = strIter.next();
            if (stream.getProcessingOptions().getDataSource() != null) {
                String uri;
                uri = stream.getProcessingOptions()
                        .getDataSource().getDataSourceURI();
                if (Util.isEmpty(uri)) {
                    continue;
                }

                try {
                    File uriFile = new File(uri);
                    if (!uriFile.isAbsolute()) {
                        File res = getResourceFile(uri);
                        stream.getProcessingOptions()
                                .getDataSource()
                                .setDataSourceURI(res.getAbsolutePath());
                    }
                } catch (Exception e) {
                    logger.error(this.getName(), e);
                    throw new StreamBaseException(e);
                }
            }
        }
    }

    /**
     * Builds a tuple on port 0 from the type, adapter name, action and message. Failures are only
     * logged, so sending status never throws into the caller.
     */
    private void sendStatusTuple(StatusType type, StatusAction action,
            String message) {
        Tuple t = getOutputSchema(0).createTuple();
        try {
            StatusSchemaHelper.populateTuple(t, type.name(), this.getName(),
                    action.name(),
                    message);
            sendOutput(0, t);
        } catch (StreamBaseException e) {
            logger.warn(this.getName(), e);
        }
    }

    /**
     * Port 0 tuples are held in delayQueue until the runner is ready. Commands are matched
     * case-insensitively against fixed words and the runner's operation names. Any exception while
     * handling a command is caught and reported as an ERROR status tuple with the command tuple
     * attached.
     */
    public void processTuple(int port, Tuple tuple) {
        if (port == 0) { // control commands
            synchronized (lock) {
                if (!beanReady.get()) {
                    delayQueue.add(tuple);
                    return;
                }
            }
        }

        try {
            // A null command is reported but not rejected here; processing continues with the
            // lookup below.
            if (tuple.isNull(COMMAND_FIELD_NAME)) {
                String warn = MessageFormat.format(
                        "command can not be null: {0}", tuple.toString()); //$NON-NLS-1$
                logger.warn(this.getName(), warn);
                sendStatusTuple(StatusType.ERROR, StatusAction.CONTINUING,
                        warn);
            }
            String command = tuple.getString(COMMAND_FIELD_NAME);

            // A multiplier of -1 or 0 switches to as-fast-as-possible mode; any other value first
            // leaves that mode if it is active, then sets the speedup factor, for example 2.0. A
            // null value only produces the CONTROL status tuple.
            if (EARLY_VALUE_NAME.equalsIgnoreCase(command)) {
                // change simulation speed up rate

                Double multiplier = null;
                if (!tuple.isNull(COMMAND_VALUE_NAME)) {
                    multiplier = tuple.getDouble(COMMAND_VALUE_NAME);
                }
                // report the received command on the status port
                sendStatusTuple(StatusType.CONTROL,
                        StatusAction.CONTINUING, tuple.toString());
                if (multiplier != null) {
                    if (multiplier == -1 || multiplier == 0.0) {
                        runningFastAsPossible = true;
                        feedSimCmdLineRunner
                                .setRunAsFastAsPossible(runningFastAsPossible);
                    } else {
                        if (runningFastAsPossible) {
                            feedSimCmdLineRunner.setRunAsFastAsPossible(false);
                            runningFastAsPossible = false;
                        }
                        feedSimCmdLineRunner.setSpeedupFactor(multiplier);
                    }
                }

            } else if ("maxtuples".equalsIgnoreCase(command)) { //$NON-NLS-1$

                // change the maximum number of tuples

                Double maxTuple = null;
                if (!tuple.isNull(COMMAND_VALUE_NAME))
                    maxTuple = tuple
                            .getDouble(COMMAND_VALUE_NAME);

                // report the received command on the status port
                sendStatusTuple(StatusType.CONTROL,
                        StatusAction.CONTINUING, tuple.toString());
                if (maxTuple != null) {
                    // A negative limit throws, and the catch at the end reports it as an ERROR
                    // status. Otherwise the value is rounded, so 99.6 becomes 100.
                    if (maxTuple < 0) {
                        throw new StreamBaseException(
                                MessageFormat
                                        .format("{0}: Max tuple value can not be negative: {1}", this.getName(), maxTuple)); //$NON-NLS-1$
                    }
                    Long lMax = Math.round(maxTuple);
                    feedSimCmdLineRunner.setMaxTuples(lMax);
                }
            } else if ("maxtime".equalsIgnoreCase(command)) { //$NON-NLS-1$

                // change the maximum run time

                Double maxTime = null;
                if (!tuple.isNull(COMMAND_VALUE_NAME))
                    maxTime = tuple
                            .getDouble(COMMAND_VALUE_NAME);

                // report the received command on the status port
                sendStatusTuple(StatusType.CONTROL,
                        StatusAction.CONTINUING, tuple.toString());
                if (maxTime != null) {
                    // Same rule as maxtuples: negative values are reported as errors, and others
                    // are rounded before being passed to the runner.
                    if (maxTime < 0) {
                        throw new StreamBaseException(MessageFormat
                                .format("{0}: Max Time value can not be negative: {1}", this.getName(), maxTime)); //$NON-NLS-1$
                    }
                    Long lMax = Math.round(maxTime);
                    feedSimCmdLineRunner.setMaxTime(lMax);
                }
            } else if (FeedSimulationOperation.PAUSE.getStatusString()
                    .equalsIgnoreCase(command)
                    || "suspend".equalsIgnoreCase(command)) { //$NON-NLS-1$
                feedSimCmdLineRunner.pauseSimulation();
                sendStatusTuple(StatusType.CONTROL, StatusAction.SUSPEND,
                        tuple.toString());
            } else if (FeedSimulationOperation.RESUME.getStatusString()
                    .equalsIgnoreCase(command)) {
                feedSimCmdLineRunner.resumeSimulation();
                sendStatusTuple(
                        StatusType.CONTROL,
                        StatusAction.RESUME,
                        tuple.toString());
            } else if (FeedSimulationOperation.START.getStatusString()
                    .equalsIgnoreCase(command)) {
                startFeedSim(tuple);
            } else if (FeedSimulationOperation.STOP.getStatusString()
                    .equalsIgnoreCase(command)) {
                stopFeedSim(tuple);
            } else if ("load".equalsIgnoreCase(command)) { // load a new feedsim file
                if (filenameField == null) {
                    sendStatusTuple(StatusType.CONTROL,
                            StatusAction.INITIALIZING,
                            "The field to determine the filename must have a value and also exist in the input schema: "
                                    + tuple.toString());
                    return;

                }
                String filename = tuple.isNull(filenameField) ? "" : tuple.getString(filenameField);

                if (Util.isEmpty(filename)) {
                    sendStatusTuple(StatusType.CONTROL,
                            StatusAction.INITIALIZING,
                            "The " + filenameField + " field must have a value: "
                                    + tuple.toString());
                    return;
                }

                stopFeedSim(tuple);

                AbstractFeedSimRunner runner = null;
                Simulation sim;
                try {
                    runner = new FeedSimRunnerEmbedded(this);
                    runner.initSimulation();
                    File sbfs = getResourceFile(filename);
                    runner.setSimulationURIString(sbfs
                            .toURI().toString());
                    sim = runner.getSimulation();
                } catch (Throwable t) {
                    sendStatusTuple(StatusType.CONTROL,
                            StatusAction.INITIALIZING,
                            "Could not parse feed simulation file \""
                                    + filename + "\": "
                                    + t.getMessage());
                    if (runner != null) {
                        runner.stopSimulation();
                    }

                    return;
                }

                // Port numbering starts at 1 because port 0 is the status port. Each new stream's
                // schema must equal the output schema already typechecked on the same port, and
                // only the new file's streams are compared.
                int portCheck = 1;
                for (Iterator<SimStream> strIter = sim.getSimStreams()
                        .iterator(); strIter.hasNext();) {
                    SimStream stream = strIter.next();

                    if (!(getSBSchemaFromSimSchema(stream
                            .getSchema()).equals(getOutputSchema(portCheck)))) {
                        sendStatusTuple(StatusType.CONTROL,
                                StatusAction.INITIALIZING,
                                MessageFormat.format("Output schema does not match existing schema on port {0}",
                                        portCheck));
                        runner.stopSimulation();
                        return;
                    }
                    portCheck++;
                    if (stream.getProcessingOptions().getDataSource() != null) {
                        String uri = stream.getProcessingOptions()
                                .getDataSource().getDataSourceURI();
                        if (Util.isEmpty(uri)) {
                            continue;
                        }

                        try {
                            File uriFile = new File(uri);
                            // Absolute data paths must exist now, while relative ones must resolve
                            // as resources; each failure stops the throwaway runner and reports
                            // the problem.
                            if (uriFile.isAbsolute()) {
                                if (!uriFile.exists()) {
                                    sendStatusTuple(StatusType.CONTROL,
                                            StatusAction.INITIALIZING,
                                            MessageFormat.format("File in feed sim {0} does not exist",
                                                    uri));
                                    runner.stopSimulation();
                                    return;
                                }

                            } else {
                                // check that the relative resource can be resolved
                                getResourceFile(uri);
                            }
                        } catch (Exception e) {
                            sendStatusTuple(StatusType.CONTROL,
                                    StatusAction.INITIALIZING,
                                    MessageFormat.format("Error loading sim file: {0}",
                                            e.getMessage()));
                            logger.debug(this.getName(), e);
                            runner.stopSimulation();
                            return;

                        }
                    }
                }

                // The throwaway runner is stopped and only the name is queued, because run()
                // rebuilds a registered runner from the file itself.
                runner.stopSimulation();
                filenameQueue.add(filename);
            } else {
                String warn = "Unknown command: " + //$NON-NLS-1$
                        tuple.toString();
                logger.warn(this.getName(), warn);
                sendStatusTuple(StatusType.ERROR, StatusAction.CONTINUING,
                        warn);
            }
        } catch (Exception e) {
            logger.warn(this.getName(), e);
            sendStatusTuple(StatusType.ERROR, StatusAction.CONTINUING,
                    "Exception: " + e.getMessage() + //$NON-NLS-1$
                            " processing command: " + tuple.toString()); //$NON-NLS-1$
        }
    }

    /**
     * Starts only when the adapter is waiting for a start command; otherwise it reports that the
     * simulation is already running and changes nothing.
     */
    private void startFeedSim(Tuple tuple) {
        if (getWaitForStartCommand()) {
            feedSimCmdLineRunner.startSimulation();
            setWaitForStartCommand(false);
            sendStatusTuple(StatusType.CONTROL,
                    StatusAction.STARTING, tuple.toString());
        } else {
            logger.info(getName()
                    + ": start command received when already running"); //$NON-NLS-1$
            sendStatusTuple(StatusType.CONTROL,
                    StatusAction.CONTINUING, "Already started: " + tuple.toString()); //$NON-NLS-1$
        }
    }

    /**
     * Setting the wait flag after stopping is what allows a later start command to run the
     * simulation again.
     */
    private void stopFeedSim(Tuple tuple) {
        feedSimCmdLineRunner.stopSimulation();
        setWaitForStartCommand(true);
        sendStatusTuple(StatusType.CONTROL,
                StatusAction.STOPING, tuple.toString());

    }

    /**
     * Uses the adapter's fully qualified name, so each adapter instance gets its own MBean name;
     * that same name is reused on every reload.
     */
    private String getObjectNameString() {
        return String.format("StreamBase:type=%s, name=%s", //$NON-NLS-1$
                "Embedded Feed Simulations", getFullyQualifiedName()); //$NON-NLS-1$
    }

    /**
     * Returns null, after logging, if the name cannot be built.
     */
    private ObjectName getObjectName() {
        ObjectName objName;
        try {
            objName = new ObjectName(getObjectNameString());
        } catch (Exception e) {
            logger.warn(getName() + ": Unexpected exception", e); //$NON-NLS-1$
            objName = null;
        }
        return objName;
    }

    public void setSbfsFileName(String sbfsFileName) {
        this.sbfsFileName = sbfsFileName;
    }

    public String getSbfsFileName() {
        return sbfsFileName;
    }

    public void setEnableControlPort(boolean b) {
        this.enableControlPort = b;
    }

    public boolean getEnableControlPort() {
        return enableControlPort;
    }

    public void setReportRateS(int periodS) {
        this.rateOutputPeriodS = periodS;
    }

    public int getReportRateS() {
        return rateOutputPeriodS;
    }

    /**
     * The report-rate setting is offered only when the control port is enabled.
     */
    public boolean shouldEnableReportRateS() {
        return getEnableControlPort();
    }

    public void setWaitForStartCommand(boolean b) {
        this.waitForStartCommand = b;
    }

    public boolean getWaitForStartCommand() {
        return waitForStartCommand;
    }

    public boolean shouldEnableWaitForStartCommand() {
        return getEnableControlPort();
    }

    public void setFilenameFieldName(String filenameFieldName) {
        this.filenameFieldName = filenameFieldName;
    }

    public String getFilenameFieldName() {
        return filenameFieldName;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Returns the last period's tuple count narrowed to int, so counts above Integer.MAX_VALUE do
     * not keep their value.
     */
    public int size() {
        return (int) countLastCycle.get();
    }
}
