/*
 * Serves the dequeues of one client connection. subscribe attaches the connection's single
 * TupleQueue to container output queues, and dequeue pops events from that queue and writes their
 * tuples into a DequeueContext buffer. The inner Subscriptions class maps logical paths to
 * Subscription objects and reports each subscribe and unsubscribe as a tuple on the system
 * container's subscriptions stream. A cache keyed by both path and stream hash maps logical
 * streams to their StreamProperties. subscribe fills it, and unsubscribe or close empties it.
 * close runs its teardown once: it closes the queue, then every subscription, then clears the
 * cache, and in all cases removes the handle from its node.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.Container.StreamStatus;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.NonExistentContainerException;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.sbd.OutputQueue.Subscription;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DequeueHandle implements NetworkHandle, StreamPropertiesCache
{
    public static final int DEQUEUE_STREAMHASH_OFFSET = 8;
    public enum DequeueResult 
    {
        GOOD,
        TIMEOUT,
        CLOSED
    }
    public static final int MAX_CLIENT_PAGES_DEFAULT = 2048;
    private final TupleQueue queue;		
	private final ContainerManager containerManager;		
	private final ByteString connectionId;
	/**
	 * Set by the first close so teardown runs once, even when several threads call close.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);		
	private final boolean DEBUG = Msg.debug();
	private final boolean DEBUG2 = Msg.debug2();
	private final Subscriptions subscriptions;
	
	/**
	 * Each entry is stored twice, once under its Path and once under a ByteString built from its
	 * hash, so that add and remove must keep both keys in step.
	 */
	private final Map<Object,StreamProperties> logicalStreamPropsCache
		= Collections.synchronizedMap(new HashMap<Object,StreamProperties>());
		
	private final StreamBaseNode node;
	/**
	 * These counters change only in dequeue, when it returns GOOD for a packet with at least one
	 * tuple.
	 */
	private long dequeuePackets = 0;
	private long tuplesDequeued = 0;
	/**
	 * Holds the status passed to the first close; it stays OK until then.
	 */
	private Status status = Status.OK;
	
	/**
	 * Owns this connection's subscriptions and sends a system-stream announcement whenever one is
	 * added or removed.
	 */
	private class Subscriptions
	{	
		private Map<Path,Subscription> _subscriptions
			= Collections.synchronizedMap(new HashMap<Path,Subscription>());
		private final ContainerManager _cm;
		/**
		 * Once true, put refuses new subscriptions, so none can be added after closeSubscriptions
		 * has emptied the map.
		 */
		private boolean _closed = false;
        Subscriptions(ContainerManager cm)
		{
			_cm = cm;
		}
	
		/**
		 * Holds the map lock for the whole loop so the set of subscriptions cannot change while
		 * they are flushed.
		 */
		void flushAll()
		{
			synchronized (_subscriptions)
			{
				for (Subscription sub: _subscriptions.values())
				{
					sub.externalFlush();
				}
			}
		}
		
		/**
		 * Adds s only while not closed and announces it outside the lock. If the handle is closed,
		 * s is closed instead and false is returned, which makes subscribe return null. A null s
		 * also returns false.
		 */
		boolean put(Path path, Subscription s)
		{		
            boolean added = false;
			if (s != null) 
            {
                synchronized(_subscriptions) {
                    if (!_closed) {
                        _subscriptions.put(path, s);
                        added = true;
                    }
                }
                if (added) {
                    enqueueSubscriptionTuple(s, true);
                }
                else {
                    s.close();
                }
			}
			return added;
		}
	
		/**
		 * Marks the set closed and empties the map under the lock, then closes each removed
		 * subscription outside it. The finally still sends its unsubscribe tuple if close throws.
		 */
		void closeSubscriptions()
		{
		    List<Subscription> subs;
		    synchronized (_subscriptions) {
		        _closed = true;
		        subs = getSubscriptionList();
				_subscriptions.clear();
		    }
            for (Subscription s : subs) {
                try {
                    s.close();
                }
                finally {
                    enqueueSubscriptionTuple(s, false);
                }
            }
		}
	
		/**
		 * Returns null, with no announcement, when p has no subscription. Otherwise the
		 * subscription is closed and its removal announced.
		 */
		Subscription remove(Path p)
		{
			Subscription s = _subscriptions.remove(p);
			if (s != null) {
			    try {
			        s.close();
			    }
			    finally {
			        enqueueSubscriptionTuple(s, false);
			    }
			}
			return s;
		}
	
		Subscription get(Path p)
		{
			return _subscriptions.get(p);
		}

		/**
		 * Returns a copy so callers can loop over it while entries are removed, as
		 * closeSubscriptionsForContainer does through unsubscribe.
		 */
		List<Subscription> getSubscriptionList()
		{
			synchronized (_subscriptions)
			{
				return new ArrayList<Subscription>(_subscriptions.values());
			}
		}
		
		/**
		 * Returns the logical paths as strings in sorted order, or an empty array when there are
		 * none.
		 */
		String[] getSubscriptions()
		{
			synchronized (_subscriptions)
			{
				String[] ret = new String[_subscriptions.size()];
	
				int i=0;
				
				Iterator<Path> iter = _subscriptions.keySet().iterator();
				while (iter.hasNext())
				{
					ret[i++] = iter.next().toString();
				}
	
				Arrays.sort(ret);	
	
				return ret;	
			}
		}
	
		/**
		 * Unsubscribes every entry whose logical path begins with containerName. If any were
		 * removed and none remain, the handle closes with Status.CLOSED. It also closes when only
		 * the system container's _internal_control subscription is left, after dropping that one
		 * too. Example: entries app.out and <system>._internal_control with containerName app
		 * leave only the control stream, so it is removed and the handle closes.
		 */
		void closeSubscriptionsForContainer(String containerName) throws NonExistentContainerException
		{
			Msg.debug("closeSubscriptionsForContainer: {0}: {1}", containerName, connectionId);
			List<Subscription> subs = getSubscriptionList();
			boolean removed = false;
			for (Subscription s: subs)
			{
				if (containerName.equals(s.getLogicalPath().getFirstComponent()))
				{
					Msg.debug("removing subscription: {0}", s.getLogicalPath());
					unsubscribe(s.getLogicalPath());
					removed = true;
				}
			}
			
			if (removed)
			{
				Path internal_control_stream = new Path(_cm.getSystemContainer().getName() + "." + "_internal_control");
				boolean bclose = false;
				if (_subscriptions.size() == 0)
				{
					bclose = true;
				}
				if (_subscriptions.size() == 1 && _subscriptions.containsKey(internal_control_stream))
				{
					bclose = true;
					unsubscribe(internal_control_stream);
				}
				
				if (bclose)
				{
					Msg.debug("No subscriptions left after container: {0} removed. Closing dequeue handle: {1}", 
						containerName, connectionId);
					close(Status.CLOSED);
				}
			}
		}
        
		/**
		 * Builds a tuple on the system container's subscriptions stream with the connection id,
		 * physical path, logical path, subscribe flag and current time, then schedules it. Errors
		 * are logged, not thrown, with the level chosen by whether the manager is shut down or the
		 * event is an unsubscribe.
		 */
		private void enqueueSubscriptionTuple(Subscription s, boolean subscribe)
		{
		    Tuple t = null;
		    try {
    		    Container systemContainer = _cm.getSystemContainer();
                StreamInfo info = systemContainer.getModule().getMetaData().getStream(
                    SystemApp.SUBSCRIPTIONS_STREAM, CaptureTransformStrategy.FLATTEN);
                Enqueuer enqueuer = info.getEnqueuer();
                t = info.getProps().getSchema().createTuple();
                t.setString ("connectionid",       connectionId.toString());
                t.setString ("path",               s.getPath().toString());
                t.setString ("logicalPath",        s.getLogicalPath().toString());
                t.setBoolean("subscribe",          subscribe);
                t.setTimestamp("time",             Timestamp.now());
                enqueuer.scheduleTuple(t);
		    }
		    catch (StreamBaseException e) {
		        Msg.debugOrWarn(_cm.isShutdown() || !subscribe, 
		            "Exception while creating Subscription Tuple for path: {0}: {1}", 
		            s.getPath(), e);
		    }
		}
	} 
	  
	/**
	 * The TupleQueue is given this handle, and Subscriptions shares the container manager used for
	 * lookups and announcements.
	 */
	public DequeueHandle(StreamBaseNode node, ContainerManager cm, ByteString connection_id) throws StreamBaseException
    {
		queue = new TupleQueue(cm.getEnv(), this);
		containerManager = cm;
		connectionId = connection_id;
		subscriptions = new Subscriptions(containerManager);
		this.node = node;
	}
	
    @Override
	public ByteString getConnectionId()
    {
		return connectionId;
	}

	/**
	 * Subscribes the connection to streamPath under logicalPath, filtered by expression, and
	 * returns the StreamProperties clients see under the logical name. An empty logicalPath means
	 * the physical path. Returns null when the queue is already closed, or when put refuses the
	 * subscription because the handle closed meanwhile.
	 */
	public StreamProperties subscribe(Path streamPath, Path logicalPath, String expression, CaptureTransformStrategy transformStrategy)
		throws StreamBaseException
    {
		StreamProperties returnStreamProps = null;
		
		if (Msg.debug())
		{
			Msg.debug("Subscribe: {0} logical: {1}, expr: {2}", streamPath, logicalPath, expression);
		}

        if (logicalPath.getNumComponents() == 0)
        {
            logicalPath = streamPath;
        }

		// if we're already subscribed
		Subscription existing = subscriptions.get(logicalPath);
        // A repeat subscribe to the same physical stream only swaps the filter expression. Reusing
        // a logical name for a different physical stream throws.
        if (existing != null)
        {
            Msg.debug("Resubscribing {0} as {1} with {2}", streamPath, logicalPath, expression);
            // If it's just a re-subscription then allow it to proceed.
            if (existing.getPath().equals(streamPath))
            {
                existing.resubscribe(expression);
                return existing.getStreamProperties();
            }
            else
            {
    			throw new AlreadySubscribedException(logicalPath.toString(), 
    			                                     existing.getPath().toString(), 
    			                                     streamPath.toString());
            }
		}
	
		// only subscribe while the queue is still open; otherwise null is returned
        if (!queue.isClosed())
        {
            // Both paths need at least a container and a stream component and must share the
            // container, because the container comes from the logical path while the output queue
            // comes from the physical one.
            assert logicalPath.getNumComponents() >= 2 &&
            		streamPath.getNumComponents() >= 2 &&
                    logicalPath.getFirstComponent().equals(streamPath.getFirstComponent());
            
            Container container = containerManager.getContainer(
            		logicalPath.getFirstComponent());		
            
            // check if the stream is enabled
            if (container.getDequeueStatus().equals(StreamStatus.DISABLED))
            {
            	throw new DequeueDisabledException(streamPath, getConnectionId());
            }
    
            OutputQueue outputQueue = container.getModule().getOutputQueue(streamPath, transformStrategy);
            
            if (outputQueue == null)
            {
            	if (transformStrategy == CaptureTransformStrategy.FLATTEN)
            	{
            		// See if there's a "raw" output queue and if so, report a field conflict
            		// within the stream attributes and request that the Dequeue try the NEST strategy.
                    outputQueue = container.getModule().getOutputQueue(streamPath, CaptureTransformStrategy.RAW);
                    
                    if (outputQueue != null)
                    {
                    	throw new StreamBaseException
                    		(Msg.format("Stream {0} has a field conflict when flattened.  Try dequeuing from it using the NEST strategy instead.", streamPath));
                    }
            	}
            	
                throw new NoSuchComponentException(NoSuchComponentException.STREAM, logicalPath.toString());
            }
    
            Module.MetaData metaData = container.getModule().getMetaData();
            
            StreamInfo stream = metaData.getStream(streamPath, transformStrategy);
            StreamProperties props = stream.getProps();
            if (!logicalPath.equals(streamPath)) {
                // The logical path name may be different from the physical path.
                props = new StreamProperties(logicalPath, props.getSchema(),
                        props.isInputStream(), props.isOutputStream(), transformStrategy);
            }
            add(props);
        
            Subscription s = outputQueue.subscribe(container, logicalPath, props, expression, queue, connectionId);
            // put fails only if close ran in between; s is then already closed and null is
            // returned.
            if (subscriptions.put(logicalPath, s)) {
                returnStreamProps = props;
            }
        }
        else
        {
            Msg.debug("DequeueHandle queue was closed");
        }		
		
		return returnStreamProps;
	}

    @Override
	public void close(Status status)
	{
        // getAndSet lets only the first caller tear down; later calls return at once and keep the
        // first status.
        if(!closed.getAndSet(true))
        {
            this.status = status;
            try
            {
				if (DEBUG)
				{
					Msg.debug("java dequeue close {0}", connectionId);
				}
                // subscribe and dequeue both check queue.isClosed, so closing the queue first
                // stops new subscriptions and ends waiting dequeues before the subscriptions are
                // torn down.
                queue.close();
                subscriptions.closeSubscriptions();
                
                logicalStreamPropsCache.clear();
            }
			finally
			{
				// Runs in finally so the node drops this connection even if a teardown step
				// throws.
				if (node != null)
				{
					node.removeDequeueHandle(connectionId);
				}
			}
        }
	}		
	
	public void unsubscribe(String logicalName)
	{
		unsubscribe(new Path(logicalName));
	}
	
	/**
	 * Closes and announces the subscription, then drops its cache entries under both path and
	 * hash; unknown paths are ignored.
	 */
	public void unsubscribe(Path logicalPath)
	{
		subscriptions.remove(logicalPath);
		remove(logicalPath);
	}
	
	/**  
	 * @return true if the underlying queue is no longer operational. Typically 
	 * this will be after close has been called. 
	 */
    @Override
	public boolean isClosed()
    {
		return queue.isClosed();
	}		

	/**
	 * Waits up to the context timeout for the next queue event and writes its tuples into ctxt.
	 * Returns CLOSED when the pop gives nothing on a closed queue, and TIMEOUT on an open one.
	 * GOOD comes back only when at least one tuple was written for an enabled container. Events
	 * that yield no tuples, or come from a DROP_TUPLES container, are skipped and the loop waits
	 * again.
	 */
	public DequeueResult dequeue(DequeueContext ctxt) throws StreamBaseException
    {
		if (DEBUG2)
		{
			Msg.debug("Dequeue: waiting for activity on mailbox: {0}", connectionId);
		}
				
		while (true)
		{
            // keep retrying the pop when interrupted, unless the queue has been closed
            
			TupleQueueEvent baseEvent = null;
            while (true)
            {
                try
                {
                    baseEvent = queue.pop(ctxt.getTimeout());
                    break;
                }
            	catch (InterruptedException ie)
                {
            		Msg.debug(ie);
            		
            		// An interrupt ends the wait only when the queue is closed; otherwise the pop
            		// is retried.
            		if (queue.isClosed())
            		{
            			break;
            		}
                }
            }

    		if (baseEvent == null)
    		{
    			if (queue.isClosed())
    			{
    				if (DEBUG)
    				{
    					Msg.debug("Dequeue mailbox returned null: {0}", connectionId);
    				}
    				
    				return DequeueResult.CLOSED;
    			}
    			else
    			{
    				return DequeueResult.TIMEOUT;
    			}	
    		}
		
    		TupleQueueEvent event = baseEvent;
    		
    		Subscription s = event.getSubscription();
            
            // Resetting points the buffer at the context's start offset and zeroes the count, so
            // an event that is not GOOD leaves numTuples at 0 and the loop continues.
            ctxt.resetForWrite(s.getStreamProperties());
            
    		if (DEBUG2)
    		{
    			Msg.debug("Dequeue: {0} {1}", connectionId, s.getPath());
    		}

    		// write the tuples out if present
            if (event.getEventStatus() == TupleQueueEvent.EventStatus.GOOD)
            {
            	try
            	{
            		ctxt.dequeueTuples(event);
            	}
            	catch (DequeueBufferTooSmallException e)
            	{
    	            while (true)
    	            {
    	                try
    	                {
    	                	queue.pushFirst(event);
    	                	break;
    	                }
    	            	catch (InterruptedException ie)
    	                {
    	            		Msg.debug(ie);
    	            		
    	            		if (queue.isClosed())
    	            		{
    	            			break;
    	            		}
    	                }
    	            }

            		throw e;
            	}
            }

    		if (DEBUG2)
    		{
    			Msg.debug("JavaDequeue: {0}: num_tuples: {1}", s.getPath(), ctxt.getNumTuples());
    		}
            
            // get the dequeue status of the stream's container
    		StreamStatus dequeueStatus = s.getContainer().getDequeueStatus();
            if (StreamStatus.ENABLED.equals(dequeueStatus))
            {
        		if (ctxt.getNumTuples() > 0)
            	{
                        // Leadership status is stamped only on packets that are returned to the
                        // caller.
                        ctxt.setLeadershipStatus(containerManager.getEnv().getLeadershipStatus().toInt());
            		if (DEBUG2)
            		{
            			Msg.debug("end dequeue: dequeuing tuples: {0}", connectionId);
            		}
            		// Example: returning packets of 5 and 3 tuples leaves tuplesDequeued at 8 and
            		// dequeuePackets at 2.
            		tuplesDequeued += (long)ctxt.getNumTuples();
            		dequeuePackets++;
            		
            		return DequeueResult.GOOD;
            	}
            }
            else if (StreamStatus.DROP_TUPLES.equals(dequeueStatus))
            {
        		if (DEBUG2)
        		{
        			Msg.debug("end dequeue: dropping tuples: {0}", connectionId);
        		}
            }
            else if (StreamStatus.DISABLED.equals(dequeueStatus))
            {
            	// Here the tuples have already left the queue, so a container disabled after
            	// subscribing makes this event's tuples undeliverable.
            	throw new DequeueDisabledException(s.getLogicalPath(), getConnectionId());
            }
            else
            {
            	throw new StreamBaseException(Msg.format("Unknown Stream Status: {0}", dequeueStatus));
            }
		}
	}

	public String[] getSubscriptions()
	{
		return subscriptions.getSubscriptions();
	}
	
	public int getMemoryUsed()
	{
		return queue.getMemoryUsed();
	}	
	
	/**
	 * Drops the subscriptions of one container, and closes the whole handle when nothing else
	 * remains.
	 */
	public void closeForContainer(String containerName)
		throws NonExistentContainerException
	{
		subscriptions.closeSubscriptionsForContainer(containerName);
	}
	
	public void flush()
	{
		subscriptions.flushAll();
	}

	/**
	 * True when events are waiting; dequeue can still skip them if they carry no tuples or are
	 * dropped.
	 */
	public boolean canDequeue()
	{
		return queue.size() != 0;
	}
    
    /**
     * Add StreamProperties to logicalStreamPropsCache
     * 
     * @param {StreamProperties} props to add
     */
    @Override
    public StreamProperties add(StreamProperties props)
    {
    	// Stores props under both its path and its hash so either get overload finds it. Returns
    	// the previous entry for that path, or null.
    	StreamProperties returnProps = logicalStreamPropsCache.put(props.getPath(), props);
    	logicalStreamPropsCache.put(new ByteString(props.getHash()), props);
    	return returnProps;
    }

    /**
     * Retrieve StreamProperties from the logicalStreamPropsCache by hash
     * 
     * @param {ByteString} hash of searched stream
     * @return {StreamProperties} Matched correlated stream
     */
    @Override
    public StreamProperties get(ByteString hash)
    {
    	return logicalStreamPropsCache.get(hash);
    }

    /**
     * Retrieve StreamProperties from the logicalStreamPropsCache by path
     * 
     * @param {Path} path to searched stream
     * @return {StreamProperties} Matched correlated stream
     */
    @Override
    public StreamProperties get(Path path)
    {
    	return logicalStreamPropsCache.get(path);
    }
    
    /**
     * Remove StreamProperties from the cache
     * 
     * @param {Path} path to stream
     */
    @Override
    public boolean remove(Path path)
    {
    	// Looks up by path first, because the hash key can only be rebuilt from the stored props.
    	// Returns whether the path was cached.
    	StreamProperties props = logicalStreamPropsCache.remove(path);
    	
    	if (props != null)
    	{
    		logicalStreamPropsCache.remove(new ByteString(props.getHash()));
    	}
    	
    	return props != null;
    }

	public long getTuplesDequeued()
	{
		return tuplesDequeued;
	}

	public long getDequeuePackets()
	{
		return dequeuePackets;
	}

    @Override
	public Status getStatus()
	{
		return status;
	}
}
