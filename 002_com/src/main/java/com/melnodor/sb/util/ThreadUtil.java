package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadFactory;

/**
 * Thread helpers.
 */
public class ThreadUtil {

    /** Stack size of the threads of {@link #blockingRunInThread(Callable)}, for deep recursion. */
    private static final long BLOCKING_RUN_STACK_SIZE = 64L * 1024 * 1024;

    private ThreadUtil() {
    }

    /**
     * Makes threads that register with a {@link ThreadRegister} under their name while they run,
     * and unregister when they end.
     */
    public static class RegisteringThreadFactory implements ThreadFactory {
        private final ThreadRegister register;

        public RegisteringThreadFactory(ThreadRegister register) {
            this.register = register;
        }

        @Override
        public Thread newThread(final Runnable r) {
            return new Thread(new Runnable() {
                public void run() {
                    register.registerThread(Thread.currentThread().getName());
                    try {
                        r.run();
                    } finally {
                        register.unregisterThread();
                    }
                }
            });
        }
    }

    /**
     * Runs the task in a new thread with a large stack and waits for it to end.
     *
     * @return the task's result
     * @throws StreamBaseException with the task's exception as its cause, if it threw one, or if
     *             the waiting thread is interrupted
     */
    public static <T> T blockingRunInThread(final Callable<T> task) throws StreamBaseException {
        final Object[] result = new Object[1];
        final Throwable[] failure = new Throwable[1];
        Thread t = new Thread(null, new Runnable() {
            public void run() {
                try {
                    result[0] = task.call();
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }
        }, "blockingRunInThread", BLOCKING_RUN_STACK_SIZE);
        t.setContextClassLoader(Thread.currentThread().getContextClassLoader());
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new StreamBaseException(e);
        }
        if (failure[0] != null) {
            throw new StreamBaseException(failure[0]);
        }
        @SuppressWarnings("unchecked")
        T ret = (T) result[0];
        return ret;
    }
}
