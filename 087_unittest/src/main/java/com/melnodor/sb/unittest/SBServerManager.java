package com.melnodor.sb.unittest;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TimeService;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.TableAccessor;

import java.util.Set;

/**
 * Interface for server manager implementations used for a unit test case.
 */
public interface SBServerManager {
    /**
     * Returns enqueue helper for the stream with the given name.
     * @param streamName the stream name
     * @return an {@link Enqueuer} for the given stream
     * @throws StreamBaseException if something goes wrong
     */
    Enqueuer getEnqueuer(String streamName) throws StreamBaseException;

    /**
     * Returns dequeue helper for the stream with the given name.
     * @param streamName the stream name
     * @return an {@link Dequeuer} for the given stream
     * @throws StreamBaseException if something goes wrong
     */
    Dequeuer getDequeuer(String streamName) throws StreamBaseException;

    /**
     * Starts the server.
     * @throws InterruptedException
     * @throws StreamBaseException
     */
    void startServer() throws InterruptedException, StreamBaseException;

    /**
     * Shuts the server down.
     * @see #startServer()
     * @throws InterruptedException
     * @throws StreamBaseException
     */
    void shutdownServer() throws InterruptedException, StreamBaseException;

    /**
     * Loads the given application into the server.
     * @param app the application name
     * @throws StreamBaseException
     */
    void loadApp(String app) throws StreamBaseException;

    /**
     * Loads the given application into the server.
     * @param app the application name
     * @param podName name of the pod that we want to deploy
     * @throws StreamBaseException
     */
    void loadApp(String app, String podName) throws StreamBaseException;

    /**
     * Loads an application given as a string into the server. See {@link #loadApp(String)}.
     * @param appName the application name
     * @param appString the application string
     * @throws StreamBaseException
     */
    void loadAppString(String appName, String appString) throws StreamBaseException;

    /**
     * Sets up a test environment from the given deploy config file.
     * @param deployArg the path to the deployment config file
     * @throws StreamBaseException
     */
    void loadDeploy(String deployArg) throws StreamBaseException;

    /**
     * Starts all containers of deployed modules in the current test environment.
     * @throws StreamBaseException
     * @see #startServer()
     */
    void startContainers() throws StreamBaseException;

    /**
     * Starts the specified containers of deployed modules in the current test environment.
     * @throws StreamBaseException
     * @see #startServer()
     */
    void startContainers(Set<String> containerNames) throws StreamBaseException;

    /**
     * Starts the specified containers of deployed modules in the current test environment,
     * optionally waiting for containers to be started.
     * @throws StreamBaseException
     */
    void startContainers(Set<String> containerNames, boolean wait) throws StreamBaseException;

    /**
     * Sets up subscriptions to all output streams in a deployment.
     * @throws StreamBaseException
     */
    void subscribeAll() throws StreamBaseException;

    /**
     * Subscribes a stream in the application.
     * @param streamName the stream name
     * @throws StreamBaseException
     */
    void subscribe(String streamName) throws StreamBaseException;

    /**
     * Stops all containers of deployed modules in the current test environment.
     * @throws StreamBaseException
     */
    void stopContainers() throws StreamBaseException;

    /**
     * Drains the tuples that are currently in transit to their respective
     * destinations.
     *
     * @throws StreamBaseException
     */
    void drain() throws StreamBaseException;

    /**
     * Returns the server URI.
     * @return the server URI for connecting to the test environment
     */
    StreamBaseURI getURI();

    /**
     * Returns an accessor for the given table.
     * @param tableName the name of the table to access
     * @return the TableAccessor for the requested table
     * @throws StreamBaseException if something goes wrong
     */
    TableAccessor getTableAccessor(String tableName) throws StreamBaseException;

    /**
     * Returns an accessor for the given table with an explicit transform
     * strategy.
     * @param tableName the name of the table to access
     * @param strategy the {@link CaptureTransformStrategy} to use for the
     *                 TableAccessor
     * @return the TableAccessor for the requested table
     * @throws StreamBaseException if something goes wrong
     */
    TableAccessor getTableAccessor(String tableName, CaptureTransformStrategy strategy)
    throws StreamBaseException;

    /**
     * Sets the time service, so that time-based StreamBase behavior can be
     * predictably tested.
     *
     * @param timeService -- The implementation of "now()"
     */
    void setTimeService(TimeService timeService);

    /**
     * Returns the active TimeService.
     *
     * @return the active TimeService.
     */
    TimeService getTimeService() throws StreamBaseException;
}
