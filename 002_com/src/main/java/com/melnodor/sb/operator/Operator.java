package com.melnodor.sb.operator;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCaptureTransformer;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.internal.OperatorCaretaker;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.SerializableObject;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@code Operator} is the base class for implementing user-defined components through the Java Operator API.
 *
 * Each {@code Operator} subclass is associated with a single LAD component.
 *
 * Each input port to the {@code Operator} has a corresponding unique zero-based logical integer value.
 *
 * Ports values start at zero (0) and increment from there.  E.g., a component with 3 input ports will have
 * port values 0, 1, and 2 for the input ports.
 *
 * The {@code Operator} can be in one of several states:
 * <ul>
 * <li>Not Yet Started.</li>
 * <li>Started, the normal operating state</li>
 * <li>Shut Down, the state once {@link #shutdown()} has been called (typically when the application has shutdown,
 *   or the user has stopped it).</li>
 * <li>Suspended.</li>
 * </ul>
 * The state can be checked by calling {@link #isRunning()}, {@link #isShutdown()}, and {@link #isSuspended()}.
 */
public abstract class Operator implements Serializable, LocatedItem, IResourceReader {

	/**
	 * The default state change timeout in milliseconds to use if {@code setStateChangeTimeout} is not called.
	 */
	public static final int DEFAULT_STATE_CHANGE_TIMEOUT = 10000;

	/** Kinds of icon an operator can supply. */
	public enum IconKind {
		CANVAS_OVERLAY_ICON,
		PALETTE_ICON_LARGE,
		PALETTE_ICON_SMALL
	}
	
	/**
	 * By default no icon of any kind is supplied. Subclasses override this to return a resource
	 * URL per kind.
	 */
	public URL getIconResource(IconKind type) {
		return null;
	}

	/**
	 * Log levels an operator can be given; their order, from {@code OFF} to {@code ALL}, is from least to
	 * most verbose.
	 */
	public enum LogLevel {
		OFF, ERROR, WARN, INFO, DEBUG, TRACE, ALL
	}

	/**
	 * Sets the level of a logger of the logging back end (logback).
	 *
	 * @param logger the logger to set
	 * @param level the level to give it
	 * @throws StreamBaseException if the logger is not one of the logging back end
	 */
	public static void setLogLevel(Logger logger, LogLevel level) throws StreamBaseException {
		if (!(logger instanceof ch.qos.logback.classic.Logger)) {
			throw new StreamBaseException(Msg.format("Cannot set the level of logger {0} of type {1}",
					logger.getName(), logger.getClass().getName()));
		}
		((ch.qos.logback.classic.Logger) logger).setLevel(ch.qos.logback.classic.Level.toLevel(level.name()));
	}

	/**
	 * An object that operators of one container share, registered with the {@link SharedObjectManager} under a
	 * key. The container starts, suspends, resumes and shuts it down together with itself.
	 */
	public interface SharedObject {
		/** Life cycle states of a shared object. */
		public enum State {
			INITIAL, STARTED, SUSPENDED, SHUTDOWN
		}

		public void startObject() throws StreamBaseException;

		public void suspendObject() throws StreamBaseException;

		public void resumeObject() throws StreamBaseException;

		public void shutdownObject() throws StreamBaseException;
	}

	/**
	 * Registry of the {@link SharedObject}s of a container.
	 */
	public interface SharedObjectManager {
		/**
		 * Registers value under key; it is started at once if the container is already running.
		 * @throws AlreadyRegisteredException if an object is registered under key
		 */
		public void registerSharedObject(Object key, SharedObject value) throws AlreadyRegisteredException, StreamBaseException;

		/** @return the object that was registered under key, or null */
		public SharedObject removeSharedObject(Object key);

		/** @return the state of the object registered under key, or null */
		public SharedObject.State getSharedObjectState(Object key);

		/** @return the object registered under key, or null */
		public SharedObject getSharedObject(Object key);
	}

	/**
	 * The server an operator runs in, as the operator sees it.
	 */
	public interface RuntimeEnvironment {
		/** @return the server instance, for internal use only */
		public Object xxgetInternalServerInstance();

		/** @return the URI of the server */
		public StreamBaseURI getURI();

		/** @return whether the server is the leader of its high-availability pair */
		public Constants.LeadershipStatus getLeadershipStatus();

		public SharedObjectManager getSharedObjectManager();

		/** @return an executor of at most the given number of threads, registered with the server */
		public ExecutorService createExecutor(int maxNumberOfWorkerThreads);

		/** Registers the current thread, which the operator made itself, under the given name. */
		public void registerUnmanagedThread(String name);

		public void unregisterUnmanagedThread();
	}

	/**
	 * Read access to the configuration of the server that operators use.
	 */
	public interface ConfigurationAccessor {
		/**
		 * @param xpath XPath of the blocks, relative to the configuration root
		 * @return the configuration blocks the XPath selects
		 */
		public org.w3c.dom.NodeList getConfigurationBlocksAsXML(String xpath) throws XPathExpressionException;
	}

	/**
	 * A {@link TypecheckException} about the value of one property (parameter) of an operator. It is located at the
	 * operator.
	 */
	public class PropertyTypecheckException extends TypecheckException {
		private static final long serialVersionUID = 1L;

		private final String propertyName;

		public PropertyTypecheckException(String propertyName, String message) {
			this(Operator.this, propertyName, message, null);
		}

		public PropertyTypecheckException(String propertyName, String message, Throwable cause) {
			this(Operator.this, propertyName, message, cause);
		}

		public PropertyTypecheckException(Operator operator, String propertyName, String message) {
			this(operator, propertyName, message, null);
		}

		/** The message is that of the cause. */
		public PropertyTypecheckException(Operator operator, String propertyName, Throwable cause) {
			this(operator, propertyName, cause.getMessage(), cause);
		}

		public PropertyTypecheckException(Operator operator, String propertyName, String message, Throwable cause) {
			super(operator, message, cause);
			this.propertyName = propertyName;
		}

		/** @return the name of the property whose value is wrong */
		public String getPropertyName() {
			return propertyName;
		}
	}


	/**
	 * An {@code enum}-like representation of the states that an operator can be in.
	 *
	 * Instances of this class should NOT be constructed.
	 *
	 */
	public static class OperatorStates {
		/** No state; also marks a thread that is not awaiting a state change */
		public static final int NONE=-1;
		/** Operator state after constructor before really being brought into an app */
		public static final int NOT_YET_STARTED=0;
		/** Operator state when it is running in an app */
		public static final int STARTED=1;
		/** Operator state when the app is suspended */
		public static final int SUSPENDED=2;
		/** Operator state when it is being shutdown before cleanup and deletion */
		public static final int SHUTDOWN=3;

		/**
		 * Explicitly states that instances may not be constructed.
		 *
		 */
		private OperatorStates(){}

		/*
		 * States included in a map so that a conversion to String can be made.
		 */
		private static Map<Integer,String> states; 
		
		static{
			// Used by getStateAsString and the timeout messages. A state value missing from this
			// map would print as null.
			states = new HashMap<Integer,String>();
			states.put(NONE, "NONE");
			states.put(NOT_YET_STARTED,"NOT_YET_STARTED");
			states.put(STARTED, "STARTED");
			states.put(SUSPENDED, "SUSPENDED");
			states.put(SHUTDOWN, "SHUTDOWN");
		}}

		/**
		 * The behaviors an operator can have while suspended.
		 *
		 */
		public static class SuspendBehaviorStates{
			/** The {@code Operator} is dropping tuples */
			public static final int DROPPING_TUPLES=1;
			/** The {@code Operator} is processing tuples */
			public static final int PROCESSING_TUPLES=2;

			/**
			 * Explicitly states that instances may not be constructed.
			 *
			 */
			private SuspendBehaviorStates(){}
		}

		/**
		 * Indexed by behavior value minus one: DROPPING_TUPLES (1) is index 0 and
		 * PROCESSING_TUPLES (2) is index 1.
		 */
		private static String[] suspendBehaviorAsStrings = {
			"DROPPING_TUPLES",
			"PROCESSING_TUPLES"
		};

		private String _displayName;
		private String _shortDisplayName;
		private String _displayDescription;
		private Location _location;
		private Object _sessionState;
		private CaptureTransformStrategy _captureStrategy = CaptureTransformStrategy.FLATTEN;
		/**
		 * Becomes true once possiblyStartThreads has started the registered threads. A Thread can
		 * be started only once, so later resumes must not start them again.
		 */
		private boolean _haveThreadsStarted;
		private Path _path;
		private Parameterizable _params;
		private OperatorCaretaker _caretaker;
		private int _inputPortCount;
		private int _outputPortCount;
		/**
		 * The output schemas set without a caretaker (outside a server), by port.
		 */
		private final Map<Integer, Schema> _localOutputSchemas = new HashMap<Integer, Schema>();

		/**
		 * Set by the first reported error. Only that first error pays the log-flush sleep.
		 */
		private boolean anyErrors=false;
		private SerializableObject anyErrorsMutex=new SerializableObject();

		/**
		 * Read once at class load from the system property. The default is 500 ms.
		 */
		private static final int HACK_ERROR_SLEEP_MS=
			Util.getIntSystemProperty("streambase.hack-error-sleep-ms",500);

		/**
		 * Only grows while the operator is NOT_YET_STARTED, because registerRunnable refuses
		 * additions after that.
		 */
		private final Set<OperatorThread> _runnables;

		private boolean _startWithApp;


		/**
		 * The state associated with a {@code Operator}.  It may be a member
		 * of {@code OperatorStates}.
		 */
		private int _state;

		/**
		 * Represents the amount of time that each operator will wait for
		 * a ready-ack until a timeout is issued and an exception is thrown.  The units
		 * are milliseconds.  In some cases an operator requires a significant amount of time
		 * (due to resources like a DB connection) to become ready, so this value should be
		 * configurable for the needs of individual applications.
		 */
		private int _stateChangeTimeout;

		/**
		 * Always one of SuspendBehaviorStates. setSuspendBehavior rejects any other value, so this
		 * stays 1 or 2.
		 */
		private int _suspendBehavior;

		/**
		 * Guards _state. The Impl methods also hold it while posting a state to all threads and
		 * then setting _state, so both change under one lock.
		 */
		private final Object _stateMutex=new SerializableObject();

		private boolean _reuseTuple=false;

		/**
		 * Thread running one registered Runnable. State changes pass through _nextState: the
		 * Operator posts a state, the thread accepts it by resetting to NONE, and the Operator
		 * waits for that acceptance.
		 */
		public class OperatorThread
		extends Thread {

			private final Runnable _operatorRunnable;

			/*
			 * This is the next state that a thread should use to be informed of any
			 * state changes that may have occurred.
			 *
			 * A value of {@code _nextState} with {@code OperatorState#NONE}
			 * indicates that the thread is NOT waiting for a state change.
			 */
			private int _nextState;

			/*
			 * Mutex for the _nextState to appease the JMM
			 */
			private final Object _nextStateMutex;

			/*
			 * Set under _nextStateMutex when run() ends; only then is a posted SHUTDOWN accepted.
			 */
			private boolean _exited;

			/**
			 * When true, the thread is interrupted on each state change posted while the operator
			 * is running, so it wakes from blocking waits.
			 */
			private final boolean _shouldInterrupt;

			/**
			 * Whether the thread registers with the server under its name while it runs.
			 */
			private boolean _registerWithServer;

			/**
			 * Per-thread timer that drives state-change timeouts. It is a daemon, so it never
			 * keeps the JVM alive.
			 */
			private final Timer _timer;

			/**
			 * Interrupts the thread blocked in waitForAcceptance, which turns an expired timeout
			 * into an InterruptedException there.
			 */
			private class OperatorTimerTask
			extends TimerTask{

				private final Thread _thread;

				OperatorTimerTask(Thread aThread){

					_thread=aThread;

				}

				@Override
				public void run(){

					_thread.interrupt();

				}

			}


			OperatorThread(Runnable operatorRunnable, boolean a_shouldInterrupt){
				super();
				_operatorRunnable = operatorRunnable;
				_nextState = OperatorStates.NONE;
				_nextStateMutex = new SerializableObject();
				_shouldInterrupt = a_shouldInterrupt;
				_timer = new Timer(true); // Daemon thread
			}

			public void run() {
				RuntimeEnvironment env = _registerWithServer && isRuntime() ? getRuntimeEnvironment() : null;
				if (env != null)
					env.registerUnmanagedThread(getName());
				try { // Catch any RuntimeExceptions and errors from the runnable
					_operatorRunnable.run();
				}
				catch (Throwable t) {
					// Any Throwable from the runnable, Errors included, is reported as a fatal
					// error instead of ending the thread silently.
					fatalError(t);
				}
				finally { // On exit, cleanup
					synchronized(_nextStateMutex) {
						// Wake anyone waiting on a pending state, then mark this thread SHUTDOWN.
						// From then on postStateChange ignores it and waiters treat it as done.
						acceptNextState();
						_nextState = OperatorStates.SHUTDOWN;
						_exited = true;
						try {
							_timer.cancel();
						}
						catch (IllegalStateException e) {
							// The above exception can be thrown
							// and is expected.  It means that the
							// timer thread is cancelled and not
							// running.
						}
					}
					if (env != null)
						env.unregisterUnmanagedThread();
					// The thread whose exit leaves no registered thread alive moves the whole
					// operator to SHUTDOWN.
					if (areAllRunnableThreadsShutdown()) {
						setState(OperatorStates.SHUTDOWN);
					}
				}

			} // run()

			boolean shouldInterrupt() {
				return _shouldInterrupt;
			}

			/*
			 * @see Operator#shouldRun()
			 */
			public boolean shouldRun() {
				synchronized(_nextStateMutex) {
					if ( _nextState == OperatorStates.NOT_YET_STARTED ||
							_nextState == OperatorStates.NONE) {
						//this can happen if some form of synchronization is happening in the 
						//overridden init() method of the operator implementation
						return true;
					}
					//wait for state to be .STARTED
					if ( _nextState == OperatorStates.STARTED ) {
						// Accepting resets the state to NONE and wakes the Operator blocked in
						// waitForAcceptance.
						acceptNextState();
						return true;
					}
					else if ( _nextState == OperatorStates.SHUTDOWN) {
						// SHUTDOWN is left in place, so every later call also returns false.
						return false;
					}
					else if ( _nextState == OperatorStates.SUSPENDED ) {
						acceptNextState(); // Received.
						// Now wait for start.

						/*
						 * Start either another thread has initiated
						 * a transition to shutdown or a transition
						 * to start.
						 */
						while(_nextState == OperatorStates.NONE) {
							try {
								_nextStateMutex.wait();
							} catch (InterruptedException e) {
								//the thread was interrupted by a resume operation, so
								//allow the while loop to get to the next state
							}
						}
						// After SUSPENDED, only STARTED or SHUTDOWN may be posted. Anything else
						// is treated as an internal error.
						if(_nextState == OperatorStates.SHUTDOWN) {
							// Shut down while SUSPENDED.  Clean up.
							return false;
						}
						else if(_nextState == OperatorStates.STARTED) {
							// resumed from SUSPENDED
							acceptNextState();
							return true;
						}
						else
							throw new IllegalStateException("BUG: Expected to enter STARTING");
					}
					else
						throw new RuntimeException("BUG: Unknown state, " + Integer.toString(_nextState));
				} // synch
			} // shouldRun

			/**
			 * Caller must hold _nextStateMutex. Resetting to NONE is the acknowledgement, and
			 * notifyAll wakes both the Operator and this thread's own wait loop.
			 */
			private void acceptNextState() {
				assert(holdsLock(_nextStateMutex));
				_nextState = OperatorStates.NONE;
				_nextStateMutex.notifyAll();
			}

			int getNextState() {
				/*
				 * Hold mutex to appease JMM.
				 */
				synchronized (_nextStateMutex) {
					return _nextState;
				}
			}

			/**
			 * tells the Thread that a state change is upcoming, so it can act on it
			 * at the earliest opportunity.
			 */
			void postStateChange(int state) {
				synchronized (_nextStateMutex){
					// A thread already SHUTDOWN silently ignores further states. Otherwise it must
					// have accepted the previous state (NONE) before a new one may be posted.
					if (_nextState != OperatorStates.SHUTDOWN){
						if (_nextState != OperatorStates.NONE){
							throw new IllegalStateException("BUG: Thread not awaiting state");
						}
						else {
							// Any new state: STARTED, SUSPENDED or SHUTDOWN
							_nextState = state;
							_nextStateMutex.notifyAll();
						}
					}
				}
			}

			/**
			 * THis method is called by the Operator to wait until this thread acknowledges that
			 * a state change has been made, or until a timeout has expired.
			 * @throws StreamBaseException when the state change times out.
			 */
			void waitForAcceptance() throws StreamBaseException{
				synchronized (_nextStateMutex) {
					/**
					 * The thread was shutdown unintentionally.  It should have logged an error
					 * about this.
					 */
					if (_nextState == OperatorStates.SHUTDOWN && (_exited || !isAlive())) {
						// A thread that has already exited, or never started, cannot acknowledge,
						// so return at once instead of waiting out the timeout.
						interrupt();
						return;
					}

					/**
					 * state has been accepted; a posted SHUTDOWN is accepted when the thread ends
					 */
					while(_nextState != OperatorStates.NONE && !(_nextState == OperatorStates.SHUTDOWN && _exited)) {

						// A fresh task is made for each wait and interrupts the calling thread
						// after _stateChangeTimeout ms. With the default 10000, a thread that
						// never calls shouldRun fails the change after about 10 s.
						TimerTask timerTask =
							new OperatorTimerTask(Thread.currentThread());

						_timer.schedule(timerTask,
								_stateChangeTimeout);
						try {
							_nextStateMutex.wait();
						} catch (InterruptedException e) {
							// An interrupt here means the timer task fired, so it is reported as a
							// timeout.
							throw new StreamBaseException(
									"Operator " + _path +
									" timed out on state change to " +
									OperatorStates.states.get(_nextState));
						}
						// Cancel after waking so the task cannot interrupt the caller later. Each
						// pass re-arms a full timeout, so the limit counts from the last wakeup.
						timerTask.cancel();
					}
				}
			}

			void shutdown() {
				// Marks the thread SHUTDOWN and wakes it if it waits in shouldRun for a resume. It
				// is used on every thread after a state-change timeout.
				synchronized (_nextStateMutex) {
					_nextState = OperatorStates.SHUTDOWN;
					_nextStateMutex.notifyAll();
				}
			}
		} // class OperatorThread

		/**
		 * @return Whether Operator should start with enclosing application.
		 */
		public boolean getStartWithApp() {
			return _startWithApp;
		}

		/**
		 * Package-private. Read by OperatorInternal.getState and by the is* checks.
		 */
		int getState(){
			synchronized(_stateMutex){
				return _state;
			}
		}

		/**
		 * Returns the current state of this {@code Operator} as a String.
		 * 
		 * @return the current state of this {@code Operator} as a String.
		 */
		public String getStateAsString(){
			synchronized(_stateMutex){
				return OperatorStates.states.get(getState());
			}
		}


		/**
		 * Sets whether this operator should start with this enclosing application.
		 * This is the default value for all operators.
		 *
		 * @param startWithApp whether the operator should start with the application.
		 *
		 * @see Operator#shutdown()
		 */
		public void setStartWithApp(boolean startWithApp) {
			_startWithApp = startWithApp;
		}

		/**
		 * Sets the millisecond timeout value that the LocalEngine waits for a
		 * ready-acknowledgement from the operator's thread.  The default value
		 * is 10000 milliseconds.
		 * @param timeoutValue the new timeout value in milliseconds
		 */
		public void setStateChangeTimeout(int timeoutValue) {
			_stateChangeTimeout = timeoutValue;
		}

		/**
		 * Sets the state of this {@code Operator}.
		 */
		public void setState(int state){
			//protect the integer var on a condition object
			synchronized(_stateMutex){
				_state = state;
			}
		}

		/**
		 * Constructs an {@code Operator}.
		 */
		protected Operator() {
			super();
			_runnables = Collections.synchronizedSet(new HashSet<OperatorThread>());

			//Start working on the state bits
			setState(OperatorStates.NOT_YET_STARTED);
			_startWithApp=true;
			_suspendBehavior = SuspendBehaviorStates.DROPPING_TUPLES;
			_stateChangeTimeout = DEFAULT_STATE_CHANGE_TIMEOUT;
			_haveThreadsStarted = false;
		}

		/**
		 * Callers hold _stateMutex and call this before setState, so isRunning still reports the
		 * old state here. Threads are therefore interrupted only when the operator leaves STARTED,
		 * never on resume.
		 */
		private void setOperatorThreadsToState(int newstate){

			Iterator<OperatorThread> it =
				_runnables.iterator();

			while(it.hasNext()){

				OperatorThread thread = it.next();
				thread.postStateChange(newstate);

				/*
				 * Only interrupt threads of a running operator that
				 * asked to be interrupted.
				 */
				if (isRunning()) {
					if (thread.shouldInterrupt()) {
						thread.interrupt();
					}
				}
			}
		}

		/**
		 * Only the first resume starts threads. Later resumes from SUSPENDED reuse the threads
		 * already running.
		 */
		private void possiblyStartThreads(){
			if(_haveThreadsStarted){
				return;
			}

			Iterator<OperatorThread> runnablesIter = _runnables.iterator();

			while(runnablesIter.hasNext()) {
				Thread thread = runnablesIter.next();
				// Each thread starts after STARTED was already posted to it, so its first
				// shouldRun call accepts it at once.
				thread.start();
			}

			_haveThreadsStarted = true;
		}


		/**
		 * Waits for each thread in turn, each with its own timeout: with 3 threads and the
		 * default, a change can block about 30 s. On any timeout, every thread and the operator
		 * are marked SHUTDOWN and the exception is rethrown.
		 */
		private void waitForAcceptance(int newstate) throws StreamBaseException {
			Iterator<OperatorThread> runnablesIter = _runnables.iterator();
			try {
				while(runnablesIter.hasNext()) {
					OperatorThread thread = runnablesIter.next();
					thread.waitForAcceptance();
				}
				// Set again only after every thread has accepted, so the debug line reports the
				// final state.
				this.setState(newstate);
				Msg.debug("Operator {0} shifted to state {1}.", _path, this.getStateAsString());
			} catch (StreamBaseException sbe) {
				// On timeout, shutdown
				runnablesIter = _runnables.iterator();
				while(runnablesIter.hasNext()) { 
					OperatorThread thread = runnablesIter.next();
					thread.shutdown();
				}

				this.setState(OperatorStates.SHUTDOWN);
				Msg.error("Change to state {0} timed out for Operator {1}, shutting down the Operator",
						OperatorStates.states.get(newstate), _path);
				throw sbe;
			}
		}

		/**
		 * <p>
		 * Returns a human-readable name of this {@code Operator}.  By default, the name is the
		 * Java {@link Class#getName()} of the {@code Operator}.
		 * <p>
		 * <p>The display name is meant as a tool to help distinguish the operators
		 * (as opposed to them), thus each operator should have its own name.</p>
		 *
		 * @return the name of this {@code Operator}
		 *
		 * @see #setDisplayName(String)
		 */
		public final String getDisplayName() { 
			if (_displayName == null) {
				return getClass().getName();
			}
			else {
				return _displayName;
			}
		}

		/**
		 * Returns the name of this operator.  The name is the leaf,
		 * or last component, of the path of this operator, or null
		 * if no path has been set.
		 * @return name of this operator
		 */
		public String getName() {
			if(_path == null)
				return null;
			else
				return _path.getLastComponent();
		}

		/**
		 * Returns the name of the container containing this
		 * operator.  The name is the first component of the path
		 * of this operator, or null if no path has been set.
		 * @return name of the container containing this operator
		 */
		public String getContainerName() {
			if(_path == null)
				return null;
			return _path.getFirstComponent();
		}

		/**
		 * Returns the fully qualified name of this operator.  The
		 * fully qualified name is the name of this operator
		 * to which all containers containing the operator have been prepended.
		 * @return the fully qualified name of this operator
		 */
		public String getFullyQualifiedName() { 
			if(_path == null)
				return null; 
			return _path.toString();
		}
		
		/**
		 * Returns the path of this operator, or null if it has not been set.
		 */
		public Path getPath(){
			
			return _path;
			
		}

		/**
		 * <p>
		 * Sets a human-readable name of this {@code Operator}.
		 * This name should not be changed throughout the lifetime of this {@code Operator}.
		 * <p>
		 * <p>The display name is meant as a tool to help distinguish the operators
		 * (as opposed to them), thus each operator should have its own name.</p>
		 *
		 * @param dn the name to set
		 *
		 */
		public final void setDisplayName(String dn) { 
			_displayName=dn;
		}

		/**
		 * Since you are allowed to instantiate an Operator outside
		 * the context of an Application, we give you a way to tell
		 * us the ports they should have. This is optional.
		 *
		 * @param numInputPorts The number of input ports it should have.
		 * @param numOutputPorts The number of output ports it should have.
		 */
		public void setPortHints(int numInputPorts, int numOutputPorts) {
			// Negative counts are rejected; zero is allowed. These hints matter only without a
			// caretaker, because the port count getters ask the caretaker first.
			if(numInputPorts < 0)
				throw new IllegalArgumentException("The number of input ports must be >= 0");
			if(numOutputPorts < 0)
				throw new IllegalArgumentException("The number of output ports must be >= 0");
			_inputPortCount = numInputPorts;
			_outputPortCount = numOutputPorts;
		}

		/**
		 * Sets the application's session state for this {@code Operator}.
		 * The session state stays unchanged until the next call to {@code setSessionState}.
		 *
		 * @param state the state to set.  State can be any serializable {@code Object} type.
		 * 
		 * @see #getSessionState()
		 */
		protected final void setSessionState(Object state) {
			_sessionState = state;
		}

		/**
		 * Gets the application's session state for this {@code Operator}.
		 * {@code getSessionState()} will return the result of the previous call to
		 * {@code setSessionState()}, or {@code null} if you have not called {@code setSessionState()}
		 * yet. 
		 *
		 * @return the {@code Operator}'s opaque state, or {@code null} if this token is unset.
		 * 
		 * @see #setSessionState(Object)
		 */
		protected final Object getSessionState() {
			return _sessionState;
		}

		/**
		 * This method should be implemented by all Operators.
		 * <ul>
		 * <li>It is intended to typecheck the graph of which this operator is a member,
		 * where the incoming schema is already set from the application,
		 * and the shape of the output schema is determined from the incoming one.</li>
		 *
		 * <li>Do not throw an TypecheckException if you are unable to set your output schema(s) due
		 * to an unknown field or type on an incoming schema.
		 * Throw the exception only if the field or type mismatches are definitely known to be in error.</li>
		 *
		 * <li>If implementing this method, make sure to call any overridden super implementation.</li>
		 * </ul>
		 *
		 * @see #setOutputSchema(int, Schema)
		 * @see Operator#getPortCounts()
		 * @throws TypecheckException When something goes wrong in the graph being wired.
		 */
		public abstract void typecheck() throws TypecheckException;

		/**
		 * This method is intended to initialize the Operator and is called
		 * <code>once</code> after the graph being wired is fully typechecked.
		 * <p>
		 * Most operators will not have to implement this method.
		 * <p>
		 * If implementing this method, make sure to call any overridden super implementation.
		 * 
		 * @throws StreamBaseException if something goes wrong in the graph being wired.
		 */
		public void init() throws StreamBaseException {}

		/**
		 * Used to determine if an {@code Operator} is {@code NotYetStarted}
		 * 
		 * @return {@code true} if an {@code Operator} is {@code NotYetStarted}
		 *         {@code false} otherwise.
		 */
		public boolean hasNotYetStarted(){
			if(getState() == OperatorStates.NOT_YET_STARTED)
				return true;
			else
				return false;
		}


		/** 
		 * Used by an internal caller to determine if all {@code OperatorThread Threads} are shutdown.
		 */
		boolean areAllRunnableThreadsShutdown(){

			// Also true when no thread is registered at all.
			Iterator<OperatorThread> it = _runnables.iterator();

			while(it.hasNext()){
				OperatorThread thread = it.next();
				if(thread.getNextState() != OperatorStates.SHUTDOWN)
					return false;
			}

			return true;

		}

		/**
		 * Used to determine if an {@code Operator} is {@code Dropping-Tuples} 
		 * 
		 * @return {@code true} if an {@code Operator} is {@code Dropping-Tuples} 
		 *         {@code false} otherwise.
		 */
		public boolean isDroppingTuples() {
			if (_suspendBehavior == SuspendBehaviorStates.DROPPING_TUPLES)
				return true;
			else
				return false;
		}

		/**
		 * Used to determine if an {@code Operator} is {@code Processing-Tuples} 
		 * 
		 * @return {@code true} if an {@code Operator} is {@code Processing-Tuples} 
		 *         {@code false} otherwise.
		 */
		public boolean isProcessingTuples() {
			if (_suspendBehavior == SuspendBehaviorStates.PROCESSING_TUPLES)
				return true;
			else
				return false;
		}

		/**
		 * Used to determine if an {@code Operator} is {@code Running}
		 * 
		 * @return {@code true} if an {@code Operator} is {@code Running} 
		 *         {@code false} otherwise.
		 */
		public boolean isRunning() {
			if(getState() == OperatorStates.STARTED)
				return true;
			else
				return false;
		}

		/**
		 * Used to determine if an {@code Operator} is {@code Shutdown}
		 * 
		 * @return {@code true} if an {@code Operator} is {@code Shutdown} 
		 *         {@code false} otherwise.
		 */
		public boolean isShutdown(){
			if(getState() == OperatorStates.SHUTDOWN)
				return true;
			else
				return false;
		}

		/**
		 * Used to determine if an {@code Operator} is {@code Suspended}
		 * 
		 * @return {@code true} if an {@code Operator} is {@code Suspended}
		 *         {@code false} otherwise.
		 */
		public boolean isSuspended(){
			if(getState() == OperatorStates.SUSPENDED)
				return true;
			else
				return false;
		}

		/**
		 * Is the method called when a Tuple arrives at this Operator's input port.
		 * <p>
		 * The Java Operator implementer should never hold on to a Tuple object that is delivered via this
		 * method. The object is only valid within the execution context of this method
		 * 
		 * @param inputPort The input port number indicating from which input
		 *            port the tuple arrived, there can be more than one input
		 *            ports. The port number starts from 0, and increases by 1.
		 *            For example, if this Java Operator has two input ports
		 *            then they are identified with inputPort numbers 0 and 1 respectively.
		 * @param inputTuple The input tuple received on a specific input port.
		 * @throws StreamBaseException If the {@code processTuple} implementation fails.
		 */
		public abstract void processTuple(int inputPort, Tuple inputTuple) throws StreamBaseException;

		/**
		 * Is the method called before a Java Operator moves from a not yet started or suspended state
		 * to a running state.
		 * This method is called by an application and thus should return quickly.
		 * 
		 * @exception Exception If the {@code Java Operator} can not be resumed.
		 * 
		 * @see #resumed()
		 */
		public void resume() throws Exception {}

		/**
		 * Is the method called after a Java Operator is successfully resumed,
		 * implying that processTuple methods will be called again.
		 * <p>
		 * This method is called by an application and thus should return quickly.
		 * 
		 * @exception Exception If {@code resumed()} has a problem.
		 * 
		 * @see #resume()
		 */
		public void resumed() throws Exception {}


		/**
		 * This method should return {@code true} if the calling thread should continue 
		 * to run and {@code false} if the calling thread should cleanly exit.
		 * It returns {@code false} once the operator is shutting down; while the
		 * operator is suspended it blocks until the operator is resumed or shut down.
		 *
		 * <p><note>
		 * Note: If the thread is sitting in an blocking I/O invocation, it will
		 * not received any notice of state change.
		 * It is the responsibility of the implementer to ensure that at anytime, the
		 * Thread will fall within {@code shouldRun()} (maybe the entire body of the 
		 * Thread).</note></p>
		 * 
		 * @throws UnsupportedOperationException if not called from an operator thread.
		 * @see #resume()
		 * @see #suspend()
		 */
		public final boolean shouldRun() {

			Thread cur = Thread.currentThread();

			/*
			 * if the current thread is not an
			 * instance of {@code OperatorThread}
			 * then this method should not be called.
			 */
			if(!(cur instanceof OperatorThread)) {
				throw new UnsupportedOperationException("Can only be called from an operator thread");
			}

			OperatorThread operatorThread = (OperatorThread) cur;

			return operatorThread.shouldRun();

		}


		/**
		 * This method is called when an operator is shutting down.
		 * The Java Operator implementer should perform any cleanup work such as closing connections and
		 * releasing resources opened in init().
		 * <p>
		 * If implementing this method, make sure to call any overridden super implementation.
		 */
		public void shutdown() {}

		/**
		 * Called after a Java Operator has been shutdown and its threads have accepted the shutdown.
		 * Implementers may want to override this method to do any further cleanup operations.
		 */
		public void postShutdown() {}


		/**
		 * This is just a wrapper for shutdown method.  It calls {@link #shutdown()},
		 * moves the operator and its threads to the shutdown state and then calls
		 * {@link #postShutdown()}.  This method should <em>NOT</em> be 
		 * called directly by user code.
		 */
		public void shutdownImpl() {
			// A second call on a SHUTDOWN operator does nothing. An exception from shutdown() is
			// only logged, so the threads still get SHUTDOWN and postShutdown still runs.
			if (!isShutdown()) {
				try { shutdown(); }
				catch (RuntimeException re) { logError(re); }
				// Posting and setting the state under one lock keeps isRunning true while the
				// threads are posted, so threads that asked for it are interrupted.
				synchronized(_stateMutex){
					setOperatorThreadsToState(OperatorStates.SHUTDOWN);
					setState(OperatorStates.SHUTDOWN);
				}
				// A timeout here is only logged, and postShutdown runs anyway.
				try { waitForAcceptance(OperatorStates.SHUTDOWN); }
				catch (StreamBaseException sbe) { logError(sbe); }
				try { postShutdown(); }
				catch (RuntimeException re) { logError(re); }
			}
		}

		/**
		 * Is the method called when a Java Operator is to move itself from a running state
		 * to a suspended state, implying that processTuple methods will no longer be called.
		 * <p>
		 * This method is called by an application and thus should return quickly.
		 * 
		 * @exception Exception If {@code suspend()} has a problem.
		 * @see #suspended()
		 */
		public void suspend() throws Exception {}

		/**
		 * Set the suspend behavior of the operator.  Invalid values are reported
		 * and leave the behavior unchanged.
		 * @param suspendBehavior One of {@link Operator.SuspendBehaviorStates}
		 */
		public void setSuspendBehavior(int suspendBehavior){
			// Only 1 and 2 are accepted. The error message names the unchanged behavior through
			// suspendBehaviorAsStrings.
			if (suspendBehavior == SuspendBehaviorStates.DROPPING_TUPLES ||
					suspendBehavior == SuspendBehaviorStates.PROCESSING_TUPLES){
				_suspendBehavior = suspendBehavior;
			}else{
				Msg.error("Bad value {0} for suspend behavior, behavior is still {1}.",
						Integer.toString(suspendBehavior), suspendBehaviorAsStrings[_suspendBehavior - 1]);
			}
		}

		/**
		 * Is the method called after a Java Operator is successfully suspended,
		 * implying that processTuple methods will no longer be called.
		 * <p>
		 * This method is called by an application and thus should return quickly.
		 * 
		 * @see #suspend()
		 */
		public void suspended() throws Exception {}

		/*
		 * This is wrapper for the suspend method.  All calls to suspend an
		 * LOP should be routed through the method because the method handles
		 * key state and synchronization issues.
		 */
		public final void suspendImpl(boolean throwOnInvalidState) throws Exception {

			Msg.debug("Suspend called on Operator {0} while in state {1}.", _path, this.getStateAsString());

			// Only a STARTED operator can be suspended. The user's suspend() runs before any
			// thread sees SUSPENDED, so if it throws, the operator stays running.
			if (isRunning()){
				suspend();
				synchronized(_stateMutex){
					setOperatorThreadsToState(OperatorStates.SUSPENDED);
					setState(OperatorStates.SUSPENDED);
				}
				// On a timeout this throws after the operator has already been moved to SHUTDOWN,
				// and suspended() is skipped.
				this.waitForAcceptance(OperatorStates.SUSPENDED);
				suspended();
			}
			else{

				/*
				 * Only a running operator can be suspended; the invalid
				 * state is reported, and thrown only if asked for.
				 */
				String diagnostic = Msg.format("Operator {0} cannot suspend, currently in state {1}.", _path,
						this.getStateAsString());
				Msg.debug(diagnostic);

				if(throwOnInvalidState)
					throw new StreamBaseException(diagnostic);
			}
		}

		/**
		 * Returns the parameterizable object for this Java Operator. Will
		 * return a reference to this object if it is subclassed by implementer
		 * 
		 * @return the {@link Parameterizable} object for this Java Operator
		 */
		public Parameterizable getParameters() {
			// Resolved lazily: an operator implementing Parameterizable is its own parameters
			// unless setParameters supplied another object. If neither holds, an Error is thrown
			// rather than an exception.
			if(_params == null){
				if(this instanceof Parameterizable)
					_params = (Parameterizable)this;
				else
					throw new Error("Java Operator " +  getClass().getName() +
					" has no Parameterizable Object." +
					" Either implement Parameterizable or call setParameters");

			}
			return _params;
		}

		/**
		 * Sets the parameterizable object for this Java Operator
		 * <p>
		 * One way to create a Parameterizable object is to implement the Parameterizable interface.
		 *   You can then obtain a reference to the parameterizable object by invoking {@code getParameters()}.
		 * 
		 * @param params The Parameterizable object 
		 */
		public void setParameters(Parameterizable params){
			_params = params;
		}

		/**
		 * This method will return an unmodifiableCollection view of the
		 * threads registered with this {@code Operator}.
		 * 
		 * @return an unmodifiableCollection view of the threads registered with this {@code Operator}.
		 */
		public final Collection<OperatorThread> getRegisteredThreads() {
			// A live read-only view of the set, not a copy.
			return Collections.unmodifiableCollection(_runnables);

		}

		protected void setReuseTuple(boolean reuse) {
			_reuseTuple = reuse;
		}
		
		/** 
		 * Returns the contents of the resource file with the given path
		 * packaged in the application or module (.sca or .sbapp) file.
		 * This is used only in the context of application-mode Java Operators.
		 * @param path the path to the requested resource file within the application
		 * or module.  The path can be just the file name if it is located
		 * in the root of the application or module.
		 * @return an InputStream that can be used to read the resource file contents
		 * @exception ResourceNotFoundException if the resource cannot be located
		 * @exception StreamBaseException if the resource cannot be read
		 */
		public InputStream getResourceContents(String path)
		throws ResourceNotFoundException, StreamBaseException
		{
			// Without a caretaker, no resource can be found.
			if(_caretaker != null)
				return _caretaker.getResourceContents(path);
			throw new ResourceNotFoundException(path);
		}

		/**
		 * Returns a connection from the server's JDBC data source of the given name, as the
		 * server's configuration defines it.
		 * @param dataSourceName the name of the data source
		 * @return a connection to the data source's database
		 * @exception StreamBaseException if there is no such data source or it cannot connect
		 */
		public java.sql.Connection getDataSourceConnection(String dataSourceName) throws StreamBaseException
		{
			if(_caretaker != null)
				return _caretaker.getDataSourceConnection(dataSourceName);
			throw new StreamBaseException("There are no JDBC data sources outside a running server");
		}

		/**
		 * <p> Adds a {@code Runnable} for the {@code Operator} to start, stop, and run 
		 * in a thread.  The Runnable object provides the thread's implementation of what work will be 
		 * done by the user-supplied {@code Operator}.</p> 
		 * 
		 * <p>The {@code Runnable}'s {@code run} method <em>MUST</em> respect
		 * {@link Operator#shouldRun()}.</p>
		 * 
		 * @param operatorRunnable This is the runnable that will be used as an 
		 *            embeddable Java Operator.
		 * @param shouldInterrupt whether the thread is interrupted when a state change
		 *            is posted while the operator is running.
		 *            
		 * @throws StreamBaseException If the operator is not in the NOT_YET_STARTED state.
		 */
		public final void registerRunnable(Runnable operatorRunnable, boolean shouldInterrupt) throws StreamBaseException
		{
			// Threads are only created here. possiblyStartThreads starts them on the first resume.
			if ( hasNotYetStarted() )
				_runnables.add(new OperatorThread(operatorRunnable, shouldInterrupt));
			else
				throw new StreamBaseException("Too late to register a new thread.");
		}

		/**
		 * As {@link #registerRunnable(Runnable, boolean)}, the thread named threadName (null keeps the
		 * default name); in a server it is registered under that name while it runs, so its time shows in
		 * the server's thread statistics.
		 * @throws StreamBaseException If the operator is not in the NOT_YET_STARTED state.
		 */
		public final void registerRunnable(String threadName, Runnable operatorRunnable, boolean shouldInterrupt)
		throws StreamBaseException
		{
			registerRunnable(threadName, operatorRunnable, shouldInterrupt, true);
		}

		/**
		 * As {@link #registerRunnable(String, Runnable, boolean)}; registerWithServer false leaves the
		 * thread out of the server's thread statistics.
		 * @throws StreamBaseException If the operator is not in the NOT_YET_STARTED state.
		 */
		public final void registerRunnable(String threadName, Runnable operatorRunnable, boolean shouldInterrupt,
				boolean registerWithServer)
		throws StreamBaseException
		{
			if ( hasNotYetStarted() ) {
				OperatorThread thread = new OperatorThread(operatorRunnable, shouldInterrupt);
				if (threadName != null)
					thread.setName(threadName);
				thread._registerWithServer = registerWithServer;
				_runnables.add(thread);
			}
			else
				throw new StreamBaseException("Too late to register a new thread.");
		}

		/**
		 * <p> Adds a {@code Runnable} for the {@code Operator} to start, stop, and run 
		 * in a thread.  The Runnable object provides the thread's implementation of what work will be 
		 * done by the user-supplied {@code Operator}.</p> 
		 * 
		 * <p>The {@code Runnable}'s {@code run} method <em>MUST</em> respect
		 * {@link Operator#shouldRun()}.</p>
		 * 
		 * @param operatorRunnable This is the runnable that will be used as an 
		 *            embeddable Java Operator. 
		 *            
		 * @throws StreamBaseException If the operator is not in the NOT_YET_STARTED state.
		 */
		public final void registerRunnable(Runnable operatorRunnable) throws StreamBaseException
		{
			// Same as the other overload, with interruption on state changes turned on.
			if ( hasNotYetStarted() )
				_runnables.add(new OperatorThread(operatorRunnable, true));
			else
				throw new StreamBaseException("Too late to register a new thread.");
		}


		/**
		 * This method should only be called by the implementer if they wish
		 * to enforce a PortCount (not recommended).
		 * <p>In the case where the count is different, the count is updated and
		 * a {@code PortMismatchException} is thrown.
		 * 
		 * @param numPorts the port count that is desired
		 * @throws PortMismatchException if there is a difference.
		 */
		protected void requireInputPortCount(int numPorts) throws PortMismatchException {
			// When a caretaker is present it owns the count; otherwise the local stub count is
			// used. Either way the count is set to numPorts before the exception is thrown: with 2
			// existing and 3 required, the count becomes 3 and the message reports "was 2 now 3".
			int oldPorts;
			if (_caretaker != null) { //runtime mode
				oldPorts = _caretaker.getInputPortCount();
				if (oldPorts != numPorts){
					_caretaker.setInputPortCount(numPorts);
					
				}
			}
			else { //stub mode
				oldPorts = _inputPortCount;
				_inputPortCount = numPorts;
			}
			if ( oldPorts != numPorts ) 
				throw new PortMismatchException(this, this.getName(),
						PortMismatchException.TYPE_INPUT,oldPorts, numPorts);
		}


		/**
		 * This method can be overridden so that an Operator can supply its numbers of input and output ports.
		 * <p>
		 * A null is returned if the implementer has not supplied a getPortCounts.
		 *
		 * @return a structure of the port counts for the implementer node.
		 * @throws TypecheckException if the implementer's values are invalid.
		 */
		public PortCounts getPortCounts() throws TypecheckException {
			return null;
		}

		/*
		 * This is wrapper for the engine-specific implementation of resume.  As
		 * in the shutdownImpl and suspendImpl methods, all calls to resume an
		 * LOP should be routed through the method because the method handles
		 * key state and synchronization issues.
		 */
		public final void resumeImpl(boolean throwOnInvalidState) throws Exception {
			Msg.debug("Resume called on Operator {0} while in state {1}.", _path, this.getStateAsString());

			/*
			 * Only an operator that has not yet started or is suspended
			 * can be resumed.
			 */
			if (!hasNotYetStarted() && !isSuspended()){
				String diagnostic = Msg.format("Operator {0} cannot resume, currently in state {1}.", _path,
						this.getStateAsString());
				Msg.debug(diagnostic);
				if ( throwOnInvalidState )
					throw new StreamBaseException(diagnostic);
			}
			else {
				// The user's resume() runs before any thread sees STARTED. If it throws, neither
				// the state nor the threads change.
				resume();

				//protect state variable inside condition
				synchronized(_stateMutex){
					setOperatorThreadsToState(OperatorStates.STARTED);
					setState(OperatorStates.STARTED);
					// Threads start under _stateMutex after STARTED is posted, so their first
					// shouldRun call accepts it.
					possiblyStartThreads();
				}

				/*
				 * We must wait for threads to accept the new state.  If they don't,
				 * then there must be something wrong with the implementer's code.
				 */
				this.waitForAcceptance(OperatorStates.STARTED);

				// Reached only if every thread accepted STARTED within its timeout.
				resumed();
			}

		}

		/**
		 * Returns the number of input ports for this {@code Operator}.
		 * 
		 * @return number of input ports to this {@code Operator}.
		 * 
		 * @see #getOutputPortCount()
		 */
		public final int getInputPortCount() { 
			if(_caretaker != null)
				return _caretaker.getInputPortCount();
			return _inputPortCount;
		}

		/**
		 * Returns the number of output ports for this {@code Operator}.
		 * 
		 * @return number of output ports for this {@code Operator}.
		 * 
		 * @see #getInputPortCount()
		 */
		public final int getOutputPortCount() {
			return _caretaker != null ? _caretaker.getOutputPortCount() : _outputPortCount;
		}


		/**
		 * Sends a tuple to the specified output port. 
		 * <p>
		 * Use this method to emit tuples from an Operator.  Each tuple emitted on a given port
		 * must correspond to the schema for that port.
		 * 
		 * @param outputPort An integer for a specific output port.
		 * @param tuple The Tuple to queue
		 * @throws StreamBaseException If the {@code sendOutput} implementation throws an exception
		 *             (for example, the tuple is sent on an invalid output port, or
		 *             if the tuple does not match the schema for the output port)
		 */
		public void sendOutput(int outputPort, Tuple tuple) throws StreamBaseException {
			// With no caretaker, the tuple is discarded without error.
			if(_caretaker != null){
				_caretaker.sendOutput(outputPort, tuple);
			}
		}

		/**
		 * Sends the tuples expressed by the {@code List} to the specified output port.
		 * <p>
		 * Use this method to emit multiple tuples from an Operator. Each tuple
		 * emitted on a given port must correspond to the schema for that port.
		 * 
		 * @param outputPort An integer for a specific output port.
		 * @param aList The list of Tuple objects to queue
		 * @throws StreamBaseException If the {@code sendOutput} implementation throws an exception
		 *             (for example, the tuple is sent on an invalid output port, or
		 *             if the tuple does not match the schema for the output port)
		 */
		public void sendOutput(int outputPort, List<Tuple> aList) throws StreamBaseException {
			if(_caretaker != null){
				// Tuples are sent one at a time in list order. An exception stops the rest of the
				// list from being sent.
				Iterator<Tuple> iter = aList.iterator();
				while (iter.hasNext()){
					Tuple toSend = iter.next();
					_caretaker.sendOutput(outputPort, toSend);
				}
			}
		}


		/** 
		 * Returns the input Schema for a given portNumber.
		 * 
		 * @param portNumber The input port number.
		 * @return the input schema for the given <code>portNumber</code> input port.
		 *         The value can be null if no schema has been defined for
		 *         that input port.
		 * 
		 * @see #getOutputSchema(int)
		 * @see #setOutputSchema(int, Schema)
		 */
		public final Schema getInputSchema(int portNumber){
			if(_caretaker != null)
				return _caretaker.getInputSchema(portNumber);
			else
				return null;
		}

		/**
		 * Returns the output Schema for a given portNumber.
		 * 
		 * @param portNumber The output port number.
		 * @return the output schema for the given <code>portNumber</code> output port.
		 *         The value can be null if no schema has been defined for
		 *         that output port.
		 * 
		 * @see #getInputSchema(int)
		 * @see #setOutputSchema(int, Schema)
		 */
		public final Schema getOutputSchema(int portNumber){
			if(_caretaker != null)
				return _caretaker.getOutputSchema(portNumber);
			else
				return _localOutputSchemas.get(portNumber);
		}

		/** This method sets the output schema for the output port denoted 
		 * by portNumber to the specified schema.
		 * 
		 * @param portNumber The output port number.
		 * @param schema The output schema.
		 * @return the schema the port has now: the one the server keeps for it (use it for output tuples),
		 *         or the given one outside a server
		 * @throws TypecheckException when the schema is null or has no fields
		 *
		 * @see #getInputSchema(int)
		 * @see #getOutputSchema(int)
		 */
		public final Schema setOutputSchema(int portNumber, Schema schema) throws TypecheckException {
			// The message numbers ports from 1, so port 0 is reported as "Output port 1". Without
			// a caretaker the count is widened (setting port 4 when the count is 2 raises it to 5)
			// and the schema is kept for the output schema getters.
			if(schema == null || schema.getFieldCount() == 0)
				throw new TypecheckException(Msg.format("Output port {0} cannot have a null or empty schema",
						portNumber+1));
			else if(_caretaker != null)
				return _caretaker.setOutputSchema(portNumber, schema);
			else{
				/*
				 * Without a caretaker, keep the output port
				 * count large enough to cover this port.
				 */
				_outputPortCount = (portNumber + 1) > _outputPortCount ? 
						(portNumber + 1) : _outputPortCount;
				_localOutputSchemas.put(portNumber, schema);
				return schema;
			}
		}


		/**
		 * Used to establish a fully qualified name on the {@code Operator}.
		 * Once this name has been set to non-null, it can not be set to some
		 * other value or nulled out.
		 * @param path The fully qualified path.
		 * @throws StreamBaseException Indicates that the name has already been set.
		 * @see Path
		 */
		public final void setPath(Path path) throws StreamBaseException{
			// Can be set only once. Setting it again, even to the same path, throws.
			if(_path != null)
				throw new StreamBaseException("Name for an Operator should be set just once, already has value " + _path);
			else
				_path = path;
		}

		/**
		 * Only the first error over the operator's lifetime sleeps, because the flag is never
		 * reset. The sleep happens while holding anyErrorsMutex, so errors raised at the same
		 * moment on other threads wait for it too.
		 */
		private void errorDelayXXX(){
			synchronized (anyErrorsMutex) {
			if (!anyErrors) {
				// This is a Big Hack to make sure prior queued output tuples
				// have a chance to be flushed to the log file before
				// error messages start to appear.  It's quite fragile as
				// it depends greatly on timing.  A better solution would be
				// to cause the log output queue to be flushed, but that
				// functionality doesn't exist yet.
				Util.sleep(HACK_ERROR_SLEEP_MS);
			}
			anyErrors = true;
			}
		}

		/** 
		 * Returns a Logger for component-specific messages that Java Operator developers
		 * can use to inform users of conditions that arise during execution of
		 * the Operator.
		 * <p>
		 * For example, {@code getLogger().error("An unexpected error occurred");}
		 * 
		 * @return {@link Logger}
		 */
		private final Logger logger = LoggerFactory.getLogger(getClass());
		protected Logger getLogger() {
			// The logger is named for the runtime subclass through getClass(), not for Operator.
			return logger;
		}
		

		/** 
		 * Log an error message.  Rather than report to stderr, this is used
		 * to cause a LocalEngine "fixable_error".
		 * @param error the error message to be reported
		 */
		protected void logError(String error)
		{
			errorDelayXXX();
			// A caretaker must be set before this is called.
			_caretaker.emitError(false, error);
		}

		/** 
		 * Log an error message.  Rather than report to stderr, this is used
		 * to cause a LocalEngine "fixable_error".
		 * @param ex the Exception to be reported
		 */
		protected void logError(Exception ex)
		{
			// -1 and null mean that no port and no tuple are involved.
			logError(ex, -1, null);
		}

		/** 
		 * Log an error message.  Rather than report to stderr, this is used
		 * to cause a LocalEngine "fixable_error".
		 * @param ex the Exception to be reported
		 * @param inputPort the number of the input port in question, or -1
		 * @param tuple the Tuple in question, or null
		 */
		protected void logError(Exception ex, int inputPort, Tuple tuple)
		{
			errorDelayXXX();
			_caretaker.emitError(false, ex, inputPort, tuple);
		}

		/** 
		 * Log an error message.  Rather than report to stderr, this is used
		 * to cause a LocalEngine "fatal_error".
		 * @param error the error message to be reported
		 */
		protected void fatalError(String error)
		{
			errorDelayXXX();
			_caretaker.emitError(true, error);
		}

		/** 
		 * Log an error message.  Rather than report to stderr, this is used
		 * to cause a LocalEngine "fatal_error".
		 * @param thrown the Throwable to be reported
		 */
		protected void fatalError(Throwable thrown)
		{
			fatalError(thrown,-1,null);
		}

		/** 
		 * Log an error message.  Rather than report to stderr, this is used
		 * to cause a LocalEngine "fatal_error".
		 * @param thrown the Throwable to be reported
		 * @param inputPort the number of the input port in question, or -1
		 * @param tuple the Tuple in question, or null
		 */
		protected void fatalError(Throwable thrown, int inputPort, Tuple tuple)
		{
			errorDelayXXX();
			_caretaker.emitError(true, thrown, inputPort, tuple);
		}

		/**
		 * Sets a short name of this {@code Operator}, shown where there is little room.
		 * @param name the short name
		 */
		public final void setShortDisplayName(String name) {
			_shortDisplayName = name;
		}

		/**
		 * @return the short name of this {@code Operator}; its display name if none was set
		 */
		public final String getShortDisplayName() {
			return _shortDisplayName != null ? _shortDisplayName : getDisplayName();
		}

		/**
		 * Sets a description of what this {@code Operator} does.
		 * @param description the description
		 */
		public final void setDisplayDescription(String description) {
			_displayDescription = description;
		}

		/**
		 * Sets where in the application this operator is defined; typecheck errors refer to it.
		 */
		public void setLocation(LocatedItem location) {
			_location = location == null ? null : location.getLocation();
		}

		/**
		 * @return where in the application this operator is defined, or null if not known
		 */
		@Override
		public Location getLocation() {
			return _location;
		}

		/**
		 * @return the state change timeout in milliseconds
		 * @see #setStateChangeTimeout(int)
		 */
		public int getStateChangeTimeout() {
			return _stateChangeTimeout;
		}

		/**
		 * Returns whether this operator passes on the tuples it receives as they are. The server asks after
		 * {@link #init()}.
		 */
		public boolean isPassthruOperator() {
			return false;
		}

		/**
		 * Returns whether this operator runs in a parallel region (thread) of its own when the
		 * application does not say otherwise. Operators that do their work best apart from the
		 * rest of the application override this to return true.
		 */
		public boolean isConcurrentByDefault() {
			return false;
		}

		/**
		 * Returns whether this operator takes an adapter configuration file of its own. False unless
		 * the operator overrides it.
		 */
		public boolean shouldEnableConfigFile() {
			return false;
		}

		/**
		 * @return how capture fields appear in the schemas and tuples of this operator
		 */
		public CaptureTransformStrategy getCaptureStrategy() {
			return _captureStrategy;
		}

		/**
		 * Sets how capture fields appear in the schemas and tuples of this operator; call it in typecheck.
		 * The default is {@link CaptureTransformStrategy#FLATTEN}.
		 */
		public void setCaptureStrategy(CaptureTransformStrategy strategy) {
			_captureStrategy = strategy;
		}

		/**
		 * Returns the schemas this operator proposes for its input ports, for tools that build an application around
		 * it. By default these are the ones of {@link #getProposedInputSchemas()}.
		 * @param mainName name to base the schema names on
		 */
		public Schema[] getProposedInputSchemas(String mainName) {
			return getProposedInputSchemas();
		}

		/**
		 * @return the schemas this operator proposes for its input ports; none by default
		 */
		public Schema[] getProposedInputSchemas() {
			return new Schema[0];
		}

		/**
		 * @param mainName name to base the schema names on
		 * @return the schemas this operator proposes for its output ports; none by default
		 */
		public Schema[] getProposedOutputSchemas(String mainName) {
			return new Schema[0];
		}

		/**
		 * @return the input ports whose tuples this operator takes asynchronously; none by default
		 */
		public int[] getAsyncInputPorts() {
			return new int[0];
		}

		/**
		 * @return the number of tuples this operator holds (queued or buffered); 0 for an operator that holds none
		 */
		public int size() {
			return 0;
		}

		/**
		 * Called when a remote node becomes active in the cluster.
		 * @param remoteNodeName name of the node
		 */
		public void remoteNodeActive(String remoteNodeName) {
			Msg.debug("Operator {0}: remote node {1} active", _path, remoteNodeName);
		}

		/**
		 * Called when a remote node becomes unavailable.
		 * @param remoteNodeName name of the node
		 */
		public void remoteNodeUnavailable(String remoteNodeName) {
			Msg.debug("Operator {0}: remote node {1} unavailable", _path, remoteNodeName);
		}

		/**
		 * Called when the availability zone loses its quorum.
		 */
		public void remoteQuorumLost(String availabilityZoneName, String reason) {
			Msg.debug("Operator {0}: quorum lost in availability zone {1}: {2}", _path, availabilityZoneName, reason);
		}

		/**
		 * Called when a data distribution partition becomes active on this node.
		 */
		public void partitionActive(String name) {
			Msg.debug("Operator {0}: partition {1} active", _path, name);
		}

		/**
		 * Called when a data distribution partition stops being active on this node.
		 */
		public void partitionNotActive(String name) {
			Msg.debug("Operator {0}: partition {1} not active", _path, name);
		}

		/**
		 * @return whether this operator runs in a server (not in a design tool)
		 */
		public boolean isRuntime() {
			return _caretaker != null && _caretaker.isRuntime();
		}

		/**
		 * @return the server this operator runs in, or null outside a server
		 */
		public RuntimeEnvironment getRuntimeEnvironment() {
			return _caretaker != null ? _caretaker.getRuntimeEnvironment() : null;
		}

		/**
		 * @return read access to the server configuration, or null outside a server
		 */
		public ConfigurationAccessor getOperatorConfigurationAccessor() {
			return _caretaker != null ? _caretaker.getOperatorConfigurationAccessor() : null;
		}

		/**
		 * @return the lock of the module this operator runs in
		 */
		public Lock getLock() {
			return _caretaker != null ? _caretaker.getLock() : null;
		}

		/**
		 * Returns the resource file with the given path packaged with the application.
		 * @exception ResourceNotFoundException if the resource cannot be located
		 * @exception StreamBaseException if the resource cannot be read
		 * @see #getResourceContents(String)
		 */
		public File getResourceFile(String path)
		throws ResourceNotFoundException, StreamBaseException
		{
			if(_caretaker != null)
				return _caretaker.getResourceFile(path);
			throw new ResourceNotFoundException(path);
		}

		/**
		 * Returns the directory where this operator reads and keeps its files: a directory named after the
		 * operator's fully qualified name in the server's working directory, created if missing.
		 * @throws IOException if the directory cannot be created
		 */
		public java.nio.file.Path getDataDirectory() throws IOException {
			String name = getFullyQualifiedName() != null ? getFullyQualifiedName() : getClass().getName();
			return Files.createDirectories(Paths.get(name).toAbsolutePath());
		}

		/**
		 * Returns the input schema of the port as typechecked; at run time that of {@link #getRuntimeInputSchema(int)}
		 * may differ (for example in how capture fields appear).
		 */
		public final Schema getTypecheckInputSchema(int portNumber) {
			return _caretaker != null ? _caretaker.getTypecheckInputSchema(portNumber) : null;
		}

		/**
		 * @return the output schema of the port as typechecked
		 */
		public final Schema getTypecheckOutputSchema(int portNumber) {
			return _caretaker != null ? _caretaker.getTypecheckOutputSchema(portNumber) : _localOutputSchemas.get(portNumber);
		}

		/**
		 * @return the schema of the tuples the port receives at run time
		 */
		public final Schema getRuntimeInputSchema(int portNumber) {
			return _caretaker != null ? _caretaker.getRuntimeInputSchema(portNumber) : null;
		}

		/**
		 * @return the schema of the tuples to send on the port at run time; create output tuples with it
		 */
		public final Schema getRuntimeOutputSchema(int portNumber) {
			return _caretaker != null ? _caretaker.getRuntimeOutputSchema(portNumber) : _localOutputSchemas.get(portNumber);
		}

		/**
		 * Evaluates the expression over the fields of the tuple, in the server's expression language.
		 * @return the value as a string, or null for a null value
		 * @throws StreamBaseException outside a server, or if the expression does not typecheck or fails
		 */
		public String evaluate(String expression, Tuple tuple) throws StreamBaseException {
			if(_caretaker == null)
				throw new StreamBaseException(Msg.format("Operator {0}: expressions can only be evaluated in a server", getName()));
			return _caretaker.eval(expression, tuple);
		}

		/**
		 * Returns the transformer between tuples of the schema, which has capture fields, and tuples of its
		 * expanded schema, in which the captured fields stand in place.
		 * @throws StreamBaseException outside a server, or if the server cannot make one for the schema
		 */
		public TupleCaptureTransformer getTupleCaptureTransformer(Schema schema) throws StreamBaseException {
			if(_caretaker == null)
				throw new StreamBaseException(Msg.format("Operator {0}: capture fields can only be transformed in a server", getName()));
			return _caretaker.getTupleCaptureTransformer(schema);
		}

		/**
		 * Sends a tuple to the output port and returns at once; errors downstream are not passed back.
		 * Without a caretaker the tuple is discarded.
		 */
		public void sendOutputAsync(int outputPort, Tuple tuple) throws StreamBaseException {
			if(_caretaker != null){
				_caretaker.sendOutputAsync(outputPort, tuple);
			}
		}

		/**
		 * List form of {@link #sendOutputAsync(int, Tuple)}.
		 */
		public void sendOutputAsync(int outputPort, List<Tuple> tuples) throws StreamBaseException {
			if(_caretaker != null){
				_caretaker.sendOutputAsync(outputPort, tuples);
			}
		}

		/**
		 * Reports a non-fatal error on the error port of this operator.
		 * @param message the error message
		 */
		public void sendErrorOutput(String message) {
			_caretaker.emitError(false, message);
		}

		/**
		 * Reports a non-fatal error on the error port of this operator.
		 * @param thrown the cause
		 */
		public void sendErrorOutput(Throwable thrown) {
			sendErrorOutput(thrown, -1, null);
		}

		/**
		 * Reports a non-fatal error on the error port of this operator.
		 * @param thrown the cause
		 * @param inputPort the number of the input port in question, or -1
		 * @param tuple the Tuple in question, or null
		 */
		public void sendErrorOutput(Throwable thrown, int inputPort, Tuple tuple) {
			_caretaker.emitError(false, thrown, inputPort, tuple);
		}

		/* package */ void setCaretaker(OperatorCaretaker caretaker){
			// Package-private; OperatorInternal.setCaretaker is the route in from other packages.
			// Setting null returns the operator to the local stub port counts.
			_caretaker = caretaker;

		}
		
		/**
		 * Returns whether this Java Operator reuses tuple objects when it sends them to
		 * other operators.
		 *
		 * @return whether this operator reuses Tuple objects
		 */
		public boolean getReuseTuple() {
			return _reuseTuple;
		}

	};
