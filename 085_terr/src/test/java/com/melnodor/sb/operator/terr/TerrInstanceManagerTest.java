/*
 * Checks that a request for instance 1 and a later request that names no instance never run side
 * by side, even though two engines exist. An anonymous ITerrOperator counts how many requests are
 * inside setTupleTimingFields at the same moment and counts finished requests down on a latch in
 * decreaseTuplesInFlight. The manager gets its worker pool from createExecutorService, and the
 * test keeps that pool so it can shut it down. init must come before engineExecute, and shutdown
 * runs in finally whether the assertions pass or fail.
 */
package com.melnodor.sb.operator.terr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Two R engines of this machine's R: a request takes its engine for the whole of its run.
 */
public class TerrInstanceManagerTest {

    @Test
    public void aRequestForTheNextInstanceWaitsForARequestThatNamedIt() throws Exception {
        // running is the number of requests now inside setTupleTimingFields. mostRunning keeps the
        // highest value seen, so 1 means the runs never overlapped and 2 means both requests held
        // an engine at once.
        AtomicInteger running = new AtomicInteger();
        AtomicInteger mostRunning = new AtomicInteger();
        // the first request stays in its run until the second is in its own, or 5 s have passed
        CountDownLatch firstRunning = new CountDownLatch(1);
        // Needs one count-down per request. If the runs overlap, each request frees the other at
        // once. If they do not, the first request waits the full 5 s for the second.
        CountDownLatch bothRunning = new CountDownLatch(2);
        // Reaches zero after decreaseTuplesInFlight has been called twice, once for each finished
        // request.
        CountDownLatch done = new CountDownLatch(2);
        // A one-element array lets the anonymous class store the pool it creates, because a local
        // variable it captures must be effectively final.
        ExecutorService[] executor = new ExecutorService[1];
        ITerrOperator operator = new ITerrOperator() {
            @Override
            public ExecutorService createExecutorService(int maxNumberOfWorkerThreads) {
                return executor[0] = Executors.newFixedThreadPool(maxNumberOfWorkerThreads);
            }

            @Override
            public void setTupleTimingFields(Tuple outputTuple, TerrTiming terrTiming) {
                // called while the request still holds its instance
                mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                // Lets the test thread send the second request only once the first is inside its
                // run.
                firstRunning.countDown();
                bothRunning.countDown();
                try {
                    // The wait is bounded. When the runs cannot overlap, the first request returns
                    // after 5 s with the latch still at 1. The second request then brings it to 0
                    // and passes straight through.
                    bothRunning.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The decrement comes after the wait, so the count covers the whole time the
                // request holds its engine.
                running.decrementAndGet();
            }

            @Override
            public void sendLogAndStatusOutput(Operator.LogLevel statusLogLevel, Operator.LogLevel logLevel, String action, String object, String message, Tuple tuple) {
            }

            @Override
            public void sendLogAndStatusOutput(Operator.LogLevel statusLogLevel, String action, String object, String message, Throwable throwable, Tuple tuple) {
            }

            @Override
            public void sendDataTuple(Tuple outputTuple) {
            }

            @Override
            public void outputConsole(String data, boolean prompted, TerrInstance instance) {
            }

            @Override
            public void logTerrInfo(String message) {
            }

            @Override
            public void logTerrError(String message) {
            }

            @Override
            public void logTerrDebug(String message) {
            }

            @Override
            public void decreaseTuplesInFlight() {
                done.countDown();
            }

            @Override
            public boolean isLogInfoEnabled() {
                return false;
            }

            @Override
            public boolean isLogErrorEnabled() {
                return false;
            }

            @Override
            public boolean isLogDebugEnabled() {
                return false;
            }
        };
        TerrAdapterConfig config = new TerrAdapterConfig();
        config.setUseStreamBaseTERR(false);
        config.setTERRHome("/usr/lib/R");
        // With two engines a free one exists for the second request, so a maximum of 1 shows that
        // the request waited rather than found no engine.
        config.setTerrInstances(2);
        // firstRunning only counts down inside setTupleTimingFields, so the test needs that method
        // called for every request.
        config.setEnableTiming(true);
        TerrInstanceManager manager = new TerrInstanceManager(operator, config);
        manager.init();
        try {
            // instance 1 is the first of the queue of free instances
            manager.engineExecute("y <- 1", false, null, null, null, null, null, null, null, 1);
            // Waits up to 60 s for the first request to be in its run, so the second request
            // arrives while instance 1 is held.
            assertTrue(firstRunning.await(60, TimeUnit.SECONDS));
            // The null last argument names no instance, which leaves the choice of engine to the
            // manager.
            manager.engineExecute("y <- 2", false, null, null, null, null, null, null, null, null);
            assertTrue(done.await(60, TimeUnit.SECONDS));
            // A value of 1 means the second request entered its run only after the first had left
            // it.
            assertEquals(1, mostRunning.get());
        } finally {
            manager.shutdown();
            // shutdownNow interrupts any worker still waiting on bothRunning, so no pool thread
            // outlives the test.
            executor[0].shutdownNow();
        }
    }
}
