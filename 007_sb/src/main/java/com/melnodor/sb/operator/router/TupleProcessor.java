package com.melnodor.sb.operator.router;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.Shutdown;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.melnodor.sb.StreamBaseException;
import com.tibco.ep.dtm.ha.routing.Router;

import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One processor per engine and router pair. The write lock on this entity serializes drains for
 * that router.
 */
@Key(
     name="ByEngineRouter",
     fields={ "m_engineName", "m_routerName" },
     unique=true,
     ordered=false)
@Managed
class TupleProcessor
{
    private final String m_engineName;
    private final String m_routerName;
    private static final String _KEY_NAME = "ByEngineRouter";
    // Delay in milliseconds before a retried drain.
    private static final int _SLEEP_INTERVAL = 2000;
    private static final Logger logger =
        LoggerFactory.getLogger(TupleProcessor.class);

    private TupleProcessor(@KeyField(fieldName="m_engineName")
                           String engineName,
                           @KeyField(fieldName="m_routerName")
                           String routerName)
    {
        m_engineName = engineName;
        m_routerName = routerName;

        //Ask the platform to delete this entity on shutdown
        Shutdown.deleteOnExit(this);
    }

    // Fetched under a write lock, so the entity is created on first use for this router on this
    // engine.
    static TupleProcessor getTupleProcessor(String routerName)
    {
        // Get a key manager for this type of class
        KeyManager<TupleProcessor> km = new KeyManager<TupleProcessor>();
        // Create a query for this index, looking up by engine and router name
        KeyQuery<TupleProcessor> kq =
            km.createKeyQuery(TupleProcessor.class, _KEY_NAME);
        //Create fields for key equality
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName",
                System.getProperty("com.kabira.platform.engine.name"));
        fvl.add("m_routerName", routerName);
        kq.defineQuery(fvl);

        //Get or create
        TupleProcessor tp = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        assert tp != null;
        return tp;
    }

    // Asynchronous, so notifiers return immediately. Two locks are held in sequence: first the
    // transaction write lock on this entity, then the operator's module lock.
    @Asynchronous
    void processTuples(String routerName, String targetName)
    {
        logger.debug("{}: starting processTuples for target {}", routerName, targetName);
        //Lock this object so we can't be run concurrently
        Transaction.writeLockObject(this);

        //Get the router operator.  We need this so we can call sendRequest
        //for each tuple we send.  We also get the module lock out of the
        //router operator.
        RouterOperator routerOperator = RouterOperator.getRouter(routerName);
        assert routerName.equals(routerOperator.getRouterName());

        //Get the router so we can send requests
        KeyManager<Router> km = new KeyManager<Router>();
        KeyQuery<Router> kq =
            km.createKeyQuery(Router.class, "ByRouterEngine");
        //Create fields for key equality
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        fvl.add("m_engineName",
                System.getProperty("com.kabira.platform.engine.name"));
        kq.defineQuery(fvl);

        //Get the router itself
        Router router = kq.getSingleResult(LockMode.READLOCK);

        assert router != null;

        //Get the module lock to ensure that we don't have multiple threads
        //processing the same target
        Lock moduleLock = routerOperator.getLock();
        // Acquired before the try so that the finally block only unlocks a lock that is actually
        // held.
        moduleLock.lock();
        logger.debug("{}: got module lock for target {}", routerName, targetName);
        try
        {
            //Track tuples processed for stats.  Stats are updated once
            //after the loop
            int tuplesProcessed = 0;

            //Loop until we've processed tuples for this target
            boolean processTuples = true;
            // Each pass sends the head tuple for the target. The loop ends when nothing is queued,
            // or on a resource error that is not treated as retryable.
            while(processTuples)
            {
                byte[] tupleData = null;

                QueuedTuple qt = routerOperator.getQueuedTuple(targetName);
                if(qt != null)
                {
                    if (!targetName.equals(qt.m_targetName))
                    {
                        logger.warn ("{}: targetName = {}, qt.m_targetName = {}", routerName, targetName, qt.m_targetName);
                    }
                    assert targetName.equals(qt.m_targetName);
                    tupleData = qt.getTuple();
                    assert tupleData != null;
                }

                if(tupleData != null)
                {
                    try
                    {
                        logger.trace("{}: Sending tuple to target {}", routerName, targetName);

                        // The tuple is removed only after the send. If the send throws
                        // ResourceUnavailableException, the tuple stays queued and is sent again
                        // by a later drain.
                        router.sendRequest(routerOperator.getHARequestType(),
                                           targetName, tupleData);

                        //Remove the tuple from our queue and increment the counter
                        routerOperator.removeQueuedTuple(qt);
                        // Tuples discarded by the two catch blocks below are also counted, so
                        // totalTuplesRouted includes them.
                        tuplesProcessed++;

                        //Send the tuple out the completion port if configured to
                        //do so
                        if(routerOperator.getEnableCompletionPort())
                        {
                            try
                            {
                                routerOperator.sendCompletionPort(tupleData);
                            }
                            catch (StreamBaseException ex)
                            {
                                logger.warn("{}: sendCompletionPort failed:", routerName, ex);
                            }
                        }

                    }
                    catch(StreamBaseExceptionWrapper ex)
                    {
                        //Warn about this
                        logger.warn("{}: caught StreamBaseException from target {}, discarding tuple.", routerName, targetName, ex);
                        //If we have a StreamBaseException, something is whacked with this tuple
                        //and continuing to send it to this node is pointless.  We still
                        //remove it from the queue.
                        routerOperator.removeQueuedTuple(qt);
                        tuplesProcessed++;
                    }
                    catch(Transaction.InvocationRunException ex)
                    {
                        //Warn about this
                        logger.warn("{}: caught InvocationRunException from target {}, discarding tuple.", routerName, targetName, ex);
                        //If the invocation failed on the target, continuing to send
                        //this tuple is pointless.  We still remove it from the queue.
                        routerOperator.removeQueuedTuple(qt);
                        tuplesProcessed++;
                    }
                    catch(ResourceUnavailableException ex)
                    {
                        /* If the class can't be found on the local node, then no biggie.  Just retry in a bit. */
                        if (ex.getMessage().contains("Could not find ") || ex.getMessage().contains("NoClassDefFoundError"))
                        {
                            // A missing class is treated as transient. A fresh drain is scheduled
                            // after the sleep, and this run returns through finally to release the
                            // module lock. Tuples counted in this run are added to the stats
                            // before returning.
                            logger.debug("{}: FIX THIS: SB-32314", routerName, ex);
                            routerOperator.getStats().totalTuplesRouted += tuplesProcessed;
                            processTuplesRetry (routerName, targetName);
                            return;
                        }
                        //Log the exception and abort processing
                        logger.warn("{}: caught exception", routerName, ex);
                        // The failed tuple stays at the head of the queue. Nothing here
                        // reschedules a drain, so it waits for the next notifier call.
                        processTuples = false;
                    }
                }
                else
                {
                    //Since we didn't process a tuple set the flag to bail out of
                    //the loop
                    processTuples = false;
                }
            }

            //Update the router stats with the number of tuples processed
            logger.debug("{}: Processed {} tuples for target {}", routerName, tuplesProcessed, targetName);
            routerOperator.getStats().totalTuplesRouted += tuplesProcessed;

            //If we successfully sent tuples
            if(tuplesProcessed > 0)
            {
                //Before we fire the status tuple make sure we haven't received
                //any new tuples for this entity
                int numQueuedTuples =
                    routerOperator.getNumQueuedTuples(targetName);
                // A QUEUE_DRAINED status is sent only when this run sent at least one tuple and
                // nothing new was queued during the drain.
                if(numQueuedTuples == 0)
                {
                    logger.debug("{}: All tuples processed for target {}", routerName, targetName);
                    //If there are no queued tuples left and the user wants a status tuple,
                    //fire it
                    if(routerOperator.getEnableQueueStatusPort())
                    {
                        try
                        {
                            //Send a status tuple with the target name and the status
                            routerOperator.sendStatusPort("QUEUE_DRAINED", targetName, null);
                        }
                        catch (StreamBaseException ex)
                        {
                            logger.warn("{}: sendStatusPort failed:", routerName, ex);
                        }
                     }
                    return; /* All tuples have been processed */
                }
                else
                {
                    // Tuples that arrived during the drain stay queued, and no retry is scheduled
                    // from here.
                    logger.warn("{}: Target {} has {} tuples that need to be processed.", routerName, targetName, numQueuedTuples);
                }
            }
        }
        finally
        {
            //Unlock
            moduleLock.unlock();
        }
    }

    @Asynchronous
    private void processTuplesRetry (String routerName, String targetName)
    {
        try
        {
            // An interrupt only cuts the wait short. The retry still runs.
            Thread.sleep (_SLEEP_INTERVAL);
        }
        catch (InterruptedException e)
        {
        }
        processTuples (routerName, targetName);
    }
}
