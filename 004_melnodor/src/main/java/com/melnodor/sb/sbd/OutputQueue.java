package com.melnodor.sb.sbd;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.filtersub.FSPredicate;
import com.melnodor.sb.runtime.filtersub.FSPredicateManager;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class manages a queue of tuples for a published stream.
 * 
 * A flusher wakes up on a regular basis to flush any buffered tuples to
 * subscribers.
 * 
 * Subscriptions may be filtered (with a predicate) or unfiltered.
 */
public class OutputQueue {

	protected final StreamInfo info;

	public class Subscription implements Serializable {

		public static final int STREAM_NAME = 0;

		public static final int LOGICAL_NAME = 1;

		private final Path path;

		private final Path logicalPath;

		private final FSPredicate predicate;

		private final ByteString connectionId;

		private final TupleQueue queue;

		private final boolean hasFlusher;

		private final StreamProperties props;

		private final Container container;

		private TupleQueueEvent currentBufferInfo;

		private final AtomicBoolean closed;

		Subscription(Container container, Path path, Path logicalPath,
				StreamProperties props, FSPredicate predicate,
				boolean hasFlusher, TupleQueue queue, ByteString connection_id) {
			this.closed = new AtomicBoolean(false);
			this.container = container;
			this.path = path;
			this.logicalPath = logicalPath;
			this.props = props;
			this.predicate = predicate;
			this.hasFlusher = hasFlusher;
			this.connectionId = connection_id;
			this.queue = queue;
		}

		public ByteString getConnectionId() {
			return this.connectionId;
		}

		public Path getPath() {
			return this.path;
		}

		public Path getLogicalPath() {
			return this.logicalPath;
		}

		public Schema getSchema() {
			// The schema comes from the queue's stream, not from this subscription's props.
			return info.getProps().getSchema();
		}

		public StreamProperties getStreamProperties() {
			return this.props;
		}

		public String getExpression() {
			return predicate == null ? "" : predicate.getExpression();
		}

		public FSPredicate getPredicate() {
			return this.predicate;
		}

		public Container getContainer() {
			return this.container;
		}

		public void resubscribe(String newExpression)
				throws StreamBaseException {

			// Whether a subscription is filtered is fixed for its lifetime. An empty expression on
			// an unfiltered subscription changes nothing.
			if (predicate != null && Util.isEmpty(newExpression))
				throw new IllegalArgumentException(
						"Can't change a filtered subscription into an unfiltered subscription");
			if (predicate == null && !Util.isEmpty(newExpression))
				throw new IllegalArgumentException(
						"Can't change an unfiltered subscription into a filtered subscription");
			if (predicate == null && Util.isEmpty(newExpression))
				;
			else
				predicate.alter(newExpression);
		}

		public void enqueue(int size) {
			assertLock();
			if (queue.isClosed())
				return;
			
			// Zero or negative sizes add nothing and create no event.
			if (size <= 0)
				return;

			// One event per subscription per buffer, created on the first entry.
			// flushSubscriptions swaps the buffer after flushing, so the event never spans two
			// buffers.
			if (currentBufferInfo == null)
				currentBufferInfo = currentBuffer.newEvent(this);

			currentBufferInfo.addEntry(size);

			// Without a flusher nothing else would send this event, so it goes out on every
			// enqueue. hasFlusher is fixed when the subscription is created and does not follow
			// later flusher starts or stops.
			if (!hasFlusher) {
				flush();
			}

		}

		/**
		 * Flushes out the current buffer info, either because one is ready to
		 * be sent out, or as a result of the flusher flushing out remaining
		 * events.
		 * 
		 * Can only be called when synchronized on the lock object.
		 */
		boolean flush() {
			assertLock();
			// The event is cleared only once it has been pushed. If the queue closed during a
			// retry, it stays pending.
			if (currentBufferInfo != null && currentBufferInfo.bufferSize() > 0) {
				if (addEvent(currentBufferInfo)) {
					currentBufferInfo = null;
					return true;
				} else
					return false;
			}
			return false;
		}

		/**
		 * Flushes while holding the lock, so no other processing on this
		 * queue is in progress.
		 * 
		 * @return true if an event was flushed
		 */
		boolean externalFlush() {
			synchronized (getLock()) {
				return flush();
			}
		}

		public void close() {
			if (!closed.getAndSet(true)) {
				if (predicate != null) {
					predicate.delete();
				}
				unsubscribe(connectionId, logicalPath);
			}
		}
		
		/**
		 * Matching uses the connection and the logical path, not the physical stream path.
		 */
		boolean sameSubscription(ByteString connection_id, Path logicalPath) {
			return connection_id.equals(getConnectionId())
					&& logicalPath.equals(getLogicalPath());
		}

		/**
		 * Adds an event to be processed by the server. Retries on
		 * interruption unless the queue has been closed.
		 */
		private boolean addEvent(TupleQueueEvent tp) {
			tp.dumpEvent("enqueue");
			for (;;) {
				// The retry swallows interrupts. Only a closed queue ends it without pushing.
				try {
					queue.push(tp);
					return true;
				} catch (InterruptedException e) {
					Msg.debug(e);
					if (queue.isClosed())
						return false;
					/* retry */
				}
			}
		}

		public void assertLock() {
			assert Thread.holdsLock(getLock());
		}

		public void wakeUp() {
			// A WAKEUP event carries no entries and is pushed directly, leaving any pending event
			// untouched.
			addEvent(currentBuffer.emptyEvent(this, TupleQueueEvent.EventStatus.WAKEUP));
		}

	}

	private final CopyOnWriteArrayList<Subscription> subscriptionList = new CopyOnWriteArrayList<Subscription>();

	private final Object lock = new Object();

	/**
	 * Volatile because hasUnfilteredSubscriptions reads it without the lock.
	 */
	private volatile int numUnfilteredSubscriptions = 0;

	private final FSPredicateManager predicateFactory;

	private OutputBuffer currentBuffer;

	private boolean closed;

	private QueueFlusher queueFlusher;

	private Future<Exception> queueFlusherFuture;

	private final ExecutorService executorService;

	private final OutputBufferCache cache;

	/**
	 * Encapsulates an asynchronous flusher which tries to periodically flush
	 * this queue (send buffered entries to subscribed clients).
	 */
	private final class QueueFlusher implements Callable<Exception> {

		private long flushInterval;

		private boolean isClosed = false;

		QueueFlusher(long flushInterval) {
			super();
			this.flushInterval = flushInterval;
		}

		void close() {
			synchronized (getLock()) {
				isClosed = true;
				getLock().notify();
			}
		}

		public Exception call() {
			Msg.debug("Starting QueueFlusher: {0}", getPath());
			try {
				// The lock is held for the whole loop, but wait() releases it between passes, so
				// enqueuers and close() can get in.
				synchronized (getLock()) {
					do {
						flushSubscriptions();
						try {
							// An interrupt only cuts the wait short. The loop exits only once
							// close() has set isClosed and notified.
							getLock().wait(flushInterval);
						} catch (InterruptedException e) {
							Msg.debug(e);
						}
					} while (!isClosed);
				}
			} catch (Exception e) {
				Msg.debug(e);
				Msg.warn("QueueFlusher reports exception: {0}", ErrorFormatter
						.format(e));
			} finally {
				Msg.debug("Stopping QueueFlusher: {0}", getPath());
			}
			return null;
		}
	};

	/**
	 * Creates an output queue for the given stream.
	 */
	public OutputQueue(RuntimeEnv env, StreamInfo info, FSPredicateManager predicateFactory) throws StreamBaseException {
		this.info = info;
		this.cache = new OutputBufferCache(env, info.getProps().getSchema().getByteOrder());
		this.currentBuffer = cache.newBuffer();
		executorService = env.getExecutorService();
		this.predicateFactory = predicateFactory;
	}

	private void startFlusher() {
		synchronized (getLock()) {
			long queueFlushInterval = CompilerProperties.getInstance().SBD
					.calcQueueFlushInterval(getPath().toString());
			// An interval of 0 means no flusher, and subscriptions created then flush on each
			// enqueue. Only one flusher runs per queue.
			if (queueFlushInterval != 0) {
				if (queueFlusher == null) {
					Msg.debug2("{0} starting output queue flusher: {1}",
							getPath(), queueFlushInterval);
					queueFlusher = new QueueFlusher(queueFlushInterval);
					queueFlusherFuture = executorService.submit(queueFlusher);
				}
			} else
				Msg.debug2("{0} not starting flusher: {1}", getPath(), queueFlushInterval);
		}
	}

	private void stopFlusher(boolean force) {
		Future<Exception> qfFuture = null;
		synchronized (getLock()) {
			/*
			 * We only want to close the output flusher when the last active
			 * subscription has gone
			 */
			if (force
					|| subscriptionList.size() == 0) {
				// Without force, the flusher stops only after the last subscription is gone.
				if (queueFlusher != null) {
					queueFlusher.close();
					Msg.debug2("{0} stopping flusher", getPath());
					qfFuture = queueFlusherFuture;
					queueFlusher = null;
				}
			}
		}

		// The wait happens outside the lock because the flusher must reacquire the lock to see
		// isClosed and leave its loop. Waiting while holding the lock would just run out the 5
		// second timeout.
		if (qfFuture != null) {
			try {
				qfFuture.get(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Msg.debug(e);
			} catch (ExecutionException e) {
				Msg.debug(e);
			} catch (TimeoutException e) {
				Msg.debug(e);
			}
		}
	}

	/**
	 * Helper method to optionally prepare buffers and signal subscribers. Must
	 * be called synchronized on the lock.
	 */
	private void flushSubscriptions() {
		assert Thread.holdsLock(getLock());
		// An empty buffer is kept, so an idle stream does not cycle through buffers.
		if (currentBuffer.getBuffer().getPosition() != 0) {
			for (Subscription s : subscriptionList) {
				s.flush();
			}
			// Every subscription must take its event for this buffer before the buffer is marked
			// done and replaced.
			currentBuffer.done();
			currentBuffer = cache.newBuffer();
		}
	}

	/**
	 * Looks at this output queue to determine if the buffer is out of control,
	 * and if so, flush the queue.
	 * 
	 * Must be called synchronized on the lock.
	 */
	public void checkQueue() {

		assert Thread.holdsLock(getLock());

		if (currentBuffer.getBuffer().getPosition() > CompilerProperties
				.getInstance().SBD.MAX_OUTPUT_QUEUE_SIZE) {
			// Without a flusher, subscriptions already flush on every enqueue, so only the flusher
			// case needs the early flush here.
			if (queueFlusher != null) {
				/*
				 * If a queue goes beyond a certain level while a queue flusher
				 * is running, flush it now in this thread instead of waiting
				 * for the flusher.
				 */
				if (Msg.debug2()) {
					Msg.debug2("{0}: Queue backing up {1}, flushing",getPath(), 
							currentBuffer.getBuffer().getPosition());
				}
				flushSubscriptions();
			}
		}
	}

	public FSPredicateManager getPredicateManager() {
		return predicateFactory;
	}

	public StreamInfo getInfo() {
		return info;
	}

	public Path getPath() {
		return info.getProps().getPath();
	}

	public StreamInfo getStreamInfo() {
		return info;
	}

	public ByteOrderedDataOutput getBuffer() {
		assert currentBuffer != null;
		return currentBuffer.getBuffer();
	}

	public List<Subscription> getSubscriptions() {
		return subscriptionList;
	}

	public Object getLock() {
		return lock;
	}

	public boolean hasSubscriptions() {
		return !subscriptionList.isEmpty();
	}

	public boolean hasUnfilteredSubscriptions() {
		return numUnfilteredSubscriptions > 0;
	}

	/**
	 * Creates a subscription for the given client (on the given channel), using
	 * the appropriate filter.
	 */
	public Subscription subscribe(Container container, Path logicalPath,
			StreamProperties props, String expression, TupleQueue queue,
			ByteString connection_id) throws StreamBaseException {
		FSPredicate predicate = null;
		/*
		 * Check for existing subscription before trying to add a new one.
		 */
		if (!Util.isEmpty(expression)) {
			synchronized(getLock()) {
				Subscription s = getDuplicateSubscription(connection_id, logicalPath, expression);
				if(s != null) return s;
			}
			// The predicate is built outside the lock, so another thread may add the same
			// subscription meanwhile. The second duplicate check below covers that case.
			predicate = predicateFactory.create(expression);
		}

		synchronized (getLock()) {
			if (closed) {
				if (predicate != null) {
					predicate.delete();
				}
				return null; // should this be an exception?
			}

			/*
			 * Check for existing subscription to see if we've added one while
			 * creating this one.
			 */
			Subscription subscription = getDuplicateSubscription(connection_id,
					logicalPath, expression);
			
			// A duplicate appeared while the predicate was being built. The new predicate is
			// deleted so it is not left registered in the manager.
			if (subscription != null) {
				if (predicate != null) {
					predicate.delete();
				}
				return subscription;
			}

			startFlusher();
			subscription = new Subscription(container, getPath(), logicalPath,
					props, predicate, queueFlusher != null, queue, connection_id);
			Msg.debug2("adding subscription: {0}: {1}", getPath(), connection_id);
			subscriptionList.add(subscription);
			if (predicate == null)
				numUnfilteredSubscriptions++;
			return subscription;
		}
	}

	private Subscription getDuplicateSubscription(ByteString connection_id,
			Path logicalPath, String expression) throws AlreadySubscribedException {
		Subscription s = getSubscription(connection_id, logicalPath);
		if (s != null) {
			// The same connection and logical path with an identical expression returns the
			// existing subscription. A different expression throws.
			if(s.getExpression().equals(expression == null ? "" : expression)) {
				return s;
			} else {
				throw new AlreadySubscribedException(AlreadySubscribedException.LOGICAL_STREAM, logicalPath.toString());
			}
		} else
			return null;
	}
	
	/**
	 * Returns the subscription to a stream with the given logical name.
	 */
	private Subscription getSubscription(ByteString connection_id, Path logicalPath) {
		for (Subscription s : subscriptionList) {
			if (s.sameSubscription(connection_id, logicalPath))
				return s;
		}
		return null;
	}

	protected boolean unsubscribe(ByteString connection_id, Path logicalPath) {
		boolean removed = false;
		synchronized (getLock()) {
			for (int i = 0; i < subscriptionList.size(); ++i) {
				Subscription s = subscriptionList.get(i);
				if (s.sameSubscription(connection_id, logicalPath)) {
					Msg.debug2("removing subscription: {0}: {1}", getPath(), connection_id);
					subscriptionList.remove(i);
					if (s.getPredicate() == null)
						numUnfilteredSubscriptions--;
					// This re-enters unsubscribe through Subscription.close(), which finds nothing
					// because the entry is already removed. The closed flag makes the predicate
					// delete happen once whichever close path runs first.
					s.close();
					removed = true;
					break;
				}
			}
		}
		if(removed)
			stopFlusher(false);
		return removed;
	}

	public boolean closed() {
		return closed;
	}

	public void close() {
		ArrayList<Subscription> subscriptions;
		synchronized (getLock()) {
			closed = true;
			// The list is copied and cleared under the lock, and the subscriptions are closed
			// afterwards. Their unsubscribe calls then find nothing to remove.
			subscriptions = new ArrayList<Subscription>(subscriptionList);
			numUnfilteredSubscriptions = 0;
			subscriptionList.clear();
		}
		// Forced, because the list is already empty and subscriptions may have been closed
		// elsewhere.
		stopFlusher(true);
		for (Subscription subscription : subscriptions) {
			try {
				subscription.close();
			} catch (Exception e) {
				Msg.error(
						"Exception while trying to close subscription: {0}", e.getMessage());
			}
		}
		subscriptions.clear();
	}

	public void notifyAllSubscriptions() {
		for (Subscription s : subscriptionList)
			s.wakeUp();
	}

	public void doneAllSubscriptions() {
		// With a flusher running, the flusher owns buffer rotation.
		if (queueFlusher == null) {
			currentBuffer.done();
			currentBuffer = cache.newBuffer();
		}
	}

	public void clearCache() {
		cache.clear();
	}

	public String getStats() {
		// The field is read once so the null check and the interval come from the same flusher. -1
		// stands for no flusher.
		QueueFlusher qf = queueFlusher;
		long queueFlushInterval = qf == null ? -1
				: qf.flushInterval;
		return Msg.format("path={0}; subscriptions={1,number,#}; flushInterval={2}; cacheEntries={3}",
						getPath(), subscriptionList.size(), 
						queueFlushInterval == -1 ? "(none)" : queueFlushInterval, 
						cache.size());
	}

}
