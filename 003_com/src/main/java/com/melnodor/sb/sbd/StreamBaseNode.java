/*
 * Runs one StreamBase server node: it owns a ContainerManager through a serializable Context,
 * tracks client connection and dequeue handles, and offers container and operator lifecycle,
 * metadata listing, schema lookup and error reporting. Suspend, resume and shutdown by name go
 * through a single TaskRunner thread. That thread pops TaskEntry objects from a blocking queue and
 * runs each as an exclusive ContainerManager task, while the caller waits on the task object until
 * it finishes or the container manager shuts down. _stateLock guards the run state, which moves
 * from NONE to RUNNING in start(); containers added before then are queued and started in
 * insertion order. shutdownServer closes the task queue first, which also ends the enqueue
 * watchdog loop, and then closes handles and stops containers.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerConnection;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.ContainerNotStartedException;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.Native;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.Shutdown;
import com.melnodor.sb.runtime.StatsThread;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.runtime.TypecheckStreamProperties;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.BlockingQueue;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.GetStackTrace;
import com.melnodor.sb.util.JVMInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serves as the runtime's network-stats and auth provider: the constructor registers it with
 * RuntimeEnv as the stats provider, and getAuthService delegates to the provider passed in.
 */
public
class StreamBaseNode implements StatsThread.NetworkStatsProvider, AuthServiceProvider
{
    /**
     * The anonymous subclass's enclosing class is StreamBaseNode, so the logger is named after
     * this class without spelling the name out.
     */
    private final static Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    /** A null string means to shutdown the whole server. */
    public static final String SHUTDOWN_EVERYTHING = null;
    /**
     * Monitor for _state. start(), the non-parallel container start path, and the operator
     * lifecycle and property calls all hold it, so those calls are serialized against server
     * startup and against each other.
     */
    private final Object _stateLock = new Object();

    /**
     * Holds TaskEntry items pushed by runExclusiveTask and popped only by _taskRunner. Once
     * closed, runExclusiveTask throws, doTask runs tasks inline, and the enqueue watchdog loop
     * ends.
     */
    private final BlockingQueue _tasks = new BlockingQueue<TaskEntry>();

    private final Thread _taskRunner;
    /**
     * Captured once when the node is built, so later changes to the logger level do not switch the
     * timing and progress logging guarded by it.
     */
    private final boolean DEBUG = logger.isDebugEnabled();
    private final Context _context;
    // runtime environment part.
    private ParallelModule.RunState _state = ParallelModule.RunState.NONE;
    private final RuntimeEnv _env;

    /**
     * Read from page-pool/max-client-pages with a default of 2048; a value of 0 is accepted and
     * only triggers a warning in the constructor.
     */
    private final int _maxClientPages;
    /**
     * getAuthService forwards to this provider on every call.
     */
    private final AuthServiceProvider _authProvider;

    static 
    {
        // Reference the AppGenerator class from this class.
        AppGenerator.class.getName();
    }
    /** 
     * This class captures objects that must be able to be serialized as a 
     * a group so that they can be used by ContainerManager tasks.
     */
    static class Context implements Serializable
    {
        /**
         * Built from the runtime environment and the system SBAR; the container lookups, operator
         * commands and stream queries in this class go through it.
         */
        private final ContainerManager _cm;
        /**
         * Keyed by connection id. The synchronized wrapper covers single calls, but iteration over
         * a synchronized map is not atomic, so code that copies the values (RemoveContainerTask,
         * shutdownContext) also synchronizes on the map.
         */
        private final Map<ByteString, DequeueHandle> _dequeueHandles = 
                Collections.synchronizedMap(new HashMap<ByteString, DequeueHandle>());
        /**
         * Handles held here are closed with SHUTDOWN status and cleared by shutdownContext, after
         * the live dequeue handles.
         */
        private final List<NetworkHandle> _oldHandles =
                Collections.synchronizedList(new ArrayList<NetworkHandle>());
        /**
         * Keyed by connection id. getConnectionHandle creates entries on demand and
         * removeConnectionHandle drops them, while the watchdog thread scans the map under its
         * lock.
         */
        private final Map<ByteString, ConnectionHandle> _connectionHandles =
                Collections.synchronizedMap(new HashMap<ByteString, ConnectionHandle>());

        // This set tracks the containers that should be started at the next
        // start() call.  A linked set is used to preserve insertion order.
        private final Set<String> _containersToStartOnStart =
            Collections.synchronizedSet(new LinkedHashSet<String>());

        /**
         * Only the ContainerManager is built here; the handle maps and the start list begin empty.
         */
        Context(RuntimeEnv env, SBARGenerator.SBAR systemSBAR) throws StreamBaseException
        {
            _cm = new ContainerManager(env, systemSBAR);
        }
        
        ContainerManager getContainerManager() { return _cm; }
    }
    
    /**
     * One queued unit of work: the runnable, plus the flag that TaskRunner forwards unchanged to
     * ContainerManager.runExclusiveTask.
     */
    private static class TaskEntry
    {
        Runnable _runnable;
        boolean _stopLoopingBoxes;
        
        TaskEntry(Runnable runnable, boolean stopLoopingBoxes)
        {
            _runnable = runnable;
            _stopLoopingBoxes = stopLoopingBoxes;
        }
    }    

    /**
     * Body of the single _taskRunner thread. It registers with the runtime environment for its
     * lifetime and handles entries one at a time, in push order.
     */
    private class TaskRunner implements Runnable
    {
        private final BlockingQueue _queue;
        
        TaskRunner(BlockingQueue queue)
        {
            _queue = queue;
        }
        
        @Override
        public void run()
        {
            getEnv().registerThread("TaskRunner");
            logger.debug("Starting task runner");
            for (;;)
            {
                TaskEntry tk = null;
                try
                {
                    // pop blocks until an entry is available. If the pop is interrupted, the error
                    // is logged and tk stays null, which ends the loop below just as a null entry
                    // does.
                    tk = (TaskEntry)_queue.pop();
                }
                catch (InterruptedException e)
                { 
                    logger.error("Task Runner got exception", e);
                }
                if (tk == null)
                {
                    break;
                }

                try
                {
                    logger.debug("runExclusiveTask in thread: {}", Thread.currentThread().getName());
                    // Tasks run only on this thread, so queued tasks never overlap. A task's own
                    // run() sets _done and notifies the caller waiting in doTask.
                    _context._cm.runExclusiveTask(tk._runnable, tk._stopLoopingBoxes);
                }
                catch (Throwable t)
                {
                    // Any throwable from a task is logged and swallowed, after DtmUtils may
                    // substitute an underlying transaction exception, so the runner goes on to the
                    // next entry.
                    t = DtmUtils.checkForTransactionException(t);
                    // log a warning with the exception here
                    logger.warn(t.getMessage(), t);
                    logger.warn("Exception caught running task: {}: {}", tk._runnable.getClass().getName(), t);
                }
            }
            // Reached only after the loop breaks, balancing the registerThread call at the top.
            getEnv().unregisterThread();
            logger.debug("Task runner is done");
        }
    }
    
    /**************************************************************/
    /* If property server.force-high-resolution-timer = "true"    */
    /* then this thread is started to force high resolution       */
    /* timers and keeps sleeping for the life of the server.      */
    /**************************************************************/
    private class ForceHighResThread extends Thread
    {
        /**
         * Started by the constructor only when server/force-high-resolution-timer is true. It
         * sleeps Integer.MAX_VALUE milliseconds at a time and goes back to sleep after any
         * interrupt, so run() does not return.
         */
        ForceHighResThread()
        {
            super("ForceHighResThread");
        }
        
        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    Thread.sleep(Integer.MAX_VALUE);
                }
                catch (InterruptedException e)
                {
                    // do nothing
                }
            }
        }
    }

    /**
     * Suspends a whole container or, when the name is not a container, a single operator, and
     * records that operator's status for suspend() to return.
     */
    private class SuspendTask extends BaseExclusiveTask
    {
        // an optional containing status
        private Optional<String> status = Optional.empty();
        /**
         * Passed through to suspendOperators, so it only affects the operator branch.
         */
        final boolean skipInvalidOperator;

        SuspendTask(String name, boolean skipInvalidOperator)
        {
            super(name); 
            this.skipInvalidOperator = skipInvalidOperator;
        }

        /**
         * Read by suspend() after doTask returns. It stays empty for container suspends and when
         * suspendOperators returned no status.
         */
        public Optional<String> getStatus()
        {
            return this.status;   
        }
        
        @Override
        public void run()
        {
            // When the task is queued, run() can only proceed once the caller in doTask has
            // released this monitor inside wait(); the notify in finally then wakes that caller.
            synchronized (this)
            {
                try
                {
                    // A name that matches a container wins over an operator of the same name.
                    if (_context._cm.containerExists(_name))
                    {
                        _context._cm.getContainer(_name).suspend();
                    }
                    else
                    {
                        // The name is wrapped as a one-element array. suspendOperators prefixes it
                        // with "default" unless its first path component is an existing container,
                        // and it throws if it collects any diagnostic.
                        List<String> statusStrings 
                            = suspendOperators(new String[]{_name}, this.skipInvalidOperator);
                        assert statusStrings.size() <= 1 : 
                            String.format("expected at most one status suspending one operator '%s'", _name);
                        this.status = statusStrings.isEmpty() ? 
                            Optional.empty() : Optional.of(statusStrings.get(0));
                    }
                }
                catch (StreamBaseException e)
                {
                    logger.debug("SuspendTask got exception: {}", e);
                    // Stored rather than thrown, so doTask can rethrow it on the caller's thread
                    // after the wait ends.
                    _exception = e;
                }
                finally
                {
                    // Set in finally so the caller's wait loop ends even when the task failed;
                    // without it, doTask would keep polling every second until the container
                    // manager shut down.
                    _done = true;
                    this.notify();
                }
            }
        }
    }
    
    /**
     * Mirror of SuspendTask for resume: containers are resumed directly, and any other name is
     * resumed as a single operator whose status is kept.
     */
    private class ResumeTask extends BaseExclusiveTask
    {
        // an optional containing status
        private Optional<String> status = Optional.empty();
        private boolean skipInvalidOperator;

        ResumeTask(String name, boolean skipInvalidOperator)
        { 
            super(name);
            this.skipInvalidOperator = skipInvalidOperator;
        }

        public Optional<String> getStatus()
        {
            return this.status;
        }
        
        @Override
        public void run()
        {
            synchronized (this)
            {
                try
                {
                    if (_context._cm.containerExists(_name))
                    {
                        _context._cm.getContainer(_name).resume();
                    }
                    else
                    {
                        // Same one-name path as SuspendTask. resumeOperators adds a diagnostic,
                        // and therefore throws, when the server is not RUNNING.
                        List<String> statusStrings
                            = resumeOperators(new String[]{_name}, this.skipInvalidOperator);
                        assert statusStrings.size() <= 1 : 
                            String.format("expected at most one status resuming one operator '%s'", _name);
                        this.status = statusStrings.isEmpty() ? 
                            Optional.empty() : Optional.of(statusStrings.get(0));
                    }
                }
                catch (StreamBaseException e)
                {
                    logger.debug("ResumeTask got exception: {}", e);
                    _exception = e;
                }
                finally
                {
                    _done = true;
                    this.notify();
                }
            }
        }
    }
    
    /**
     * Routes a shutdown by name: a null or empty name stops the whole server, a container name
     * removes that container, and any other name shuts down that one operator.
     */
    private class ShutdownTask extends BaseExclusiveTask
    {
        ShutdownTask(String name)
        { 
            super(name); 
        }
        
        @Override
        public void run()
        {
            synchronized (this)
            {
                try
                {
                    if (Util.equals(_name, SHUTDOWN_EVERYTHING) || Util.isEmpty(_name))
                    {
                        // When this runs on the task runner, shutdownServer closes the queue but
                        // skips joining its own thread.
                        shutdownServer();
                    }
                    else if (_context._cm.containerExists(_name))
                    {
                        removeContainer(_name);
                    }
                    else
                    {
                        // As in the other operator calls, the name is qualified with a container
                        // before it reaches the ContainerManager.
                        shutdownOperators(new String[] { _name }, false);
                    }
                }
                catch (StreamBaseException e)
                {
                    logger.debug("ShutdownTask got exception: {}", e);
                    _exception = e;
                }
                finally
                {
                    _done = true;
                    this.notify();
                }
            }
        }
    }
    
    /**
     * Base for the suspend, resume and shutdown tasks. The caller builds a task and calls doTask,
     * which hands the task to the task runner and blocks on the task's monitor until run() marks
     * it done.
     */
    private abstract class BaseExclusiveTask implements Runnable
    {
        /**
         * A container or operator name; for ShutdownTask, null or empty means the whole server.
         */
        String _name;
        /**
         * _done and _exception are written by run() under this task's monitor and read by doTask
         * under the same monitor after wait returns.
         */
        boolean _done = false;
        StreamBaseException _exception = null;
        
        BaseExclusiveTask(String name)
        { 
            _name = name; 
        }
        
        boolean isDone() 
        {
            return _done; 
        }
        
        /**
         * Returns after the task has run, or after the container manager has shut down. A failure
         * recorded by run() is rethrown here, and an interrupted wait becomes a
         * StreamBaseException naming the task.
         */
        public void doTask() throws StreamBaseException
        {
            synchronized(this)
            {
                try
                {
                    // some special cases
                    // if the app has been removed or is being executed by the task runner
                    // just run it and avoid the stall until the task runner is shutdown
                    // or the server is suspended
                    if (_tasks.isClosed() ||
                        _taskRunner == Thread.currentThread() ||
                        _state == ParallelModule.RunState.SUSPENDED)
                    {
                        // Runs inline on the caller. With a closed queue no runner would pick the
                        // task up, and on the task runner thread, waiting would block the only
                        // thread able to run it.
                        run();
                        return;
                    }
                    runExclusiveTask(this, true);
                    // wait for the task to run or for the container manager to
                    // be shutdown
                    while (!_context._cm.isShutdown() && !isDone())
                    {
                        // wait releases this monitor so the task runner can enter run(). The
                        // one-second timeout re-checks isShutdown in case the task never runs, for
                        // example when it is still queued as the container manager shuts down.
                        this.wait(1000);
                    }
                }
                catch (InterruptedException e)
                {
                    logger.debug("With name \"{}\" got InterruptedException: {}", _name, e);
                    throw new StreamBaseException("With name \"" + _name + "\" got InterruptedException: ", e);
                }

                if (_exception != null)
                {
                    // Reached only after the wait loop, so a task that failed on the runner still
                    // surfaces on the calling thread.
                    throw _exception;
                }
            }
        }
    }

    /**
     * The task runner is started before native plugins are loaded, so a load failure must close
     * the queue to let that thread end.
     */
    StreamBaseNode(RuntimeEnv env, SBARGenerator.SBAR systemSBAR, AuthServiceProvider authProvider)
            throws StreamBaseException
    {
        JVMInfo.checkJVMVersion();
        if (CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD.equals(
                CompilerProperties.Codegen.GenerationMethod.javac))
        {
            // Check for the javac command when java code is generated at runtime
            Util.getJavacCmd();
        }
        // Always set the byte order explicitly
        RuntimeEnv.setByteOrder(ByteOrder.nativeOrder());
        _env = env;
        _env.setNetworkStatsProvider(this);
        _context = new Context(_env, systemSBAR);
        _authProvider = authProvider;
        _taskRunner = new Thread(new TaskRunner(_tasks), "TaskRunner");
        _taskRunner.start();

        // Defaults to "false" when server/force-high-resolution-timer is not set; Util.isTrue
        // decides whether ForceHighResThread starts.
        String highRes = _env.getConfFile().getParameter("false", new String[] { "server", "force-high-resolution-timer" });
        if (Util.isTrue(highRes))
        {
            logger.debug("Starting thread to force high resolution timer");
            Thread forcehighResThread = new ForceHighResThread();
            forcehighResThread.start();
        }
        // Read the maximum number of pages for clients.
        _maxClientPages = _env.getConfFile().getIntParameter(2048, new String[] { "page-pool", "max-client-pages" });
        // No lower bound is enforced here; zero only produces the warning.
        if (_maxClientPages == 0)
        {
            logger.warn("max-client-pages has been configured to 0. Slow (or hung) dequeue clients can drive the StreamBase server into memory exhaustion.");
        }
        logger.debug("MaxClientPages: {}", _maxClientPages);
        try
        {
            // Runs last, after the task runner thread is already running.
            loadNativeLibraries();
        }
        catch (Throwable t)
        {
            // let the task runner end if construction does not complete
            _tasks.close();
            // Rethrown unchanged after closing the queue, so the caller sees the original failure.
            // Java's precise rethrow lets a caught Throwable pass here, because the try body
            // throws only StreamBaseException and unchecked throwables.
            throw t;
        }
    }

    /**
     * Loads native plugin libraries listed under the configuration's global module. Each plugin
     * element may give a file, loaded with Native.loadPluginLibrary(null, file), and a directory,
     * whose entries ending in Native.LIB_EXTENSION are each loaded. Without a global module,
     * nothing is loaded.
     */
    private void loadNativeLibraries() throws StreamBaseException
    {
        logger.debug("loading native libraries");
        // look for any global plugins that may be provided, and load them
        // in the global space. See Native.loadPluginLibrary()
        ConfTag globalModule = getEnv().getConfFile().getModuleTag(Xml.NOT_REQUIRED, new String[] { "global" });
        if (globalModule != null)
        {
            Iterator<Element> plugins = Xml.elements(globalModule.getClonedElement(), "plugin");
            while (plugins.hasNext())
            {
                Element p = plugins.next();
                String file = Xml.attribute(p, "file", Xml.NOT_REQUIRED);
                // A plugin element may carry both attributes; each non-empty one is handled
                // independently.
                if (!Util.isEmpty(file))
                {
                    Native.loadPluginLibrary(null, file);
                }
                String directory = Xml.attribute(p, "directory", Xml.NOT_REQUIRED);
                if (!Util.isEmpty(directory))
                {
                    File dir = new File(directory);
                    // A directory attribute that names a plain file or a missing path fails the
                    // whole load, and through the constructor, node creation.
                    if (!dir.isDirectory())
                    {
                        throw new StreamBaseException(
                                Msg.format("global.plugin directory: {0} is not a directory", dir));
                    }
                    logger.debug("checking directory: {} for native libs", dir);
                    File[] libs = dir.listFiles(new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String name)
                        {
                            return name.endsWith(Native.LIB_EXTENSION);
                        }
                    });

                    // Libraries load in the order listFiles returns them, which the platform does
                    // not guarantee to be sorted.
                    for (File lib : libs)
                    {
                        Native.loadPluginLibrary(lib);
                    }
                }
            }
        }
    }

    /**
     * Handle setting of run-time parameters.
     * @throws StreamBaseException if the named operator does not exist
     */
    public void setRuntimeParam(String param, String value, String box) throws StreamBaseException
    {
        logger.debug("setRuntimeParam: op {} param {} value {}", box, param, value);

        Container c = null;

        // With a non-empty box, the operator must exist in a started container. The first
        // container in iteration order whose module metadata contains it is chosen, containers not
        // yet started are skipped, and no match throws "No such operator".
        if (box.length() != 0)
        {
            // check to make sure we have a box by this name...
            boolean containsOperator = false;
            for (Iterator<Container> i = _context._cm.containers().iterator(); i.hasNext(); )
            {
                c = i.next();
                try 
                {
                    if (!c.getModule().getMetaData().containsOperator(box))
                        continue;
                    containsOperator = true;
                    break;
                }
                catch (ContainerNotStartedException e) { /* next try */ }
            }
            if (!containsOperator)
                throw new StreamBaseException("No such operator: " + Util.quote(box));
        }
        
        // if caller left off the container name, prepend the container holding the operator
        Path boxPath = new Path(box);
        // When the path does not already start with the chosen container's name, that name is
        // prepended as the parent. For example, box intake found in container app becomes the path
        // intake under app, while a path already starting with app passes through unchanged.
        if (boxPath.getNumComponents() != 0 && !boxPath.getFirstComponent().equals(c.getName()))
        {
            // TBD: when trying to set an operator dynamic parameter with an unqualified name, for example "intake",
            // it is very hard to know which container the user intended to set the parameter on when there are 
            // multiple instances of the operator named intake.
            _env.setRuntimeParam(param, value, boxPath.prependParent(c.getName()));
        }
        else // box is already fully qualified 
        {
            _env.setRuntimeParam(param, value, boxPath);
        }
    }

    /**
     * Adds a container and starts it, or queues it to be started on start().
     */
    public void addContainer(ContainerDescriptor descriptor, 
                             ModuleResolver resolver,
                             OperatorResourceResolver opResolver, 
                             ProgressMonitorWithWarnings monitor) 
        throws StreamBaseException
    {
        // The container is added to the ContainerManager first, and only then started or queued
        // according to the run state.
        final String containerName = descriptor.getContainerName();
        if (DEBUG)
        {
            logger.debug("addContainer: {} on Thread {}", containerName, Thread.currentThread());
        }
        _context._cm.addContainer(descriptor, resolver, opResolver, monitor);
        startAddedContainer(descriptor);
        if (DEBUG)
        {
            logger.debug("addContainer: {} complete", containerName);
        }
    }

    /**
     * Public so a container already added to the ContainerManager can be started separately.
     * PARALLEL_CONTAINER_STARTUP decides whether the start happens under _stateLock.
     */
    public void startAddedContainer(ContainerDescriptor descriptor)
        throws StreamBaseException
    {
        if (CompilerProperties.getInstance().SYSTEM.PARALLEL_CONTAINER_STARTUP)
        {
            // Read the state under the lock, but start the container outside of it
            ParallelModule.RunState state;
            // Only the state read is locked here. Several containers can then start at once, and a
            // long start does not hold up operator commands waiting on _stateLock.
            synchronized (_stateLock)
            {
                state = _state;
            }
            addOrQueueContainer(descriptor, state);
        }
        else
        {
            // The container start must be done in the _stateLock
            // synchronized section so that its start is serialized with
            // respect to any caller trying to start up the whole
            // server via the start() method.
            synchronized (_stateLock)
            {
                addOrQueueContainer(descriptor, _state);
            }
        }
    }
    
    /**
     * Descriptors marked suspend-on-startup are neither started nor queued. Otherwise a RUNNING
     * state starts the container now, and any other state adds its name to the start list that
     * start() works through.
     */
    private void addOrQueueContainer(ContainerDescriptor descriptor, ParallelModule.RunState state)
            throws StreamBaseException
    {
        final String containerName = descriptor.getContainerName();

        if (descriptor.getSuspendOnStartup() == false)
        {
            // Only RUNNING triggers an immediate start; NONE and every other state queue the name.
            boolean starting = state == ParallelModule.RunState.RUNNING;
          
            if (starting)
            {
                // If any error is thrown during startup then this
                // container should be removed
                try
                {                
                    long start = 0;
                    if (DEBUG)
                    {
                        logger.debug("addContainer: {} about to start", containerName);
                        start = System.nanoTime();
                    }
                    _context._cm.getContainer(containerName).start();
                    if (DEBUG)
                    {
                        // Elapsed nanoseconds are divided by 1,000,000 with integer division, so
                        // 2,500,000,000 ns logs as 2500 ms and 999,999 ns as 0.
                        long elapsed = System.nanoTime() - start;
                        logger.debug("addContainer: {} finished starting in {} ms",
                                     containerName, elapsed/(1000 * 1000));
                    }
                }
                catch (StreamBaseException e)
                {
                    // do not leave the container broken or unmanaged
                    e.printStackTrace();
                    // No removal task is passed here, unlike removeContainer, so no dequeue
                    // handles are closed for this container.
                    _context._cm.removeContainer(containerName, null);
                    throw e;
                }
            }
            else
            {
                // queue the container to be started on start()
                if (DEBUG)
                {
                    logger.debug("addContainer: {} putting on start list", containerName);
                }
                // Adding a name that is already queued has no effect, because the start list is a
                // set.
                _context._containersToStartOnStart.add(containerName);
            }
        }
    }
    
    /**
     * Run by ContainerManager.removeContainer with the container name. It closes that container's
     * part of each dequeue handle that existed when the task was built.
     */
    private class RemoveContainerTask implements ContainerManager.Task
    {
        // copy the handles so that we don't get a concurrent modification
        // error
        final ArrayList<DequeueHandle> _dequeueHandles;

        RemoveContainerTask() throws NoSuchApplicationException
        {
            Map<ByteString, DequeueHandle> dequeueHandles = _context._dequeueHandles;
            synchronized (dequeueHandles)
            {
                // Copying inside the map's own lock gives a stable snapshot; handles added after
                // this point are not visited.
                _dequeueHandles = new ArrayList<DequeueHandle>(dequeueHandles.values());
            }
        }

        @Override
        public void run(String containerName) throws ContainerException
        {
            // clean up the dequeuers first to unregister callbacks
            for (DequeueHandle handle : _dequeueHandles)
            {
                handle.closeForContainer(containerName);
            }
        }
    }
    
    /**
     * Removal goes straight to the ContainerManager on the caller's thread; shutdown(name) reaches
     * here through the task runner when the name is a container.
     */
    public void removeContainer(String containerName) throws StreamBaseException
    {
        if (DEBUG)
        {
            logger.debug("removeContainer: {}", containerName);
        }
        _context._cm.removeContainer(containerName, new RemoveContainerTask());
    }

    /**
     * Returns one serialized StreamProperties XML string for each stream that is neither excluded
     * as an input stream nor internally generated, in app.streams() order.
     */
    public String[] typecheck(String sbapp, String filename, int typecheckOptions)
        throws StreamBaseException
    {
        if (DEBUG)
        {
            logger.debug("typecheck: {}", sbapp);
        }
        App app = _context._cm.typecheck(sbapp, filename, typecheckOptions,
                                         ProgressMonitorWithWarnings.nullMonitor());
        
        List<String> ret = new ArrayList<String>();
        for (Stream s: app.streams())
        {
            if (!s.excludeAsInputStream() && !s.isInternallyGenerated())
            {
                logger.debug("typecheck returns stream: {}", s.getName());
                TypecheckStreamProperties tsp = s.getStreamProperties();
                // Properties are rebuilt from the qualified name, schema and direction reported by
                // typecheck, always with the FLATTEN capture strategy.
                StreamProperties props = new StreamProperties(new Path(tsp.getQualifiedName()),
                                                              tsp.getSchema(),
                                                              tsp.isInput(),
                                                              tsp.isOutput(),
                                                              CaptureTransformStrategy.FLATTEN);
                Document d = props.as_xml();

                ret.add(Xml.serialize(d.getDocumentElement(), true));
            }
        }

        // An app with no qualifying streams gives an empty array, not null.
        return ret.toArray(new String[0]);
    }
    
    /**
     * Callable once, since any state other than NONE throws IllegalStateException. The system
     * container starts before the queued application containers, and the watchdog thread starts
     * only after the lock is released.
     */
    void start() throws StreamBaseException
    {
        synchronized (_stateLock)
        {
            logger.debug("Start called");
            if (_state != ParallelModule.RunState.NONE)
            {
                throw new IllegalStateException("attempt to start application that isn't started");
            }
            // If this start or any queued start throws, _state stays NONE and the start list is
            // not cleared.
            _context._cm.getSystemContainer().start();

            // synchronize on the container set because it is possible to add
            // a container even while the server is being started up.
            synchronized(_context._containersToStartOnStart)
            {
                // The linked set keeps the order of addOrQueueContainer calls, so containers start
                // in the order they were added.
                for(String c : _context._containersToStartOnStart)
                {
                    _context._cm.getContainer(c).start();
                }
                _context._containersToStartOnStart.clear();
            }
            
            logger.debug("containers started");
            // From here on, addOrQueueContainer starts new containers immediately instead of
            // queueing them.
            _state = ParallelModule.RunState.RUNNING;
        }

        // The watchdog loops only while _tasks is open; shutdownServer closes it as its first
        // step.
        if (CompilerProperties.getInstance().SBD.ENABLE_ENQUEUE_DEADMAN)
        {
            enqueueDeadManThread = new EnqueueDeadMan();
            enqueueDeadManThread.setName("Enqueue Deadman timer");
            enqueueDeadManThread.start();
        }
    }

    /**
     * An empty name drains every container through the ContainerManager; otherwise only the named
     * container's module is drained, and a container without a module is skipped. An
     * InterruptedException from draining is wrapped in StreamBaseException.
     */
    public void drain(String containerName) throws StreamBaseException
    {
        logger.debug("Calling drain for container: {}", containerName);
        try
        {
            if (Util.isEmpty(containerName))
            {
                // drain all containers
                _context._cm.drainContainers();
            }
            else
            {
                // just drain this container
                MainModule m = _context._cm.getContainer(containerName).getModule();
                if (m != null)
                {
                    m.drain();
                }
            }
        }
        catch (InterruptedException e)
        {
            throw new StreamBaseException("Exception caught while draining", e);
        }
    }
    
    /**
     * Always goes through a ShutdownTask, so the shutdown runs on the task runner when possible;
     * ShutdownTask decides how the name is read.
     */
    public void shutdown(String name) throws StreamBaseException
    {
        logger.debug("Creating a ShutdownTask for \"" + name + "\"");
        ShutdownTask st = new ShutdownTask(name);
        st.doTask();
    }
    
    /**
     * Steps run in order: stop the task runner, wait once for each module lock, wait for the
     * enqueue watchdog, close handles and stop containers, and then call Shutdown.doShutdown.
     */
    private void shutdownServer()
        throws StreamBaseException
    {
        logger.debug("shutdown called");
        // Stop the task runner before dealing with modules
        if (!_tasks.isClosed())
        {
            // force task runner to stop
            _tasks.close();
            // On the task runner itself, join would wait for the current thread to end while that
            // thread is blocked in join, so the join is skipped.
            if (_taskRunner != Thread.currentThread()) // only if not called from the task runner itself
                Util.join(_taskRunner);
        }

        // Grab and release each module lock before trying to stop, so that
        // any operator currently holding a module lock gives it up first.
        Iterator<Container> i = _context._cm.containers().iterator();
        // Each module lock is released as soon as it is obtained. This only waits out the current
        // holder and does not keep operators out during the rest of shutdown.
        while (i.hasNext())
        {
            Container c = i.next();
            try
            {
                MainModule m = c.getModule();
                if (m != null)
                {
                    // wait for the current operator to give up the module
                    Lock l = m.getLock();
                    l.lock();
                    try
                    {
                        logger.debug("got module lock on container: {}", c.getName());
                    }
                    finally
                    {
                        l.unlock();
                    }
                }
            }
            catch (ContainerNotStartedException e)
            { 
                // it is considered shutdown...
                ;
            }
        }

        if (CompilerProperties.getInstance().SBD.ENABLE_ENQUEUE_DEADMAN)
        {
            // The limit passed is twice the poll interval, for example 1000 for a 500 ms poll. The
            // watchdog stops looping once it sees the closed queue.
            Util.joinWithInterrupt(enqueueDeadManThread, CompilerProperties.getInstance().SBD.ENQUEUE_DEADMAN_POLLMS * 2, 1);
        }
        try
        {                
            // force the context and containers shutdown
            shutdownContext(_context, true);
        }
        finally
        {
            // In finally, so Shutdown.doShutdown runs even when shutdownContext throws.
            Shutdown.doShutdown();
        }
    }
    
    /**
     * Static and driven only by its argument; a null context is ignored. Handles are closed before
     * containers are stopped, and a failure to stop containers is only logged, so
     * ContainerManager.shutdown still runs.
     */
    private static void shutdownContext(Context context, boolean closeClassLoader)
        throws StreamBaseException
    {
        logger.debug("shutdownContext()");
        if (context != null)
        {
            synchronized(context._dequeueHandles)
            {
                // close all dequeuers
                ArrayList<NetworkHandle> listcopy =
                    new ArrayList<NetworkHandle>(context._dequeueHandles.values());
                // Closes a copy of the values, so the loop does not iterate the live map view
                // while handles close.
                closeHandles(listcopy);
                context._dequeueHandles.clear();
            }
            synchronized(context._oldHandles)
            {
                // now close all the old dequeuers
                closeHandles(context._oldHandles);
                context._oldHandles.clear();
            }
            try
            {
                context._cm.stopContainers();
            }
            catch (StreamBaseException e)
            {
                logger.warn("Exception on main module stop: {}", e.getMessage());
            }

            // closeClassLoader is forwarded as given; shutdownServer passes true.
            context._cm.shutdown(closeClassLoader);
        }
    }

    /**
     * Closes each handle with Status.SHUTDOWN in list order; the callers clear the list
     * afterwards.
     */
    private static void closeHandles(List<NetworkHandle> handlesList)
    {
        for (Iterator handles = handlesList.iterator(); handles.hasNext(); )
        {
            NetworkHandle handle = (NetworkHandle)handles.next();
            handle.close(Status.SHUTDOWN);
        }
    }
    
    /**
     * Operator names are qualified with a container ("default" when none matches) before the
     * ContainerManager call under _stateLock. Unlike restart, suspend and resume, no RUNNING check
     * is made. Any diagnostic becomes a StreamBaseException after the lock is released, and the
     * status list is then not returned.
     */
    public List<String> shutdownOperators(String[] operatorNames, boolean skipInvalidOperator)
        throws StreamBaseException
    {
        if (DEBUG)
        {
            logger.debug("shutdown operators {}", Util.join(" ", operatorNames));
        }
        List<String> diagnostics = new ArrayList<String>(operatorNames.length);
        String[] operatorNamesWithContainerNames = ensureOperatorNamesIncludeContainerName(operatorNames);
        List<String> status = new ArrayList<String>();
        synchronized (_stateLock)
        {
            status = _context._cm.shutdownOperators(operatorNamesWithContainerNames, diagnostics, skipInvalidOperator);
        }
        handleDiagnostics(diagnostics); 
        return status;
    }
    
    /**
     * Unless the server is RUNNING, this adds a diagnostic, which handleDiagnostics then throws;
     * otherwise it works like shutdownOperators.
     */
    public List<String> restartOperators(String[] operatorNames, boolean skipInvalidOperator)
        throws StreamBaseException
    {
        if (DEBUG)
        {
            logger.debug("restart operators {}", Util.join(" ", operatorNames));
        }
        List<String> diagnostics = new ArrayList<String>();
        String[] operatorNamesWithContainerNames = ensureOperatorNamesIncludeContainerName(operatorNames);
        List<String> status = new ArrayList<String>();
        synchronized (_stateLock)
        {
            // The state check and the restart happen under one hold of _stateLock, so start()
            // cannot change the state in between.
            if (_state != ParallelModule.RunState.RUNNING)
            {
                String diag = Msg.format("Cannot restart operators: {0}, the StreamBase server is not currently running.", 
                                           Arrays.asList(operatorNames));
                diagnostics.add(diag);
                logger.warn(diag);
            }
            else
            {
                status = _context._cm.restartOperators(operatorNamesWithContainerNames, diagnostics, skipInvalidOperator);
            }
        }
        handleDiagnostics(diagnostics);
        return status;
    }
    
    /**
     * Same pattern as restartOperators; SuspendTask calls this for a single name that is not a
     * container.
     */
    public List<String> suspendOperators(String[] operatorNames, boolean skipInvalidOperator)
        throws StreamBaseException
    {
        if (DEBUG)
        {
            logger.debug("suspend operators {}", Util.join(" ", operatorNames));
        }
        List<String> diagnostics = new ArrayList<String>(operatorNames.length);
        String[] operatorNamesWithContainerNames = ensureOperatorNamesIncludeContainerName(operatorNames);
        List<String> status = new ArrayList<String>();
        synchronized (_stateLock)
        {
            if (_state != ParallelModule.RunState.RUNNING)
            {
                String diag = Msg.format("Cannot suspend operators: {0}, the StreamBase server is not currently running.", 
                                                                Arrays.asList(operatorNames));
                diagnostics.add(diag);
                logger.warn(diag);
            }
            else
            {
                status = _context._cm.suspendOperators(operatorNamesWithContainerNames, diagnostics, skipInvalidOperator);
            }
        }
        handleDiagnostics(diagnostics);
        return status;
    }
    
    /**
     * A null or empty name suspends every application container. The work runs through the task
     * queue, and the Optional holds an operator's status; it is empty for a container.
     */
    public Optional<String> suspend(String name, boolean skipInvalidOperator) throws StreamBaseException
    {
        // Each application container is suspended by its own recursive call and queued task, one
        // after another. Per-container statuses are discarded, and the system container is
        // skipped.
        if (Util.isEmpty(name))
        {
            for (Container c : _context._cm.containers())
            {
                if (!c.isSystemContainer())
                {
                    suspend(c.getName(), skipInvalidOperator);
                }
            }
            return Optional.empty();
        }
        logger.debug("Creating a SuspendTask for \"" + name + "\"");
        // A container name yields an empty Optional from the task; an operator name yields its
        // status when suspendOperators returned one.
        SuspendTask st = new SuspendTask(name, skipInvalidOperator);
        st.doTask();
        return st.getStatus();
    }
    
    /**
     * Same pattern as suspendOperators, with ResumeTask as its single-operator caller.
     */
    public List<String> resumeOperators(String[] operatorNames, boolean skipInvalidOperator)
        throws StreamBaseException
    {
        if (DEBUG)
        {
            logger.debug("resume operators {}", Util.join(" ", operatorNames));
        }
        List<String> diagnostics = new ArrayList<String>(operatorNames.length);
        String[] operatorNamesWithContainerNames = ensureOperatorNamesIncludeContainerName(operatorNames);
        List<String> status = new ArrayList<String>();
        synchronized (_stateLock)
        {
            if (_state != ParallelModule.RunState.RUNNING)
            {
                String diag = Msg.format("Cannot resume operators: {0}, the StreamBase server is not currently running.", 
                                                                Arrays.asList(operatorNames));
                logger.warn(diag);
                diagnostics.add(diag);
            }
            else
            {
                status = _context._cm.resumeOperators(operatorNamesWithContainerNames, diagnostics, skipInvalidOperator);
            }
        }
        handleDiagnostics(diagnostics);
        return status;
    }

    /** A null or empty name resumes every application container, as in suspend. */
    public Optional<String> resume(String name, boolean skipInvalidOperator) throws StreamBaseException
    {
        // As in suspend, application containers are resumed one at a time, and the result is
        // always empty in this case.
        if (Util.isEmpty(name))
        {
            for (Container c : _context._cm.containers())
            {
                if (!c.isSystemContainer())
                {
                    resume(c.getName(), skipInvalidOperator);
                }
            }
            return Optional.empty();
        }
        logger.debug("Creating a ResumeTask for \"" + name + "\"");
        ResumeTask rt = new ResumeTask(name, skipInvalidOperator);
        rt.doTask();
        return rt.getStatus();
    }
    
    /**
     * Delegates to the ContainerManager under _stateLock, so the read does not interleave with
     * operator lifecycle commands or start().
     */
    public String[] getOperatorProperties(String operatorName,
                                          boolean skipInvalidOperator) throws StreamBaseException
    {
        logger.debug("get operator properties {}", operatorName);
        String[] operatorProperties;
        synchronized (_stateLock)
        {
            operatorProperties = _context._cm.getOperatorProperties(operatorName, skipInvalidOperator);
        }
        return operatorProperties;
    }
    
    /**
     * Uses the same locking as getOperatorProperties. The operator name is passed as given,
     * without the default-container qualification that the lifecycle calls apply.
     */
    public String getOperatorProperty(String operatorName, String propertyName,
                                      boolean skipInvalidOperator) throws StreamBaseException
    {
        logger.debug("for operator {} get property {}", operatorName, propertyName);
        // Get the property for that operator
        String operatorProperty;
        synchronized (_stateLock)
        {
            operatorProperty = _context._cm.getOperatorProperty(operatorName, propertyName, skipInvalidOperator);
        }
        return operatorProperty;
    }

    /**
     * The command and value go to ContainerManager.setOperatorProperty under _stateLock, with the
     * operator name left unqualified.
     */
    public void setOperatorProperty(String operatorName, String command, String value,
                                    boolean skipInvalidOperator) throws StreamBaseException
    {
        logger.debug("invoke operator command {}.{}", operatorName, command);
        // Set the property for that operator
        synchronized (_stateLock)
        {
            _context._cm.setOperatorProperty(operatorName, command, value, skipInvalidOperator);
        }
    }
    
    /**
     * Collects one status string per operator from the container's module under _stateLock; a
     * container whose module is null yields an empty array.
     */
    public String[] operatorStatus(String containerName) throws StreamBaseException
    {
        logger.debug("Get status on Operators for container: {}", containerName);
        // Gets status for all operators in this container
        List<String> allStatuses = new LinkedList<String>();
        synchronized (_stateLock)
        {
            Module m = _context._cm.getContainer(containerName).getModule();
            if (m != null)
            {
                m.operatorStatus(allStatuses);
            }
        }
        return allStatuses.toArray(new String[allStatuses.size()]);
    }

    /**
     * Returns the display names of all operators in this container.
     * @param containerName
     * @return an array of operator display names
     * @throws StreamBaseException
     */
    public String[] operatorDisplayName(String containerName) throws StreamBaseException
    {
        // Collects display names from the container's module; a null module yields an empty array.
        logger.debug("Get display name on Operators for container: {}", containerName);
        // Gets display names for all operators in this container
        List<String> allDisplayNames = new LinkedList<String>();
        Module m = _context._cm.getContainer(containerName).getModule();
        if (m != null)
            m.operatorDisplayName(allDisplayNames);
        return allDisplayNames.toArray(new String[allDisplayNames.size()]);
    }

    /**
     * Same shape as operatorStatus, collecting each operator's cluster-aware value instead.
     */
    public String[] operatorClusterAware(String containerName) throws StreamBaseException
    {
        logger.debug("Get cluster aware on Operators for container: {}", containerName);
        // Gets cluster aware property for all operators on this container
        List<String> allClusterAware = new LinkedList<String>();
        synchronized (_stateLock)
        {
            Module m = _context._cm.getContainer(containerName).getModule();
            if (m != null)
            {
                m.operatorClusterAware(allClusterAware);
            }
        }
        return allClusterAware.toArray(new String[allClusterAware.size()]);
    }
    
    /**
     * Service for system-management calls.
     */
    public StreamInfo getStreamInfo(Path streamPath, 
                                    CaptureTransformStrategy transformStrategy) 
        throws StreamBaseException
    {
        // A null result from the ContainerManager becomes NoSuchComponentException for the stream
        // path, so callers get either a StreamInfo or an exception.
        StreamInfo info = _context._cm.getStreamInfo(streamPath, transformStrategy);
        if (info == null)
        {
            throw new NoSuchComponentException(NoSuchComponentException.STREAM, streamPath);
        }
        return info;
    }
    
    /**
     * Find the named schema, or throw if there is none.
     */
    private Schema getSchema(String containerName, String schemaname) throws StreamBaseException
    {        
        // A schema name missing from the container's metadata throws NoSuchComponentException of
        // kind SCHEMA.
        Schema s = _context._cm.getContainer(containerName).getModule().getMetaData().getSchema(schemaname);
        if (s == null)
        {
            throw new NoSuchComponentException(NoSuchComponentException.SCHEMA, schemaname);
        }
        return s;
    }
    
    public String getSchemaAsXML(String containerName, String schemaname) throws StreamBaseException
    {        
        Schema s = getSchema(containerName, schemaname);
        return Xml.serialize(s.as_xml(), true);
    }

    /**
     * Searches containers in the ContainerManager's iteration order and returns the first schema
     * whose hash matches. Containers without a module are skipped, and no match throws with the
     * hash shown in hex.
     */
    public String getSchemaByHashAsXML(byte[] schemahash) throws StreamBaseException
    {
        Schema s = null;
        Iterator<Container> i = _context._cm.containers().iterator();
        while (i.hasNext())
        {
            Container c = i.next();
            MainModule module = c.getModule();
            if (module != null)
            {
                s = module.getMetaData().getSchemaByHash(schemahash);
            }
            // s is non-null only right after a match, so the break stops at the first container
            // that holds the schema.
            if (s != null)
            {
                break;
            }
        }
        if (s == null)
        {
            throw new NoSuchComponentException(NoSuchComponentException.SCHEMA, "hash: " + Util.toHexString(schemahash));
        }
        return Xml.serialize(s.as_xml(), true);
    }
    
    /**
     * With flag 1 the full path is kept; otherwise the first component is dropped, so a.b.c
     * becomes b.c. Because the target is a TreeSet, duplicates collapse and output is sorted.
     */
    private static void addPathToSet(TreeSet<String> res, Path p, int flags)
    {
        // flag 1: list qualified names
        if (BitOps.isSet(flags, 1))
        {
            res.add(p.toString());
        }
        else
        {
            res.add(p.getAllButFirstComponent().toString());
        }
    }
    
    /**
     * Returns sorted, duplicate-free entity names. The type is matched case-insensitively and
     * mapped through EntityType to its canonical name when known; the original spelling is kept
     * only for the error message. "container" lists every container, the system container
     * included, and ignores containerName and flags.
     */
    public String[] listEntities(String containerName,
                                 String type, int flags,
                                 CaptureTransformStrategy strategy)
        throws StreamBaseException
    {
        String origType = type;
        
        type = type.toLowerCase();
        
        EntityType eType = EntityType.forName(type);
        if (eType != null)
        {
            type = eType.toString();
        }

        TreeSet<String> out = new TreeSet<String>();
        if (type.equals("container"))
        {
            for (Container c : _context._cm.containers())
            {
                out.add(c.getName());
            }
            return out.toArray(new String[out.size()]);
        }
        
        // flag 5: list all running containers
        if (BitOps.isSet(flags, 5))
        {
            // With flag 5, every non-system container feeds the same TreeSet, so without flag 1 a
            // name found in two containers appears once.
            for (Container c : _context._cm.containers())
            {
                if (!c.isSystemContainer())
                {
                    listEntities(type, flags, origType, out, c, strategy);
                }
            }                
        }
        else
        {
            // list a single container
            Container c = _context._cm.getContainer(containerName);
            listEntities(type, flags, origType, out, c, strategy);
        }
        
        return out.toArray(new String[out.size()]);
    }

    /**
     * Adds to out the names of one container's entities of the given type. Flag 2 selects deep
     * listing for schemas, operators, tables, window specs and module references.
     */
    private void listEntities(String type, int flags, String origType, TreeSet<String> out, Container c,
                              CaptureTransformStrategy strategy) throws ContainerNotStartedException, StreamBaseException
    {
        Module m = c.getModule();
        // flag 2: list deep
        boolean deep = BitOps.isSet(flags, 2);
        if (type.equals("schema"))
        {
            for (Path p : m.getMetaData().getSchemaPaths(deep))
            {
                addPathToSet(out, p, flags);
            }
        }
        else if (type.equals("stream") || type.equals("output-stream") || type.equals("input-stream"))
        {
            // With intermediate stream dequeue enabled, "output-stream" is not restricted to
            // output streams. It falls into the general branch below, which lists dequeueable
            // streams.
            boolean outputStreamsOnly = type.equals("output-stream") && !_context._cm.getEnv().intermediateStreamDequeueEnabled(); 
            boolean inputStreamsOnly = type.equals("input-stream");
            // The same flag 2 that selects deep listing also admits streams that are not
            // dequeueable.
            boolean includeNonDequeueable = BitOps.isSet(flags, 2);
            Collection<StreamInfo> infos =
                m.getMetaData().getStreams(true, null);
            for (StreamInfo info : infos)
            {
                // Only return streams that match our CaptureTransformStrategy
                if (info.getProps().getCaptureTransformStrategy() != strategy)
                {
                    continue;
                }
                // Internally generated streams are not returned.
                if (info.isInternallyGenerated())
                {
                    continue;
                }
                boolean includeStream;
                // Worked cases: "stream" without flag 2 lists only dequeueable streams, while with
                // flag 2 it lists dequeueable, input and output streams. "input-stream" without
                // flag 2 lists input streams that are also dequeueable.
                if (!inputStreamsOnly && !outputStreamsOnly)
                {
                    if (includeNonDequeueable)
                    {
                        // return intermediate, input, AND output streams
                        includeStream = info.isInputStream() ||
                                        info.isOutputStream() ||
                                        info.isDequeueable();
                    }
                    else
                    {
                        // return only the dequeueable streams
                        includeStream = info.isDequeueable();
                    }
                }
                else
                {
                    // Listing only output streams or only input streams
                    boolean meetsDequeueabilityRequirements = info.isDequeueable() || includeNonDequeueable;
                    
                    if (outputStreamsOnly && meetsDequeueabilityRequirements)
                    {
                        includeStream = info.isOutputStream();
                    }
                    else if (inputStreamsOnly && meetsDequeueabilityRequirements)
                    {
                        includeStream = info.isInputStream();
                    }
                    else
                    {
                        // Reached only when the dequeueability test failed, since one of the two
                        // only-flags is always set on this branch.
                        assert !meetsDequeueabilityRequirements;
                        includeStream = false;
                    }
                }
                
                if (includeStream)
                {
                    addPathToSet(out, info.getProps().getPath(), flags);
                }
            }
        }
        else if (type.equals("box") || type.startsWith("operator"))
        {
            // "box" and "operator" leave subType null; "operator:name" passes the text after the
            // first colon.
            String subType = null;
            int colon = type.indexOf(':');
            // flag 8: adapters only, flag 16: custom java operators only
            boolean adaptersOnly = BitOps.isSet(flags, 8);
            boolean customJavaOperatorsOnly = BitOps.isSet(flags, 16);
            if (colon != -1)
            {
                subType = type.substring(colon+1);
            }
            
            for (Module.OperatorInfo op :
                     m.getMetaData().getOperatorInfoForType(subType, deep))
            {
                // With neither flag, every operator is listed. With flag 8 or 16, an operator is
                // listed if it matches either selected kind, so both flags together list adapters
                // and custom Java operators.
                if ((!adaptersOnly && !customJavaOperatorsOnly) || 
                    (adaptersOnly && Module.OperatorInfo.isAdapterType(op.getType())) ||
                    (customJavaOperatorsOnly && Module.OperatorInfo.isCustomJavaOperatorType(op.getType())))
                    addPathToSet(out, op.getPath(), flags);
            }
        }
        else if (type.equals("table"))
        {
            for (Path p : m.getMetaData().getTablePaths(deep))
            {
                addPathToSet(out, p, flags);
            }
        }
        else if (type.equals("tableconcrete"))
        {
            for (Path p : m.getMetaData().getTablePaths(deep, true))
            {
                addPathToSet(out, p, flags);
            }
        }
        else if (type.equals("window") || type.equals("windows") ||
                 type.equals("window-spec") || type.equals("window-specs"))
        {
            for (Path p : m.getMetaData().getWindowSpecPaths(deep))
            {
                addPathToSet(out, p, flags);
            }
        }
        else if (type.startsWith("container-connection"))
        {
            // Use a Set here so that an intermediate connection is only displayed
            // once even if this display is listing for all running containers
            Set<ContainerConnection> conns = new LinkedHashSet<ContainerConnection>();
            // Upstream and downstream connections go into one LinkedHashSet, so a connection
            // returned by both calls is listed once.
            conns.addAll(_context._cm.getUpstreamConnections(c));
            conns.addAll(_context._cm.getDownstreamConnections(c));
            for (ContainerConnection sc : conns)
            {
                out.add(sc.toString());
            }
        }
        else if (type.equals("module-ref"))
        {            
            java.util.stream.Stream<Module> modules = Arrays.stream(m.getChildren());
            // Deep listing replaces each direct child with the modules that child.getAllModules
            // returns; the paths still pass through addPathToSet.
            if (deep)
            {
                modules = modules.flatMap(child -> Arrays.stream(child.getAllModules()));
            }
            modules.map(Module::getPath).forEach(p -> addPathToSet(out, p, flags));
        }
        else 
        {
            // Reports the caller's original type spelling, not the lowercased or canonical form.
            throw new StreamBaseException(Msg.format("Unknown entity type: \"{0}\"", origType));
        }
    }    
    

    /**************************************************************************************************************************************************/
    /************************              Provide DequeueHandle abstraction                                  *****************************************/
    /**************************************************************************************************************************************************/

    public DequeueHandle getDequeueHandle(ByteString connectionId) throws NoSuchApplicationException
    {
        // Returns null when no dequeue handle is registered for the id.
        return _context._dequeueHandles.get(connectionId);
    }


    /**
     * The new handle is stored under its own connection id, replacing any handle already stored
     * for that id.
     */
    public DequeueHandle newDequeueHandle(ByteString connectionId, boolean hasPageLimit) throws StreamBaseException
    {
        DequeueHandle handle = new DequeueHandle(this , _context._cm, connectionId);
        _context._dequeueHandles.put(handle.getConnectionId(), handle);
        return handle;
    }

    /*package*/ void removeDequeueHandle(ByteString connection_id)
    {
        // Package-level hook for dequeue handles going away; an id that is not present is simply
        // not found by Map.remove.
        _context._dequeueHandles.remove(connection_id);
    }

    /**
     * Get-or-create under the map's lock, so concurrent callers asking for the same id get the
     * stored handle rather than each creating one. basicAuth is used only when a handle is created
     * and is ignored for an existing one.
     */
    public ConnectionHandle getConnectionHandle(ByteString connId, String[] basicAuth)
    {
        synchronized (_context._connectionHandles)
        {
            ConnectionHandle handle = _context._connectionHandles.get(connId);
            if (handle == null)
            {
                handle = new ConnectionHandleImpl(this, 
                                                  _context._cm,
                                                  connId,
                                                  basicAuth);
                _context._connectionHandles.put(handle.getConnectionId(), handle);
            }
            return handle;
        }
    }

    /**
     * Returns a copy taken under the map's lock, so callers can iterate it while connections come
     * and go.
     */
    public Set<ByteString> getConnectionIds() throws NoSuchApplicationException
    {
        synchronized (_context._connectionHandles)
        {
            return new HashSet<ByteString>(_context._connectionHandles.keySet());
        }
    }

    /*package*/ void removeConnectionHandle(ByteString connection_id)
    {
        _context._connectionHandles.remove(connection_id);
    }

    /**
     * Only queues the task and returns; the task itself signals completion. A closed queue raises
     * NoSuchApplicationException.
     */
    private void runExclusiveTask(Runnable runnable,
                                  boolean stopLoopingBoxes)
        throws InterruptedException, StreamBaseException
    {
        if (_tasks.isClosed())
        {
            throw new NoSuchApplicationException("Attempt to run a task when application isn't started");
        }
        _tasks.push(new TaskEntry(runnable, stopLoopingBoxes));
    }
    
    /**
     * Returns a new array of the same length and order. A name keeps its form only if it has more
     * than one component and the first names an existing container or is "default". Otherwise
     * "default" is prepended: op becomes default.op, and x.op with no container x becomes
     * default.x.op.
     */
    private String[] ensureOperatorNamesIncludeContainerName(String[] operatorNames) throws StreamBaseException
    {
        String[] operatorNamesWithContainerName = new String[operatorNames.length];
        for (int i=0; i < operatorNames.length; i++)
        {
            boolean foundContainer = false;
            String operatorName = operatorNames[i];
            Path operatorPath = new Path(operatorName);
            if (operatorPath.getNumComponents() > 1)
            {
                String possibleContainerName = operatorPath.getFirstComponent();
                // The first path component is a container name if such a container exists
                // or if it is the "default" container name.
                if (_context._cm.containerExists(possibleContainerName) || possibleContainerName.equals("default"))
                {
                    foundContainer = true;
                }
            }
            if (foundContainer)
            {
                operatorNamesWithContainerName[i] = operatorNames[i];
            }
            else
            {
                operatorNamesWithContainerName[i] = operatorPath.prependParent("default").toString();
            }
        }
        return operatorNamesWithContainerName;
    }
    
    /**
     * Joins diagnostics with commas, so ["a", "b"] throws StreamBaseException("a,b"); when the
     * joined text is empty, nothing is thrown.
     */
    private void handleDiagnostics(List<String> diagnostics) throws StreamBaseException
    {
        String diag = Util.join(",", diagnostics);
        if (diag.length() != 0)
        {
            throw new StreamBaseException(diag);
        }
    }
    
    /**
     * Dequeue client count for StatsThread, taken from the dequeue handle map.
     */
    @Override
    public int getNumDequeueClients()
    {
        return _context._dequeueHandles.size();
    }
    
    /**
     * Client count for StatsThread, taken from the connection handle map.
     */
    @Override
    public int getNumClients()
    {
        return _context._connectionHandles.size();
    }
    
    /**
     * Takes the text before the first dot, so "app.op.port" gives "app"; a path without a dot
     * throws ContainerException.
     */
    static String getContainerName(String path) throws ContainerException
    {
        int dot = path.indexOf('.');
        if (dot == -1)
        {
            throw new ContainerException(Msg.format(
                    "No container specified in entity path: {0}", path));
        }
        return path.substring(0, dot);
    }

    public ContainerManager getContainerManager()
    {
        return _context._cm;
    }
    
    /**
     * Provides access to the runtime environment instance in use.
     * @return The RuntimeEnv instance in use.
    */
    public RuntimeEnv getEnv()
    {
        return _env;
    }

    /**
     * Report an error to the SystemApp error stream.
     */
    public void reportError(String type, String subsystem, String description, String streamName)
        throws StreamBaseException
    {
        // Builds an error tuple from the four strings and enqueues it on the system application's
        // error stream through the ContainerManager.
        _context._cm.systemEnqueue(SystemApp.ERROR_STREAM, 
                                   Errors.createErrorTuple(_env, type, subsystem, description, streamName));
    }
    
    /**
     * Restarts one container in place. Its connections are gathered before it stops, dequeue
     * handles for open connections are closed for this container, and the container is reset.
     * Non-intermediate connections are then registered and started again before the container
     * starts.
     */
    public void restartContainer(String containerName)
        throws StreamBaseException
    {
        ContainerManager cm = getContainerManager();
        Container container = cm.getContainer(containerName);
        
        // A LinkedHashSet ensures a connection reported as both upstream and downstream is
        // re-registered once, in the order found.
        LinkedHashSet<ContainerConnection> connections =
            new LinkedHashSet<ContainerConnection>();
        connections.addAll(cm.getUpstreamConnections(container));
        connections.addAll(cm.getDownstreamConnections(container));
        
        container.stop();
        // Dequeue handles are looked up by the ids of connection handles; an id with no dequeue
        // handle returns null and is skipped.
        for (ByteString connId : getConnectionIds())
        {
            DequeueHandle handle = getDequeueHandle(connId);
            if (handle != null)
            {
                handle.closeForContainer(containerName);
            }
        }
        container.reset();
        for (ContainerConnection connection : connections)
        {
            if (!connection.isIntermediate())
            {
                cm.registerAndStartContainerConnection(connection);
            }
        }
        // This is an assertion only, so without -ea a module still stopped after reset goes on to
        // start.
        assert !container.getModule().isStopped() :
            container.getModule();
        container.start();
        
        final String message = 
            Msg.format("Restarted container {0}", containerName);
        Msg.notice(message);
    }

    // Thread that watches the enqueue counts of each connection. If an enqueue
    // does not complete within the configured timeout, it logs the enqueue
    // target, the thread, the streams of the connection and a stack trace.
    private EnqueueDeadMan enqueueDeadManThread;
    /**
     * While the task queue is open, polls every connection handle once per ENQUEUE_DEADMAN_POLLMS.
     * It logs a report when a connection's enqueue has stayed stuck for more than tickLimit polls
     * in a row.
     */
    class EnqueueDeadMan extends Thread
    {
        /**
         * Per-connection memory between polls: the start count seen last time, and how many
         * consecutive stalled polls have been counted.
         */
        class ConnectionActivity 
        {
            long enqueueCount;
            int ticks = 0; // number of checks this connection has not advanced its enqueue count

            ConnectionActivity(long startCount) 
            {
                this.enqueueCount = startCount;
            }
        };
        /**
         * Touched only by this thread, so a plain HashMap is used; it is keyed like
         * _connectionHandles.
         */
        Map<ByteString, ConnectionActivity> enqueueCounts = new HashMap<ByteString, ConnectionActivity>();
        /**
         * Integer division of timeout by poll interval: a 10000 ms timeout polled every 1000 ms
         * gives 10, and 2500 ms polled every 1000 ms gives 2.
         */
        int tickLimit = CompilerProperties.getInstance().SBD.ENQUEUE_DEADMAN_TIMEOUTMS / CompilerProperties.getInstance().SBD.ENQUEUE_DEADMAN_POLLMS;
        
        @Override
        public void run()
        {
            logger.info(Msg.format("EnqueueDeadMan thread starting with timeout {0} MS and poll of {1} MS",
                                   CompilerProperties.getInstance().SBD.ENQUEUE_DEADMAN_TIMEOUTMS,
                                   CompilerProperties.getInstance().SBD.ENQUEUE_DEADMAN_POLLMS));
            
            // Watch active enqueue calls to see if they exceed the timeout value
            // and log the timeout value and streams.
            while (!_tasks.isClosed())
            {
                // The whole pass holds the connection map's lock, which the synchronized wrapper
                // also uses, so every access to that map, including getConnectionHandle, waits
                // until the pass ends.
                synchronized(_context._connectionHandles)
                {
                    for (Iterator<ByteString> it = _context._connectionHandles.keySet().iterator(); it.hasNext(); )
                    {
                        ByteString id = it.next();
                        ConnectionHandle ch = _context._connectionHandles.get(id);
                        long startCount = ch.getStartEnqueueCount();
                        long completedCount = ch.getCompletedEnqueueCount();
                        
                        // A connection seen for the first time is recorded with its current start
                        // count, so it already counts as stalled on this pass if an enqueue is in
                        // flight.
                        ConnectionActivity ca = enqueueCounts.get(id);
                        if (ca == null) 
                        {
                            ca = new ConnectionActivity(startCount);
                            enqueueCounts.put(id, ca);
                        }

                        // No enqueue has started since the last check, and the
                        // last started enqueue has not completed.
                        boolean stalled = startCount == ca.enqueueCount;
                        // Stalled means no enqueue has started since the last poll while the
                        // started and completed counts differ, so one enqueue is still running.
                        if (stalled && (startCount != completedCount))
                        {
                            // Report once the stall has lasted more than tickLimit checks.
                            if (ca.ticks++ > tickLimit)
                            {
                                // Trace with tickLimit 10: the first eleven stalled polls raise
                                // ticks from 0 to 11 without reporting. On the twelfth, 11 > 10
                                // reports and ticks restarts at 0, so a continuing stall is
                                // reported again every twelve polls.
                                ca.ticks = 0; // reset so that we don't report the same stall on every check
                                
                                // The report names the path of the enqueuer currently running, the
                                // thread running it, and each stream this connection has enqueued
                                // to.
                                Enqueuer currentEnqueuer = ch.getCurrentEnqueuer();
                                Thread currentEnqueueThread = ch.getCurrentEnqueueThread();
                                String path = currentEnqueuer.getPath().toString();

                                StringBuffer stack = new StringBuffer();
                                stack.append(Msg.format("Enqueue to {0} by thread {1}({2}) took longer then {3} MS.\nList of streams for this connection:\n", 
                                                        path, currentEnqueueThread.getName(), currentEnqueueThread.getId(), CompilerProperties.getInstance().SBD.ENQUEUE_DEADMAN_TIMEOUTMS));
                                
                                for (Iterator<Path> itStreams = ch.getEnqueuedStreams().iterator(); itStreams.hasNext(); )
                                {
                                    Path sp = itStreams.next();
                                    stack.append(sp.toString() + "\n");
                                }
                                
                                // Append the stack trace
                                stack.append("\nStack trace:\n\n");
                                for (String s: GetStackTrace.get())
                                {
                                    stack.append(s + "\n");
                                }
                                logger.info(stack.toString());
                            }
                        }
                        else
                        {
                            // Reset if enqueue counts changed.
                            ca.ticks = 0;
                        }
                        // Updated on every pass, stalled or not, so the next poll compares against
                        // this one.
                        ca.enqueueCount = startCount;
                    }

                    // If the active connection map is smaller than our enqueueCounts map
                    // then remove the entries of connections that are gone.
                    if (_context._connectionHandles.size() < enqueueCounts.size())
                    {
                        // Stale entries are pruned only when the tracked map is larger than the
                        // live one; each id no longer in _connectionHandles is removed.
                        for (Iterator<ByteString> itCleanup = enqueueCounts.keySet().iterator(); itCleanup.hasNext(); ) 
                        {
                            ByteString id = itCleanup.next();
                            if (!_context._connectionHandles.containsKey(id) )
                            {
                                itCleanup.remove();
                            }
                        }
                    }
                }
                
                // Sleeps outside the lock so clients can register during the wait; the loop
                // condition is checked again only after this sleep.
                Util.sleep(CompilerProperties.getInstance().SBD.ENQUEUE_DEADMAN_POLLMS);
            }
            logger.debug("EnqueueDeadMan thread stopping");
        }
    }

    /**
     * Delegates to the provider given to the constructor.
     */
    @Override
    public AuthService getAuthService()
    {
        return _authProvider.getAuthService();
    }
}
