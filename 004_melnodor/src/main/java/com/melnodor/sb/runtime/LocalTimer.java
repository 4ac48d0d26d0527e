/*
 * Implements the internal timer on a single java.util.Timer running on a daemon thread. Each
 * schedule call wraps the ModuleRunnable in a TimerTask that rethrows an EvalException as
 * StreamBaseRuntimeException. A lock guards the cancelled flag and the timer, so once either
 * cancel method runs, every later schedule call throws UnsupportedOperationException. Tasks get no
 * separate identifiers: all schedule calls return the same string, and suspend and resume are not
 * supported.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.Date;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LocalTimer implements InternalTimer {

    public LocalTimer(
            String pathExt, 
            TimeServiceInternal timeService) 
    {
        // The second argument makes the timer thread a daemon, so it does not keep the JVM alive.
        timer = new Timer(pathExt,true);
        lock = new ReentrantLock();
    }


    private final Timer timer;

    private boolean cancelled=false;
    private final Lock lock;

    /**
     * The id is not consulted; the whole underlying timer is cancelled, including every task
     * scheduled on it.
     */
    public void cancelTimer(String id) {
        try {
            lock.lock();
            timer.cancel();
            cancelled = true;
        } finally {
            lock.unlock();
        }
    }


    public void cancelAll() {
        try {
            lock.lock();
            timer.cancel();
            // purge() removes the cancelled tasks from the timer's queue after cancel().
            timer.purge();
            cancelled = true;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Not supported.
     */
    public void resume(String timerId) {
        throw new UnsupportedOperationException();
    }

    public String scheduleOnce(final ModuleRunnable task, long delay) {
        try {
            lock.lock();
            // Checked under the lock so a concurrent cancel cannot slip in between the check and
            // the schedule call.
            if (cancelled) {
                throw new UnsupportedOperationException("timer already cancelled");
            }

            timer.schedule( 
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            try {
                                // An exception escaping a TimerTask ends java.util.Timer's thread,
                                // so a failing task stops every later task on this timer.
                                task.run();
                            } catch (EvalException e) {
                                // TODO log the exception
                                throw new StreamBaseRuntimeException(e);
                            }
                        }
                    },
                    delay
            );

            return "NO_ID";
        } finally {
            lock.unlock();
        }
    }


    public String schedule(final ModuleRunnable task, long delay, long period) {
        try {
            lock.lock();
            if (cancelled) {
                throw new UnsupportedOperationException("timer already cancelled");
            }
            
            // Fixed-rate scheduling runs each execution relative to the first, so a late run is
            // followed by quicker ones to catch up; for example, delay 100 and period 50 run at
            // 100, 150, 200 ms.
            timer.scheduleAtFixedRate(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        task.run();
                                    } catch (EvalException e) {
                                        // TODO log the exception
                                        throw new StreamBaseRuntimeException(e);
                                    }
                                }
                            },
                            delay,
                            period);

            return "NO_ID";
        } finally {
            lock.unlock();
        }

    }


    public String scheduleOnceAt(final ModuleRunnable task, final long when) {
        try {
            lock.lock();
            if (cancelled) {
                throw new UnsupportedOperationException("timer already cancelled");
            }

            timer.schedule( 
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            try {
                                task.run();
                            } catch (EvalException e) {
                                // TODO log the exception
                                throw new StreamBaseRuntimeException(e);
                            }
                        }
                    },
                    new Date(when)
            );

            return "NO_ID";
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return the underlying timer's string form
     */
    public String getPath() {
        // Timer does not override toString, so this is the default class-name-and-hash form.
        return timer.toString();
    }

    public void suspend(String timerId) {
        throw new UnsupportedOperationException ("suspend");
    }

	

}
