/*
 * Runs the modifyContainer command, reached through XML-RPC (process) or JMX (processJMX). Both
 * entry points split off the container name and pass the remaining words to modifyContainer, which
 * chooses one action by looking only at the first word: add or remove a stream connection, set the
 * enqueue or dequeue status, or change runtime tracing. The trace form is the only one that can
 * return output lines; every other form returns an empty array. Bad input is reported as a
 * StreamBaseException, and the connection and trace forms include their usage text in the message.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.org.apache.commons.cli.CommandLine;
import com.melnodor.org.apache.commons.cli.Option;
import com.melnodor.org.apache.commons.cli.ParseException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerConnection;
import com.melnodor.sb.containers.ContainerNotStartedException;
import com.melnodor.sb.containers.NonExistentContainerException;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.handlers.OptionParser;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"rawtypes"})
public class MODIFY_CONTAINERHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<String[], String[]> {

    public MODIFY_CONTAINERHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public boolean processInAThread() {
        return true;
    }

    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.MODIFY_CONTAINER;
    }

    // XML-RPC parameter 0 is the container name and the rest are command words. "--verbose" is
    // taken out wherever it appears. For example, [c1, --verbose, trace, true] runs trace with
    // [trace, true] and then appends "ModifyContainer c1 done" to the results.
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
                                                   XmlRpcRequestProcessor.XmlRpcRequest request, String [] basicAuth)
        throws StreamBaseException
    {
        // The bounds are 2 to Integer.MAX_VALUE: the container name plus at least one word. A
        // request whose only word is "--verbose" still gets past this check, but it leaves args
        // empty, so modifyContainer rejects it.
        expectParameters(request, 2, Integer.MAX_VALUE);
        // Could be:
        // - A single string argument, such as:
        //     "addConnection container.stream=otherContainer.stream"
        // - "removeConnection container.stream=otherContainer.stream --where expr..."
        // - "--enqueue=(true|false|auto)"
        // - "--dequeue=(true|false|auto)"
        // - "trace ..."

        // First XML-RPC parameter is container name
        String containerName = (String)request.getParameter(0);

        boolean verbose = false;
        // The initial capacity is the number of parameters after the name, which is the most words
        // this list can hold.
        List<String> args = new ArrayList<String>(request.getParameterCount() - 1);
        // All following parameters (if any) are command arguments.
        for (int i = 1; i < request.getParameterCount(); ++i) {
            String param = (String)request.getParameter(i);
            // The flag is consumed here and never reaches modifyContainer, so command dispatch
            // never sees it.
            if ("--verbose".equals(param)) {
                verbose = true;
            }
            else {
                args.add(param);
            }
        }

        if (Msg.info())
            Msg.info("ModifyContainer {0}, args: {1}", containerName, args);
        String[] results = modifyContainer(containerName, args.toArray(new String[args.size()]));
        // In verbose mode the completion message goes after any lines the command itself returned.
        if (verbose)
            return new XmlRpcManager.XmlRpcResponseImpl(Util.concat(results, new String[] {
                    Msg.format("ModifyContainer {0} done", containerName)}));
        else
            return new XmlRpcManager.XmlRpcResponseImpl(results);
    }

    // The JMX form has no "--verbose" filtering. args[0] is the name and the rest are passed
    // through unchanged. For example, ["c1", "--enqueue=false"] becomes modifyContainer("c1",
    // ["--enqueue=false"]), and a "--verbose" word in first command position would be rejected as
    // an illegal command.
    @Override
    public String[] processJMX(String[] args) throws StreamBaseException {
        if (args.length == 0)
            throw new StreamBaseException("Missing container name for the modifyContainer command");

        String containerName = args[0];
        // The length is at least zero here because an empty args array has already been rejected.
        String[] alt_args = new String[args.length - 1];
        System.arraycopy(args, 1, alt_args, 0, args.length - 1);

        return modifyContainer(containerName, alt_args);
    }

    // Only args[0] chooses the branch. The enqueue and dequeue forms ignore any later words, while
    // the connection and trace helpers check the rest themselves. The result stays an empty array
    // unless the trace branch replaces it.
    private String[] modifyContainer(String containerName, String[] args)
        throws StreamBaseException
    {
        if (args.length == 0) {
            throw new StreamBaseException("At least one argument must be specified to the modifyContainer command");
        }

        // The container is looked up before dispatch and passed to the connection helpers. The
        // trace branch passes the name instead and does its own lookup.
        Container c = server.getNode().getContainerManager().getContainer(containerName);
        String[] result = new String[0];
        // Look at first string to see what main form we're dealing with
        if (args[0].equals("addConnection")) {
            addContainerConnection(c, args);
        }
        else if (args[0].equals("removeConnection")) {
            removeContainerConnection(c, args);
        }
        else if (args[0].startsWith("--enqueue=")) {
            // The value is everything after the first '=', passed on as-is. For example,
            // "--enqueue=auto" gives "auto", and "--enqueue=" gives an empty string.
            c.setEnqueueStatus(args[0].substring(args[0].indexOf('=') + 1));
        }
        else if (args[0].startsWith("--dequeue=")) {
            c.setDequeueStatus(args[0].substring(args[0].indexOf('=') + 1));
        }
        else if (args[0].equals("trace")) {
            result = traceContainer(containerName, args);
        }
        else {
            throw new StreamBaseException(Msg.format("Illegal " +
                    "modifyContainer command: \"{0}\"", args[0]));
        }
        return result;
    }

    // This accepts exactly two or four words. For example, [removeConnection, a.x=b.y] removes the
    // connection with no filter, and [removeConnection, a.x=b.y, --where, "v > 3"] passes "v > 3"
    // as the filter. Three words, or five or more, fall to the default branch. The mapping is
    // parsed relative to c's name using the node's configuration file.
    private void removeContainerConnection(Container c, String[] args)
        throws StreamBaseException
    {
        final String usageMessage = "usage: modifyContainer container-name removeConnection containerA.streamX=containerB.streamY [--where \"filter expression\"]";
        switch (args.length) {
            case 2:
                // removeConnection from containerA.streamX to containerB.streamY,
                // no filter
                server.getNode().getContainerManager().removeContainerConnection(
                    ContainerConnection.parseConnectionMapping(c.getName(), args[1],
                                            null, server.getNode().getEnv().getConfFile()));
                break;

            case 4:
                // removeConnection from containerA.streamX to containerB.streamY
                // --where "filter represented by tokens in args[3]"
                if (!"--where".equals(args[2])) {
                    throw new StreamBaseException(Msg.format("Invalid " +
                        "modifyContainer option: {0}. {1}", args[2],
                        usageMessage));
                }
                server.getNode().getContainerManager().removeContainerConnection(
                    ContainerConnection.parseConnectionMapping(c.getName(), args[1],
                                            args[3], server.getNode().getEnv().getConfFile()));
                break;

            default:
                throw new StreamBaseException(Msg.format("Invalid number of " +
                        "arguments: {0}.  {1}", args.length, usageMessage));
        }
    }

    // This mirrors removeContainerConnection in argument shape and validation, but it registers
    // and starts the parsed connection instead of removing it.
    private void addContainerConnection(Container c, String[] args)
        throws StreamBaseException
    {
        final String usageMessage = "usage: modifyContainer container-name addConnection containerA.streamX=containerB.streamY [--where \"filter expression\"]";
        switch (args.length) {
            case 2:
                // addConnection from containerA.streamX to containerB.streamY,
                // no filter
                server.getNode().getContainerManager().registerAndStartContainerConnection(
                        ContainerConnection.parseConnectionMapping(c.getName(),
                                            args[1], null, server.getNode().getEnv().getConfFile()));
                break;

            case 4:
                // addConnection from containerA.streamX to containerB.streamY
                // --where "filter represented by tokens in args[3]"
                if (!"--where".equals(args[2])) {
                    throw new StreamBaseException(Msg.format("Invalid " +
                            "modifyContainer option: {0}. {1}", args[2],
                            usageMessage));
                }
                server.getNode().getContainerManager().registerAndStartContainerConnection(
                        ContainerConnection.parseConnectionMapping(c.getName(),
                             args[1], args[3], server.getNode().getEnv().getConfFile()));
                break;

            default:
                throw new StreamBaseException(Msg.format("Invalid number of " +
                        "arguments: {0}.  {1}", args.length, usageMessage));
        }
    }

    // This parses the words after "trace" as options plus exactly one positional true/false
    // switch, and then applies one TraceOptions object to the container. For example, [trace,
    // --traceStreamPattern=out.*, --traceCompress, true] turns tracing on for matching streams
    // with compression, overwrite off, and buffering on.
    private String[] traceContainer(String containerName, String[] args)
        throws StreamBaseException, NonExistentContainerException,
               ContainerNotStartedException
    {
        // Drop the leading "trace" keyword
        String[] traceArgs = Util.trimArrayStart(1, args);
        String streamPattern = null;
        String baseFilename = null;
        boolean overwrite = false;
        boolean compress = false;
        // Buffering is on unless a traceBuffered option supplies a value that Util.isTrue does not
        // accept.
        boolean buffered = true;
        final String helpMsg = Msg.format("usage: trace [--{0}=streamPattern] [--{1}=baseFilename] [--{2}] [--{3}] [--help] true/false",
                                          "traceStreamPattern",
                                          "traceFileBase",
                                          "traceOverwrite",
                                          "traceCompress");
        // argOption entries take a value and flagOption entries do not. The char given to each one
        // is the id the switch below matches on.
        OptionParser p = new OptionParser(new Option[] {
                OptionParser.argOption("traceBuffered", 'b'),
                OptionParser.argOption("traceStreamPattern", 'p'),
                OptionParser.argOption("traceFileBase", 'f'),
                OptionParser.flagOption("traceOverwrite", 'o'),
                OptionParser.flagOption("traceCompress", 'z'),
                OptionParser.flagOption("help", 'h')
            });
        CommandLine cline = null;

        try {
            // Any parse failure is rethrown with the original words and the help text. The
            // ParseException's own message is not included.
            cline = p.parse(traceArgs);
        }
        catch (ParseException pe) {
            throw
                new StreamBaseException(
                    Msg.format("trace: unable to parse options: {0}:  {1}",
                               Arrays.asList(traceArgs), helpMsg));
        }


        // When a value option is repeated, the last value wins. Because --help returns from inside
        // this loop, "trace --help" needs no true/false positional and leaves tracing untouched.
        for (Option cmdOpt : cline.getOptions()) {
            switch (cmdOpt.getId()) {

                case 'z':
                    compress = true;
                    break;

                case 'b':
                    buffered = Util.isTrue(cmdOpt.getValue());
                    break;

                case 'o':
                    overwrite = true;
                    break;

                case 'p':
                    streamPattern = cmdOpt.getValue();
                    break;

                case 'f':
                    baseFilename = cmdOpt.getValue();
                    break;

                case 'h':
                    // This returns early, so the positional check and the tracing change never
                    // run.
                    return new String[] { helpMsg };

            }
        }

        // Should be either true or false indicating the trace switch
        String[] positionalArgs = cline.getArgs();
        // Exactly one word may remain after the options. Both "trace" alone and "trace true false"
        // fail here.
        if (1 != positionalArgs.length) {
            throw new StreamBaseException(Msg.format("trace: invalid arguments: {0}:  {1}",
                                                     Arrays.asList(traceArgs), helpMsg));
        }

        String traceSwitch = positionalArgs[0];
        Container c = server.getNode().getContainerManager().getContainer(containerName);

        // A switch that is neither a true string nor a false string is an error. A false string
        // turns tracing off using the options parsed above.
        boolean traceOn = Util.isTrueString(traceSwitch);

        if (!traceOn) {
            boolean isFalse = Util.isFalseString(traceSwitch);
            if (!isFalse) {
                throw new StreamBaseException(Msg.format("{0}: trace invalid " +
                    "true/false flag: {1}", containerName, traceSwitch));
            }
        }

        TraceOptions traceOptions = new TraceOptions(traceOn, streamPattern,
                                                     baseFilename, overwrite,
                                                     compress, buffered);
        // The return value is empty because only the --help path has anything to report.
        c.modifyRuntimeTracing(traceOptions);
        return new String[0];
    }
}
