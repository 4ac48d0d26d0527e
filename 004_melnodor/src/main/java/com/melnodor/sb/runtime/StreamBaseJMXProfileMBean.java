package com.melnodor.sb.runtime;

import java.io.IOException;

/**
 * JMX management interface over runtime statistics. Every value in the returned strings is
 * comma-separated, with the name first. getOperatorProfile throws IOException when the name has no
 * dot, the container is unknown, or no statistics match. getBusyOperators leaves out operators
 * with zero CPU time.
 */
public interface StreamBaseJMXProfileMBean {

    /**
     * Returns a long[] with the following entries:
     * long[0] - Number of tuples enqueued into an operator;
     * long[1] - Number of tuples enqueued from an operator;
     * long[2] - Size of input queue;
     * long[3] - CPU time in microseconds.
     * @param opName is the full name of the operator
     */

    long[] getOperatorProfile(String opName) throws IOException;

    /**
     * Returns a String[] with the top X busy operators in descending order.
     * Each item in the array is a comma separated string with the following
     * entries:
     * 0 - Operator Name
     * 1 - Number of tuples enqueued into an operator;
     * 2 - Number of tuples enqueued from an operator;
     * 3 - Size of input queue;
     * 4 - CPU time in microseconds.
     *
     * @param top the number of operators to return, or 0 for all
     *
     */
    String[] getBusyOperators(Integer top) throws IOException;

    /**
     * Returns a String[] of all available Operators in this container.
     * Each item in the array is a comma separated string with the following
     * entries:
     * 0 - Operator Name
     * 1 - Number of tuples enqueued into an operator;
     * 2 - Number of tuples enqueued from an operator;
     * 3 - Size of input queue;
     * 4 - CPU time in microseconds.
     *
     * @throws IOException
     */
    String[] listOperators() throws IOException;

    /**
     * Returns a String[] of all available Queues in this container.
     * Each item in the array is a comma separated string with the following
     * entries:
     * 0 - Queue Name
     * 1 - Number of tuples enqueued into queue
     * 2 - Number of tuples using the queue
     * 3 - Age of longest tuple in queue
     * 4 - Age of the newest tuple if queue is empty
     *
     * @throws IOException
     */
    String[] listQueues() throws IOException;

    /**
     * Returns a String[] of all available Streams in this container.
     * Each item in the array is a comma separated string with the following
     * entries:
     * 0 - Stream Name
     * 1 - Value of the stream's "stup" statistic
     *
     * @throws IOException
     */
    String[] listStreams() throws IOException;

}
