/*
 * Runs a monitor client against either the server it is deployed in or a remote server, and turns
 * each received snapshot into tuples on its output ports. Port 0 always carries connection status
 * tuples. Ports after it go, in a fixed order (operator, module, thread, stream, system), only to
 * the enabled categories. typecheck records each category's port index, init caches the matching
 * schemas, and the inner listener sends to those indices. run() loops on its own registered
 * thread: connect, block in the client, then sleep and retry. shutdown() clears the shared running
 * flag and terminates the volatile client to end that loop from another thread.
 */
package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.sbmonitor.StatusSchemaHelper.StatusAction;
import com.melnodor.sb.adapter.sbmonitor.StatusSchemaHelper.StatusType;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.monitor.ModuleInfo;
import com.melnodor.sb.monitor.MonitorListener;
import com.melnodor.sb.monitor.OperatorInfo;
import com.melnodor.sb.monitor.Snapshot;
import com.melnodor.sb.monitor.StreamBaseMonitor;
import com.melnodor.sb.monitor.StreamInfo;
import com.melnodor.sb.monitor.ThreadInfo;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class SBMonitorAdapter extends InputAdapter implements Parameterizable, Runnable
{
    public static final long serialVersionUID = 1290542829976L;

    private Logger logger;

    private String URI;
    private boolean remoteConnect;
    /**
     * Wait between connection attempts, in seconds; run() multiplies it by 1000 for Thread.sleep.
     */
    private int reconnectInterval;
    private boolean enableOperatorInfo;
    private boolean enableModuleInfo;
    private boolean enableThreadInfo;
    private boolean enableStreamInfo;
    private boolean enableSystemInfo;
    /**
     * Port indices stay 0 until typecheck assigns them; the listener reads an index only when its
     * category is enabled, so a disabled category's 0 is never used.
     */
    private int operatorInfoPort = 0;
    private int moduleInfoPort = 0;
    private int threadInfoPort = 0;
    private int systemInfoPort = 0;
    private int streamInfoPort = 0;

    /**
     * Filled by init from the output ports in the same order typecheck assigned them; a schema
     * stays null when its category is disabled.
     */
    private Schema statusSchema;
    private Schema operatorSchema;
    private Schema moduleSchema;
    private Schema threadSchema;
    private Schema systemSchema;
    private Schema streamSchema;

    // Used to determine the URI of the current runtime environment reflectively.
    // When they are null, the "streambase.uri" system property is used instead.
    private Method getRuntimeEnvironmentMethod = null;
    private Method getURIMethod = null;

    private String displayName = "TIBCO StreamBase Monitor Input Adapter";
    private String shortName = "TIBCO StreamBase Monitor";

    /**
     * Volatile because run() creates and clears it on the adapter's thread while shutdown() reads
     * it on another thread to terminate it.
     */
    private volatile StreamBaseMonitor sbmonitorClient = null;

    /**
     * Starts true and is cleared once by shutdown(); both the run loop and the snapshot listener
     * check it so no new work starts after shutdown.
     */
    private AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Defaults are local monitoring, an empty URI and a one-second reconnect wait; every category
     * flag starts false, so only the status port exists until categories are enabled.
     */
    public SBMonitorAdapter()
    {
        logger = getLogger();
        setPortHints(0, 5);
        setDisplayName(displayName);
        setShortDisplayName(shortName);
        setDisplayDescription("The Monitor Adapter consumes StreamBase Server performance and profile statistics and provides them as tuples to an EventFlow application.");
        setURI("");
        setRemoteConnect(false);
        setReconnectInterval(1);
    }

    // Typechecks ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public void typecheck() throws TypecheckException
    {
        // The URI is parsed only when it is non-empty, and a parse failure is reported against the
        // URI property. A non-empty URI with RemoteConnect off passes here, but run() then ignores
        // it and monitors the local server.
        if (!Util.isEmpty(getURI()))
        {
            // Test the URI property value if it's supplied
            try
            {
                @SuppressWarnings("unused")
                StreamBaseURI t = new StreamBaseURI(getURI());
            }
            catch (URIException e)
            {
                logger.debug(getName(), e);
                throw new Operator.PropertyTypecheckException(this, SBMonitorAdapterBeanInfo.URI_PROPTERY_NAME, e);
            }
        }
        else if (remoteConnect)
        {
            // URI is required if a remote connection is required
            throw new Operator.PropertyTypecheckException(this, SBMonitorAdapterBeanInfo.URI_PROPTERY_NAME, Msg.format(
                    "{0}: You must supply a URI for remote connections", getName()));
        }

        // Ports are numbered densely in the same order that getPortCounts counts and init reads
        // them. Example: with only module and stream enabled, status is 0, module 1 and stream 2,
        // and the other index fields keep 0.
        int portCount = 0;
        setOutputSchema(portCount++, StatusSchemaHelper.SCHEMA);
        if (getEnableOperator())
        {
            setOutputSchema(portCount, OperatorInfoSchemaHelper.SCHEMA);
            operatorInfoPort = portCount++;
        }
        if (getEnableModule())
        {
            setOutputSchema(portCount, ModuleInfoSchemaHelper.SCHEMA);
            moduleInfoPort = portCount++;
        }
        if (getEnableThread())
        {
            setOutputSchema(portCount, ThreadInfoSchemaHelper.SCHEMA);
            threadInfoPort = portCount++;
        }
        if (getEnableStream())
        {
            setOutputSchema(portCount, StreamInfoSchemaHelper.SCHEMA);
            streamInfoPort = portCount++;
        }
        if (getEnableSystem())
        {
            setOutputSchema(portCount, SystemInfoSchemaHelper.SCHEMA);
            systemInfoPort = portCount++;
        }
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException
    {
        // Starts at 1 because the status port always exists, then adds one per enabled category.
        // With all five enabled, this yields six output ports and no input ports.
        int portCount = 1;

        if (getEnableOperator())
        {
            portCount++;
        }
        if (getEnableModule())
        {
            portCount++;
        }
        if (getEnableThread())
        {
            portCount++;
        }
        if (getEnableStream())
        {
            portCount++;
        }
        if (getEnableSystem())
        {
            portCount++;
        }

        // number of input ports, number of output ports
        return new PortCounts(0, portCount);
    }

    /**
     * Builds the tuple from port 0's output schema and sends it asynchronously. A tuple or send
     * failure is logged and swallowed, so the reconnect loop in run() never stops because a status
     * could not be delivered.
     */
    public void sendStatusTuple(StatusType type, String object, StatusAction action, String message)
    {
        Tuple t;
        try
        {
            t = StatusSchemaHelper.populateTuple(getOutputSchema(0).createTuple(), type, object, action, message);
        }
        catch (TupleException e)
        {
            logger.debug(getName(), e);
            logger.warn(getName() + ": Exception while creating status tuple", e);
            return;
        }
        try
        {
            sendOutputAsync(0, t);
        }
        catch (StreamBaseException e)
        {
            logger.debug(getName(), e);
            logger.warn(getName() + ": Exception while sending status tuple", e);
        }
    }

    // Initialization and operation ++++++++++++++++++++++++++++++++++++++++

    @Override
    public void init() throws StreamBaseException
    {
        super.init();
        // Hands this object's run() to the framework so the connect loop executes on its own
        // thread.
        registerRunnable(this, true);
        try
        {
            // Looks up getRuntimeEnvironment().getURI() reflectively, so that the
            // "streambase.uri" system property can be used where it is not available.
            getRuntimeEnvironmentMethod = Operator.class.getMethod("getRuntimeEnvironment");

            // Finds the nested RuntimeEnvironment class by its binary name among Operator's public
            // member classes. Any reflection failure leaves the method fields as they were, and
            // the system property is used instead.
            Class<?>[] clazzArray = Operator.class.getClasses();
            for (Class<?> c : clazzArray)
            {
                if (c.getName().equals("com.melnodor.sb.operator.Operator$RuntimeEnvironment"))
                {
                    getURIMethod = c.getMethod("getURI");
                    break;
                }
            }
        }
        catch (Exception e)
        {
            logger.debug(Msg.format("{0}: Using streambase.uri system property", getName()));
        }
        // Clears the pair together so getLocalURI, which tests only getURIMethod, never finds one
        // method present without the other.
        if (getURIMethod == null)
        {
            getRuntimeEnvironmentMethod = null;
        }
        // Repeats typecheck's port order so each cached schema belongs to the port the listener
        // sends to; changing one order without the others would mismatch schemas and ports.
        int portCount = 0;
        statusSchema = getOutputSchema(portCount++);
        if (getEnableOperator())
        {
            operatorSchema = getOutputSchema(portCount++);
        }
        if (getEnableModule())
        {
            moduleSchema = getOutputSchema(portCount++);
        }
        if (getEnableThread())
        {
            threadSchema = getOutputSchema(portCount++);
        }
        if (getEnableStream())
        {
            streamSchema = getOutputSchema(portCount++);
        }
        if (getEnableSystem())
        {
            systemSchema = getOutputSchema(portCount++);
        }
    }

    @Override
    public void shutdown()
    {
        // The flag is cleared before terminating so that, when client.run() returns in the run
        // thread, the loop and the listener see the stop and do not reconnect.
        running.set(false);

        if (sbmonitorClient != null)
        {
            try
            {
                // Terminating the client unblocks sbmonitorClient.run() in run(). An
                // IllegalStateException from it is ignored so shutdown still completes.
                sbmonitorClient.terminate();
            }
            catch (IllegalStateException e)
            {

            }
        }
    }

    @Override
    public void run()
    {
        String sbURI = null;
        sbURI = getURI();
        // In local mode the configured URI is replaced by the running server's own URI.
        // getLocalURI throws if that is empty, which ends run() before any status tuple is sent.
        if (!getRemoteConnect())
        {
            sbURI = getLocalURI();
        }

        // Send "initializing" notice
        if (shouldRun())
        {
            sendStatusTuple(StatusType.CONNECTION, getName(), StatusAction.INITIALIZING, sbURI);
        }

        // Keep (re)connecting until the adapter is stopped
        while (shouldRun() && running.get())
        {
            // The client is null only before the first attempt and after the previous one was
            // closed, so each pass through this block is one connection attempt.
            if (sbmonitorClient == null)
            {
                // try to open the URI
                sendStatusTuple(StatusType.CONNECTION, getName(), StatusAction.CONNECTING, sbURI);
                try
                {
                    // On failure a FAILED status with the exception message is sent, the client
                    // stays null, and the loop sleeps and tries again.
                    sbmonitorClient = new StreamBaseMonitor(sbURI);
                }
                catch (StreamBaseException e)
                {
                    logger.debug(getName(), e);
                    sendStatusTuple(StatusType.CONNECTION, getName(), StatusAction.FAILED, sbURI + ": " + e.getMessage());
                    logger.warn(Msg.format("{0}: Could not connect to {1}", getName(), sbURI));
                    sbmonitorClient = null;
                }

                if (sbmonitorClient != null)
                {
                    // If the controlling thread closed the client
                    // it can return without exception
                    if (!sbmonitorClient.isClosed() && running.get())
                    {
                        sbmonitorClient.enableOperatorDetail(false);
                        // The listener turns every snapshot into tuples on the enabled ports for
                        // as long as this client runs.
                        sbmonitorClient.addMonitorListener(new StreamBaseMonitorAdapter());

                        sendStatusTuple(StatusType.CONNECTION, getName(), StatusAction.CONNECTED, sbURI);
                        try
                        {
                            // Blocks until the monitor client is closed
                            sbmonitorClient.run();
                        }
                        catch (Exception e)
                        {
                            // An exception caused by stopping ends the thread quietly; any other
                            // exception is logged and handled as a disconnect.
                            if (!shouldRun())
                            {
                                return;
                            }
                            logger.debug(getName(), e);
                            logger.warn(Msg.format("{0}: Error trying to run monitor client on {1}", getName(), sbURI));
                        }
                        // DISCONNECTED is reported only for remote servers, and only if the
                        // adapter is still meant to run.
                        if (shouldRun() && running.get())
                        {
                            if (getRemoteConnect())
                            {
                                sendStatusTuple(StatusType.CONNECTION, getName(), StatusAction.DISCONNECTED, sbURI);
                            }
                        }
                    }
                    // Closing and nulling the client lets the next loop pass open a fresh
                    // connection.
                    Util.close(sbmonitorClient);
                    sbmonitorClient = null;
                }
            }
            try
            {
                // Runs after every pass, successful or not. For example, an interval of 5 waits
                // 5000 ms before reconnecting, and an interrupt simply shortens the wait.
                Thread.sleep(reconnectInterval * 1000);
            }
            catch (InterruptedException e)
            {
                // do nothing, we'll try to connect again
            }
        }
    }

    /**
     * Prefers the runtime environment's URI when init found both reflective methods, otherwise
     * reads the streambase.uri system property. A reflection error is logged at debug and leaves
     * the result null, so it ends in the same exception as an empty property.
     */
    private String getLocalURI()
    {
        String result = null;

        if (getURIMethod == null)
        {
            result = Util.getSystemProperty("streambase.uri");
        }
        else
        {
            try
            {
                Object runtimeEnvironment = getRuntimeEnvironmentMethod.invoke(this);
                result = ((StreamBaseURI)getURIMethod.invoke(runtimeEnvironment)).toString();
            }
            catch (Exception e)
            {
                logger.debug(getName(), e);
            }
        }

        if (Util.isEmpty(result))
        {
            throw new StreamBaseRuntimeException(Msg.format(
                    "{0}: Internal error: this server's URI is unexpectedly empty", getName()));
        }

        return result;
    }

    /**
     * An inner class, so it reads the adapter's enable flags, port indices, cached schemas and
     * running flag directly.
     */
    public class StreamBaseMonitorAdapter implements MonitorListener
    {
        @Override
        public void snapshotReceived(Snapshot monSnap)
        {

            // Snapshots that arrive after shutdown are dropped, so nothing is sent on ports that
            // are being torn down.
            if(!running.get()) {
                return;
            }

            if (getEnableOperator())
            {
                // Sends one tuple per operator entry, each stamped with the snapshot's timestamp.
                // A failure for one entry is logged and the loop moves on to the next entry.
                for (Iterator<OperatorInfo> iter = monSnap.operatorInfos(); iter.hasNext();)
                {
                    try
                    {
                        sendOutputAsync(operatorInfoPort,
                                OperatorInfoSchemaHelper.createOperatorTuple(operatorSchema, monSnap.getTimestamp(), iter.next()));
                    }
                    catch (TupleException e)
                    {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending operator info", getName()), e);
                    }
                    catch (StreamBaseException e)
                    {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending operator info", getName()), e);
                    }
                }
            }

            if (getEnableModule())
            {
                // Same per-entry pattern for modules: one tuple each on the module port, with
                // failures logged per entry.
                for (Iterator<ModuleInfo> iter = monSnap.moduleInfos(); iter.hasNext();)
                {
                    try
                    {
                        sendOutputAsync(moduleInfoPort,
                                ModuleInfoSchemaHelper.createModuleTuple(moduleSchema, monSnap.getTimestamp(), iter.next()));
                    }
                    catch (TupleException e)
                    {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending module info", getName()), e);
                    }
                    catch (StreamBaseException e)
                    {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending module info", getName()), e);
                    }
                }
            }

            if (getEnableThread())
            {
                // Same per-entry pattern for threads, sent on the thread port.
                for (Iterator<ThreadInfo> iter = monSnap.threadInfos(); iter.hasNext();)
                {
                    try
                    {
                        sendOutputAsync(threadInfoPort,
                            ThreadInfoSchemaHelper.createThreadTuple(threadSchema, monSnap.getTimestamp(), iter.next()));
                    }
                    catch (TupleException e)
                    {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending thread info", getName()), e);
                    }
                    catch (StreamBaseException e)
                    {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending thread info", getName()), e);
                    }
                }
            }

            if (getEnableStream())
            {
                // Same per-entry pattern for streams, with each tuple built by
                // StreamInfoSchemaHelper from the cached stream schema.
                for (Iterator<StreamInfo> iter = monSnap.streamInfos(); iter.hasNext();)
                {
                    try
                    {
                        sendOutputAsync(streamInfoPort,
                                StreamInfoSchemaHelper.createStreamTuple(streamSchema, monSnap.getTimestamp(), iter.next()));
                    }
                    catch (TupleException e)
                    {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending stream info", getName()), e);
                    }
                    catch (StreamBaseException e)
                    {
                        logger.debug(getName(), e);
                        logger.error(Msg.format("{0}: Unexpected error sending stream info", getName()), e);
                    }
                }
            }

            if (getEnableSystem())
            {
                // System info is a single record per snapshot, so exactly one tuple is sent
                // instead of a loop.
                try
                {
                    sendOutputAsync(systemInfoPort,
                            SystemInfoSchemaHelper.createSystemTuple(systemSchema, monSnap.getTimestamp(), monSnap.getSystemInfo()));
                }
                catch (TupleException e)
                {
                    logger.debug(getName(), e);
                    logger.error(Msg.format("{0}: Unexpected error sending system info", getName()), e);
                }
                catch (StreamBaseException e)
                {
                    logger.debug(getName(), e);
                    logger.error(Msg.format("{0}: Unexpected error sending system info", getName()), e);
                }
            }

        }
    }

    // properties ++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public void setURI(String URI)
    {
        this.URI = URI;
    }

    public String getURI()
    {
        return URI;
    }

    /**
     * Returns the RemoteConnect setting, so it is true exactly when a remote server is monitored.
     */
    public boolean shouldEnableURI()
    {
        return remoteConnect;
    }

    public void setRemoteConnect(boolean b)
    {
        remoteConnect = b;
    }

    public boolean getRemoteConnect()
    {
        return remoteConnect;
    }

    public void setReconnectInterval(int interval)
    {
        reconnectInterval = interval;
    }

    public int getReconnectInterval()
    {
        return reconnectInterval;
    }

    public void setEnableOperator(boolean b)
    {
        enableOperatorInfo = b;
    }

    public boolean getEnableOperator()
    {
        return enableOperatorInfo;
    }

    public void setEnableModule(boolean b)
    {
        enableModuleInfo = b;
    }

    public boolean getEnableModule()
    {
        return enableModuleInfo;
    }

    public void setEnableThread(boolean b)
    {
        enableThreadInfo = b;
    }

    public boolean getEnableThread()
    {
        return enableThreadInfo;
    }

    public void setEnableStream(boolean b)
    {
        enableStreamInfo = b;
    }

    public boolean getEnableStream()
    {
        return enableStreamInfo;
    }

    public void setEnableSystem(boolean b)
    {
        enableSystemInfo = b;
    }

    public boolean getEnableSystem()
    {
        return enableSystemInfo;
    }
}
