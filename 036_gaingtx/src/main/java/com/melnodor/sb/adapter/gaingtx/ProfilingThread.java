/*
 * Collects message timing samples on a separate thread and logs batch statistics: average, sample
 * standard deviation, minimum and maximum. Other threads add microsecond durations to timingQueue.
 * run polls the queue every 500 ms, so the stop flag is checked even when no samples arrive. Each
 * sample is stored in values and added to running totals. When the count reaches the reporting
 * interval, one log line is written and the totals are reset.
 */
package com.melnodor.sb.adapter.gaingtx;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * All statistics fields are touched only by this thread. Only timingQueue and shouldStop are
 * shared with other threads.
 */
public class ProfilingThread extends Thread {
    private final Logger logger;
    private double runningTotal = 0;
    private double minTime = Double.MAX_VALUE;
    private double maxTime = Double.MIN_VALUE;
    private int numTuplesProcessed = 0;
    /**
     * volatile so that a shutdown call from another thread is seen by the run loop.
     */
    private volatile boolean shouldStop = false;

    private final int nReportingInterval;
    /**
     * Samples of the current batch, indexed by numTuplesProcessed. Its length equals the reporting
     * interval.
     */
    private final double[] values;

    /**
     * Unbounded queue that producers fill with durations in microseconds.
     */
    public BlockingQueue<Double> timingQueue = new LinkedBlockingQueue<Double>();

    public ProfilingThread(String name, Logger logger, int reportingInterval) {
        super(name);
        this.logger = logger;
        this.nReportingInterval = reportingInterval;
        this.values = new double[reportingInterval];
    }

    public void run() {
        while (!shouldStop) {
            Double currTime = null;
            try {
                // The timed poll returns null on timeout, so the loop goes back and rechecks
                // shouldStop.
                currTime = timingQueue.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Exit if interrupted
                return;
            }
            if (currTime == null) {
                continue;
            }

            values[numTuplesProcessed] = currTime;
            runningTotal += currTime;
            if (currTime < minTime)
                           minTime = currTime;
                   if (currTime > maxTime)
                           maxTime = currTime;
                   numTuplesProcessed++;
                   // Example with interval 3 and samples 2, 4, 6: the total is 12, so the logged
                   // average is 4, the min is 2 and the max is 6. The counters are then reset for
                   // the next batch.
                   if (numTuplesProcessed >= nReportingInterval) {
                    double sd = getSD();
                    logger.info(String.format("Performance stats for the last %d tuples (in microseconds) -- Avg: %f, Std Dev: %f, Min: %f, Max: %f",
                          nReportingInterval, (runningTotal / nReportingInterval), sd, minTime, maxTime));
                    runningTotal = 0;
                    minTime = Double.MAX_VALUE;
                    maxTime = Double.MIN_VALUE;
                    numTuplesProcessed = 0;
                   }
              }
    }

    /**
     * Divides by n - 1, giving the sample deviation. For samples 2, 4, 6 with average 4, sq = 4 +
     * 0 + 4 = 8, variance = 8 / 2 = 4, and sd = 2. Only the value from the last loop pass is
     * returned.
     */
    private double getSD() {
     double sq = 0;
     double avg = (runningTotal / nReportingInterval);
     double variance = 0;
     double sd = 0;
     for (int i = 0; i < numTuplesProcessed; i++) {
       sq += Math.pow(values[i] - avg, 2);
          variance  = sq / (numTuplesProcessed - 1);
          sd = Math.sqrt(variance);
     }
     return sd;
    }

    /**
     * Only sets the flag. The thread ends after its current poll, within about 500 ms, so callers
     * join to wait for it.
     */
    public void shutdown() {
        shouldStop = true;
    }
}
