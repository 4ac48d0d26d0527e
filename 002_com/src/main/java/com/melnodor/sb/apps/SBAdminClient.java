/*
 * Provides the admin commands of a command-line client that extends SBClient. A successful base
 * init creates a second, administrative client on the same URI. Each protected handler takes a
 * method name and an argument list, checks the argument count, forwards the values to that admin
 * client and prints any returned lines. The admin client is shared state: it is set in init and
 * cleared in close. The handlers dereference it without a null check, so they are only usable
 * between a successful init and close.
 */
package com.melnodor.sb.apps;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/* package */class SBAdminClient extends SBClient {

    /**
     * Null before init, when the base init returns false, and after close. It is the target of
     * almost every handler call.
     */
    private StreamBaseAdminClient _adminClient;

    /* package */SBAdminClient(String usage_command_name) {
        super(usage_command_name);
    }

    @Override
    public void close() throws StreamBaseException {
        // super.close() runs first; the admin client is closed even if it throws, and the
        // error is wrapped.
        try {
            try {
                super.close();
            } finally {
                if (_adminClient != null) {
                    _adminClient.close();
                    // Clearing the field makes a second close skip the admin client instead of
                    // closing it twice.
                    _adminClient = null;
                }
            }
        } catch (StreamBaseException ex) {
            // This also wraps a failure from the admin client's own close. If both closes throw,
            // the exception from the finally block replaces the one from super.close, so only the
            // admin error reaches the caller.
            throw new StreamBaseException("Unable to close ", ex);
        }
    }

    @Override
    /* package */boolean init(String[] args) throws StreamBaseException {
        // When the base init declines, no admin client is built and false is passed on. When it
        // succeeds, the admin client reuses _client's URI, so both clients talk to the same
        // server.
        if (super.init(args)) {
            _adminClient = new StreamBaseAdminClient(_client.getURI());
            return true;
        }
        return false;
    }

    protected void modify(String method, List<String> args) throws StreamBaseException {
        // Exactly one argument, the application file path. The whole file is read into memory
        // before the modify request is sent.
        expectArgs(1, args);

        String filename = args.get(0);
        byte[] application = Util.readFileIntoBytes(new File(filename));

        _adminClient.modify(application);
    }

    protected void addContainer(String method, List<String> args) throws StreamBaseException {
        // At least two arguments: container name, then application file. Anything after them is
        // copied unchanged into the mapping list. For example, args [c1, app.sbapp, a=c2.b,
        // --suspend] give mappings [a=c2.b, --suspend], matching the option flags the usage text
        // places after the file.
        expectArgs(2, Integer.MAX_VALUE, args);

        String containerName = args.get(0);
        String filename = args.get(1);

        byte[] application = Util.readFileIntoBytes(new File(filename));
        ArrayList<String> containerStreamMappings = new ArrayList<String>();

        for (int i = 2; i < args.size(); i++) {
            containerStreamMappings.add(args.get(i));
        }

        _adminClient.addContainer(containerName, application, containerStreamMappings);
    }

    protected void modifyContainer(String method, List<String> args) throws StreamBaseException {
        expectArgs(2, Integer.MAX_VALUE, args);
        String containerName = args.get(0);
        // The container name is removed from the caller's list in place, so the rest can be handed
        // over directly. The list passed in is changed and must be modifiable. Each result string
        // is printed on its own line to System.out.
        args.remove(0);
        String[] results = _adminClient.modifyContainer(containerName, args);
        for (String r : results) {
            System.out.println(r);
        }
    }

    protected void saveContainer(String method, List<String> args) throws StreamBaseException {
        expectArgs(2, args);

        String containerName = args.get(0);
        String fileName = args.get(1);

        // The archive bytes are fetched in full before the output file is opened, so a failed
        // fetch never creates or truncates the file.
        byte[] jarFile = _adminClient.saveContainer(containerName);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            out.write(jarFile);
        } catch (IOException e) {
            // The message carries the container, the file name and the IOException text, so the
            // caller sees which write failed.
            throw new StreamBaseException(Msg.format(
                    "Unable to write container {0} to file: {1}: {2}", containerName, fileName, e));
        } finally {
            // Runs after both a successful write and a failed one, so the stream is released on
            // either path.
            Util.close(out);
        }
    }

    protected void getOperatorProperty(String method, List<String> args)
            throws StreamBaseException {
        // The count is checked by hand because one and two arguments are both valid but print
        // different things. One argument lists every property of the operator, one per line. Two
        // arguments print the single named value.
        int arg_count = args.size();
        if (arg_count == 1) {
            String operatorName = args.get(0);
            String results[] = _adminClient.getOperatorProperties(operatorName);
            for (int i = 0; i < results.length; i++) {
                outStream.println(results[i]);
            }
        } else if (arg_count == 2) {
            String operatorName = args.get(0);
            String propertyName = args.get(1);
            outStream.println(_adminClient.getOperatorProperty(operatorName, propertyName));
        } else {
            throw new StreamBaseException("Expecting: 1 or 2 argument(s)"
                    + " but got: " + args.size());

        }
    }

    protected void setOperatorProperty(String method, List<String> args)
            throws StreamBaseException {
        // Exactly three arguments, in order: operator name, property name, value.
        expectArgs(3, args);
        String operatorName = args.get(0);
        String propertyName = args.get(1);
        String value = args.get(2);

        _adminClient.setOperatorProperty(operatorName, propertyName, value);
    }

    protected void removeContainer(String method, List<String> args) throws StreamBaseException {
        expectArgs(1, args);

        String containerName = args.get(0);
        _adminClient.removeContainer(containerName);
    }

    protected void restart(String method, List<String> args) throws StreamBaseException {
        // At least one operator name, and the whole list is passed on as is.
        expectArgs(1, Integer.MAX_VALUE, args);
        _adminClient.restartOperators(args);
    }

    protected void resume(String method, List<String> args) throws StreamBaseException {
        // Two or more names are treated as operators. Exactly one name always takes the
        // resume(name) path, and no names pass null to resume. No upper bound is checked here.
        if (args.size() > 1) {
            _adminClient.resumeOperators(args);
        } else {
            String name = null;
            if (args.size() == 1) {
                name = args.get(0);
            }
            _adminClient.resume(name);
        }
    }

    // drain [ container-name ]
    protected void drain(String method, List<String> args) throws StreamBaseException {
        // Zero or one argument. With none, null is passed to drain.
        expectArgs(0, 1, args);
        String containerName = null;
        if (args.size() == 1) {
            containerName = args.get(0);
        }
        _adminClient.drain(containerName);
    }

    protected void streambyhash(String method, List<String> args) throws StreamBaseException {
        // An empty list gets a usage message instead of silently doing nothing.
        if (args.size() == 0) {
            throw new StreamBaseException(
                    "usage: streambyhash [--name] stream-hash-key-in-hex0 stream-hash-key-in-hex1 ...");
        }
        int index = 0;
        boolean nameonly = false;
        // The optional --name flag is only recognised as the first argument. Every later argument
        // is treated as a hex key.
        if ("--name".equals(args.get(index))) {
            ++index;
            nameonly = true;
        }
        // Each key is decoded from hex and looked up on the base client. With --name only the
        // stream name is printed, otherwise its XML description is. If the only argument is
        // --name, the loop never runs and nothing but the flush happens.
        while (index < args.size()) {
            byte[] hash = Util.fromHexString(args.get(index));
            StreamProperties props = _client.getStreamPropertiesByHash(hash);
            if (nameonly) {
                outStream.println(props.getName());
            } else {
                outStream.print(Xml.serialize(props.as_xml(), true));
            }
            ++index;
        }
        // Flushes once after all lookups so the printed output is written out before the command
        // returns.
        outStream.flush();
    }

    // shutdown [ container-name | operator-name+ ]
    protected void shutdown(String method, List<String> args) throws StreamBaseException {
        // Same split as resume: several names shut down operators, one name or none goes to
        // shutdown with that name or null. The usage text describes null as the whole server.
        if (args.size() > 1) {
            _adminClient.shutdownOperators(args);
        } else {
            String containerName = null;
            if (args.size() == 1) {
                containerName = args.get(0);
            }
            try {
                String result = _adminClient.shutdown(containerName);
                // An empty result string prints nothing, avoiding a blank line.
                if (result.length() > 0) {
                    outStream.println(result);
                }
            } catch (StreamBaseException ex) {
                // A failure whose cause is an IOException is swallowed, so the command ends
                // normally. Any other failure is rethrown unchanged.
                if (!(ex.getCause() instanceof java.io.IOException)) {
                    throw ex;
                }
            }
        }
    }

    // suspend [ container-name | operator-name+ ]
    protected void suspend(String method, List<String> args) throws StreamBaseException {
        // Several names suspend operators. Otherwise the single name, or null when there is none,
        // is passed to suspend.
        if (args.size() > 1) {
            _adminClient.suspendOperators(args);
        } else {
            expectArgs(0, 1, args);
            String containerName = null;
            if (args.size() == 1) {
                containerName = args.get(0);
            }
            _adminClient.suspend(containerName);
        }
    }

    protected void listConnections(String method, List<String> args) throws StreamBaseException {
        // Takes no arguments and prints each connection description on its own line.
        expectArgs(0, args);
        String[] conns = _adminClient.listConnections();
        for (int i = 0; i < conns.length; i++) {
            outStream.println(conns[i]);
        }
    }

    protected void killConnection(String method, List<String> args) throws StreamBaseException {
        expectArgs(1, args);
        // The connection id is given in hex and converted to bytes before the kill request. Any
        // lines returned are printed.
        byte[] connectionId = Util.fromHexString(args.get(0));
        String[] conns = _adminClient.killConnection(connectionId);
        for (int i = 0; i < conns.length; i++) {
            outStream.println(conns[i]);
        }
    }

    protected void killAllConnections(String method, List<String> args) throws StreamBaseException {
        // Takes no arguments. Each returned line is printed.
        expectArgs(0, args);
        String[] conns = _adminClient.killAllConnections();
        for (int i = 0; i < conns.length; i++) {
            outStream.println(conns[i]);
        }
    }

    protected void getLeadershipStatus(String method, List<String> args)
            throws StreamBaseException {
        expectArgs(0, args);
        // Takes no arguments and prints the status value returned by the admin client.
        outStream.println(_adminClient.getLeadershipStatus());
    }

    protected void setLeadershipStatus(String method, List<String> args)
            throws StreamBaseException {
        expectArgs(1, args);
        // The text is converted by LeadershipStatus.decode. The usage lists NON_LEADER and LEADER
        // as the accepted forms.
        Constants.LeadershipStatus status = Constants.LeadershipStatus.decode(args.get(0));
        _adminClient.setLeadershipStatus(status);
    }

    protected void cmd(String method, List<String> args) throws StreamBaseException {
        // Needs at least one argument. The whole list is turned into an array for internalCommand,
        // and each returned line is printed.
        if (args.size() == 0) {
            throw new StreamBaseException("Expecting at least 1 argument: " + args.size());
        }

        String[] result = _adminClient.internalCommand(args.toArray(new String[args.size()]));
        for (int i = 0; i < result.length; i++) {
            outStream.println(result[i]);
        }
    }

    protected void setParam(String method, List<String> args) throws StreamBaseException {
        // Two or three arguments: parameter name, value and an optional operator. When the
        // operator is absent, null is passed.
        if (args.size() < 2 || args.size() > 3) {
            throw new StreamBaseException("usage: setParam parameter value [operator]");
        }

        String paramName = args.get(0);
        String paramValue = args.get(1);
        String operator = null;

        if (args.size() > 2) {
            operator = args.get(2);
        }

        _adminClient.setRuntimeParam(paramName, paramValue, operator);
    }

    @Override
    protected void usage() {
        // The shared command-line usage is printed first, then the URI format and the per-command
        // help. This text is kept apart from the handlers above, so a changed command needs its
        // help lines changed here too.
        commandLineUsage();
        outStream.println(" StreamBase-URI: sb://host[:port][/container], default: sb://localhost:10000/default");
        outStream.println(" Commands: ");
        outStream.println("     shutdown [ container-name | operator-name+ ]");
        outStream.println("         shuts down a container, one or more Java operators, or if unspecified the entire StreamBase Server");
        outStream.println("     addContainer container-name <application.sbapp|application.ssql|application.sbar> [streamX=othercontainer.streamY ...] [ --enqueue=STREAMSTATUS] [ --dequeue=STREAMSTATUS] [--suspend] [--moduleSearch=<directory> ...]");
        outStream.println("         add the given container using the given application file");
        outStream.println("         Where STREAMSTATUS [ ENABLED | DISABLED | DROP_TUPLES ]");
        outStream.println("     removeContainer container-name");
        outStream.println("         remove the given container");
        outStream.println("     modifyContainer container-name [ addConnection | removeConnection ] streamX=othercontainer.streamY");
        outStream.println("     modifyContainer container-name [ --enqueue=STREAMSTATUS | --dequeue=STREAMSTATUS ]");
        outStream.println("         to change the enqueue or dequeue status for the given container. STREAMSTATUS is one of ENABLED, DISABLED, DROP_TUPLES");
        outStream.println("     saveContainer container-name output-filename");
        outStream.println("         save the given container to a StreamBase Application Archive file (.sbar)");
        outStream.println("     suspend [ container-name | operator-name+ ]");
        outStream.println("         suspends a container, one or more operators");
        outStream.println("     resume [ container-name | operator-name+ ]");
        outStream.println("         resumes a container, one or more operators");
        outStream.println("     restart operator-name+");
        outStream.println("         restarts one or more Java operators contained in the application.");
        outStream.println("     getOperatorProperty javaOperatorName [ propertyName ]");
        outStream.println("         for a Java Operator/Adapter, output the value of the selected property or all properties if none is selected");
        outStream.println("     setOperatorProperty javaOperatorName propertyName value");
        outStream.println("         for a Java Operator/Adapter, set the given property to the given value");
        outStream.println("     listConnections");
        outStream.println("         List all connections with subscribed streams");
        outStream.println("     killConnection connection-id");
        outStream.println("         kill the connection with the given connection id");
        outStream.println("     killAllConnections");
        outStream.println("         kill all of the connections to this server");
        outStream.println("     getLeadershipStatus");
        outStream.println("         display the leadership status of this server (NON_LEADER, LEADER)");
        outStream.println("     setLeadershipStatus [ NON_LEADER | LEADER ]");
        outStream.println("         set the leadership status of this server");
    }
}
