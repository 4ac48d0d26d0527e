/*
 * Adds a container to the running node from an application given as bytes plus option strings in
 * command-line form, reached through either an XML-RPC request or a JMX call. Both entry points
 * unpack the container name, the application bytes and the remaining strings, then hand them to
 * addContainerImpl. addContainerImpl parses the options into stream statuses, search directories,
 * parameters and trace settings, and builds a container descriptor from them. The container is
 * always added suspended, and its artifacts are awaited; it is started afterwards unless suspend
 * was asked for, and an artifact failure removes it again. Positional arguments become stream
 * connection mappings, resolved against the server's configuration file.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.org.apache.commons.cli.CommandLine;
import com.melnodor.org.apache.commons.cli.Option;
import com.melnodor.org.apache.commons.cli.ParseException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.ByteArrayContainerDescriptor;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerConnection;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.internal.ClientUtils;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.ResourcePathResolver;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.handlers.OptionParser;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.internal.ArtifactService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ADD_CONTAINERHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object, Object[]>
{
    public ADD_CONTAINERHandler(StreamBaseServer server)
    {
        super(server);
    }

    /**
     * Answers true for every request; adding a container includes loading modules and possibly
     * waiting on artifacts in handleArtifacts.
     */
    @Override
    public boolean processInAThread()
    {
        return true;
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.ADD_CONTAINER;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
            throws StreamBaseException
    {
        // At least two parameters are required: the container name and the application bytes. Any
        // further parameters are option strings.
        expectParameters(request, 2, Integer.MAX_VALUE);
        String containerName = (String) request.getParameter(0);
        byte[] application = (byte[]) request.getParameter(1);

        // The options array is two shorter than the parameter list, so with exactly two parameters
        // it is empty and every option keeps its default. With 5 parameters, parameters 2..4
        // become args[0..2].
        String[] args = new String[request.getParameterCount() - 2];
        for (int i = 2; i < request.getParameterCount(); i++)
        {
            args[i - 2] = (String) request.getParameter(i);
        }

        // The list is empty unless --verbose was given.
        List<String> results = addContainerImpl(containerName, application, args);
        return new XmlRpcManager.XmlRpcResponseImpl(results);
    }
    
    /**
     * JMX support
     */
    @Override
    public Object processJMX(Object[] args) throws StreamBaseException
    {
        // The argument array has the same layout as the XML-RPC parameters: name, application
        // bytes, then option strings.
        String containerName = (String) args[0];
        byte[] application = (byte[]) args[1];
        
        String[] copyArgs = new String[args.length - 2];
        for (int i = 2; i < args.length; i++)
        {
            copyArgs[i - 2] = (String) args[i];
        }
        
        // The message list is discarded and null is always returned, so verbose output is not
        // reported through JMX.
        addContainerImpl(containerName, application, copyArgs);
        return null;
    }
    
    /**
     * Code shared between xml-rpc and JMX modes
     */
    private List<String> addContainerImpl(String containerName,
                                 byte[] application, String[] args)
                                         throws StreamBaseException
    {
        // Both streams start enabled unless -e or -d gives another status.
        Container.StreamStatus enqueueStatus = Container.StreamStatus.ENABLED, dequeueStatus = Container.StreamStatus.ENABLED;
        List<String> moduleDirectories = new ArrayList<String>(), resourceDirectories = new ArrayList<String>();
        // Cleared only by -s; the container is then left suspended after it is added.
        boolean startContainer = true;
        String datadir = null;
        List<String> containerStreamMappings = new ArrayList<String>();
        String traceFileBase = null, tracePattern = null;
        // Buffering is the only trace setting that defaults to true; the others stay off unless an
        // option turns them on.
        boolean traceOverwrite = false, traceOn = false, traceCompress = false, traceBuffered = true;
        String appName = null;
        
        // Each option's letter is its id, and the switch below dispatches on it. The
        // multi-argument options are p, r, P and C.
        OptionParser optionParser = new OptionParser(
                OptionParser.multiArgOption("traceStreamPattern", 'p'),
                OptionParser.argOption("traceFileBase", 'f'),
                OptionParser.flagOption("traceOverwrite", 'o'),
                OptionParser.flagOption("trace", 't'),
                OptionParser.flagOption("traceCompress", 'z'),
                OptionParser.argOption("traceBuffered", 'b'),
                OptionParser.argOption("enqueue", 'e'),
                OptionParser.argOption("dequeue", 'd'),
                OptionParser.flagOption("suspend", 's'),
                OptionParser.argOption("moduleSearch", 'm'),
                OptionParser.multiArgOption("resourceSearch", 'r'),
                OptionParser.argOption("datadir", 'D'),
                
                OptionParser.multiArgOption("parameter", 'P'),
                OptionParser.multiArgOption("containerScopeParameter", 'C'),
                OptionParser.flagOption("verbose", 'v'),
                OptionParser.argOption("topLevelAppName", 'a')
        );
        
        // Values from -C go into the container-scope parameters and values from -P into the
        // module-scope parameters, each wrapped as a LocatedString.
        Params containerScopeParams = new Params();
        Params moduleScopeParams = new Params();
        boolean verbose = false;
        
        CommandLine cline=null;
        try {
        	// A parse failure is reported as a StreamBaseException naming the container, with the
        	// arguments shown after ClientUtils.removeFileNameOption.
        	cline = optionParser.parse(args);
        } catch (ParseException pe) {
            throw new StreamBaseException(Msg.format("addContainer: {0} unable to parse options: {1}",
                    containerName, ClientUtils.removeFileNameOption(args)));
        }
       
        // Options are handled in the order the parser returns them. If an option occurs more than
        // once, later values of e, d, b, f, p and a overwrite earlier ones, while a second D
        // throws.
        for (Option cmdOpt: cline.getOptions()) {
            switch (cmdOpt.getId()) {
            	// Every value of the option is appended, so repeated directories accumulate in
            	// order.
            	case 'm':
            		for(String md:cmdOpt.getValues()) {
            			moduleDirectories.add(md);
            		}
            		break;
            	case 'r':
            		for(String rd:cmdOpt.getValues()) {
            			resourceDirectories.add(rd);
            		}
            		break;
            	case 's':
            		startContainer = false;
                    break;
            	case 'e':
            		// The status comes from Container.StreamStatus.getStatus on the option's text.
            		enqueueStatus = Container.StreamStatus.getStatus(cmdOpt.getValue());
            		break;
            	case 'd':
            		dequeueStatus = Container.StreamStatus.getStatus(cmdOpt.getValue());
            		break;
            	case 'P':
            		for(String moduleParam:cmdOpt.getValues()) {
            			moduleScopeParams.addParam(LocatedString.wrap(moduleParam));
            		}
            		break;
            	case 'C':
                    for (String moduleParam : cmdOpt.getValues())
                    {
                        containerScopeParams.addParam(LocatedString.wrap(moduleParam));
                    }
                    break;
            	case 'D':
            		// A second --datadir is rejected with a message naming the value already set.
            		if(datadir != null) {
            			throw new StreamBaseException(Msg.format("--{0} option already specified as: {1}", "datadir", datadir));
            		}
                    datadir = cmdOpt.getValue();
                    break;
                case 'v':
                    verbose = true;
                    break;
            	case 't':
            		traceOn = true;
            		break;
            	case 'z':
            		traceCompress = true;
            		break;
            	case 'b':
            		// Set from Util.isTrue on the value, so this option can also turn buffering
            		// off.
            		traceBuffered = Util.isTrue(cmdOpt.getValue());
            		break;
            	case 'f':
            		// Giving a trace file base turns tracing on even without -t.
            		traceFileBase = cmdOpt.getValue();
            		traceOn = true;
            		break;
            	case 'o':
            		traceOverwrite = true;
            		break;
            	case 'p':
            		// Giving a stream pattern also turns tracing on.
            		tracePattern = cmdOpt.getValue();
            		traceOn = true;
            		break;
                case 'a':
                    appName = cmdOpt.getValue();
                    break;
            	// Accepted and ignored.
            	case 'h':
            		break;
	            // Any other option id fails with the same message as a parse error.
	            default:
	                throw new StreamBaseException(Msg.format("addContainer: {0} unable to parse options: {1}",
	                        containerName, ClientUtils.removeFileNameOption(args)));
            }
        }
        
        // Each positional argument is taken as one container stream mapping.
        String[] positionalArgs = cline.getArgs();
    	for(String containerStreamMapping:positionalArgs) {
    		containerStreamMappings.add(containerStreamMapping);
    	} 
        
        // Built after the loop, so all trace options count whatever their order on the command
        // line.
        TraceOptions traceOptions = new TraceOptions(traceOn, tracePattern,
                traceFileBase, traceOverwrite, traceCompress,
                traceBuffered);

        if (Msg.info())
        {
            Msg.info("AddContainer {0}, containerStreamMappings: {1}",
                    new Object[] { containerName, containerStreamMappings });
        }

        ContainerDescriptor containerDescription = new ByteArrayContainerDescriptor(
                containerName, application, appName);
        containerDescription.setEnqueueStatus(enqueueStatus);
        containerDescription.setDequeueStatus(dequeueStatus);
        // Mappings are parsed now, so a malformed one throws ContainerException before anything is
        // added to the node.
        addContainerConnections(containerDescription, containerStreamMappings, server.getNode().getEnv().getConfFile());
        //Add suspended and then start it when the command succeeds
        containerDescription.setSuspendOnStartup(true);
        // Stays null when --datadir was not given.
        containerDescription.setDatadir(datadir);
        containerDescription.setTraceOptions(traceOptions);
        containerDescription.setContainerScopeParams(containerScopeParams);
        containerDescription.setModuleScopeParams(moduleScopeParams);
        
        containerDescription.addSuppressedError(ErrorKind.INVALID_DIRECTORY_PATH);
        containerDescription.addSuppressedError(ErrorKind.INVALID_FILE_NAME);
        containerDescription.addSuppressedError(ErrorKind.INVALID_FILE_SUFFIX);

        // The same monitor is passed to addContainer and later to constructReturnMessageList for
        // the verbose reply.
        ProgressMonitorWithWarnings monitor = ProgressMonitorWithWarnings.nullMonitor();

        // Module and resource search directories from -m and -r extend the configuration file's
        // resolution. The MultipleModuleResolver combines this with resource path resolution for
        // loading modules.
        ConfFileResolver confFileResolver = new ConfFileResolver(server.getNode().getEnv().getConfFile(), moduleDirectories, resourceDirectories);
        ResourcePathResolver resourcePathResolver = new ResourcePathResolver();
        MultipleModuleResolver multipleResolver = new MultipleModuleResolver(confFileResolver, resourcePathResolver);
        
        // If adding fails, the exception propagates and the start steps below are skipped.
        server.getNode().addContainer(containerDescription, multipleResolver, confFileResolver, monitor);
        
        // This must follow addContainer, because on failure it removes the container by name. It
        // must also come before the start, so a container whose artifacts failed is never started.
        handleArtifacts(containerName);
        
        if (startContainer) {            
            //Start the container now that it has been added
            containerDescription.setSuspendOnStartup(false);
            // The suspend flag is cleared on the descriptor before startAddedContainer is called
            // with it.
            server.getNode().startAddedContainer(containerDescription);
        }
        if (verbose)
        {
            // The verbose reply holds the "added" message together with whatever the monitor
            // collected.
            return constructReturnMessageList(Msg.format(
                    "Container {0} added", containerName), monitor);
        }
        else
        {
            return Collections.emptyList();
        }
    }

    /**
     * Waits for the container's artifacts only when a transaction is available. On an
     * ArtifactException it tries to remove the container, ignores any failure of that removal, and
     * rethrows the original exception.
     */
    private void handleArtifacts(String containerName) throws StreamBaseException
    {
        try
        {
            // Wait for the container's artifacts only when a transaction is available
            if (AbstractTransaction.transactionAvailable())
            {
                ArtifactService.getArtifactService().containerArtifactWait(
                        containerName);
            }
        }
        catch (ArtifactException e)
        {
            // We were unable to create the artifacts so we need to clean up
            // by removing the container
            try
            {
                server.getNode().removeContainer(containerName);
            }
            catch (StreamBaseException e1)
            {
                // If the remove fails we ignore it.
            }

            // Now re-throw the original exception
            throw e;
        }
    }

    /**
     * A null mapping list adds nothing. Otherwise each mapping is parsed with the container's name
     * and the configuration file, and the connections are added in list order. The first mapping
     * that fails to parse stops the loop with a ContainerException.
     */
    private void addContainerConnections(ContainerDescriptor containerDescription,
            List<String> containerStreamMappings, SBDConf confFile) throws ContainerException
    {
        if (containerStreamMappings != null)
        {
            for (String mapping : containerStreamMappings)
            {
                ContainerConnection connection;
                try
                {
                    connection = ContainerConnection.parseConnectionMapping(containerDescription.getContainerName(), mapping, null, confFile);
                }
                catch (ContainerException e)
                {
                    throw e;
                }
                containerDescription.addContainerConnection(connection);
            }
        }
    }  

}
