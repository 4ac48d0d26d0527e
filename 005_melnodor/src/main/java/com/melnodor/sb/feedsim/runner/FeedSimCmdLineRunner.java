/*
 * Drives feed simulations that push generated or recorded tuples into a server, either through
 * client connections or through an embedded input adapter, and reports progress as JMX
 * notifications. A runner builds a non-daemon worker whose SimTimer creates a SimThread for each
 * simulation stream that can run. Each SimThread repeatedly runs a generation that either paces
 * tuples at a fixed rate or replays data-source tuples in windows of their delivery timestamps;
 * time-synchronized streams share one client and one merged ordering. The expected call order is
 * InitSimulation, SetSimulationURI, SetStreambaseURIString when not embedded, optional validation,
 * then StartSimulation, and the state flags and tuple counters are shared between callers and all
 * task threads. A separate static entry point generates a default load for a server's input
 * streams without any simulation model.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.DataType;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.feedsim.distributions.FeedSimCmdLineGenerationContext;
import com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDataGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimDataSource;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimDataSourceManager;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimInputListener;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.AttributeChangeNotification;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLMapImpl;

/**
 * Serves as the management bean and notification emitter for one simulation run; state changes and
 * per-generation ticks all go through the single broadcaster field, numbered by getNextSeqNumber.
 */
@SuppressWarnings("static-access")
public class FeedSimCmdLineRunner implements FeedSimCmdLineRunnerMBean,
		NotificationEmitter {

	/**
	 * Upper bound in milliseconds that StopSimulation waits for running tasks to report
	 * completion; read once from a system property with 6000 as the default.
	 */
	public static final int SHUTDOWN_TIMEOUT = Integer.getInteger(
			"streambase.fs2.shutdown-timeout-ms", 6000);
	/**
	 * Comma-separated field names, from a system property, that the default load leaves out of its
	 * generated schemas; null when the property is unset.
	 */
	public static final String IGNORE_FEILDS = Util
			.getSystemProperty("streambase.fs2.ignore-fields");
	/**
	 * When DO_LIVEVIEW is set, the default load also leaves out three fixed field names before
	 * building its schemas.
	 */
	public static final boolean DO_LIVEVIEW = Util
			.getBooleanSystemProperty("streambase.fs2.liveview");
	/** * used to replace a null string. */
	public static final String DATA_FILE_EMPTY_STRING = "";
	/**
	 * Column name accepted during data-file validation even when the file header lacks it.
	 */
	public static final String FEEDSIM_COMPOSITE_TAG = "Timestamp builder";
	/**
	 * Flag indicating that a schema field couldn't be matched to a data source.
	 */
	public static final int TYPESTATUS_SETNULL = 1;
	/**
	 * Flag indicating that the target for a schema field type is a string and
	 * the destination string is not large enough.
	 */
	public static final int TYPESTATUS_TRUNCATE = 2;
	/**
	 * Client used for metadata only: listing input streams, fetching schemas and validation;
	 * replaced each time SetStreambaseURIString is called.
	 */
	private StreamBaseClient fSBClientForMeta;
	/** The capacity of the StreamBase Client enqueueing buffer */
	public static int fBufferSizePerStream = 100;
	// Favor accuracy option
	public static final boolean fFavorAccuracy = Util
			.getBooleanSystemProperty(
					"streambase.fs2.favor-accuracy", false);
	// Timestamp window (used in run-on-column time)
	public static final int DEFAULT_TIMESTAMP_WINDOW_SIZE_MS = 100;
	/**
	 * Window used instead of the default when an adapter drives the simulation; AddTasks swaps it
	 * in only if the window still equals the 100 ms default.
	 */
	public static final int DEFAULT_EMBEDDED_TIMESTAMP_WINDOW_SIZE_MS = 10;
	/**
	 * Length of one column-time generation and the slot used to spread fixed-rate tuples; defaults
	 * to 1 ms when accuracy is favored, otherwise 100 ms, and the system property overrides both.
	 */
	public int timestampWindowSizeMS = Util
			.getIntSystemProperty(
					"streambase.fs2.window-size",
					fFavorAccuracy?1:DEFAULT_TIMESTAMP_WINDOW_SIZE_MS);

	/**
	 * Divisor turning System.nanoTime readings into milliseconds.
	 */
	public static final long NANOSECONDS_IN_MS = 1000000;

	private CaptureTransformStrategy transformStrategy = CaptureTransformStrategy.FLATTEN;

	// States
	private boolean isPaused = false;
	public boolean isRunning = false;
	private boolean isStopped = true;
	private boolean isCompleted = false;
	/**
	 * Running total over all tasks; null until InitSimulation sets it to zero, after which each
	 * SimThread adds its generation count while holding the runner's monitor.
	 */
	private Long TuplesProcessed;

	/**
	 * Count from the most recent generation of whichever task reported last.
	 */
	private Long TuplesProcessedCurrentGeneration;

	private double fSpeedUpFactor = 1;
	private double fTupleRate = 1;
	private boolean fAsFastAsPossible = false;
	/**
	 * Default tuple buffer size taken from the model's declared default literal, so it follows the
	 * model definition.
	 */
	public static final int TUPLE_BUFFER_SIZE_DEFAULT = Integer
			.parseInt(FeedSimPackage.eINSTANCE
					.getProcessingOptions_TupleBufferSize()
					.getDefaultValueLiteral());
	/**
	 * Buffer size forced onto every task when non-zero; zero keeps each stream's own setting.
	 */
	private int fParentTupleBufferSize = 0;
	/**
	 * When true, each SimThread switches prefill on for its stream; false leaves the stream option
	 * as loaded.
	 */
	private boolean fParentFillTupleBuffer = Boolean
			.parseBoolean(FeedSimPackage.eINSTANCE
					.getProcessingOptions_PrefillTupleBuffer()
					.getDefaultValueLiteral());
	/**
	 * Non-daemon worker that owns the SimTimer; null when the runner was built without a
	 * simulation thread, so most control methods need startSimThread to have been true.
	 */
	private FeedSimThread fWorker;
	/**
	 * Set only in embedded mode; isEmbedded tests it to choose adapter output ports over client
	 * connections.
	 */
	private InputAdapter fAdapter = null;
	private List<StreamBaseURI> fStreambaseURIs;
	/**
	 * Server URIs taken from the environment when the worker is built; used when no explicit URI
	 * list was given.
	 */
	private List<StreamBaseURI> fDefaultStreambaseURI;
	private Simulation fSimulation;
	/**
	 * Single listener told of each tuple sent by client-mode tasks.
	 */
	private FeedSimInputListener fInputListener;
	private Timer fInputDispatchTimer;
	/**
	 * Set once cancelInputDispatcher runs; it is also the lock, so setting the flag and cancelling
	 * the timer happen together.
	 */
	private AtomicBoolean fInputDispatchCancelled = new AtomicBoolean();
	/**
	 * Last exception caught while loading a model; LoadModel stores it instead of throwing.
	 */
	private Exception fCurrentException = null;
	/**
	 * Result of the most recent validation, including early error returns.
	 */
	private MultiStatus fValidationStatus = null;

	/**
	 * With startSimThread true, creates the input-dispatch timer and starts the worker, which then
	 * blocks until killFeedSimThread. Building the worker also creates the SimTimer and reads the
	 * environment's default URIs.
	 */
	public FeedSimCmdLineRunner(boolean startSimThread) {
		if (startSimThread) {
			fInputDispatchTimer = new Timer("FeedSim Input Dispatcher", false);
			fWorker = new FeedSimThread();
			fWorker.setDaemon(false); // make sure we give the thread time to
			// free resources
			fWorker.setName("FeedSim-Runner");
			fWorker.start();
		}
	}

	/**
	 * Embedded form: the adapter makes isEmbedded true, so tasks send through its output ports and
	 * StartSimulation skips the server metadata step.
	 */
	public FeedSimCmdLineRunner(boolean startSimThread, InputAdapter adapter) {
		this(startSimThread);
		fAdapter = adapter;
	}

	/**
	 * Ends the whole run: resets the state flags, cancels input dispatch, releases the worker
	 * thread and sends a 'Simulation ending' notification. taskCancelled calls it once the last
	 * active task finishes.
	 */
	public void killTimer() {
		setIsStopped(true);
		setIsRunning(false);
		setIsPaused(false);
		cancelInputDispatcher();
		fWorker.killFeedSimThread();
		Notification note = new Notification("feedsimulation.runner",
				GetStatus(), getNextSeqNumber());
		note.setUserData("Simulation ending");
		this.broadcaster.sendNotification(note);
		
	}

	public boolean getIsPaused() {
		return isPaused;
	}

	public void setIsPaused(boolean value) {
		isPaused = value;
	}

	public boolean getIsRunning() {
		return isRunning;
	}

	public void setIsRunning(boolean value) {
		isRunning = value;
	}

	public boolean getIsStopped() {
		return isStopped;
	}

	public void setIsStopped(boolean value) {
		isStopped = value;
	}

	public boolean getIsCompleted() {
		return isCompleted;
	}

	public void setIsCompleted(boolean value) {
		isCompleted = value;
	}

	public Long GetTuplesProcessed() {
		return TuplesProcessed;
	}

	public void setTuplesProcessed(Long value) {
		TuplesProcessed = value;
	}

	public Long getTuplesProcessedCurrentGeneration() {
		return TuplesProcessedCurrentGeneration;
	}

	public void setTuplesProcessedCurrentGeneration(Long value) {
		TuplesProcessedCurrentGeneration = value;
	}

	/**
	 * Acts only while running; pausing sets each task's state to PAUSED, and each task's loop then
	 * sleeps 250 ms per pass.
	 */
	public void PauseSimulation() {
		if (isRunning) {

			fWorker.PauseTimer();
			setIsPaused(true);
			setIsRunning(false);

			this.broadcaster.sendNotification(new Notification(
					"feedsimulation.runner", GetStatus(), getNextSeqNumber()));
		}

	}

	/**
	 * Acts only when paused; tasks go back to RUNNING and resume generating on their next loop
	 * pass.
	 */
	public void ResumeSimulation() {
		if (isPaused) {
			fWorker.ResumeTimer();
			setIsPaused(false);
			setIsRunning(true);

			this.broadcaster.sendNotification(new Notification(
					"feedsimulation.runner", GetStatus(), getNextSeqNumber()));
		}
	}

	/**
	 * Pushes the new rate into every task's generation context; the task queue exists only after
	 * StartSimulation, so this needs a started simulation.
	 */
	public void SetTupleRate(double tupleRate) {
		fTupleRate = tupleRate;
		fWorker.getSimTimer().SetTupleRate(tupleRate);
		Notification trNot = new Notification("feedsimulation.runner",
				"MSG_SIMTUPLERATE_SET", getNextSeqNumber());
		trNot.setUserData("Tuple Rate set to: " + tupleRate);
		this.broadcaster.sendNotification(trNot);
	}

	public double GetTupleRate() {
		return fTupleRate;
	}

	public double GetSpeedupFactor() {
		return fSpeedUpFactor;
	}

	/**
	 * Used by both pacing paths: it multiplies the fixed rate in processSimOnRate and widens each
	 * timestamp window in processSimOnColumnTime.
	 */
	public void SetSpeedupFactor(double SpeedUp) {
		fSpeedUpFactor = SpeedUp;
	}

	/**
	 * Reads the SimTimer's atomic counter, which every task increments after each batch it sends.
	 */
	public long GetCurrentTuplesProcessed() {
		return fWorker.getChildTuplesProcessed();
	}

	public void SetCurrentTupleProcessed(long NumTuples) {
		fWorker.setChildTuplesProcessed(NumTuples);
	}

	/**
	 * When true, every task constructed afterwards uses rate method 1 with no pacing, and
	 * column-time replay ignores window bounds.
	 */
	public void SetRunAsFastAsPossible(Boolean asap) {
		fAsFastAsPossible = asap;
	}

	public void SetParentTupleBufferSize(int size) {
		fParentTupleBufferSize = size;
	}

	public int getParentTupleBufferSize() {
		return fParentTupleBufferSize;
	}

	public void SetParentFillTupleBuffer(boolean fill) {
		fParentFillTupleBuffer = fill;
	}

	public boolean getParentFillTupleBuffer() {
		return fParentFillTupleBuffer;
	}

	/**
	 * Writes a static field, so the capacity applies to every runner in the JVM and to the default
	 * load.
	 */
	public void SetBufferSizePerStream(int bufSize) {
		fBufferSizePerStream = bufSize;
	}

	public int getBufferSizePerStream() {
		return fBufferSizePerStream;
	}

	/**
	 * Must run before SetSimulationURI. It builds the EMF resource set that LoadModel reads from,
	 * registers the model package under both namespace URIs and for documents without a namespace,
	 * and maps every file extension to the XMI factory. It also resets both tuple counters to
	 * zero, which GetStatus and the tick notifications depend on.
	 */
	public void InitSimulation() {
		fResourceSet = new ResourceSetImpl();

		FeedSimPackage packageInstance = FeedSimPackage.eINSTANCE;
		fResourceSet
				.getResourceFactoryRegistry()
				.getExtensionToFactoryMap()
				.put("*", new XMIResourceFactoryImpl());
		fResourceSet.getPackageRegistry().put(
				"http://www.melnodor.com/schemas/feedsim/02/SBFS",
				FeedSimPackage.eINSTANCE);
		fResourceSet.getPackageRegistry().put(
				"http://www.melnodor.com/SBFS", FeedSimPackage.eINSTANCE);

		XMLResource.XMLMap xmlMap = new XMLMapImpl();
		xmlMap.setNoNamespacePackage(FeedSimPackage.eINSTANCE);
		fResourceSet.getLoadOptions().put(XMLResource.OPTION_XML_MAP, xmlMap);
		TuplesProcessed = new Long(0);
		TuplesProcessedCurrentGeneration = new Long(0);

	}

	/**
	 * Outside embedded mode a metadata client is required. GetAppMetadata then records which
	 * simulation streams exist on the server, and AddTasks later skips any stream missing from
	 * that map.
	 */
	public void StartSimulation() {

		if (!isEmbedded()) {
			if (fSBClientForMeta == null)
				throw new RuntimeException(
						"Cannot start Feed Simulation: no connection to server"); //$NON-NLS-1$
			fWorker.GetAppMetadata(fSBClientForMeta);
		}
		fWorker.StartTimer();

		setIsRunning(true);
		setIsStopped(false);
		setIsPaused(false);
		this.broadcaster.sendNotification(new Notification(
				"feedsimulation.runner", GetStatus(), getNextSeqNumber()));
	}

	/**
	 * Stops the tasks, then waits on the SimTimer monitor until taskCancelled signals that the
	 * last active task ended or SHUTDOWN_TIMEOUT passes. Only after that does it cancel dispatch
	 * and release the worker.
	 */
	public void StopSimulation() {

		fWorker.StopTimer();
		setIsStopped(true);
		setIsRunning(false);
		setIsPaused(false);

		
		// Waits on the same object that taskCancelled notifies; Object.wait requires holding its
		// lock here.
		synchronized (fWorker.getSimTimer()) {
			if (fWorker.getSimTimer().getActiveTasks().get() > 0) {
				try {
					fWorker.getSimTimer().wait(SHUTDOWN_TIMEOUT);
				} catch (InterruptedException e) {
					Msg.debug("FeedSimulation forced shutdown timeout exceeded.");
				}
			} else {
				Msg.debug("FeedSimulation StopSimulation called with no active tasks.");
			}
		}

		cancelInputDispatcher();
		fWorker.killFeedSimThread();
		this.broadcaster.sendNotification(new Notification(
				"feedsimulation.runner", GetStatus(), getNextSeqNumber()));
	}

	/**
	 * Scans the resource's top-level objects and keeps the last Simulation found; if there is
	 * none, the previous simulation stays in place.
	 */
	public void SetSimulation(Resource simResource) {
		for (Iterator<EObject> resIter = simResource.getContents().iterator(); resIter
				.hasNext();) {
			EObject simObject = null;
			EObject item = resIter.next();
			if (item instanceof Simulation) {
				simObject = (Simulation) item;
				fSimulation = (Simulation) simObject;
			}
		}
	}

	public void SetSimulationURIString(String simURI) {
		SetSimulationURI(URI.createURI(simURI));
	}

	public void SetSimulationURI(URI SimulationURI) {
		LoadModel(SimulationURI);
	}

	/**
	 * Closes any previous metadata client first; a null or blank argument falls back to the
	 * environment URIs gathered by the worker. Any failure, including a bad URI list, is rethrown
	 * as a RuntimeException naming the argument.
	 */
	public void SetStreambaseURIString(String sbURIs) {
		try {
			if (fSBClientForMeta != null) {
				fSBClientForMeta.close();
				fSBClientForMeta = null;
			}
			if (sbURIs == null || sbURIs.trim().equals("")) {
				fSBClientForMeta = new StreamBaseClient(fDefaultStreambaseURI);
			} else {
				fStreambaseURIs = StreamBaseURI.listFromString(sbURIs);
				fSBClientForMeta = new StreamBaseClient(fStreambaseURIs);
			}
		} catch (Exception e) {
			throw new RuntimeException(Msg.format(
					"Unable to connect to server at uri \"{0}\"", sbURIs), e);
		}
	}

	/**
	 * Value is in seconds: processSimGeneration multiplies it by 1000, and it overrides each
	 * stream's own maximum time.
	 */
	public void SetMaxTime(Long maxTime) {
		fWorker.getSimTimer().SetMaxTime(maxTime);

	}

	/**
	 * Overrides each stream's tuple limit; AddTasks also copies it into the processing options of
	 * every task it creates.
	 */
	public void SetMaxTuples(Long maxTuples) {
		fWorker.getSimTimer().SetMaxTuples(maxTuples);
	}

	/**
	 * Loads the model through the shared resource set, stores the Simulation, then validates each
	 * top-level object, logging non-OK diagnostics without stopping. A runtime failure while
	 * loading is logged and stored for getCurrentException instead of propagating.
	 */
	protected void LoadModel(URI theURI) {

		try {
			XMLResource resource = (XMLResource) fResourceSet.getResource(
					theURI, true);
			SetSimulation(resource);

			for (Iterator<EObject> j = resource.getContents().iterator(); j
					.hasNext();) {
				EObject eObject = j.next();

				Diagnostic diagnostic = Diagnostician.INSTANCE.validate(eObject);

				if (diagnostic.getSeverity() != Diagnostic.OK) {
					Msg.error(diagnostic.getMessage());
				}
			}
		} catch (RuntimeException exception) {
			fCurrentException = exception;
			Msg.error(exception);
		}
	}

	public Exception getCurrentException() {
		return fCurrentException;
	}

	/**
	 * Embedded mode is defined solely by an adapter being present.
	 */
	private boolean isEmbedded() {
		return fAdapter != null;
	}

	public MultiStatus validateSimulationAgainstApplication()
			throws StreamBaseException {
		return validateSimulationAgainstApplication(true);
	}

	/**
	 * Builds a MultiStatus of problems that would keep the simulation from running against the
	 * server. It returns early with one error if input streams cannot be listed, no simulation is
	 * loaded, or a stream lacks processing options. Otherwise it checks each stream's rate
	 * settings, data source or generation methods, and whether the stream exists on the server
	 * with compatible field types. Every path stores the result in fValidationStatus.
	 */
	public MultiStatus validateSimulationAgainstApplication(
			boolean noteEmptyDataFiles) throws StreamBaseException {
		MultiStatus multiStatus = new MultiStatus(
				"com.melnodor.sb.feedsim.core", Status.OK,
				"Feed Simulation Validation Result", null); //$NON-NLS-1$
		// Reset to false after each stream so the missing-stream warning is per stream, while
		// anyStreamsMatchAtURI stays true once any stream matches.
		boolean streamExistsAtURI = false;
		boolean anyStreamsMatchAtURI = false;
		String[] allStreams = null;
		try {
			allStreams = fSBClientForMeta.listEntities(
					EntityType.INPUT_STREAMS, 5, transformStrategy);
		} catch (StreamBaseException e) {
			multiStatus.merge(new Status(Status.ERROR,
					"com.melnodor.sb.feedsim.core", Status.OK, Msg
							.format("Could not list entities for default container"), //$NON-NLS-1$
					null));
			fValidationStatus = multiStatus;
			return multiStatus;
		}

		if (fSimulation == null) {
			multiStatus.merge(new Status(Status.ERROR,
					"com.melnodor.sb.feedsim.core", Status.OK, Msg
							.format("Malformed Simulation file"), null)); //$NON-NLS-1$
			fValidationStatus = multiStatus;
			return multiStatus;
		}

		for (Iterator<SimStream> iter = fSimulation.getSimStreams().iterator(); iter
				.hasNext();) {
			SimStream simStream = iter.next();
			ProcessingOptions streamProcOptions = simStream
					.getProcessingOptions();
			if (streamProcOptions == null) {
				multiStatus.merge(new Status(Status.ERROR,
						"com.melnodor.sb.feedsim.core", Status.OK, Msg
								.format("Malformed Simulation file, missing ProcessingOptions"), //$NON-NLS-1$
						null));
				fValidationStatus = multiStatus;
				return multiStatus;
			}

			// Rate method value 0 needs a positive rate and value 2 needs a positive timestamp
			// column; a rate of 0 or -1 yields an error entry but validation continues.
			DataRateMethod streamDataRateMethod = streamProcOptions
					.getDataGenRateMethod();
			// 0: fixed rate, 2: timestamp from column
			if (streamDataRateMethod.getValue() == 0) {
				double dataRate = streamProcOptions.getDataRatePerSecond();
				if (dataRate <= 0) {
					multiStatus
							.merge(new Status(
									Status.ERROR,
									"com.melnodor.sb.feedsim.core",
									Status.OK,
									Msg
											.format(
													"Stream {0} has an invalid data rate {1} and cannot run", //$NON-NLS-1$
													simStream.getName(),
													dataRate), null));
				}
			} else if (streamDataRateMethod.getValue() == 2) {
				int tsCol = streamProcOptions.getTimeStampColumn();
				if (tsCol <= 0) {
					multiStatus
							.merge(new Status(
									Status.ERROR,
									"com.melnodor.sb.feedsim.core",
									Status.OK,
									Msg
											.format(
													"Stream {0} has an invalid data file timestamp column {1} and cannot run", //$NON-NLS-1$
													simStream.getName(),
													tsCol), null));
				}
			}

			// If we read from a datafile, read the first line and verify that
			// the schema can retrieve the proper data
			DataRateGenerationMethod dgm = streamProcOptions
					.getDataGenerationMethod();
			// Generation method 1 checks the data file header, 3 checks that the JDBC driver class
			// loads, and 2 checks the simulation schema; other values add nothing here.
			switch (dgm.getValue()) {

			case 1: // data file

				if (streamProcOptions.getDataSource() == null
						|| streamProcOptions.getDataSource().getDataSourceURI() == null) {
					multiStatus
							.merge(new Status(
									Status.ERROR,
									"com.melnodor.sb.feedsim.core",
									Status.OK,
									Msg
											.format(
													"Stream {0} uses DataFile generation, but no DataSource given", //$NON-NLS-1$
													simStream.getName()), null));

				} else {
					// Opens the data source only to read its header; it is closed again below
					// whether or not a header was found.
					FeedSimDataSource fsDataSource = FeedSimDataSourceManager
							.getFeedSimDataSource(simStream);
					if (fsDataSource != null) {
						EList<SimSchemaField> streamFields = simStream
								.getSchema().getFields();
						int streamFieldCount = streamFields.size();
						List<String> headerNames = fsDataSource
								.readHeaderNames();
						if (headerNames != null) {

							List<String> missingColumns = new ArrayList<String>();
							// Only fields mapped by column name can be missing; the composite
							// timestamp tag and the literal 'None' are accepted without a header
							// entry.
							for (final SimSchemaField field : streamFields) {
								DataMapping dsm = field.getDataSourceMapping();
								ColumnMappingMethod columnMappingMethod = FeedSimUtil
										.getFieldsColumnMappingMethod(field);
								if (dsm != null
										&& columnMappingMethod == ColumnMappingMethod.NAME_LITERAL) {
									String wantedColumn = dsm.getDestFieldName();
									if (!headerNames.contains(wantedColumn)
											&& !FEEDSIM_COMPOSITE_TAG
													.equals(wantedColumn)
											&& !"None".equals(wantedColumn)) {
										missingColumns.add(wantedColumn);
									}
								}
							}
							// Error only when the missing count equals the field count, which
							// requires every field to be name-mapped. With 4 fields and 4 missing
							// columns validation fails, while 1 missing of 4 gives a warning that
							// those fields will be null.
							if (streamFieldCount > 0
									&& missingColumns.size() == streamFieldCount) {
								// no field in the schema comes from the data source
								multiStatus
										.merge(new Status(
												Status.ERROR,
												"com.melnodor.sb.feedsim.core",
												Status.OK,
												Msg
														.format(
																"No fields in simulation stream {0} mapped to any column in data file {1}", //$NON-NLS-1$
																simStream
																		.getName(),
																Util
																		.quote(streamProcOptions
																				.getDataSource()
																				.getDataSourceURI())),
												null));
							} else if (missingColumns.size() > 0) {
								multiStatus
										.merge(new Status(
												Status.WARNING,
												"com.melnodor.sb.feedsim.core",
												Status.OK,
												Msg
														.format(
																"Fields in stream {0} will be null as they did not map to any column in data file {1}: {2}", //$NON-NLS-1$
																simStream
																		.getName(),
																Util
																		.quote(streamProcOptions
																				.getDataSource()
																				.getDataSourceURI()),
																Util
																		.join(
																				",", //$NON-NLS-1$
																				missingColumns)),
												null));
								// Only warn
							}
						} else {
							// Does the datafile have any headers?
							if (noteEmptyDataFiles) {
								Msg.notice("Empty data file found during validation");
							}
							
						}

						// Close errors are ignored because only the header was needed.
						try {
							fsDataSource.close();

						} catch (IOException e) {
							// ignore
						}
					} else {
						multiStatus
								.merge(new Status(
										Status.ERROR,
										"com.melnodor.sb.feedsim.core",
										Status.OK,
										Msg
												.format(
														"Stream {0} references a data file {1} that cannot be found and cannot run", //$NON-NLS-1$
														simStream.getName(),
														Util
																.quote(streamProcOptions
																		.getDataSource()
																		.getDataSourceURI())),
										null));
					}
				}

				break;

			case 3: // JDBC
				String driver = streamProcOptions.getJDBCDataSource()
						.getDriverClassName();
				if (Util.isEmpty(driver)) {
					multiStatus.merge(new Status(Status.ERROR,
							"com.melnodor.sb.feedsim.core", Status.OK,
							"JDBC driver class not provided", //$NON-NLS-1$
							null));
				} else {
					try {
						// A missing class becomes an error entry carrying the exception; no
						// connection is attempted.
						Class.forName(driver);
						// only the driver class is checked, not the connection
					} catch (ClassNotFoundException e) {
						multiStatus.merge(new Status(Status.ERROR,
								"com.melnodor.sb.feedsim.core", Status.OK, Msg
										.format(
												"JDBC driver class {0} not found", //$NON-NLS-1$
												streamProcOptions
														.getJDBCDataSource()
														.getDriverClassName()),
								e));
					}

				}

				break;

			case 2: // simulation schema
				// Validate the schema for generation methods
				validateSimSchemaGenerationMethod(multiStatus, simStream
						.getSchema());
				break;
			}

			/** Next, validate that each stream exists */
			for (int numStreams = 0; numStreams < allStreams.length; numStreams++) {
				// A server stream matches by exact name or by the container-prefixed name; each
				// match fetches its schema and compares it field by field.
				String serverStreamName = allStreams[numStreams];
				String simStreamName = simStream.getName();
				if (serverStreamNameMatchesSimStreamName(serverStreamName,
						simStreamName)) {
					streamExistsAtURI = true;
					anyStreamsMatchAtURI = true;
					// check schema fields
					Schema schema = fSBClientForMeta
							.getSchemaForStream(serverStreamName);
					checkFieldsExistInSchema(multiStatus, simStream.getSchema(),
							schema, "", simStream.getName(), //$NON-NLS-1$
							fSBClientForMeta.getURI().toString());
				}
			}
			if (!streamExistsAtURI) {
				multiStatus.merge(new Status(Status.WARNING,
						"com.melnodor.sb.feedsim.core", Status.OK, Msg
								.format(
										"Stream {0} doesn''t exist at URI {1}", //$NON-NLS-1$
										simStream.getName(),
										fSBClientForMeta.getURI().toString()),
						null));
			}
			streamExistsAtURI = false;
		}
		// Error when not one simulation stream matched the server, on top of the per-stream
		// warnings.
		if (!anyStreamsMatchAtURI) {
			multiStatus.merge(new Status(Status.ERROR, "com.melnodor.sb.feedsim.core",
					Status.OK,
					"No specified streams exist at target application", //$NON-NLS-1$
					null));

		}
		fValidationStatus = multiStatus;
		return multiStatus;
	}

	/**
	 * Example: with a blank container in the client URI, the server name 'default.Trades' matches
	 * simulation stream 'Trades'.
	 */
	private boolean serverStreamNameMatchesSimStreamName(
			String serverStreamName, String simStreamName) {
		if (serverStreamName.equals(simStreamName)) {
			return true;
		}
		// handle the use case where the server streams are in a container and
		// the
		// simulation schema lists the stream without the container
		final String serversContainer = getServersContainer();
		if (serversContainer != null) {
			return serverStreamName.equals(serversContainer + "."
					+ simStreamName);
		} else {
			return false;
		}
	}

	private String fServersContainer = null;
	private boolean fServersContainerHasBeenComputed = false;
	private long seqNumber;

	/**
	 * Computes the container from the first client URI once and caches it. The flag is set in
	 * finally, so a failed lookup is not retried and later calls return null. A blank container
	 * becomes 'default'; a null container stays null, so only exact names match.
	 */
	private String getServersContainer() {
		if (fServersContainerHasBeenComputed) {
			return fServersContainer;
		}
		try {
			final List<StreamBaseURI> uris = fSBClientForMeta.getURIs();
			if (uris != null && uris.size() > 0) {
				String container = uris.get(0).getContainer();
				if (container != null && container.trim().equals("")) {
					container = "default";
				}
				fServersContainer = container;
			}
		} finally {
			fServersContainerHasBeenComputed = true;
		}

		return fServersContainer;
	}

	/**
	 * Checks whether fields declared in the given {@link SimSchema} exist in
	 * the given {@link Schema} with compatible types, recursing into tuple
	 * fields. If a problem is found, a warning is added to the given
	 * {@link MultiStatus}.
	 * 
	 * @param multiStatus
	 *            A {@link MultiStatus} that will be updated if there are any
	 *            mismatch errors.
	 * @param simSchema
	 *            The {@link SimSchema} to carry out the check for.
	 * @param sbSchema
	 *            The {@link Schema} to check against.
	 * @param schemaPath
	 *            A prefix to the field names used for nested {@link Schema}s
	 *            (so that the user gets a convenient point-to fieldname: e.g.
	 *            TOPLEVEL.NESTEDSTRUCT.SUBFIELD).
	 * @param streamName
	 *            The name of the stream this method is checking fields for.
	 * @param uriString
	 *            The URI of the server.
	 */
	private void checkFieldsExistInSchema(final MultiStatus multiStatus,
			final SimSchema simSchema, final Schema sbSchema,
			final String schemaPath, final String streamName,
			final String uriString) {

		// Recurses into tuple fields with a dotted path prefix, so a missing nested field is
		// reported as, for example, OUTER.INNER.NAME.
		for (Iterator<SimSchemaField> simfieldIter = simSchema.getFields()
				.iterator(); simfieldIter.hasNext();) {
			SimSchemaField simField = simfieldIter.next();
			try {
				// getField throws TupleException for an unknown name, and the catch turns that
				// into a missing-field warning; a tuple field without a nested schema on either
				// side is reported the same way.
				Schema.Field field = sbSchema.getField(simField.getName());
				// Do check that the types are comparable
				IStatus compatCheck = checkTypeCompatibility(simField, field,
						sbSchema.getName());
				if (!compatCheck.isOK()) {
					multiStatus.merge(compatCheck);
				}
				// recurse?
				if (field.getDataType() == DataType.TUPLE) {
					Schema subSchema = field.getSchema();
					if (subSchema == null || simField.getSchema() == null) {
						// reported by the catch below
						throw new TupleException("just add the error below"); //$NON-NLS-1$
					} else {
						checkFieldsExistInSchema(multiStatus, simField
								.getSchema(), field.getSchema(), Msg.format(
								"{0}{1}.", schemaPath, simField.getName()), //$NON-NLS-1$
								streamName, uriString);
					}

				}
			} catch (TupleException te) {
				multiStatus
						.merge(new Status(
								Status.WARNING,
								"com.melnodor.sb.feedsim.core",
								Status.OK,
								Msg
										.format(
												"Field {0} doesn''t exist in Stream {1} at URI {2}", //$NON-NLS-1$
												((Util.isEmpty(schemaPath) ? DATA_FILE_EMPTY_STRING
														: schemaPath)
														+ simField.getName()),
												streamName, uriString), null));
			}
		}
	}

	/**
	 * Warns about fields of the given schema, including nested tuple fields,
	 * that have no generation method defined.
	 * 
	 * @param multiStatus
	 * @param simSchema
	 */
	private void validateSimSchemaGenerationMethod(MultiStatus multiStatus,
			SimSchema simSchema) {
		// Recurses into tuple fields that carry a nested schema; any other field gets a warning
		// when its generation method value is 8, the value the message reports as no generation
		// method defined.
		for (Iterator<SimSchemaField> simFieldIter = simSchema.getFields()
				.iterator(); simFieldIter.hasNext();) {
			SimSchemaField field = simFieldIter.next();
			// recursively check tuple fields
			FieldDataGenerationMethod fieldGenMethod = field.getDistribution()
					.getGenerationMethod();
			if ((field.getDataTypeName().getName().equals(DataType.TUPLE
					.getName()))
					&& field.getSchema() != null) {
				validateSimSchemaGenerationMethod(multiStatus, field
						.getSchema());
			} else {
				// else simply check for generation state of not defined

				if (fieldGenMethod.getValue() == 8) {
					multiStatus
							.merge(new Status(
									Status.WARNING,
									"com.melnodor.sb.feedsim.core",
									Status.OK,
									Msg
											.format(
													"Field {0} has no generation method defined", //$NON-NLS-1$
													field.getName()), null));
				}
			}

		}
	}

	/**
	 * Returns OK or a warning coded TYPESTATUS_SETNULL. Some simulation types widen: int accepts
	 * INT, DOUBLE or LONG, long accepts LONG or DOUBLE, and timestamp accepts DOUBLE or TIMESTAMP.
	 * Bool, double, string and blob need the same type, and any other simulation type passes.
	 */
	private static IStatus checkTypeCompatibility(final SimSchemaField simField,
			final Schema.Field field, final String schemaName) {
		SimDataTypeName simFieldDataType = simField.getDataTypeName();
		DataType appFieldDataType = field.getDataType();
		boolean compat = true;
		switch (simFieldDataType.getValue()) {
		case 0: // bool
			if (appFieldDataType != DataType.BOOL) {
				compat = false;
			}
			break;
		case 1: // double
			if (!appFieldDataType.equals(DataType.DOUBLE)) {
				compat = false;
			}
			break;
		case 2: // int
			// ints are coercible to doubles and longs
			if (appFieldDataType != DataType.INT
					&& appFieldDataType != DataType.DOUBLE
					&& appFieldDataType != DataType.LONG) {
				compat = false;
			}
			break;
		case 3: // string
			if (!appFieldDataType.equals(DataType.STRING)) {
				compat = false;
			}
			break;
		case 4: // timestamp
			if (!appFieldDataType.equals(DataType.DOUBLE)
					&& !appFieldDataType.equals(DataType.TIMESTAMP)) {
				compat = false;
			}
			break;
		case 5: // long
			if (appFieldDataType != DataType.LONG
					&& appFieldDataType != DataType.DOUBLE) {
				compat = false;
			}
			break;
		case 6: // blob
			if (appFieldDataType != DataType.BLOB) {
				compat = false;
			}
			break;
		default:
			break;
		}
		if (compat) {
			return Status.OK_STATUS;
		} else {
			return new Status(
					Status.WARNING,
					"com.melnodor.sb.feedsim.core",
					TYPESTATUS_SETNULL,
					Msg
							.format(
									"Schema {0} field {1} is datatype {2} which is not coercible to {3} in the target application", //$NON-NLS-1$
									schemaName, field.getName(), simFieldDataType
											.getName(), appFieldDataType
											.getName()), null);
		}
	}

	/**
	 * do a basic default load at the server to do something by default.
	 * 
	 * @throws StreamBaseException
	 * 
	 */
	public static void generateDefaultLoad(String sbURI, Double speedupFactor,
			Long maxTuples, Long maxTime, final boolean runForever,
			FeedSimInputListener inputListener, final boolean asFastAsPossible,
			String[] selectStreams) throws StreamBaseException {

		// length in ms of each as-fast-as-possible burst
		final long MAX_SATURATION = Util.getIntSystemProperty(
				"streambase.fs2.max-default-load", 999);

		// StreamBase Client and stream schemas used in tuple generation
		// Use default URI if provided uri is empty/null
		StreamBaseClient defaultClient = null;
		String[] inputStreams = null;

		// A blank or null URI falls back to the client library's default URI.
		if (sbURI == null || sbURI.equals("")) {
			sbURI = StreamBaseURI.DEFAULT_URI.toString();
		}
		defaultClient = new StreamBaseClient(sbURI);

		// Explicit stream names skip the server listing and its empty check.
		if (selectStreams != null) {
			inputStreams = selectStreams;

		} else {
			// get the input streams defined in the server
			try {
				inputStreams = defaultClient.listEntities(
						EntityType.INPUT_STREAMS,
						CaptureTransformStrategy.FLATTEN);
			} catch (StreamBaseException e) {
				Util.close(defaultClient);
				throw e;
			}

			if (inputStreams.length == 0) {
				Util.close(defaultClient);
				throw new StreamBaseException("No input streams");
			}

		}

		// Client buffer capacity scales with stream count: 100 per stream and 4 streams give 400.
		defaultClient.enableBuffering(fBufferSizePerStream * inputStreams.length);


		Msg.debug("Creating in-memory tuple buffer...");
		// Pacing constants: callsPerSec is 1000 / 100 = 10 ticks per second, and speedups above 10
		// * 5 = 50 switch to several tuples per tick.
		int defaultPeriodMS = 100;
		int maxPeriodMultipler = 5;
		long tuplesPerTick = 1;
		double callsPerSec = 1000 / defaultPeriodMS;
		// Example: speedupFactor 200 exceeds 50, so tuplesPerTick = round(200 / 10) = 20. With the
		// 100 ms period set below, each stream gets 20 tuples per tick, about 200 per second.
		if (speedupFactor != null
				&& speedupFactor > callsPerSec * maxPeriodMultipler) {
			// tuples per tick must be greater than 1 to approximate
			// speedup factor
			tuplesPerTick = Math.round(speedupFactor / callsPerSec);

		}

		/** populate simple memory tuple cache **/

		Map<StreamProperties, Collection<Tuple>> tupleCache = new HashMap<StreamProperties, Collection<Tuple>>(
				inputStreams.length);

		// Preallocates tuplesPerTick tuples per stream, keyed by stream properties; the cached
		// mode refills these same objects on every tick instead of allocating. Any client failure
		// closes the client before rethrowing.
		try {
			for (int i = 0; i < inputStreams.length; i++) {
				Schema schema = defaultClient.getSchemaForStream(inputStreams[i]);
				Collection<Tuple> tuples = new ArrayList<Tuple>();
				for (int j = 0; j < tuplesPerTick; j++) {
					tuples.add(schema.createTuple());
				}
				tupleCache.put(defaultClient.getStreamProperties(inputStreams[i]),
						tuples);
			}
		} catch (StreamBaseException e) {
			Util.close(defaultClient);
			throw e;
		}

		// The timer thread is a daemon unless runForever is set, so without runForever it does not
		// by itself keep the JVM alive.
		Timer defaultLoadTimer = new Timer("Feed Simulation Default Load Timer",
				!runForever);
		// Timer task with two modes. The cached mode refills preallocated tuples once per tick;
		// the as-fast-as-possible mode creates fresh tuples for every stream in bursts of
		// MAX_SATURATION milliseconds. Both modes end the process with System.exit once the time
		// or tuple limit is reached, and with exit status 1 on a client error.
		class DefaultLoadTask extends TimerTask {

			private Map<StreamProperties, Collection<Tuple>> fTuples;
			private FeedSimCmdLineGenerationContext fCtxt;
			private final StreamBaseClient fSBClient;
			private final FeedSimInputListener fInputListener;
			private Timer fTimer;
			private long fMaxTuples = 0;
			private long fMaxMS = 0;
			private long fStartTime = 0;
			private boolean fAsFastAsPossible = false;
			private Set<StreamProperties> fStreams;
			private Map<StreamProperties, SimSchema> fSimSchemas = new HashMap<StreamProperties, SimSchema>();

			private long fTotalTuplesSent = 0;

			/**
			 * The limit counts tuples per stream, so the total is multiplied by the stream count:
			 * 100 with 3 streams stops after 300.
			 */
			private void setMaxTuples(Long maxTuples) {
				if (fTuples != null) {
					fMaxTuples = Math.max(0, maxTuples) * fTuples.size();
				} else if (fStreams != null) {
					fMaxTuples = Math.max(0, maxTuples) * fStreams.size();
				}
			}

			/**
			 * Converts seconds to milliseconds; zero means no time limit because run checks fMaxMS
			 * > 0.
			 */
			private void setMaxTime(Long maxSecs) {
				fMaxMS = Math.max(0, maxSecs * 1000);
			}

			/**
			 * Creates a timer task for the cached tuple algorithm
			 * 
			 * @param timer
			 * @param sbclient
			 * @param tupleCache
			 */
			public DefaultLoadTask(Timer timer, StreamBaseClient sbclient,
					Map<StreamProperties, Collection<Tuple>> tupleCache,
					FeedSimInputListener inputListener) {
				// Cached mode reuses the key set for schema setup, then switches off the fast flag
				// that the other constructor sets.
				this(timer, sbclient, tupleCache.keySet(), inputListener);
				fTuples = tupleCache;
				fAsFastAsPossible = false;

			}

			/**
			 * Creates a timer task for tuple creation
			 * 
			 * @param sbclient
			 * @param streams
			 */
			public DefaultLoadTask(Timer timer, StreamBaseClient sbclient,
					Set<StreamProperties> streams,
					FeedSimInputListener inputListener) {
				// Builds a default-distribution simulation schema for each stream and registers it
				// with the shared generation context.
				fSBClient = sbclient;
				fTimer = timer;
				fCtxt = new FeedSimCmdLineGenerationContext();
				fInputListener = inputListener;
				fAsFastAsPossible = true;
				fStreams = streams;

				for (StreamProperties props : streams) {
					SimSchema simSchema;
					// Without ignore fields or DO_LIVEVIEW the full server schema is used;
					// otherwise the named fields are dropped before the default distributions are
					// built.
					if (IGNORE_FEILDS == null && !DO_LIVEVIEW) {
						simSchema = FeedSimUtil
								.createSimSchemaWithDefaultDistribution(props
										.getSchema());
					} else {
						Set<String> ignoreFields = new HashSet<String>();
						if (DO_LIVEVIEW) {
							ignoreFields.add("CQSDataUpdatePredicate");
							ignoreFields.add("CQSDelete");
							ignoreFields.add("CQSReferredCount");
						}

						if (IGNORE_FEILDS != null) {
							// Names are split on commas exactly, so surrounding spaces become part
							// of a name.
							ignoreFields.addAll(Arrays.asList(IGNORE_FEILDS
									.split(",")));
						}
						Schema ischema = props.getSchema();
						List<Schema.Field> oFields = new ArrayList<Schema.Field>();
						for (Schema.Field f : ischema.getFields()) {
							if (!ignoreFields.contains(f.getName())) {
								oFields.add(f);
							}
						}
						Schema oschema = new Schema(null, oFields);
						simSchema = FeedSimUtil
								.createSimSchemaWithDefaultDistribution(oschema);
					}

					fSimSchemas.put(props, simSchema);
					FeedSimUtil.initSimSchemaForTask(fCtxt, simSchema, props
							.getSchema(), null);
				}

			}

			@Override
			public void run() {

				if (fAsFastAsPossible) {
					try {
						// Each run lasts about MAX_SATURATION ms (999 by default), so with a
						// shorter tick period the next fixed-rate run follows right after it.
						long cycleEnd = System.currentTimeMillis()
								+ MAX_SATURATION;

						while (System.currentTimeMillis() <= cycleEnd) {

							if (fMaxMS > 0) {

								// The time limit starts counting at the first run, not at
								// scheduling.
								if (fStartTime == 0) {
									fStartTime = System.currentTimeMillis();
								}
								if (System.currentTimeMillis() > (fStartTime + fMaxMS)) {
									fSBClient
											.close("time limit reached; exiting");
									fTimer.cancel();
									System.exit(0);
								}
							}

							for (StreamProperties stream : fStreams) {
								SimSchema simSchema = fSimSchemas.get(stream); 
								Tuple tuple = stream
										.getSchema().createTuple();
								FeedSimUtil.fillTupleFromSimSchema(tuple,
										simSchema, fCtxt, null);
								fSBClient.enqueue(stream, tuple);
								
								if (fInputListener != null) {
									fInputListener.sentTuple(stream.getName(),
											tuple);
								}

								fTotalTuplesSent++;

								// fMaxTuples already includes the stream multiplier, so this
								// compares against the overall total.
								if (fMaxTuples > 0
										&& fTotalTuplesSent >= fMaxTuples) {
									fSBClient
											.close("max tuple count reached; exiting");
									fTimer.cancel();
									System.exit(0);
								}

							}

						}
					} catch (StreamBaseException e) {
						fTimer.cancel();
						Msg.error(e.getMessage());
						Msg.debug(e);
						System.exit(1);
					}
				} else {
					// Cached mode: one pass per tick over every stream, refilling and sending each
					// preallocated tuple.
					Set<StreamProperties> streams = fTuples.keySet();

					try {
						if (fMaxMS > 0) {

							if (fStartTime == 0) {
								fStartTime = System.currentTimeMillis();
							}
							if (System.currentTimeMillis() > (fStartTime + fMaxMS)) {
								fSBClient
										.close("time limit reached; exiting");
								fTimer.cancel();
								System.exit(0);
							}
						}

						for (StreamProperties stream : streams) {

							SimSchema simSchema = fSimSchemas.get(stream);

							Collection<Tuple> tuples = fTuples.get(stream);
							for (Tuple tuple : tuples) {
								FeedSimUtil.fillTupleFromSimSchema(tuple,
										simSchema, fCtxt, null);

								// The counter counts down to zero; the tuple that reaches zero is
								// sent and the listener told before the client is closed and the
								// process exits.
								if (fMaxTuples > 0) {
									fMaxTuples--;
									if (fMaxTuples == 0) {
										fSBClient.enqueue(stream, tuple);
										notifyInputListeners(stream.getName(), tuple);
										fSBClient
												.close("max tuple count reached; exiting");
										fTimer.cancel();
										System.exit(0);
									}
								}

								fSBClient.enqueue(stream, tuple);
								notifyInputListeners(stream.getName(), tuple);
							}
						}

					} catch (StreamBaseException e) {
						fTimer.cancel();
						Msg.error(e.getMessage());
						Msg.debug(e);
						System.exit(1);
					}
				}
			}
			
			private void notifyInputListeners(String stream, Tuple tuple){
				if (fInputListener != null) {
					fInputListener.sentTuple(stream,
							tuple);
				}
			}
		}

		DefaultLoadTask defaultLoadTask = null;
		// Fast mode uses the cache only for its stream keys.
		if (asFastAsPossible) {
			defaultLoadTask = new DefaultLoadTask(defaultLoadTimer, defaultClient,
					tupleCache.keySet(), inputListener);
		} else {
			defaultLoadTask = new DefaultLoadTask(defaultLoadTimer, defaultClient,
					tupleCache, inputListener);
		}

		if (maxTime != null) {
			defaultLoadTask.setMaxTime(maxTime);
		}
		if (maxTuples != null) {
			defaultLoadTask.setMaxTuples(maxTuples);
		}

		Msg.debug("Starting...");

		/** determine process period of tasks **/
		long tickPeriod;
		// Tick period in ms: no speedup gives 100 * 10 = 1000, speedups above 50 use 100 with
		// several tuples per tick, speedup 4 gives round(1000 / 4) = 250, and speedup 0.5 gives
		// round(1000 * 2) = 2000.
		if (speedupFactor == null) {
			tickPeriod = defaultPeriodMS * Math.round(callsPerSec); // tick once
			// per
			// second
		} else if (speedupFactor > (callsPerSec * maxPeriodMultipler)) {
			tickPeriod = defaultPeriodMS;
		} else if (speedupFactor >= 1) {
			tickPeriod = Math.round(defaultPeriodMS
					* callsPerSec / (double) speedupFactor);
		} else {
			tickPeriod = Math.round((defaultPeriodMS * callsPerSec)
					* (1 / (double) speedupFactor));
		}

		// Starts immediately with fixed-rate scheduling, so runs that start late are followed by
		// catch-up runs.
		defaultLoadTimer.scheduleAtFixedRate(defaultLoadTask, 0, tickPeriod);
	}

	public void addNotificationListener(NotificationListener listener,
			NotificationFilter filter, Object handback)
			throws IllegalArgumentException {
		this.broadcaster.addNotificationListener(listener, filter, handback);
	}

	public void removeNotificationListener(NotificationListener listener)
			throws ListenerNotFoundException {
		this.broadcaster.removeNotificationListener(listener);
	}

	public void removeNotificationListener(NotificationListener listener,
			NotificationFilter filter, Object handback)
			throws ListenerNotFoundException {
		this.broadcaster.removeNotificationListener(listener, filter, handback);
	}

	/**
	 * Synchronized because task threads and callers number notifications concurrently; numbering
	 * starts at zero.
	 */
	private synchronized long getNextSeqNumber() {
		return seqNumber++;
	}

	private final NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
	private ResourceSet fResourceSet;
	private String lastBroadcastErrorMessage = null;

	/**
	 * Sets the single listener that is told about every tuple sent.
	 */
	public void setInputListener(FeedSimInputListener l) {
		fInputListener = l;
	}

	protected Timer getInputDispatcher() {
		return fInputDispatchTimer;
	}

	/**
	 * The timer may be null when the runner was built without a simulation thread; only the flag
	 * is set then.
	 */
	public void cancelInputDispatcher() {
		synchronized (fInputDispatchCancelled) {
			fInputDispatchCancelled.set(true);
			// If the simulation hasn't been launched yet, the dispatch timer
			// may still be null
			if (fInputDispatchTimer != null) {
				fInputDispatchTimer.cancel();
			} else {
				Msg.debug2("Cancelling null inputdispatcher");
			}
		}
	}

	/**
	 * Get the runtime status of the simulation.
	 */
	public FeedSimStatus GetStatus() {
		// Codes follow the precedence running 0, completed 3, paused 1, stopped 2. The status text
		// checks stopped before paused and completed, and appends the last broadcast error to
		// 'stopped'.
		int runStatus = 0;
		if (isRunning) {
			runStatus = 0;
		} else if (isCompleted) {
			runStatus = 3;
		} else if (isPaused) {
			runStatus = 1;
		} else if (isStopped) {
			runStatus = 2;
		}
		FeedSimStatus fsStatus = new FeedSimStatus("com.melnodor.sb.feedsim.core",
				runStatus,
				isRunning ? "running"
						: (isStopped ? (lastBroadcastErrorMessage == null ? "stopped"
								: Msg.format("{0} ({1})", "stopped",
										lastBroadcastErrorMessage))
								: (isPaused ? "paused"
										: (isCompleted ? "completed" : ""))),
				null);

		// Reports zero before InitSimulation sets the counter.
		fsStatus.setTuplesProcessed((GetTuplesProcessed() == null ? 0
				: GetTuplesProcessed()));
		return fsStatus;
	}

	/**
	 * Broadcast any error conditions
	 * 
	 * @param message
	 * @param cause
	 */
	public void broadcastError(String message, Throwable cause) {
		// Status code 4 marks an error; the message is kept so GetStatus shows it next to
		// 'stopped'.
		FeedSimStatus fsStatus = new FeedSimStatus("com.melnodor.sb.feedsim.core",
				4, message, cause);
		Notification abortNotification = new Notification(
				"feedsimulation.runner", fsStatus, getNextSeqNumber());
		this.broadcaster.sendNotification(abortNotification);
		lastBroadcastErrorMessage = message;
	}

	/**
	 * Broadcast any error conditions
	 * 
	 * @param message
	 */
	public void broadcastError(String message) {
		// Unlike the two-argument form, this does not record the message for GetStatus.
		FeedSimStatus fsStatus = new FeedSimStatus("com.melnodor.sb.feedsim.core",
				4, message, null);
		Notification abortNotification = new Notification(
				"feedsimulation.runner", fsStatus, getNextSeqNumber());
		this.broadcaster.sendNotification(abortNotification);
	}

	public Simulation getSimulation() {
		return fSimulation;
	}

	public MultiStatus getValidationStatus() {
		return fValidationStatus;
	}

	public MBeanNotificationInfo[] getNotificationInfo() {
		return new MBeanNotificationInfo[0];
	}

	/**
	 * Non-daemon worker whose run only waits on its own monitor until killFeedSimThread notifies
	 * it, keeping the JVM alive while the simulation tasks run. It owns the SimTimer and the
	 * metadata gathered from the server.
	 */
	public class FeedSimThread extends Thread {

		@Override
		public void run() {
			try {
				synchronized (this) {
					this.wait();
				}
			} catch (InterruptedException e) {
				Msg.debug(e);
			}
			Msg.debug("FeedSimThread exiting");
		}

		private String[] fSbAllStreams; // input streams
		/**
		 * Maps each matched simulation stream name to an empty tuple of its server schema;
		 * AddTasks uses only its keys to decide which streams run.
		 */
		private HashMap<String, Tuple> fAppMetadata; // input + selected streams
		private SimTimer fSimTimer;

		public FeedSimThread() {
			try {
				// A URI error leaves the default list unset, which matters only when no explicit
				// URIs are given later.
				fDefaultStreambaseURI = StreamBaseURI.listFromEnvironment();
			} catch (URIException e) {
				Msg.debug(e);
			}

			// The SimTimer constructor sends a 'Simulation started' notification, so one goes out
			// when the worker is built, not at StartSimulation.
			fSimTimer = new SimTimer("FeedSim-TimerThread");

		}

		/**
		 * Queries Server and gets + stores input streams and their schemas.
		 */
		public void GetAppMetadata(StreamBaseClient sbClient) {
			// Matches every simulation stream against the server's input streams and stores each
			// match's schema and properties on the SimStream, which tasks later use to create and
			// enqueue tuples. Server errors are logged, not thrown, so StartSimulation proceeds
			// and unmatched streams are skipped.
			try {
				fAppMetadata = new HashMap<String, Tuple>();
				// first list input streams
				fSbAllStreams = sbClient
						.listEntities(
								EntityType.INPUT_STREAMS,
								5,
								transformStrategy);

				Schema schema;
				StreamProperties sp;
				Tuple tuple;

				// Then for only selected streams, build up metadata store.
				if (fSimulation != null) {
					for (Iterator<SimStream> streamIter = fSimulation
							.getSimStreams().iterator(); streamIter.hasNext();) {
						SimStream simStream = streamIter.next();
						for (int i = 0; i < this.fSbAllStreams.length; i++) {
							String sbStreamName = fSbAllStreams[i];
							String simStreamName = simStream.getName();
							if (serverStreamNameMatchesSimStreamName(
									sbStreamName, simStreamName)) {
								sp = sbClient.getStreamProperties(sbStreamName);
								schema = sp.getSchema();
								tuple = schema.createTuple();
								simStream.setSBSchema(schema);
								simStream.setSBStreamProperties(sp);
								fAppMetadata.put(simStreamName, tuple);
							}
						}
					}
				}
			} catch (StreamBaseException e) {
				// Exceptions with no message or an "Unknown stream" message are logged in full.
				// Others log their message, with details at debug level.
				if (e.getMessage() == null
						|| e.getMessage().startsWith("Unknown stream")) {
					Msg.error(e);
				} else {
					Msg.error(e.getMessage());
					Msg.debug(e);
				}
			}
		}

		public void PauseTimer() {
			fSimTimer.PauseTasks();
		}

		/**
		 * Creates and starts the tasks; AddTasks throws when no simulation is loaded.
		 */
		public void StartTimer() {
			fSimTimer.AddTasks(fSimulation);
		}

		public void StopTimer() {
			if (fSimTimer == null) {
				return;
			}
			fSimTimer.StopTasks();
		}

		public void ResumeTimer() {
			fSimTimer.ResumeTasks();
		}

		/**
		 * @return The current number of tuples processed in the current
		 *         generation.
		 */

		public long getChildTuplesProcessed() {
			return this.fSimTimer.fChildTuplesProcessed.get();
		}

		public void setChildTuplesProcessed(long curTuplesProcessed) {
			this.fSimTimer.fChildTuplesProcessed.set(curTuplesProcessed);
		}

		public SimTimer getSimTimer() {
			return fSimTimer;
		}

		/**
		 * Wakes the worker's run, letting the thread end.
		 */
		public void killFeedSimThread() {
			synchronized (this) {
				this.notifyAll();
			}
		}

		/**
		 * Owns the queue of running tasks, the start time that maximum-time checks measure from,
		 * the global tuple limits and the active-task counter. Its monitor serializes stop, pause,
		 * resume, task creation and task removal, and StopSimulation waits on it for the last task
		 * to finish.
		 */
		public class SimTimer {
			public ConcurrentLinkedQueue<SimThread> fSimTasks;
			public long fSimStartTime;
			private AtomicLong fChildTuplesProcessed = new AtomicLong(0);
			public Long fMaxTime;
			public Long fMaxTuples;
			private AtomicInteger activeTasks = new AtomicInteger(0);
			/**
			 * Shared client for all time-synchronized column-time streams in client mode, created
			 * once by AddTasks.
			 */
			private StreamBaseClient TSclient = null;

			public SimTimer() {
				Notification generationNotification = new Notification(
						"feedsimulation.runner", GetStatus(),
						getNextSeqNumber());
				generationNotification.setUserData("Simulation started");
				broadcaster.sendNotification(generationNotification);
			}

			/**
			 * Sends a 'Simulation started' notification with the current status as soon as the
			 * timer is built.
			 */
			public SimTimer(String timerName) {
				Notification generationNotification = new Notification(
						"feedsimulation.runner", GetStatus(),
						getNextSeqNumber());
				generationNotification.setUserData("Simulation started");
				broadcaster.sendNotification(generationNotification);
			}

			public void SetMaxTime(Long maxTime) {
				fMaxTime = maxTime;
			}

			public Long GetMaxTime() {
				return fMaxTime;
			}

			public void SetMaxTuples(Long maxTuples) {
				fMaxTuples = maxTuples;
			}

			public Long GetMaxTuples() {
				return fMaxTuples;
			}

			/**
			 * Iterates the task queue, which is null until AddTasks runs.
			 */
			public void SetTupleRate(double tupleRate) {
				Iterator<SimThread> iter = fSimTasks.iterator();
				while (iter.hasNext()) {
					SimThread task = iter.next();
					task.getGenCtxt().setTupleRate(tupleRate);
				}
			}

			/**
			 * With no tasks it only updates the flags. Each task's cancel calls taskCancelled,
			 * which already removes it from the queue, so the final cancel can bring the active
			 * count to zero and end the run through killTimer.
			 */
			public synchronized void StopTasks() {
				if (fSimTasks == null || fSimTasks.size() == 0) {
					setIsStopped(true);
					setIsRunning(false);
					return;
				}
				Iterator<SimThread> iter = fSimTasks.iterator();
				while (iter.hasNext()) {
					SimThread task = iter.next();
					task.stopTask();
					fSimTasks.remove(task);
				}
				setIsStopped(true);
				setIsRunning(false);
			}

			public synchronized void PauseTasks() {
				Iterator<SimThread> iter = fSimTasks.iterator();
				while (iter.hasNext()) {
					SimThread task = iter.next();
					task.pauseTask();
				}
				setIsPaused(true);
				setIsRunning(false);
			}

			public synchronized void ResumeTasks() {
				Iterator<SimThread> iter = fSimTasks.iterator();
				while (iter.hasNext()) {
					SimThread task = iter.next();
					task.resumeTask();
				}
				setIsPaused(false);
				setIsRunning(true);
			}

			/**
			 * Creates a task for each stream of the simulation and starts it.
			 * Time synchronized streams are started through the first of them.
			 * 
			 * @param theSim
			 *            The simulation to run.
			 */

			public void AddTasks(Simulation theSim) {

				// A fresh queue replaces any earlier one, and the start time recorded here is what
				// processSimGeneration measures maximum time against.
				fSimTasks = new ConcurrentLinkedQueue<SimThread>();
				fSimStartTime = System.currentTimeMillis();
				boolean isRunnable = false;
				if (theSim == null) {
					throw new RuntimeException(
							"Cannot start Feed Simulation: no simulations provided"); //$NON-NLS-1$
				}
				Iterator<SimStream> strIter = theSim.getSimStreams().iterator();
				SimStream simStream;

				synchronized (SimTimer.this) {
					// Adapter output ports are numbered from 1 in stream order; only embedded mode
					// advances the number.
					int port = 1;
					// Starts at the stream count and is decremented for each stream that gets no
					// queued task, so it ends up counting queued tasks.
					activeTasks.set(theSim.getSimStreams().size());
					while (strIter.hasNext()) {
						simStream = strIter.next();

						// Client mode skips streams that GetAppMetadata did not find on the
						// server.
						if (!isEmbedded()
								&& !fAppMetadata.containsKey(simStream.getName())) {
							activeTasks.decrementAndGet();
							continue;
						}
						isRunnable = true;

						boolean TSrate = false;
						StreamBaseException savedException = null;

						if (simStream.getProcessingOptions()
								.getDataGenRateMethod() == DataRateMethod.TIMESTAMP_FROM_COLUMN_LITERAL) {
							TSrate = true;
							// Only the first time-synced stream creates the shared client; if that
							// fails, the exception is kept for this stream's task.
							if (!isEmbedded() && TSclient == null
									&& simStream.getProcessingOptions().isTimeSynchronized()) {
								try {
									TSclient = new StreamBaseClient(Util
											.isEmpty(fStreambaseURIs) ? fDefaultStreambaseURI
											: fStreambaseURIs);
									TSclient
											.enableBuffering(fBufferSizePerStream);
								} catch (StreamBaseException e) {
									// deal with it in the SimThread
									savedException = e;
									Msg.debug(e);
									Msg.error(e);
								}
							}
						}

						SimThread task;
						if (isEmbedded()) {
							Schema s = fAdapter.getOutputSchema(port);
							simStream.setSBSchema(s);
							simStream.setSBStreamProperties(new Integer(port++));
							task = new SimThreadEmbedded(this, simStream,
									fAdapter);
						} else {
							task = new SimThreadClient(this, simStream);
						}
						// The task is still constructed so its context carries the error, but it
						// is not queued or started and no longer counts as active.
						if (savedException != null) {
							// just create the task object to get all this
							// info
							// into the SimThread
							task.fGenCtxt.setLastException(savedException);
							task.fGenCtxt.setSimTaskState(SimThread.ERROR);
							activeTasks.decrementAndGet();
							continue;
						}
						fSimTasks.add(task);
						if (fMaxTuples != null) {
							task.fSimStream.getProcessingOptions().setMaxTuples(
									fMaxTuples);
						}
						if (fMaxTime != null) {
							task.fSimStream.getProcessingOptions().setMaxTime(
									fMaxTime);
						}

						// Time-synced column-time tasks are only marked here. The loop below
						// starts just the first of them, and its peekNextTuple merges the tuples
						// of all synced tasks.
						if (TSrate) {
							// UNLESS you are running synchronized, if
							// running Synchronized wait for the streams.
							if (!task.fSimStream.getProcessingOptions().isTimeSynchronized()) {
								task.start();
							} else {
								task.fTimeSynced = true;
							}
						} else {
							task.start();
						}

					}
					setIsRunning(isRunnable);
					if (isEmbedded()) {
						// Embedded mode uses the small 10ms quanta unless
						// the window size was overridden
						if (timestampWindowSizeMS == DEFAULT_TIMESTAMP_WINDOW_SIZE_MS) {
							timestampWindowSizeMS = DEFAULT_EMBEDDED_TIMESTAMP_WINDOW_SIZE_MS;
						}
					}

					/**
					 * Start the first time synced task; it drives the others.
					 */
					for (SimThread t : fSimTasks) {
						if (t.fTimeSynced) {

							t.start();
							break;
						}
					}

				}

			}

			/**
			 * Removes a finished task. When no active tasks remain, the
			 * simulation is marked completed and ended.
			 * 
			 * @param task
			 */
			public synchronized void taskCancelled(SimThread task) {
				// remove returns false for a task already removed, so cancelling twice does not
				// decrement twice. When the count reaches zero the run is marked completed,
				// StopSimulation's wait is woken, and killTimer ends the run.
				boolean decTasks = fSimTasks.remove(task);
				if (decTasks && activeTasks.decrementAndGet() == 0) {
					setIsCompleted(true);
					FeedSimThread.this.getSimTimer().notifyAll();
					killTimer();	
				}
			}

			public AtomicInteger getActiveTasks() {
				return activeTasks;
			}

			/**
			 * Synchronized so the read and the write happen as one step across task threads.
			 */
			public synchronized void incChildTuplesProcessed(long inc) {
				this.fChildTuplesProcessed.set(this.fChildTuplesProcessed
						.get()
						+ inc);
			}

		} // end SimTimer

		/**
		 * Client-mode task: enqueues on the stream properties set by GetAppMetadata and tells the
		 * input listener about each tuple.
		 */
		public class SimThreadClient extends SimThread {

			public SimThreadClient(SimTimer theTimer, SimStream theStream) {
				super(theTimer, theStream);
			}

			@Override
			public boolean send(SimStream stream, StreamBaseClient client,
					Tuple tuple) {
				// A null client, as left by cancel, makes the caller stop its generation without
				// sending.
				if (client == null) {
					return false;
				}
				try {
					client.enqueue((StreamProperties) stream
							.getSBStreamProperties(), tuple);		
					
					if(fInputListener != null) {
						fInputListener.sentTuple(stream.getName(), tuple);
					}

				} catch (StreamBaseException e) {
					// Returning false after cancelling makes the generation loop return at once.
					broadcastError(
							Msg
									.format(
											"Simulation cancelling due to StreamBaseException sending tuples to Stream {0}",
											stream.getName()), e);
					cancel();
					return false;
				}
				return true;
			}
		}

		/**
		 * Embedded task: sends to the adapter output port stored on the stream by AddTasks; no
		 * client is expected.
		 */
		public class SimThreadEmbedded extends SimThread {
			private final InputAdapter fAdapter;

			public SimThreadEmbedded(SimTimer theTimer,
					SimStream theStream, InputAdapter adapter) {
				super(theTimer, theStream);
				fAdapter = adapter;
			}

			@Override
			public boolean send(SimStream stream, StreamBaseClient client,
					Tuple tuple) {
				if (client != null) {
					assert false;
					return false;
				}
				try {
					// sends through the adapter instead of a client
					Integer port = (Integer) stream.getSBStreamProperties();
					fAdapter.sendOutput(port, tuple);
				} catch (StreamBaseException e) {
					broadcastError(
							Msg
									.format(
											"Simulation cancelling due to StreamBaseException sending tuples to Stream {0}",
											stream.getName()), e);
					cancel();
					return false;
				}
				return true;
			}

		}

		/**
		 * Per-stream generation thread. Its run loop calls processSimGeneration while RUNNING,
		 * reports each generation as notifications, and ends on CANCELLED or ERROR. Data-file and
		 * JDBC streams read from fDataSourceQueue, filled by a reader thread started in the
		 * constructor. With looping enabled, fitTupleBuffer walks the queue again and again, and
		 * fPeekTuple holds a tuple peeked but not yet consumed.
		 */
		public abstract class SimThread extends Thread {
			SimTimer fParent;
			SimStream fSimStream;
			SimSchema fSimSchema;
			FeedSimDataSource fDataSourceInput;
			InputStreamReader fDataSourceInputStreamReader;
			BufferedReader fDataSourceBufferedReader;
			ConcurrentLinkedQueue<QueuedTuple> fDataSourceQueue;

			boolean fTimeSynced = false;
			boolean fFirstOriginalSet = false;
			protected Iterator<QueuedTuple> fitTupleBuffer = null;
			protected QueuedTuple fPeekTuple = null;
			/**
			 * Set when this task's looping buffer wrapped around; peekNextTuple skips the task
			 * until every synced task has run out, then clears it.
			 */
			private boolean fLoopedWaiting = false;
			// These fields are for statistics gathering during run
			private int fAccumulativeSlowDown = 0;
			private int fAccumulativeRunTime = 0;
			long fGeneration = 0;
			long fGenerationTuplesProcessed = 0;

			private FeedSimCmdLineGenerationContext fGenCtxt;

			// task states
			public static final int RUNNING = 0;
			public static final int STOPPED = 1;
			public static final int PAUSED = 2;
			public static final int CANCELLED = 3;
			public static final int ERROR = 4;

			public void stopTask() {
				cancel();
			}

			/**
			 * Closes the task's client, which flushes its enqueue buffer, then marks the task
			 * CANCELLED, removes it from the SimTimer and closes the data source. For synced tasks
			 * the client is the shared one, so closing it affects all synced streams.
			 */
			public boolean cancel() {
				if (fGenCtxt != null && fGenCtxt.getSBClient() != null) {
					try {
						fGenCtxt.getSBClient().close();
						fGenCtxt.setSBClient(null);
					} catch (StreamBaseException e) {
						Msg
								.warn(
										"StreamBase Exception while flushing enqueue buffers and closing client during cancel()",
										e);
					}
				}
				fGenCtxt.setSimTaskState(CANCELLED); // CANCELLED
				fParent.taskCancelled(this);
				Util.close(fDataSourceInput);
				return true;
			}

			/**
			 * Cancels every queued task; cancel removes tasks from the concurrent queue during the
			 * iteration, which its weakly consistent iterator allows.
			 */
			void cancelAll() {
				for (SimThread t : fParent.fSimTasks) {
					t.cancel();
				}
			}

			public void pauseTask() {

				fGenCtxt.setSimTaskState(PAUSED);
				Notification generationNotification = new Notification(
						"feedsimulation.runner", GetStatus(),
						getNextSeqNumber());
				generationNotification.setUserData("Stream "
						+ fSimStream.getName() + " Paused");
				broadcaster.sendNotification(generationNotification);
			}

			public void resumeTask() {

				fGenCtxt.setSimTaskState(RUNNING);
				Notification generationNotification = new Notification(
						"feedsimulation.runner", GetStatus(),
						getNextSeqNumber());
				generationNotification.setUserData("Stream "
						+ fSimStream.getName() + " Resumed");
				broadcaster.sendNotification(generationNotification);
			}

			/**
			 * Loops until the task state becomes CANCELLED or ERROR.
			 */
			@Override
			public void run() {
				// give precedence to send threads
				int tp = this.getPriority() - 1;
				// One priority level lower, but not below MIN_PRIORITY, so threads delivering
				// tuples get precedence.
				this.setPriority((tp > Thread.MIN_PRIORITY) ? tp : Thread.MIN_PRIORITY);
				
				/**
				 * If the Stream Thread has either pre-fill tuple buffer or in-memory
				 * tuple buffer, pause the thread until the queue is full before
				 * actually starting the data flow.
				 */
				if (fSimStream.getProcessingOptions().isPrefillTupleBuffer()
						|| fitTupleBuffer != null) {
					// wait until the lines read from the data source equal
					// the size of the tuple buffer
					while (fGenCtxt.getTupleBufferSize() == 0
							|| fGenCtxt.getDataSourceLinesRead().longValue() != fGenCtxt
									.getTupleBufferSize()) {
						// Polls every 100 ms; a source that drains before filling the buffer ends
						// the wait.
						Util.sleep(100);
						if (fGenCtxt.getIsDataSourceDrained()) {
							break;
						}
					}
					// When this stream prefills, it also waits for every time-synced task's
					// buffer, so the merged replay starts with all those buffers full or drained.
					for (SimThread task : fParent.fSimTasks) {
						// Time synced tasks wait for the other prefilled
						// buffers as well
						if (task.fTimeSynced
								&& fSimStream.getProcessingOptions()
										.isPrefillTupleBuffer()) {

							while (task.fGenCtxt.getTupleBufferSize() == 0
									|| task.fGenCtxt.getDataSourceLinesRead().longValue() != task.fGenCtxt
											.getTupleBufferSize()) {
								Util.sleep(100);
								if (task.fGenCtxt.getIsDataSourceDrained()) {
									break;
								}
							}

						}

					}
				}
				// as long as user hasn't cancelled the stream
				while (true) {
					// Generation numbers start at 1 and increase on every loop pass, including
					// paused passes.
					fGeneration++;
					fGenerationTuplesProcessed = 0;
					if (fGenCtxt.getSimTaskState() == CANCELLED) {
						Notification generationNotification = new Notification(
								"feedsimulation.runner", GetStatus(),
								getNextSeqNumber());
						generationNotification.setUserData("Stream "
								+ fSimStream.getName() + " Cancelled");
						broadcaster.sendNotification(generationNotification);
						cancel();
						break;
					}

					// if in an error state, abort
					if (fGenCtxt.getSimTaskState() == ERROR) {
						broadcastError(fGenCtxt.getLastErrorMessage(), fGenCtxt
								.getLastException());
						cancel();
						break;
					}

					if (fGenCtxt.getSimTaskState() == RUNNING) {
						processSimGeneration(fSimStream);

						Notification generationNotification = new Notification(
								"feedsimulation.runner", "MSG_SIM_TICK",
								getNextSeqNumber());
						// Tick payload is the generation, the stream name and the count, for
						// example '3,Trades,50'.
						generationNotification.setUserData(fGeneration + ","
								+ fSimStream.getName() + ","
								+ fGenerationTuplesProcessed);

						broadcaster.sendNotification(generationNotification);

						AttributeChangeNotification generationAttribute = new AttributeChangeNotification(
								this, getNextSeqNumber(), System
										.currentTimeMillis(), "Message",
								"TuplesProcessedCurrentGeneration", "Long",
								FeedSimCmdLineRunner.this.TuplesProcessedCurrentGeneration,
								new Long(fGenerationTuplesProcessed));

						broadcaster.sendNotification(generationAttribute);
						TuplesProcessedCurrentGeneration = (new Long(
								fGenerationTuplesProcessed));

						AttributeChangeNotification generationAttribute1;
						// Locks the runner because every task adds to this shared total; the old
						// and new values go into the change notification.
						synchronized (FeedSimCmdLineRunner.this) {
							generationAttribute1 = new AttributeChangeNotification(
									this, getNextSeqNumber(), System
											.currentTimeMillis(), "Message",
									"TuplesProcessed", "Long", FeedSimCmdLineRunner.this.TuplesProcessed,
									(new Long(FeedSimCmdLineRunner.this.TuplesProcessed.longValue()
											+ fGenerationTuplesProcessed)));
							TuplesProcessed = (new Long(FeedSimCmdLineRunner.this.TuplesProcessed.longValue()
									+ fGenerationTuplesProcessed));
						}

						broadcaster.sendNotification(generationAttribute1);

					}
					// Paused tasks poll every 250 ms; a task set to PAUSED by a rate of zero waits
					// here until resumed.
					if (fGenCtxt.getSimTaskState() == PAUSED) {
						Util.sleep(250);
					}
				}

			}

			/**
			 * Chooses the client: none in embedded mode, the shared TSclient for time-synced
			 * column-time streams, otherwise a new buffered client on the explicit or environment
			 * URIs. It then loads data-source settings, applies runner-wide buffer overrides,
			 * starts any reader thread, builds the simulation schema and sets the tuple rate.
			 */
			public SimThread(SimTimer theTimer, SimStream theStream) {
				fSimStream = theStream;
				fParent = theTimer;

				if (isEmbedded()) {
					fGenCtxt = new FeedSimCmdLineGenerationContext(theStream,
							null);
				} else {
					if (theStream.getProcessingOptions().getDataGenRateMethod() == DataRateMethod.TIMESTAMP_FROM_COLUMN_LITERAL
							&& theStream.getProcessingOptions().isTimeSynchronized()) {

						// Single Client Connection for all Time Synced
						// Streams.
						fGenCtxt = new FeedSimCmdLineGenerationContext(
								theStream, fParent.TSclient);

					} else {
						// own client connection for this stream
						fGenCtxt = new FeedSimCmdLineGenerationContext(
								theStream, Util.isEmpty(fStreambaseURIs) ? fDefaultStreambaseURI
										: fStreambaseURIs,
								fBufferSizePerStream);
					}

				}

				initTask(fSimStream, fGenCtxt);

				// A non-zero runner-wide size replaces the stream's buffer size.
				if (getParentTupleBufferSize() != 0) {
					fGenCtxt.setTupleBufferSize(getParentTupleBufferSize());
				}

				// The runner-wide flag can only switch prefill on.
				if (getParentFillTupleBuffer()) {
					fSimStream.getProcessingOptions().setPrefillTupleBuffer(
							getParentFillTupleBuffer());
				}

				int dataGenMethod = fSimStream.getProcessingOptions()
						.getDataGenerationMethod().getValue();
				// 1: data file
				if (dataGenMethod == 1) {
					fDataSourceQueue = new ConcurrentLinkedQueue<QueuedTuple>();
					if (this.fSimStream.getProcessingOptions()
							.isLoopOnTupleBuffer()) {
						fitTupleBuffer = fDataSourceQueue.iterator();
					}
					// The reader thread fills fDataSourceQueue in the background; run and the
					// generation methods poll the queue and the context's drained flag.
					CSVReader reader = new CSVReader(this, fDataSourceQueue);
					reader.start();
				}

				// 3: JDBC
				if (dataGenMethod == 3) {
					fDataSourceQueue = new ConcurrentLinkedQueue<QueuedTuple>();
					if (this.fSimStream.getProcessingOptions()
							.isLoopOnTupleBuffer()) {
						fitTupleBuffer = fDataSourceQueue.iterator();
					}
					JDBCReader reader = new JDBCReader(this, fDataSourceQueue);
					reader.start();
				}

				// 0: default distribution built from the server schema
				if (dataGenMethod == 0) {
					// Generation method 0 builds default distributions from the server or adapter
					// schema, so setSBSchema must already have run; other methods use the model's
					// own schema.
					fSimSchema = FeedSimUtil
							.createSimSchemaWithDefaultDistribution((Schema) fSimStream
									.getSBSchema());
				} else {
					fSimSchema = theStream.getSchema();
				}

				FeedSimUtil.initSimSchemaForTask(fGenCtxt, fSimSchema,
						(Schema) fSimStream.getSBSchema(),
						fSimStream.getProcessingOptions());

				/*
				 * at this point the schema is defined, the metadata is
				 * intitialized and a client connection has been created: start
				 * tasks
				 */

				// 0: fixed rate, 1: as fast as possible
				int rateMethod;
				// The runner-wide fast flag forces rate method 1, overriding the stream's own
				// method for pacing setup.
				if (fAsFastAsPossible) {
					rateMethod = 1;
				} else {
					rateMethod = fSimStream.getProcessingOptions()
							.getDataGenRateMethod().getValue();
				}
				fGenCtxt.setRateMethod(rateMethod);

				// Method 2, timestamp from column, sets no rate here; its pacing comes from the
				// delivery timestamps.
				switch (rateMethod) {
				case 0:

					fGenCtxt.setTupleRate(fSimStream.getProcessingOptions()
							.getDataRatePerSecond());
					// Also updates the runner-wide rate, so GetTupleRate reports the rate of the
					// most recently constructed task.
					fTupleRate = fSimStream.getProcessingOptions()
							.getDataRatePerSecond();
					break;

				case 1:

					// Double.MAX_VALUE is the marker processSimOnRate checks to skip pacing.
					fGenCtxt.setTupleRate(Double.MAX_VALUE);
					fTupleRate = fSimStream.getProcessingOptions()
							.getDataRatePerSecond();
					break;
				}

			}

			/**
			 * One generation: ends the whole simulation once the time limit is reached, otherwise
			 * replays by timestamp or sends at a fixed rate.
			 */
			protected void processSimGeneration(SimStream stream) {
				fGenerationTuplesProcessed = 0;
				long currentMaxTime;
				if (fParent.GetMaxTime() != null) {
					currentMaxTime = fParent.GetMaxTime();
				} else {
					currentMaxTime = stream.getProcessingOptions().getMaxTime();
				}

				// it comes in seconds
				currentMaxTime = currentMaxTime * 1000;

				// Example: a 60 s limit becomes 60000 ms. The elapsed time since AddTasks plus the
				// stream's data-generation start is compared to it, and reaching it cancels every
				// task.
				if (currentMaxTime != 0
						&& System.currentTimeMillis() - fParent.fSimStartTime
								+ stream.getProcessingOptions()
										.getDataGenStart() >= currentMaxTime) {
					Notification generationNotification = new Notification(
							"feedsimulation.runner", GetStatus(),
							getNextSeqNumber());
					generationNotification.setUserData("Reached maximum time "
							+ (System.currentTimeMillis()
									- fParent.fSimStartTime + stream
									.getProcessingOptions().getDataGenStart())
							+ " for Stream " + stream.getName());
					broadcaster.sendNotification(generationNotification);

					cancelAll();
					return;
				}

				if (stream.getProcessingOptions().getDataGenRateMethod().equals(
						DataRateMethod.TIMESTAMP_FROM_COLUMN_LITERAL)) {
					processSimOnColumnTime(stream);

				} else {
					processSimOnRate(stream);
				}
			}

			/**
			 * Sends the tuples whose delivery timestamps fall inside the current window of data
			 * time, then sleeps for the rest of the wall-clock window. The window advances by
			 * timestampWindowSizeMS * speedup / 1000 timestamp units per generation, so 100 ms at
			 * speedup 2 covers 0.2 units; the 1e9 factor in the accuracy delay treats those units
			 * as seconds.
			 */
			private void processSimOnColumnTime(SimStream stream) {
				QueuedTuple dsLine;
				QueuedTuple qt;
				boolean maxBatchTuplesReached = false;
				fGenCtxt
						.setCurrentGeneration(fGenCtxt.getCurrentGeneration() + 1);

				// Load the tuple from Datastructure
				long currentMaxTuples;
				// The runner-wide maximum overrides the stream's; zero means unlimited.
				if (fParent.GetMaxTuples() != null) {
					currentMaxTuples = fParent.GetMaxTuples();
				} else {
					currentMaxTuples = stream.getProcessingOptions()
							.getMaxTuples();
				}

				long thisStartTime = System.currentTimeMillis();
				double deltaTime = timestampWindowSizeMS;
				// The first time through we take a look at the
				// input time stamps, and use the first one to determine
				// when our origin point is

				boolean lookAtData = true;
				// Only time-synced tasks take their origin from the first tuple here, and only
				// once; if no tuple is ready yet, this generation sends nothing and waits out the
				// window.
				if (!fTimeSynced || fFirstOriginalSet) {
					// origin already known or not needed
				} else {
					dsLine = peekNextTuple();
					if (dsLine != null) {
						fGenCtxt.setDataSourceOrigin(dsLine
								.getDeliveryTimeStamp());
						fFirstOriginalSet = true;
					} else {
						Msg
								.debug("Waiting for origin to be set on time synced streams");
						lookAtData = false;
					}
				}

				double globalSpeedup = fSpeedUpFactor;
				// Speed up is more of a global item
				double curStartWindow = fGenCtxt.getDataSourceOrigin()
						+ fGenCtxt.getWindowOffset();
				// Advancing the offset before sending means the next generation starts at this
				// window's end even if this one stops early.
				double windowWidth = deltaTime * globalSpeedup / 1000.0;
				double curEndWindow = curStartWindow + windowWidth;

				fGenCtxt
						.setWindowOffset(fGenCtxt.getWindowOffset() + windowWidth);
				boolean bFirstTime = true;
				LagStats lagStats = null;
				LagStats outOfOrderStats = null;
				boolean bNoData = false;
				while (lookAtData) {
					Msg.debug2("Datasource read begin " + curStartWindow);
					dsLine = peekNextTuple();
					if (dsLine == null) {
						Msg.debug(Msg.format("No data on ds queue"));
						bNoData = true;
						break;
					}
					double timestamp = dsLine.getDeliveryTimeStamp();
					// Account for out of order tuples
					if (timestamp < fGenCtxt.getLastTimestampSent()) {
						if (outOfOrderStats == null) {
							outOfOrderStats = new LagStats(timestamp);
							if (Msg.debug()) {
								Msg.debug("First out of order tuple: "
										+ dsLine.getTuple().toString());
							}
						}
						outOfOrderStats.incrementLagCount(timestamp);
						// Removes from the task that owns the tuple, which for synced streams may
						// be another task.
						dsLine.getTask().removeBufferTuple();
						continue;
					}
					// Late tuples are still sent and only counted for the lag warning; the first
					// late one lowers the window start once by timestampWindowSizeMS / 10.
					if (!fAsFastAsPossible && timestamp < curStartWindow) {
						if (bFirstTime) {
							// Allow for clock jitter
							curStartWindow = curStartWindow - deltaTime / 10.0;
						}
						bFirstTime = false;
						if (timestamp < curStartWindow) {
							// The first time this happens, report it at the
							// trace level to help diagnose
							if (lagStats == null) {
								Msg
										.debug("Received late timestamp from datasource - ts: "
												+ timestamp + "start: "
												+ curStartWindow + " end: "
												+ curEndWindow);
								lagStats = new LagStats(timestamp);
							}
							lagStats.incrementLagCount(timestamp);
						}
					}
					// A tuple beyond the window stays queued for a later generation.
					if (!fAsFastAsPossible && timestamp > curEndWindow) {
						if (Msg.debug2()) {
							Msg.debug2("Current end window is " + curEndWindow
									+ " Waiting until " + timestamp
									+ " to deliver");
						}
						break;
					}
					// With favor accuracy, busy-waits the gap since the last sent timestamp
					// divided by the speedup: a 0.002 gap at speedup 1 waits 2,000,000 ns.
					if (fFavorAccuracy && fGenCtxt.getLastTimestampSent() != 0d) {
						double timestampOffset = timestamp-fGenCtxt.getLastTimestampSent();
						double delayNS = (timestampOffset*1000000000.0)/fSpeedUpFactor;
						long startDelay = System.nanoTime();
						// busy wait for the delay
						while(!(((double)(System.nanoTime() - startDelay)) > delayNS)) ;
					} 
					try {
						// Consumes from the owning task; the exception marks the end of a looping
						// buffer, which ends this window.
						qt = dsLine.getTask().getNextBufferTuple();
						
					} catch (StreamBaseException e) {
						// End of the buffer
						Msg.debug("Reached end of tuple buffer in getNext");
						break;
					}
					fGenCtxt.setLastTimestampSent(qt.getDeliveryTimeStamp());
					// Sends on the owning task's stream using this task's client; synced tasks
					// share one client.
					if (!send(dsLine.getTask().fGenCtxt.getTheStream(), fGenCtxt
							.getSBClient(), qt.getTuple())) {
						return;
					}
					
					fGenCtxt
							.setTuplesProcessed(fGenCtxt.getTuplesProcessed() + 1);
					fGenerationTuplesProcessed++;
					fParent.incChildTuplesProcessed(1);
					// Counts only this task's sent tuples against the limit; reaching it cancels
					// every task.
					if (currentMaxTuples != 0
							&& fGenCtxt.getTuplesProcessed() >= currentMaxTuples) {
						// Reached Maximum tuples processed
						maxBatchTuplesReached = true;
						break;
					}
				} // end while loop
					// Report these accumulated stats even on early breaks
					// they are not complete, but still useful.
				if (lagStats != null) {
					Msg.warn(
							"WARN: {0} were delivered later then their intended time slot",
							lagStats.getLagWarnings());
				}
				if (outOfOrderStats != null) {
					Msg.warn("WARN: {0} were out of order and were dropped",
									outOfOrderStats.getLagWarnings());
				}

				if (maxBatchTuplesReached) {
					Notification generationNotification = new Notification(
							"feedsimulation.runner", GetStatus(),
							getNextSeqNumber());
					generationNotification.setUserData("Reached maximum tuples "
							+ fGenCtxt.getTuplesProcessed() + " for Stream "
							+ stream.getName());
					broadcaster.sendNotification(generationNotification);

					cancelAll();
					return;
				}

				// Check for completed tasks
				SimThread completedTask = null;
				// A drained column-time task is ended here. If synced tasks still have data, it is
				// only removed from the timer so the shared client stays open; otherwise cancel
				// closes the client too.
				if ((completedTask = getCompletedTSTasks()) != null) {
					if (completedTask.fGenCtxt.getSimTaskState() == ERROR) {
						broadcastError(completedTask.fGenCtxt.getLastErrorMessage(),
								completedTask.fGenCtxt.getLastException());
					} else {
						Notification generationNotification = new Notification(
								"feedsimulation.runner", GetStatus(),
								getNextSeqNumber());
						generationNotification.setUserData("Data source exhausted "
								+ completedTask.fGenCtxt.getTuplesProcessed()
								+ " for Stream "
								+ completedTask.fSimStream.getName());
						broadcaster.sendNotification(generationNotification);
					}
					if (getRunningTSTasks() == 0) {
						completedTask.cancel();
					} else {						
						// Normal cleanup
						fParent.taskCancelled(completedTask);
					}
					return;
				}

				double thisRunTime = System.currentTimeMillis()
						- thisStartTime;
				fAccumulativeRunTime += thisRunTime;
				// A positive waitMS is time left in the window; a negative one means this
				// generation overran it.
				long waitMS = (long) (deltaTime - thisRunTime);
				fAccumulativeSlowDown += waitMS;
				// Example: after 1200 ms of run time with -240 ms of accumulated slowdown, the
				// ratio -20 triggers a warning of 20% slower over (1200 / 100) / 10.0 = 1.2
				// seconds; both sums then reset.
				if (!fFavorAccuracy
						&& (fAccumulativeRunTime) > 1000) {
					if (((fAccumulativeSlowDown) * 100)
							/ (fAccumulativeRunTime) < 0) {
						Msg
								.warn(Msg
										.format(
												"The simulation ran {0}% slower than requested for the last {1}seconds",
												(((fAccumulativeSlowDown) * -1) * 100)
														/ fAccumulativeRunTime,
												(fAccumulativeRunTime / 100) / 10.0));
					}
					fAccumulativeSlowDown = 0;
					fAccumulativeRunTime = 0;
				}
				// Automatically slows things down, no need for
				// a throttle here
				if (waitMS <= 0) {
					return;
				}
				// Favor-accuracy mode paces with busy waits between tuples instead of sleeping.
				if (fFavorAccuracy)
					return;

				// As fast as possible only waits when there was no data
				if (fAsFastAsPossible && !bNoData) {
					return;
				}

				Util.sleep(waitMS);
			}

			/**
			 * Allows an iterator-based version of the generator to look at the
			 * next element on the queue without actually consuming it.
			 * 
			 * When running in synced mode, the oldest available tuple among
			 * all time synced tasks is returned, or null if one of them is
			 * still waiting for data.
			 * 
			 * @return The next buffered tuple or null if not yet available
			 */
			private QueuedTuple peekNextTuple() {
				// If we aren't time synced, try to peek the next tuple
				if (!fTimeSynced) {
					QueuedTuple ret;
					try {
						ret = peekBufferTuple();
					} catch (StreamBaseException e) {
						Msg.debug("Non-sync peeking returning null...");
						return null;
					}
					return ret;
				}

				// Synced mode takes the oldest head across synced tasks, skipping tasks that
				// wrapped their loop.
				Iterator<SimThread> iter = fParent.fSimTasks.iterator();
				QueuedTuple oldestTuple = null;
				while (iter.hasNext()) {
					SimThread task = iter.next();
					if (!task.fTimeSynced) {
						continue;
					}
					// A task that has looped waits until it is released
					if (task.fLoopedWaiting) {
						continue;
					}
					QueuedTuple t = null;
					try {
						t = task.peekBufferTuple();
					} catch (StreamBaseException e) {
						continue;
					}
					// A synced task with no tuple but data still coming stops the merge, so no
					// later timestamp is sent ahead of its data.
					if(t == null) {
						if (!task.fDataSourceQueue.isEmpty() || !task.fGenCtxt.getIsDataSourceDrained())
						{
							Msg.debug(Msg.format("sync peeking. task waiting {0}",task.fSimStream.getName()));	
							return null;
						} // else I'm not really waiting for data, so skip over me
						continue;
					}
					// The first valid tuple we see gets saved
					if (oldestTuple == null) {
						oldestTuple = t;
						continue;
					}
					// Otherwise replace if we've got an older tuple
					if (oldestTuple.getDeliveryTimeStamp() > t
							.getDeliveryTimeStamp()) {
						oldestTuple = t;
					}
				}
				if (oldestTuple != null) {
					return oldestTuple;
				}
				// Now we found out who is looping...
				int LoopingTaskCount = 0;
				// Reached only when every synced task is wrapped or has nothing to offer; each
				// looping synced task is released by clearing fLoopedWaiting.
				Iterator<SimThread> taskIter2 = fParent.fSimTasks.iterator();
				while (taskIter2.hasNext()) {
					SimThread task = taskIter2.next();
					if (task.fTimeSynced && task.fitTupleBuffer != null) {
						LoopingTaskCount++;
						task.fLoopedWaiting = false;
					}
				}
				// A data streams will run out of data and return null here
				if (LoopingTaskCount == 0) {
					return null;
				}
				// At least one source is looping, so restart from the
				// oldest tuple of the new loop
				oldestTuple = peekNextTuple();
				// The first synced task in the queue takes the new loop's oldest timestamp as its
				// last sent one and clears its origin flag, and null is returned so the next
				// generation takes a fresh origin.
				Iterator<SimThread> taskIter3 = fParent.fSimTasks.iterator();
				while (taskIter3.hasNext()) {
					SimThread task = taskIter3.next();
					if (task.fTimeSynced) {
						task.getGenCtxt().setLastTimestampSent(
								oldestTuple.getDeliveryTimeStamp());
						task.fFirstOriginalSet = false;
						return null;
					}
				}
				return oldestTuple;
			}

			/**
			 * Returns an unsynced drained column-time task at once. Among drained synced tasks it
			 * returns the second one found, or the only one when exactly one has drained, and null
			 * when none has.
			 */
			private SimThread getCompletedTSTasks() {
				int syncCount = 0;
				SimThread firstTSThread = null;
				// return task if it is exhausted and the only task in a
				// synchronized stream
				Iterator<SimThread> taskIter = fParent.fSimTasks.iterator();
				while (taskIter.hasNext()) {
					SimThread task = taskIter.next();
					// 2: timestamp from column
					if (task.fSimStream.getProcessingOptions()
							.getDataGenRateMethod().getValue() == 2
							&& task.fDataSourceQueue.isEmpty()
							&& task.fGenCtxt.getIsDataSourceDrained()) {
						// if this task is synchronized
						if (task.fTimeSynced) {
							if (syncCount != 0) {
								return task;
							} else {
								firstTSThread = task;
							}
							syncCount++;
						} else {
							return task;
						}
					}
				}
				if (syncCount == 1) {// if it was only one, return it to close it
										// down
					return firstTSThread;
				} else {
					return null;
				}
			}

			/**
			 * Counts synced column-time tasks that still have queued tuples or an undrained
			 * source.
			 */
			private int getRunningTSTasks() {
				int syncCount = 0;
				Iterator<SimThread> taskIter = fParent.fSimTasks.iterator();
				while (taskIter.hasNext()) {
					SimThread task = taskIter.next();
					// 2: timestamp from column
					if (task.fSimStream.getProcessingOptions()
							.getDataGenRateMethod().getValue() == 2
							&& (!task.fDataSourceQueue.isEmpty() || !task.fGenCtxt
									.getIsDataSourceDrained())
							&& task.fTimeSynced) {
						syncCount++;
					}
				}
				return syncCount;
			}

			/**
			 * Sends about one second's worth of tuples, rate times speedup, in slots of
			 * timestampWindowSizeMS. Example: rate 500 at speedup 1 with a 100 ms window gives 50
			 * per slot; once 450 are sent the next slot is clipped to 50 and marked last, so ten
			 * slots go out and the rest of the 1000 ms cycle is slept afterwards.
			 */
			private void processSimOnRate(SimStream stream) {
				/*
				 * Here we have to distinguish between output rates of 0-1, 1-*
				 * and infinity.
				 */

				final int CYCLE_PERIOD_MS = 1000;
				double tupleRate = fGenCtxt.getTupleRate()
						* GetSpeedupFactor();
				double timestampWindowSizeS = Double
						.valueOf(timestampWindowSizeMS) / 1000.0d;
				// A slot never plans fewer than one tuple: rate 2 gives round(0.2) = 0, which is
				// raised to 1.
				int tupleRatePerCycle = (int) Math.round(tupleRate
						* timestampWindowSizeS);
				if (tupleRatePerCycle == 0) {
					tupleRatePerCycle = 1;
				}

				if (fAsFastAsPossible || fGenCtxt.getTupleRate() == Double.MAX_VALUE)
					tupleRate = Double.MAX_VALUE;
				long windowStart = System.nanoTime()/NANOSECONDS_IN_MS;
				long timeRemainingThisCycleMS;
				boolean lastCycle = false;
				do {
					
					int sendNum = tupleRatePerCycle;

					// Without pacing each slot sends 1000 tuples and the generation returns after
					// one slot.
					if (fAsFastAsPossible || tupleRate == Double.MAX_VALUE) {
						sendNum = CYCLE_PERIOD_MS;
					} else if (sendNum + fGenerationTuplesProcessed >= tupleRate) {
						// clip last cycle to actual tuple count if necessary
						sendNum = Math.max((int)(tupleRate
								- fGenerationTuplesProcessed),1);
						lastCycle = true;
					}
					boolean maxSingleTuplesReached = false;
					long MaxTuples;

					if (fParent.GetMaxTuples() != null) {
						MaxTuples = fParent.GetMaxTuples();
					} else {
						MaxTuples = stream.getProcessingOptions()
								.getMaxTuples();
					}
					// Clamps the batch to the remaining limit: a limit of 1000 with 980 sent and a
					// slot of 50 sends 20 and then cancels the task.
					if (MaxTuples != 0) {
						if (MaxTuples - fGenCtxt.getTuplesProcessed() <= sendNum) {
							maxSingleTuplesReached = true;
							sendNum = (int) (MaxTuples - fGenCtxt
									.getTuplesProcessed());
						}
					}

					long lastTick = System.nanoTime()/NANOSECONDS_IN_MS;

					int curTuple;
					for (curTuple = 0; curTuple < sendNum; curTuple++) {

						Tuple tuple = null;

						// Methods 0 and 2 build a fresh tuple from the simulation schema; methods
						// 1 and 3 take tuples queued by the reader thread.
						int dataGenMethod = stream.getProcessingOptions()
								.getDataGenerationMethod().getValue();
						// 0 and 2: generated, 1 and 3: from a data source
						if (dataGenMethod == 0
								|| dataGenMethod == 2) {
							tuple = ((Schema) stream.getSBSchema())
									.createTuple();
							FeedSimUtil.fillTupleFromSimSchema(tuple,
									fSimSchema, fGenCtxt, stream
											.getProcessingOptions());
						} else if (dataGenMethod == 1
								|| dataGenMethod == 3) {
							if (fDataSourceQueue.isEmpty()) {
								// Waits in 50 ms steps while the reader is still filling; a queue
								// that is empty and drained ends the batch early with the tuples
								// sent so far.
								while(fDataSourceQueue.isEmpty() && !fGenCtxt.getIsDataSourceDrained()) {
									Util.sleep(50);
									String source="unknown";
									if(stream.getProcessingOptions().getDataSource() != null && !Util.isEmpty(stream.getProcessingOptions().getDataSource().getDataSourceURI())) {
										source = stream.getProcessingOptions().getDataSource().getDataSourceURI();
									} else if(stream.getProcessingOptions().getJDBCDataSource() != null && !Util.isEmpty(stream.getProcessingOptions().getJDBCDataSource().getURI())){
										source = stream.getProcessingOptions().getJDBCDataSource().getURI();
									} 
									Msg.debug(Msg.format("Waiting for data on {0}",source));
								}
								if(fDataSourceQueue.isEmpty() && fGenCtxt.getIsDataSourceDrained()) {
									sendNum = curTuple;
									break;
								}
							}
							QueuedTuple qt;
							// Non-looping streams consume the queue; looping streams re-read it,
							// restarting the iterator at its end.
							if (fitTupleBuffer == null) {
								qt = fDataSourceQueue.remove();
							} else {

								if (!fitTupleBuffer.hasNext()) {
									fitTupleBuffer = fDataSourceQueue
											.iterator();
								}

								qt = fitTupleBuffer.next();
							}
							tuple = qt.getTuple();
						}
						// Include stream so we can get the stream name from the
						// task.
						if (!send(stream, fGenCtxt.getSBClient(), tuple)) {
							return;
						}
					}

					// curTuple is the number actually sent, which can be fewer than planned when
					// the source drains.
					fGenerationTuplesProcessed += curTuple;
					fGenCtxt
							.setTuplesProcessed(fGenCtxt.getTuplesProcessed()
									+ curTuple);
					fParent.incChildTuplesProcessed(curTuple);

					if (maxSingleTuplesReached) {
						Notification generationNotification = new Notification(
								"feedsimulation.runner", GetStatus(),
								getNextSeqNumber());
						generationNotification
								.setUserData("Reached maximum tuples "
										+ fGenCtxt.getTuplesProcessed()
										+ " for Stream " + stream.getName());
						broadcaster.sendNotification(generationNotification);

						cancel();
						return;
					}

					// when this is a datasource we need to kill the task when
					// there is no more data
					if (fGenCtxt.getIsDataSourceDrained()
							&& fDataSourceQueue.isEmpty()) {
						if (fGenCtxt.getSimTaskState() == ERROR) {
							broadcastError(fGenCtxt.getLastErrorMessage(),
									fGenCtxt.getLastException());
						} else {
							Notification generationNotification = new Notification(
									"feedsimulation.runner", GetStatus(),
									getNextSeqNumber());
							generationNotification
									.setUserData("Data source exhausted  "
											+ fGenCtxt.getTuplesProcessed()
											+ " for Stream "
											+ stream.getName());
							broadcaster.sendNotification(generationNotification);
						}
						cancel();
						return;
					}

					// as fast as possible: no pacing
					if (tupleRate == Double.MAX_VALUE) {
						return;
					}

					// rates up to one tuple per second: pause at zero,
					// otherwise wait about 1/rate seconds
					if (tupleRate <= 1.0) {
						if (tupleRate <= 0) {
							fGenCtxt.setSimTaskState(PAUSED);
							return;
						}

						if (tupleRate < 0.5) {
							int loop = (int) (1.0 / tupleRate);
							for (int i = 0; i < loop; i++) {
								Util.sleep(1000);
								if (fGenCtxt.getSimTaskState() != RUNNING)
									break;
							}
						} else {
							long slowWait = (long) (1000.0 / tupleRate);
							Util.sleep(slowWait);
						}
						return;
					}

					// normal stream - normalize tuple rate
					// calculate wait time
					long waitTimeMS = (timestampWindowSizeMS - ((System
							.nanoTime() / NANOSECONDS_IN_MS) - lastTick));
					long minWaitMS = Math.round(1.0 / tupleRate * 1000.0);
					// wait at least one tuple period
					if (waitTimeMS < minWaitMS) {
						waitTimeMS = minWaitMS;
					}

					timeRemainingThisCycleMS = (CYCLE_PERIOD_MS + windowStart)
							- (System.nanoTime() / NANOSECONDS_IN_MS);
					// No wait after the last slot or once the one-second cycle has passed;
					// leftover cycle time is slept after the loop.
					if (waitTimeMS > 0 && timeRemainingThisCycleMS > 0 &&
							!lastCycle) {
						if (fFavorAccuracy) {
							double delayNS = waitTimeMS * NANOSECONDS_IN_MS;
							long startDelay = System.nanoTime();
							// busy wait for the delay
							while(!(((double)(System.nanoTime() - startDelay)) > delayNS)) ;
						} else {
							Util.sleep(waitTimeMS);
						}
					}
					
					
				} while (!lastCycle);
				if (timeRemainingThisCycleMS > 0) {
					Util.sleep(timeRemainingThisCycleMS);
				}
			} // end of processSimOnRate

			public abstract boolean send(SimStream stream,
					StreamBaseClient client, Tuple tuple);

			/**
			 * In looping mode a cached peek is consumed first. At the end of the iterator the
			 * buffer restarts, the generation and window offset reset, the first tuple is cached,
			 * and an exception ends the current window so the replay starts over from the origin.
			 */
			private QueuedTuple getNextBufferTuple()
					throws StreamBaseException {
				if (fitTupleBuffer == null) {
					try {
						return fDataSourceQueue.remove();
					} catch (NoSuchElementException nsee) {
						// Protect against race
						Msg.debug(nsee);
						throw new StreamBaseException("Data Source Queue empty");
					}
				} else {
					// a tuple cached by an earlier peek is returned first
					if (fPeekTuple != null) {
						QueuedTuple ret = fPeekTuple;
						fPeekTuple = null;
						return ret;
					}
					if (!fitTupleBuffer.hasNext()) {
						fitTupleBuffer = fDataSourceQueue.iterator();
						fGenCtxt.setCurrentGeneration(0);
						fGenCtxt.setWindowOffset(0.0);
						fPeekTuple = fitTupleBuffer.next();
						fLoopedWaiting = true;
						throw new StreamBaseException(
								"Reached the end of the TupleBuffer");
					}

					return fitTupleBuffer.next();
				}
			}

			/**
			 * Non-looping sources just peek the queue head, which is null when empty. Looping
			 * sources cache the next tuple in fPeekTuple until it is consumed. At the end they
			 * restart like getNextBufferTuple and, when not synced, set the last sent timestamp to
			 * the restarted tuple's so the out-of-order check keeps it.
			 */
			private QueuedTuple peekBufferTuple() throws StreamBaseException {
				// For non-looping data sources, we only look for data, and
				// never cache data
				if (fitTupleBuffer == null) {
					return fDataSourceQueue.peek();
				} else {
					// otherwise we cache the tuple that has been saved here,
					// and reset the
					// peeking state machine
					if (fPeekTuple == null) {
						if (!fitTupleBuffer.hasNext()) {
							// Reset when we get EOF
							fitTupleBuffer = fDataSourceQueue.iterator();
							fGenCtxt.setCurrentGeneration(0);
							fGenCtxt.setWindowOffset(0.0);
							fPeekTuple = fitTupleBuffer.next();
							if (!fTimeSynced) {
								fGenCtxt.setLastTimestampSent(fPeekTuple
										.getDeliveryTimeStamp());
							}
							// wait until released by the looping check in
							// peekNextTuple
							fLoopedWaiting = true;
							throw new StreamBaseException(
									"Reached the end of the TupleBuffer");
						}
						fPeekTuple = fitTupleBuffer.next();
					}
					return fPeekTuple;
				}
			}

			/**
			 * Drops the tuple the last peek returned: the queue head, or in looping mode the
			 * cached peek, falling back to removing through the iterator.
			 */
			private void removeBufferTuple() {
				if (fitTupleBuffer == null) {
					fDataSourceQueue.remove();
				} else {
					if (fPeekTuple != null) {
						fPeekTuple = null;
					} else {
						fitTupleBuffer.remove();
					}
				}

			}

			/*
			 * Internal class that tracks stats for last read tuples to report
			 * out of order or otherwise dropped tuples
			 */
			private class LagStats {
				/**
				 * Groups counted tuples into runs of equal timestamps: the current timestamp and
				 * its count, with finished runs kept in oldies.
				 */
				private double currTimeStamp;
				private long currLagCount;

				private class StatPair {
					private double theStamp;
					private long theCount;

					StatPair(double stamp, long count) {
						theStamp = stamp;
						theCount = count;
					}

					public String toString() {
						return Msg.format("Dropped {0} tuples in time slice {1}",
								theCount, theStamp);
					}
				}

				private long totalLost = 0l;
				// This list could potentially grow without limit
				private List<StatPair> oldies = null;

				public LagStats(double timestamp) {
					currTimeStamp = timestamp;
					currLagCount = 0;
					oldies = new ArrayList<StatPair>();
				}

				@SuppressWarnings("unused")
				private LagStats() {
				}

				/**
				 * Example: created at 5, then called with 5, 5 and 6, it ends with totalLost 3,
				 * oldies holding (5, 2), and the current run (6, 1).
				 */
				public void incrementLagCount(double timestamp) {
					totalLost++;
					if (timestamp == currTimeStamp) {
						currLagCount++;
					} else {
						oldies.add(new StatPair(currTimeStamp, currLagCount));
						currLagCount = 1;
						currTimeStamp = timestamp;
					}
				}

				@SuppressWarnings("unused")
				public void clear() {
					if (oldies != null) {
						oldies.clear();
						oldies = null;
					}
				}

				@SuppressWarnings("unused")
				public void printLagWarnings() {
					if (oldies != null) {
						for (StatPair currPair : oldies) {
							Msg.warn(currPair.toString());
						}
					}
					Msg.warn((new StatPair(currTimeStamp, currLagCount)).toString());
				}

				/**
				 * For the example above this reads '3 tuples in 2 unique time stamps from ts 5 to
				 * ts 6'; a timestamp that returns after a different one starts a new run and
				 * counts as another unique stamp.
				 */
				public String getLagWarnings() {
					int tsCount = 1;
					double first = currTimeStamp;
					if (oldies.size() != 0) {
						tsCount = oldies.size() + 1;
						first = oldies.get(0).theStamp;
					}
					return Msg
							.format(
									"{0} tuples in {1} unique time stamps from ts {2} to ts {3}",
									totalLost, tsCount, first, currTimeStamp);
				}
			}

			/**
			 * Data-file streams prepare and open their source here; JDBC streams copy the
			 * connection URI, driver, fetch size, credentials and query into the context for the
			 * reader thread. Both mark the context as fed from a data source.
			 */
			public void initTask(SimStream stream,
					FeedSimCmdLineGenerationContext ctxt) {
				ProcessingOptions po = stream.getProcessingOptions();
				// get the data source if one exists (1: data file)
				if (po.getDataGenerationMethod().getValue() == 1) {

					// initialize streams
					FeedSimDataSourceManager.prepareDataSourceInputStream(stream);
					// whether the input stream is available or not is
					// determined in
					// the validate method
					fDataSourceInput = FeedSimDataSourceManager
							.getFeedSimDataSource(stream);
					ctxt.setIsFromDataSource(true);
				}
				// 3: JDBC
				if (po.getDataGenerationMethod().getValue() == 3) {
					ctxt.setIsFromDataSource(true);
					ctxt.setJDBCURI(po.getJDBCDataSource().getURI());
					ctxt
							.setJDBCClassName(po.getJDBCDataSource()
									.getDriverClassName());
					ctxt.setJDBCFetchSize(po.getJDBCDataSource().getFetchSize());
					ctxt.setJDBCUserName(po.getJDBCDataSource().getUserName());
					ctxt.setJDBCPassword(po.getJDBCDataSource().getPassword());
					ctxt.setJDBCsql(po.getJDBCDataSource().getSQL());
				}
			}

			public FeedSimCmdLineGenerationContext getGenCtxt() {
				return fGenCtxt;
			}

		} // SimThread

	} // end of FeedSimThread

}
