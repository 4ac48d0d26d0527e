/*
 * Tests the threading lifecycle of Operator through a PlainOperator whose typecheck and
 * processTuple do nothing. In each test, runnables are registered first, then resumeImpl(true)
 * starts them, and the runnables keep looping while shouldRun returns true. One test makes a
 * suspend time out because one thread stops calling shouldRun, then checks that the other thread,
 * which did accept the suspend, is not left blocked. The other test checks that shutdownImpl waits
 * for a slow runnable to finish before it calls postShutdown.
 */
package com.melnodor.sb.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

public class OperatorTest {

    /**
     * Both hooks are empty, so only the base class's thread handling runs.
     */
    static class PlainOperator extends Operator {
        @Override
        public void typecheck() throws TypecheckException {
        }

        @Override
        public void processTuple(int inputPort, Tuple inputTuple) throws StreamBaseException {
        }
    }

    @Test
    public void suspendTimeoutWakesTheThreadThatAcceptedTheSuspend() throws Exception {
        final PlainOperator op = new PlainOperator();
        // Holds the first runnable's thread so the test can join it after the suspend fails.
        final AtomicReference<Thread> polite = new AtomicReference<Thread>();
        // Keeps the second thread alive until the suspend attempt is over, so it cannot end and
        // let the suspend succeed.
        final CountDownLatch release = new CountDownLatch(1);
        // Calls shouldRun in a loop, so it accepts the suspend and waits there for resume.
        op.registerRunnable(() -> {
            polite.set(Thread.currentThread());
            while (op.shouldRun()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // checks shouldRun again
                }
            }
        }, false);
        // Accepts the start, then does not call shouldRun again, so the suspend times out on it.
        op.registerRunnable(() -> {
            op.shouldRun();
            try {
                release.await();
            } catch (InterruptedException e) {
                // ends the thread
            }
        }, false);
        // Bounds how long suspendImpl waits for every thread to accept the suspend.
        op.setStateChangeTimeout(1000);
        op.resumeImpl(true);
        try {
            // Expected to throw StreamBaseException after about 1000 ms, because the second thread
            // is stuck in release.await and never calls shouldRun again.
            op.suspendImpl(true);
            fail("the suspend should time out");
        } catch (StreamBaseException expected) {
        } finally {
            release.countDown();
        }
        // The join is bounded to 5000 ms, so a thread left waiting fails the assertion instead of
        // hanging the test.
        polite.get().join(5000);
        assertFalse("the thread waiting for resume stayed blocked after the timeout shut it down",
                polite.get().isAlive());
    }

    @Test
    public void shutdownWaitsForTheThreadsBeforePostShutdown() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        final AtomicReference<String> seen = new AtomicReference<String>();
        final PlainOperator op = new PlainOperator() {
            @Override
            public void postShutdown() {
                // Records whether the runnable had finished its cleanup by the time postShutdown
                // ran.
                seen.set(done.get() ? "ended" : "running");
            }
        };
        // Does not ask to be interrupted, and takes a moment to clean up after shouldRun is false.
        op.registerRunnable(() -> {
            while (op.shouldRun()) {
                Thread.yield();
            }
            try {
                // The 200 ms sleep leaves a window in which postShutdown would see "running" if
                // shutdownImpl did not wait for the thread.
                Thread.sleep(200);
                done.set(true);
            } catch (InterruptedException e) {
                // left unfinished
            }
        }, false);
        op.resumeImpl(true);
        op.shutdownImpl();
        // "ended" means done was set before postShutdown ran.
        assertEquals("ended", seen.get());
    }
}
