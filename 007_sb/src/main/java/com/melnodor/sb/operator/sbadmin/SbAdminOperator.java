/*
 * Checks the configured command at typecheck. For each input tuple, it captures the command's
 * argument values, the connection settings and a copy of the tuple, and passes them to execute.
 * execute validates the arguments, opens a StreamBaseAdminClient on the URI from getServer and
 * dispatches through run. It then emits the command name, the result strings and the input copy on
 * the data port; any exception becomes a warning and, if enabled, a status tuple. Commands flagged
 * async go to an executor created in init with the configured thread count. shutdown stops that
 * executor, waiting a bounded time for queued work.
 */
package com.melnodor.sb.operator.sbadmin;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Constants;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.util.Util;

import java.beans.IntrospectionException;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Runs one sbadmin command through {@link StreamBaseAdminClient} for each tuple on its input port, against the
 * server it runs in or, when remote, against the server whose URI the Server URI property gives. The command's
 * arguments are expression properties, which the server evaluates on each input tuple before it reaches the
 * operator. Commands that change the state of a server run on worker threads, so that one aimed at the operator's
 * own container does not wait for itself; the others run in the caller's thread. Each command emits one tuple with
 * its results on port 0; failures (a missing argument among them) go to the optional status port and the log.
 */
public class SbAdminOperator extends Operator implements Parameterizable {

    /**
     * The data port always exists; the status port exists only when enabled, as getPortCounts
     * shows.
     */
    private static final int DATA_OUTPUT_PORT = 0;
    private static final int STATUS_OUTPUT_PORT = 1;
    private static final String STATUS_TYPE_COMMAND = "Command";
    /**
     * How long shutdown waits for queued commands. The system property overrides the default of
     * 10000 ms.
     */
    private static final long AWAIT_TERMINATION_MS = Util.getLongSystemProperty(
            "streambase.sbadmin-operator.await-termination-ms", 10000);

    /**
     * Each argument key is also the name of the expression property holding it. It is also the key
     * of the args map filled in processTuple and read in run.
     */
    static final String CONTAINER_NAME = "containerName";
    static final String APPLICATION_FILE = "applicationFile";
    static final String OPERATOR_NAMES = "operatorNames";
    static final String PROPERTY_NAME = "propertyName";
    static final String PROPERTY_VALUE = "propertyValue";
    static final String CONNECTION_ID = "connectionId";
    static final String LEADERSHIP_STATUS = "leadershipStatus";

    /**
     * The commands, each with the properties holding its arguments. An argument that lists names takes them
     * separated by commas.
     */
    public enum Command {
        /**
         * The flag selects a worker thread; the other values name the arguments execute requires
         * to be non-empty. Only getOperatorProperty, listConnections and getLeadershipStatus run
         * in the caller's thread.
         */
        addContainer(true, CONTAINER_NAME, APPLICATION_FILE),
        removeContainer(true, CONTAINER_NAME),
        suspend(true, CONTAINER_NAME),
        resume(true, CONTAINER_NAME),
        drain(true, CONTAINER_NAME),
        shutdown(true, CONTAINER_NAME),
        suspendOperators(true, OPERATOR_NAMES),
        resumeOperators(true, OPERATOR_NAMES),
        restartOperators(true, OPERATOR_NAMES),
        shutdownOperators(true, OPERATOR_NAMES),
        getOperatorProperty(false, OPERATOR_NAMES, PROPERTY_NAME),
        setOperatorProperty(true, OPERATOR_NAMES, PROPERTY_NAME, PROPERTY_VALUE),
        listConnections(false),
        killConnection(true, CONNECTION_ID),
        killAllConnections(true),
        getLeadershipStatus(false),
        setLeadershipStatus(true, LEADERSHIP_STATUS);

        private final boolean async;
        private final String[] arguments;

        private Command(boolean async, String... arguments) {
            this.async = async;
            this.arguments = arguments;
        }

        /**
         * Names in declaration order, used in the typecheck message for an unknown command.
         */
        public static String[] getNames() {
            Command[] values = values();
            String[] names = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                names[i] = values[i].name();
            }
            return names;
        }

        /**
         * @return one descriptor for each argument property of the commands, each once
         */
        public static List<SBPropertyDescriptor> getSBPropertyDescriptors() throws IntrospectionException {
            // The set drops arguments shared by several commands and keeps first-seen order. That
            // gives seven descriptors: containerName, applicationFile, operatorNames,
            // propertyName, propertyValue, connectionId and leadershipStatus.
            Set<String> names = new LinkedHashSet<String>();
            for (Command c : values()) {
                names.addAll(Arrays.asList(c.arguments));
            }
            List<SBPropertyDescriptor> result = new ArrayList<SBPropertyDescriptor>();
            for (String name : names) {
                // Optional because each argument matters only to some commands. A missing value is
                // caught per tuple in execute, not at typecheck.
                result.add(new SBExpressionPropertyDescriptor(name, SbAdminOperator.class, 0).optional()
                        .displayName(name)
                        .description("Argument '" + name + "' of the commands that take it, as an expression"));
            }
            return result;
        }
    }

    /**
     * Matched against the constant names ignoring case, so "LISTCONNECTIONS" selects
     * listConnections. Any other text fails typecheck.
     */
    private String command = Command.listConnections.name();
    private boolean remote = false;
    private String serverURI = "";
    private String username = "";
    private String password = "";
    /**
     * Read only in init, where it sizes the executor used for async commands.
     */
    private int numWorkerThreads = 1;
    private boolean enableStatusPort = true;
    private LogLevel logLevel = LogLevel.INFO;
    private String containerName = "";
    private String applicationFile = "";
    private String operatorNames = "";
    private String propertyName = "";
    private String propertyValue = "";
    private String connectionId = "";
    private String leadershipStatus = "";

    private Logger logger;
    private StatusPort statusPort;
    private Schema inputSchema;
    /**
     * Built in typecheck. Its field order (command, result, inputTuple) is what the indexes 0, 1
     * and 2 in execute rely on.
     */
    private Schema outputSchema;
    private ExecutorService executor;

    public SbAdminOperator() {
        // Hints of one input and two outputs; the actual output count follows enableStatusPort.
        setPortHints(1, 2);
        setShortDisplayName("SB Admin");
        setDisplayName("SB Admin Operator");
        setDisplayDescription("Runs sbadmin commands against this or a remote server for each input tuple.");
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(1, enableStatusPort ? 2 : 1);
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        Command c = getCommandValue();
        // Rejecting an unknown command here is what lets processTuple use getCommandValue's result
        // without a null check.
        if (c == null) {
            throw new PropertyTypecheckException(SbAdminOperatorBeanInfo.COMMAND_PROPERTY_NAME,
                    String.format("Unknown command '%s'; expected one of %s", command, Arrays.toString(Command.getNames())));
        }
        inputSchema = getInputSchema(0);
        outputSchema = new Schema(null, new Schema.Field[] {
                new Schema.Field("command", CompleteDataType.forString()),
                new Schema.Field("result", CompleteDataType.forList(CompleteDataType.forString())),
                new Schema.Field("inputTuple", CompleteDataType.forTuple(inputSchema)) });
        setOutputSchema(DATA_OUTPUT_PORT, outputSchema);
        if (enableStatusPort) {
            // Built with the input schema so each failure tuple can carry the input that caused
            // it.
            statusPort = new StatusPort(STATUS_OUTPUT_PORT, this, logger, inputSchema);
            setOutputSchema(STATUS_OUTPUT_PORT, statusPort.getSchema());
        }
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        logger = getLogger();
        setLogLevel(logger, logLevel);
        // The status port gets the logger obtained here; statusPort is null when the port is
        // disabled.
        if (statusPort != null) {
            statusPort.setLogger(logger);
        }
        // One executor per operator instance, used only by async commands.
        executor = getRuntimeEnvironment().createExecutor(numWorkerThreads);
    }

    /**
     * Takes the values the server set on the expression properties for this tuple (a worker thread runs after
     * later tuples have set others) and runs the command.
     */
    @Override
    public void processTuple(int inputPort, final Tuple tuple) throws StreamBaseException {
        final Command c = getCommandValue();
        final Tuple input;
        try {
            // The copy is what execute puts into the output or status tuple. This way the async
            // path does not use the caller's tuple after processTuple returns.
            input = tuple.clone();
        } catch (CloneNotSupportedException e) {
            throw new StreamBaseException(e);
        }
        // Argument values are read now, on the calling thread, into a map keyed by argument name,
        // and a worker reads only this map.
        final Map<String, String> args = new HashMap<String, String>();
        for (String argument : c.arguments) {
            args.put(argument, getArgument(argument));
        }
        // The connection settings are captured as well, so a worker uses the values current when
        // its tuple arrived.
        final String uri = serverURI;
        final String user = username;
        final String pass = password;
        // Async commands return at once, and their output or failure is emitted later from a
        // worker. Synchronous ones emit before processTuple returns.
        if (c.async) {
            executor.submit(new Runnable() {
                public void run() {
                    execute(c, input, args, uri, user, pass);
                }
            });
        } else {
            execute(c, input, args, uri, user, pass);
        }
    }

    private void execute(Command c, Tuple input, Map<String, String> args, String uri, String user, String pass) {
        StreamBaseAdminClient admin = null;
        try {
            // Inside the try, so a missing argument is logged and sent to the status port like any
            // other failure instead of being thrown to the caller. Null and empty both count as
            // missing.
            for (String argument : c.arguments) {
                if (Util.isEmpty(args.get(argument))) {
                    throw new StreamBaseException(String.format("Command %s needs a value for '%s'", c, argument));
                }
            }
            // A new client for each command, closed in finally whether or not the command
            // succeeds.
            admin = new StreamBaseAdminClient(getServer(uri, user, pass));
            List<String> result = run(admin, c, args);
            Tuple out = outputSchema.createTuple();
            out.setString(0, c.name());
            out.setList(1, result);
            out.setTuple(2, input);
            sendOutput(DATA_OUTPUT_PORT, out);
        } catch (Exception e) {
            String message = String.format("%s: command %s failed: %s", getName(), c, e.getMessage());
            logger.warn(message, e);
            if (statusPort != null) {
                statusPort.onStatus(STATUS_TYPE_COMMAND, "Failed", c.name(), message, input);
            }
        } finally {
            if (admin != null) {
                admin.close();
            }
        }
    }

    private List<String> run(StreamBaseAdminClient admin, Command c, Map<String, String> args) throws Exception {
        switch (c) {
        case addContainer:
            // The application file is read from the file system of the host running this operator
            // and sent as bytes.
            byte[] application = Files.readAllBytes(new File(args.get(APPLICATION_FILE)).toPath());
            admin.addContainer(args.get(CONTAINER_NAME), application, Collections.<String> emptyList());
            return Collections.emptyList();
        case removeContainer:
            admin.removeContainer(args.get(CONTAINER_NAME));
            return Collections.emptyList();
        case suspend:
            admin.suspend(args.get(CONTAINER_NAME));
            return Collections.emptyList();
        case resume:
            admin.resume(args.get(CONTAINER_NAME));
            return Collections.emptyList();
        case drain:
            admin.drain(args.get(CONTAINER_NAME));
            return Collections.emptyList();
        case shutdown:
            // shutdown is the one container command whose answer is returned, as a single result
            // string.
            return Collections.singletonList(admin.shutdown(args.get(CONTAINER_NAME)));
        case suspendOperators:
            admin.suspendOperators(names(args.get(OPERATOR_NAMES)));
            return Collections.emptyList();
        case resumeOperators:
            admin.resumeOperators(names(args.get(OPERATOR_NAMES)));
            return Collections.emptyList();
        case restartOperators:
            admin.restartOperators(names(args.get(OPERATOR_NAMES)));
            return Collections.emptyList();
        case shutdownOperators:
            admin.shutdownOperators(names(args.get(OPERATOR_NAMES)));
            return Collections.emptyList();
        case getOperatorProperty: {
            List<String> values = new ArrayList<String>();
            // One value per operator name, in list order. For example, operatorNames "a, b" gives
            // the property of a and then of b.
            for (String operator : names(args.get(OPERATOR_NAMES))) {
                values.add(admin.getOperatorProperty(operator, args.get(PROPERTY_NAME)));
            }
            return values;
        }
        case setOperatorProperty:
            // Sets the same property and value on each named operator in turn. An exception stops
            // the loop at that operator.
            for (String operator : names(args.get(OPERATOR_NAMES))) {
                admin.setOperatorProperty(operator, args.get(PROPERTY_NAME), args.get(PROPERTY_VALUE));
            }
            return Collections.emptyList();
        case listConnections:
            return Arrays.asList(admin.listConnections());
        case killConnection:
            // The connection id argument is text, passed through Util.fromHexString before the
            // call.
            return Arrays.asList(admin.killConnection(Util.fromHexString(args.get(CONNECTION_ID))));
        case killAllConnections:
            return Arrays.asList(admin.killAllConnections());
        case getLeadershipStatus:
            return Collections.singletonList(admin.getLeadershipStatus().toString());
        case setLeadershipStatus:
            // valueOf needs the exact constant name, so the argument is trimmed and upper-cased
            // first. A name matching no constant throws IllegalArgumentException, which execute
            // reports as a failure.
            admin.setLeadershipStatus(Constants.LeadershipStatus.valueOf(args.get(LEADERSHIP_STATUS).trim().toUpperCase()));
            return Collections.emptyList();
        }
        // Reached only by a constant this switch has no case for.
        throw new StreamBaseException("Unknown command " + c);
    }

    /**
     * The URI of the server to operate on: the remote one, or the one this operator runs in, with the username
     * and password when given.
     */
    private StreamBaseURI getServer(String uri, String user, String pass) throws StreamBaseException {
        if (remote) {
            // Remote mode needs a URI; local mode ignores serverURI.
            if (Util.isEmpty(uri)) {
                throw new StreamBaseException("A server URI is needed to operate on a remote server");
            }
        }
        StreamBaseURI local = remote ? new StreamBaseURI(uri) : getRuntimeEnvironment().getURI();
        // Without a username, the URI is used as is.
        if (Util.isEmpty(user)) {
            return local;
        }
        // With a username, the host, container and port are kept and the credentials attached; the
        // password is passed even when empty.
        return new StreamBaseURI(local.getHost(), local.getContainer(), local.getPort(), user, pass);
    }

    private static List<String> names(String list) {
        List<String> names = new ArrayList<String>();
        // Splits on commas, trims each name and drops empty ones, so " a, ,b " gives [a, b]. A
        // value of only commas passes execute's non-empty check but yields an empty list.
        for (String name : list.split(",")) {
            if (name.trim().length() > 0) {
                names.add(name.trim());
            }
        }
        return names;
    }

    private String getArgument(String argument) {
        if (CONTAINER_NAME.equals(argument))
            return containerName;
        if (APPLICATION_FILE.equals(argument))
            return applicationFile;
        if (OPERATOR_NAMES.equals(argument))
            return operatorNames;
        if (PROPERTY_NAME.equals(argument))
            return propertyName;
        if (PROPERTY_VALUE.equals(argument))
            return propertyValue;
        if (CONNECTION_ID.equals(argument))
            return connectionId;
        // Any name other than the six checked above returns leadershipStatus. The commands use
        // only these seven argument keys.
        return leadershipStatus;
    }

    /**
     * Case-insensitive lookup that returns null when no constant matches.
     */
    private Command getCommandValue() {
        for (Command c : Command.values()) {
            if (c.name().equalsIgnoreCase(command)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        if (executor != null) {
            // Stops accepting work, then waits up to AWAIT_TERMINATION_MS for queued and running
            // commands; any still running after that are not waited for. Clearing executor makes a
            // second shutdown do nothing.
            executor.shutdown();
            try {
                executor.awaitTermination(AWAIT_TERMINATION_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                logger.error("Error on executor shutdown for operator: " + getName(), e);
            }
            executor = null;
        }
    }

    public String getCommand() {
        return command;
    }

    /**
     * Not validated here; typecheck rejects an unknown name.
     */
    public void setCommand(String command) {
        this.command = command;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public String getServerURI() {
        return serverURI;
    }

    public void setServerURI(String serverURI) {
        this.serverURI = serverURI;
    }

    /**
     * Enables the server URI property only in remote mode, the one mode in which getServer reads
     * it.
     */
    public boolean shouldEnableServerURI() {
        return remote;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getNumWorkerThreads() {
        return numWorkerThreads;
    }

    /**
     * Takes effect only when init creates the executor.
     */
    public void setNumWorkerThreads(int numWorkerThreads) {
        this.numWorkerThreads = numWorkerThreads;
    }

    public boolean getEnableStatusPort() {
        return enableStatusPort;
    }

    /**
     * Changes the port count and schemas at the next typecheck.
     */
    public void setEnableStatusPort(boolean enableStatusPort) {
        this.enableStatusPort = enableStatusPort;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public String getApplicationFile() {
        return applicationFile;
    }

    public void setApplicationFile(String applicationFile) {
        this.applicationFile = applicationFile;
    }

    public String getOperatorNames() {
        return operatorNames;
    }

    public void setOperatorNames(String operatorNames) {
        this.operatorNames = operatorNames;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getLeadershipStatus() {
        return leadershipStatus;
    }

    public void setLeadershipStatus(String leadershipStatus) {
        this.leadershipStatus = leadershipStatus;
    }
}
