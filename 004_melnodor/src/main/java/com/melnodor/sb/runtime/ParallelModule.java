package com.melnodor.sb.runtime;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.appgen.TupleStringGen;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.modules.queues.StreamTargetSequencer;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.LockingList;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

/**
 * A module that might be run in parallel with other parts of the application.
 * It owns its own scheduler thread, lock and parallel boundary sequencer.
 */
public abstract class ParallelModule extends Module implements
		ModuleRunnableScheduler {
	/**
	 * Classes holding state are serialized, so the ids of this class and ParallelLockee are fixed.
	 */
	private static final long serialVersionUID = -2523307857556440043L;
	private static final int WAIT_FOR_START_INTERVAL_MS = 200;
	private static final int RESET_PROFILE_STATE_INTERVAL_MSEC = 2000;

	/**
	 * Resets the profile's current method about every 2000 ms. Each run schedules itself again,
	 * and once afterSerialization is true the run returns without rescheduling, which ends the
	 * chain.
	 */
	private class ResetProfileStateRunnable implements ModuleRunnable {

		private boolean afterSerialization = false;

		@Override
		public void run() throws EvalException {
			if (afterSerialization) {
				return;
			}

			if (profileState != null) {
				profileState.currentMethod = 0;
			}

			// Absolute wall-clock deadline, e.g. a run at 10000 ms is next due at 12000 ms.
			schedule(Timestamp.msecs(0L, System.currentTimeMillis()
					+ RESET_PROFILE_STATE_INTERVAL_MSEC), this);

		}
	}

	protected ParallelModule(String name, String fullyQualifiedTypeName,
			Module parent, CaptureManager manager)
			throws StreamBaseException {
		super(name, fullyQualifiedTypeName, parent, manager);
        // The getters below are called during construction, before subclass fields are set, so
        // overrides must not read subclass instance state. With no environment the sequencer gets
        // a null conf file.
        this.parallelBoundarySequencer = new StreamTargetSequencer(this, getStorageMethod(), getParallelRegionQueueDataDistributionPolicy(),
                			getParallelRegionQueueInitialBufferSize(), getParallelRegionQueueMaxBufferSize(),
                			getParallelRegionQueueMaxOutstandingTuples(), getParallelRegionQueueMaxProcessingBatchSize(),
                			getParallelRegionQueueWaitStrategy(), (this.getEnv() == null ? null : this.getEnv().getConfFile()));
	}

    /**
     * The base returns null or -1 for these queue settings and subclasses override them. See the
     * constructor for when they are read.
     */
    public String getParallelRegionQueueDataDistributionPolicy() {
        return null;
    }

    public int getParallelRegionQueueInitialBufferSize() {
        return -1;
    }
    
    public int getParallelRegionQueueMaxBufferSize() {
        return -1;
    }

    public int getParallelRegionQueueMaxOutstandingTuples() {
        return -1;
    }

    public int getParallelRegionQueueMaxProcessingBatchSize() {
        return -1;
    }

    public String getParallelRegionQueueWaitStrategy() {
        return null;
    }
	
	/**
	 * While a thread blocks on this lock, the sync thread is suspended. Afterwards it is resumed
	 * only if it was not already suspended, so an existing suspension is kept.
	 */
	private static class ParallelLockee extends ReentrantLock implements
			LockingList.Lockee {

		private static final long serialVersionUID = 7533595763241202307L;
		private final SyncThreadManager syncThreadManager;
		private boolean oldSuspended;

		public ParallelLockee(SyncThreadManager syncThreadManager, Path path) {
			// Whether the lock is fair is decided per module path.
			super(CompilerProperties.getInstance().SYSTEM.useFairLockingForPath(path));
			this.syncThreadManager = syncThreadManager;
		}

		public void beforeLock() {
			oldSuspended = syncThreadManager.suspendSyncThread();
		}

		public void afterLock() {
			if (!oldSuspended)
				syncThreadManager.resumeSyncThread();
		}
	}

	public enum RunState {
		NONE("NONE"), INITIALIZED("INITIALIZED"), RUNNING("RUNNING"), SUSPENDED(
				"SUSPENDED"), STOPPED("STOPPED");

		private RunState(String s) {
			stringRepresentation = s;
		}

		private String stringRepresentation;

		@Override
		public String toString() {
			return stringRepresentation;
		}
	};

	/**
	 * STOPPED is terminal: start() refuses it and stop() does nothing more once there.
	 */
	private final AtomicReference<RunState> state = new AtomicReference<RunState>(
			RunState.NONE);

	private final SyncThreadManager syncThreadManager = new SyncThreadManager(
			this);
	private final ParallelLockee moduleLock = new ParallelLockee(syncThreadManager, getPath());
	private final Condition suspendCondition = moduleLock.newCondition();
	private final StreamTargetSequencer parallelBoundarySequencer;
	private TraceOptions traceOptions = new TraceOptions(false);
	/**
	 * Written only under the module lock, see incrementTupleId(); getTupleId() reads it without
	 * the lock.
	 */
	private long tupleId = 0;
	
	/**
	 * Keyed by the reporter's exact runtime class. A lookup by a superclass or interface finds
	 * nothing.
	 */
	private final Map<Class<?extends StatsReporter>,List<StatsReporter>> statsReporters = new HashMap<Class<?extends StatsReporter>, List<StatsReporter>>();

	private InternalTimer heapTimer;

	private class TraceFile implements Closeable {
		private FileOutputStream file = null;
		private GZIPOutputStream zipOutputStream = null;
		private BufferedWriter writer = null;
		private final boolean buffered;

		TraceFile(String fileName, boolean append, boolean compress,
				boolean buffered) throws IOException {
			if (compress) {
				this.file = new FileOutputStream(fileName + ".gz", append);
				this.zipOutputStream = new GZIPOutputStream(file);
				this.writer = new BufferedWriter(new OutputStreamWriter(
						zipOutputStream, "UTF-8"));
			} else {
				this.file = new FileOutputStream(fileName, append);
				this.writer = new BufferedWriter(new OutputStreamWriter(file,
						"UTF-8"));
			}
			this.buffered = buffered;
		}

		@Override
		public void close() throws IOException {
			Util.close(writer);
			Util.close(zipOutputStream);
			Util.close(file);
		}
	}

	/**
	 * Null means traces go to the log via Msg.notice instead of a file.
	 */
	private TraceFile traceFile = null;

	/**
	 * This buffer is used ONLY from the createTupleStringImpl() method, and is
	 * reset and reused on every call.
	 */
	private final ByteOrderedDataOutput createTupleStringBuffer = new ByteOrderedDataOutput(
			1024, ByteOrder.nativeOrder());

	/**
	 * Stores the cached mappings (per schema) of ReadOnlyTupleRep objects that
	 * work as "templates". The createTupleStringImpl() method doesn't create
	 * new ReadOnlyTupleRep instances with every invocation, but rather calls
	 * ReadOnlyTupleRep.reset() on the cached instance for the given schema.
	 * When a new schema is encountered, i.e. there's no entry in the
	 * "createTupleStringCache" map for it, a new instance of ReadOnlyTupleRep
	 * is constructed and inserted into the map.
	 */
	private final Map<Schema, ReadOnlyTupleRep> createTupleStringCache = new HashMap<Schema, ReadOnlyTupleRep>();

	/**
	 * Waits until all work currently scheduled on this module's scheduler,
	 * and on the schedulers of all child parallel modules, has completed.
	 * <p>
	 * 
	 * Note: This method should never be called while holding the module lock.
	 * 
	 * @throws InterruptedException
	 */
	public final void drain() throws InterruptedException {
		// If we are not in a running state we do not want to wait.
		if (getState() != RunState.RUNNING) {
			return;
		}
		// Children are drained first, then a latch runnable is queued on this scheduler. The wait
		// ends only when that runnable runs on the scheduler thread. A suspended or stopped
		// scheduler may never run it, hence the RUNNING check above.
		assert !getLock().isHeldByCurrentThread();
		for (Module m : getChildren()) {
			if (m instanceof ParallelModule) {
				((ParallelModule) m).drain();
			}
		}
		final CountDownLatch latch = new CountDownLatch(1);
		schedule(new ModuleRunnable() {
			@Override
			public void run() throws EvalException {
				latch.countDown();
			}
		});
		latch.await();
	}

	@Override
	protected void start() {
		Msg.debug(getPath() + ": start");
		// We don't allow the restart of a stopped module.
		if (state.get() == RunState.STOPPED) {
			throw new IllegalStateException(Msg.format(
					"{0}: Cannot restart a stopped module", getName()));
		}

		// Calling start on an already running module does nothing. RUNNING is set before the
		// sequencer starts, so waitForStart() callers are released early.
		if (state.get() != RunState.RUNNING) {
			state.set(RunState.RUNNING);
			super.start();
			this.schedule(new ResetProfileStateRunnable());
			try {
				new AbstractTransaction(
						"start, thread id: " + Thread.currentThread().getId(),
						getTransactionIsolationLevel()) {
					@Override
					public void executeTaskImpl() throws StreamBaseException {
						parallelBoundarySequencer.start();
					}

				}.executeTask();
			} catch (StreamBaseException e) {
				// Sequencer start failures become unchecked because start() declares no checked
				// exceptions.
				throw new StreamBaseRuntimeException("error setting done", e);
			}
		}
	}

	@Override
	protected void stop() {
		Msg.debug(getPath() + ": stop");
		// only do this if we were previously running or suspended
		try {
			if (state.get() == RunState.RUNNING
					|| state.get() == RunState.SUSPENDED) {
				// The sync thread is joined before the state becomes STOPPED, so scheduled work
				// has finished before super.stop().
				stopSyncThread();
				state.set(RunState.STOPPED);
				super.stop();
			}
		} finally {
			// Runs even if the module never ran or stopping failed: the sequencer, timers and
			// trace file are always released.
			this.parallelBoundarySequencer.stop();
			stopTimers();
			Util.close(traceFile);
		}
	}

	private void stopTimers() {
		final long id = Thread.currentThread().getId();
		final String name = Thread.currentThread().getName();
		if (heapTimer != null) {
			heapTimer.cancelAll();
		}
		// DTM timers exist only with transactional memory and must be cancelled inside a
		// transaction. Heap timers need neither.
		if (!getStorageMethod().isTransactionalMemory()) {
			return;
		}

		try {
			new AbstractTransaction("stop timers and queues thread id" + id
					+ ", thread name: " + name, getTransactionIsolationLevel()) {

				@Override
				public void executeTaskImpl() throws StreamBaseException {
					ParallelModule.this.getDtmTimer().cancelAll();
				}
			}.executeTask();

		} catch (Throwable t) {
			DtmUtils.checkForTransactionException(t);
			Msg.notice(t);
		}
	}

	public void stopSyncThread() {
		syncThreadManager.shutdownAndJoin();
	}

	public final boolean isStarted() {
		return state.get() == RunState.RUNNING;
	}

	public final boolean isSuspended() {
		return state.get() == RunState.SUSPENDED;
	}

	public final boolean isStopped() {
		return state.get() == RunState.STOPPED;
	}

	public final RunState getState() {
		return state.get();
	}

	protected final void setState(RunState runState) {
		state.set(runState);
	}

	public final boolean canEnqueue() {
		RunState rs = state.get();
		// A suspended module still accepts tuples; only NONE, INITIALIZED and STOPPED refuse them.
		return rs == RunState.RUNNING || rs == RunState.SUSPENDED;
	}

	public final boolean isDone() {
		return syncThreadManager.isDone();
	}

	private void addAllParallelModules(ArrayList<Module> all) {
		// Pre-order with this module first. Recursion follows only ParallelModule children, so one
		// nested under a plain child is not collected.
		all.add(this);
		Module[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof ParallelModule) {
				((ParallelModule) children[i]).addAllParallelModules(all);
			}
		}
	}

	@Override
	public final ParallelModule getParallelRoot() {
		return this;
	}

	public final ParallelModule[] getAllParallelModules() {
		ArrayList<Module> all = new ArrayList<Module>();
		addAllParallelModules(all);
		return all.toArray(new ParallelModule[all.size()]);
	}

	@Override
	public final InternalTimer getHeapTimer() {
		// Created lazily and without synchronization.
		if (heapTimer == null) {
			heapTimer = new LocalTimer(getPathString(), getTimeService());
		}
		return heapTimer;
	}

	@Override
	protected void suspend() {
		// Only RUNNING can be suspended; other states are just logged. Pending heap timers are
		// cancelled.
		if (state.get() == RunState.RUNNING) {
			state.set(RunState.SUSPENDED);
			syncThreadManager.suspendSyncThread();
			if (heapTimer != null) {
				heapTimer.cancelAll();
			}
			super.suspend();
		} else {
			Msg.debug(
					"cannot suspend parallel module: {0}, not in correct state: {1}",
					getPath(), state);
		}
	}

	@Override
	protected void resume() {
		// From NONE or INITIALIZED a resume is a full start, including sequencer startup.
		if (state.get() == RunState.NONE || state.get() == RunState.INITIALIZED) {
			start();
		} else if (state.get() == RunState.SUSPENDED) {
			state.set(RunState.RUNNING);
			syncThreadManager.resumeSyncThread();
			super.resume();
		} else {
			Msg.debug(
					"cannot resume parallel module: {0}, not in correct state: {1}",
					getPath(), state);
		}
	}

	@Override
	public void createStatSnapshot(final StatSnapshot snapshot)
			throws TupleException {
		// Sequencer stats are taken inside a transaction; scheduler and base stats follow outside
		// it.
		try {
			new AbstractTransaction("Statistics Snapshot: " + getPath(),
					getTransactionIsolationLevel()) {
				@Override
				public void executeTaskImpl() throws StreamBaseException {
					parallelBoundarySequencer.createStatSnapshot(snapshot);
				}
			}.executeTask();
		} catch (StreamBaseException e) {
			throw new TupleException(e);
		}
		syncThreadManager.createStatSnapshot(snapshot);
		super.createStatSnapshot(snapshot);
	}

	@Override
	public final ReentrantLock getLock() {
		return moduleLock;
	}

	/**
	 * Wait for processing to start for this particular module. Must be called
	 * while holding the module lock; waits as long as the module is suspended
	 * or only initialized.
	 * 
	 * @return true if the module is running once waiting ends, false
	 *         otherwise (for example when it has been stopped).
	 */
	public boolean waitForStart() {
		assert getLock().isHeldByCurrentThread() : "lock not held by current thread";
		if (state.get() == RunState.RUNNING)
			return true;

		assert state.get() != RunState.NONE : "state is NONE";
		// The timed wait re-checks the state at least every 200 ms, so a state change is seen even
		// without a signal. The loop ends on RUNNING, STOPPED or NONE.
		while (state.get() == RunState.SUSPENDED
				|| state.get() == RunState.INITIALIZED) {
			try {
				suspendCondition.await(WAIT_FOR_START_INTERVAL_MS,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(Msg.format(
						"Exception waiting for parallel module to start"), e);
			}
		}
		// if we are here, we either exited because we stopped, or started.
		if (state.get() == RunState.STOPPED)
			Msg.info("waitForStart: the module has terminated");
		else
			Msg.info("waitForStart: state = " + state.get());

		return state.get() == RunState.RUNNING;
	}

	/**
	 * Must be called while the ParallelModule lock object is held by the
	 * calling thread.
	 * 
	 * @return true if this module is in a state where it is allowed to
	 *         enqueue events.
	 */
	public boolean isEnqueueOK() {
		// Unlike the assertions elsewhere, this check runs even with assertions off.
		if (!getLock().isHeldByCurrentThread()) {
			throw new IllegalStateException(
					Msg.format(
							"Not holding the Module lock for module: {0}",
							this.getPath()));
		}
		return !isStopped();
	}

	@Override
	public void reportErrorToParent(EvalException e) {
		getParent().reportErrorAsync(e);
	}

	/**
	 * Check whether the given stream should be traced, based on the current
	 * trace options and stream pattern.
	 * 
	 * @param streamTagName
	 *            The name of the stream
	 * @return true if the stream should be traced
	 */
	public boolean shouldTrace(String streamTagName) {
		if (traceOptions.traceOn == TraceOptions.Status.TRUE) {
			if (traceOptions.streamPattern == null) {
				return true;
			} else {
				// find() matches anywhere in the name, e.g. pattern "con" traces "conStream".
				return traceOptions.streamPattern.matcher(streamTagName)
						.find();
			}
		} else {
			return false;
		}
	}

	/**
	 * Must only be called from the scheduler thread
	 */
	public void modifyRuntimeTracing(TraceOptions traceOptions)
			throws StreamBaseException {
		// The new options are stored and the old file closed before any check, so a failure below
		// leaves tracing without a file.
		this.traceOptions = traceOptions;
		// If we previously set a trace file, close it since we are going to
		// overwrite it, or may toggle off tracing altogether
		Util.close(traceFile);
		traceFile = null;

		Msg.debug("{0}: setupTracing: {1}", getPath(), traceOptions);

		if (traceOptions.traceOn == TraceOptions.Status.TRUE) {
			if (!getMainModule().traceEnabled()) {
				throw new StreamBaseException(
						Msg.format(
								"{0}: Unable to enable tracing.  Tracing was not enabled at generation time",
								getMainModule().getPath()));
			}
			if (!Util.isEmpty(traceOptions.filenameBase)) {
				// E.g. base "t-" and path text "m" give "t-m.sbtrace", plus "t-m.sbtrace.gz" when
				// compressed, and metadata in "t-m.sbtrace-meta". Existing files are appended to
				// unless overwriteFiles is set.
				final String filename = traceOptions.filenameBase
						+ getPath().toString() + ".sbtrace";
				try {
					dumpMetaData(traceOptions.filenameBase
							+ getPath().toString() + ".sbtrace-meta", false);
					traceFile = new TraceFile(filename,
							!traceOptions.overwriteFiles,
							traceOptions.compress, traceOptions.buffered);
					Timestamp now = Timestamp.now();
					traceFile.writer
							.write(Msg
									.format("# ms since epoch, tupleid, operator/streamname, tuple-data - trace started: {0} - {1}ms",
											now, String.valueOf(now.toMsecs())));
					traceFile.writer.write(Util.LINE_SEPARATOR);
				} catch (IOException e) {
					Msg.debug(e);
					Msg.error(
							"Unable to create tracefile {0}: {1}, traces will go to stdout",
							filename, e);
					// On failure tracing stays on but goes to the log.
					Util.close(traceFile);
					traceFile = null;
				}
			}
		}
	}

	/**
	 * Write a single tuple to the tracefile or to stdout if no tracefile has
	 * been set.
	 * 
	 * @param streamTagName
	 * @param tuple
	 */
	public void traceTuple(String streamTagName, String tuple) {
		// and write them in a timestamp,tupleid,stream,tuple format
		if (traceFile != null) {
			try {
				// TRACE TUPLES FORMAT: 1328232286012,276,conStream,302, 1,
				// 12:04:45.6 60,9196FAB08B1F3ED2
				traceFile.writer.write(String.valueOf(System
						.currentTimeMillis()));
				traceFile.writer.write(",");
				traceFile.writer.write(String.valueOf(getTupleId()));
				traceFile.writer.write(",");
				traceFile.writer.write(streamTagName);
				traceFile.writer.write(",");
				traceFile.writer.write(tuple);
				traceFile.writer.write(Util.LINE_SEPARATOR);
				// Unbuffered traces are flushed per tuple, so a crash loses at most the line being
				// written.
				if (!traceFile.buffered) {
					traceFile.writer.flush();
				}
			} catch (IOException e) {
				Msg.debug(e);
				Msg.error(
						"Unable to write to tracefile {0}, traces will go to stdout",
						new Object[] { e });
				// After a write error this and all later tuples go to the log below, so the
				// failing tuple is still recorded.
				Util.close(traceFile);
				traceFile = null;
			}
		}
		if (traceFile == null) {
			com.melnodor.sb.util.Msg.notice("{0},{1},{2}",
					String.valueOf(getTupleId()), streamTagName, tuple);
		}
	}

	/**
	 * Increments the tuple id for a module and returns the new tuple id. The
	 * output tuple should use the returned tuple id.
	 * 
	 * @return the new tuple id
	 */
	@Override
	public long incrementTupleId() {
		assert (getLock().isHeldByCurrentThread());
		// Pre-increment: the first id handed out is 1.
		return ++tupleId;
	}

	/**
	 * returns the current tupleId without incrementing it.
	 * 
	 * @return the current tuple id
	 */
	public long getTupleId() {
		return tupleId;
	}

	public StreamTargetSequencer getParallelBoundarySequencer() {
		return this.parallelBoundarySequencer;
	}

	@Override
	public void registerStatsReporter(StatsReporter rep) {
		assert(rep != null);
		List<StatsReporter> list = statsReporters.get(rep.getClass());
		if ( list == null ) {
			list = new ArrayList<StatsReporter>();
			statsReporters.put(rep.getClass(), list);
		}
		// The same instance registered twice is listed twice.
		list.add(rep);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends StatsReporter> List<T> getStatsReporters(final Class<T> reporter) {
		// The unchecked cast holds because each list only holds reporters of its key class. The
		// internal list itself is returned, not a copy.
		List<T> res = (List<T>)statsReporters.get(reporter);
		
		if ( res == null ) {
			return Collections.<T>emptyList();
		} else {
			return res;
		}
	}

	@Override
	public void schedule(ModuleRunnable runner) {
		syncThreadManager.schedule(runner);
	}

	public void schedule(Timestamp msecs, ModuleRunnable runner) {
		syncThreadManager.schedule(msecs, runner);
	}

	public Cancellable scheduleCancellable(Timestamp msecs, ModuleRunnable runner) {
		return syncThreadManager.scheduleCancellable(msecs, runner);
	}

	SyncThreadManager getSyncThreadManager() {
		return syncThreadManager;
	}

	public void schedulerStatus(List<String> result) {
		for (ParallelModule pm : getAllParallelModules()) {
			pm.syncThreadManager.schedulerStatus(result);
		}
	}

	/**
	 * Builds a string representation of the given data class in the requested
	 * format, reusing a shared buffer and a per-schema cached tuple.
	 */
	protected String createTupleStringImpl(DataClassBase dc,
			Schema schema, TupleStringGen.Format format) {
		ReadOnlyTupleRep tuple;

		try {
			// Neither reentrant nor thread-safe: the buffer and cached tuples are shared. Each
			// cached tuple reads from the buffer, so it must be formatted before the next call
			// resets it.
			createTupleStringBuffer.reset();
			dc.serializeToBytes(createTupleStringBuffer, 0);
			tuple = createTupleStringCache.get(schema);
			// The first call for a schema builds a tuple; later calls rebind the cached one to the
			// new bytes.
			if (tuple == null) {
				tuple = new ReadOnlyTupleRep(schema,
						createTupleStringBuffer.getBuffer(), 0,
						ByteOrder.nativeOrder());
				createTupleStringCache.put(schema, tuple);
			} else {
				tuple.reset(
						schema,
						createTupleStringBuffer.getBuffer(),
						0,
						ByteArrayUtils.get(ByteOrder.nativeOrder()));
			}
		} catch (StreamBaseException e) {
			Msg.debug(e);
			// Serialization failures return an error text in place of the tuple instead of
			// throwing.
			return Msg.format("Unable to create tuple error tuple: {0}",
					ErrorFormatter.format(e));
		}

		try {
			switch (format) {
			case CSV:
			case LEGACY_ERROR:
				StringBuilder buf = getTupleStringBuilder();
				TupleUtil.appendString(tuple, buf, CSV.DEFAULT_FORMAT,
						format == TupleStringGen.Format.LEGACY_ERROR, false, "null",
						format == TupleStringGen.Format.CSV);
				return buf.toString();
			case JSON:
				return TupleJSONUtil
						.toJSONString(
								tuple,
								EnumSet.of(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS,
										TupleJSONUtil.Options.PREFER_MAP));
			default:
				throw new RuntimeException(Msg.format(
						"Unknown Tuple String Format {0}", format));
			}
		} catch (StreamBaseException e) {
			Msg.debug(e);
			return Msg.format("Unable to format tuple: {0}", ErrorFormatter.format(e));
		}
	}

	/**
	 * Retrieves memory stats of the main module.
	 */
	@Override
	public MemoryStats getMemoryStats() {
		return getMainModule().getMemoryStats();
	}

	/**
	 * Returns the target time of this module's time service.
	 */
	public long getTargetTime() {
		return getTimeService().getTargetTime();
	}
}
