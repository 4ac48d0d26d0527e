/*
 * Loads a deployment into the running server from bytes that are either an archive or the text of
 * a deployment file, through XML-RPC bytes or through a JMX file path. addDeployImpl first tries
 * to read compilation info from the bytes as an archive; if that throws, it decodes the bytes as
 * deployment file text instead. For an archive, the bytes are written to a file named from the
 * manifest's deployment path, and the runtime configuration is read from that file. The resulting
 * configuration is loaded by the server, with modules located relative to the working directory.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.sbd.DeployConf;
import com.melnodor.sb.sbd.RuntimeConf;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class ADD_DEPLOYHandler extends   BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object, Object[]>
{

    public ADD_DEPLOYHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.ADD_DEPLOY;
    }
    
    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
        XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException
    {
        // Takes one or two parameters. An optional second one must be exactly "--verbose",
        // otherwise the call fails with a message listing all parameters.
        expectParameters(request, 1, 2);
        boolean verbose = false;
        if ( request.getParameterCount() == 2 )
        {
            String verboseParam = (String) request.getParameter(1);
            if (!verboseParam.equals("--verbose"))
            {
                throw new StreamBaseException(
                    Msg.format("addDeploy: unable to parse options: {0}",
                       new Object[] { request.getParams() }));
            }
            verbose = true;
        }

        byte[] deploy = (byte[]) request.getParameter(0);
        List<String> results = addDeployImpl(deploy, verbose);
        return new XmlRpcManager.XmlRpcResponseImpl(results);
    }

	/**
	 * JMX support.
	 */
	@Override
	public Object processJMX(Object[] args) throws StreamBaseException
	{
		// Over JMX the argument is a file path whose contents are read into bytes, and verbose
		// output is always requested.
		String deployFile = (String)args[0];
		byte[] app = Util.readFileIntoBytes(new File(deployFile));
		List<String> results = addDeployImpl(app, true);
		
		return (results == null) ? null : results.toArray(new String[0]);
	}

	/**
     * Common implementation for xml-rpc and JMX support.
     * 
     * @param verbose - whether the progress monitor's messages are returned to the client
     */
    private List<String> addDeployImpl(byte[] deploy, boolean verbose) throws StreamBaseException
    {
		RuntimeConf deployConf = null;
		CompilationInfo  compilationInfo = null;
		try {
			compilationInfo = Container.readCompilationInfo(deploy);
		} catch (ContainerException contEx) {
			// Not an archive; treat the bytes as a deployment file
			deployConf = new DeployConf(new String(deploy), server.getNode().getEnv().getConfFile());
		}
		// deployConf is still null only when readCompilationInfo succeeded, so compilationInfo is
		// non-null in this branch.
		if (deployConf == null) {
			// A manifest whose deployment path is null or empty, as judged by Util.isEmpty, is
			// rejected.
			if (Util.isEmpty(compilationInfo.getDeploymentPath())) {
				throw new StreamBaseException("Archive file manifest has no deployment file");
			}
			// The container manager derives the archive file's name from the manifest's deployment
			// path.
			File tmpFile = server.getNode().getContainerManager().createSBARFileName(compilationInfo.getDeploymentPath());
			try {
				Util.writeFile(deploy, tmpFile);
			} catch (IOException ioe) {
				throw new StreamBaseException(ioe);
			}
			// Read the runtime configuration from the archive.
			SBARGenerator.SBAR sbar = new FileSBAR(tmpFile, JarClassLoader.IsTemp.TEMPORARY);
			// The runtime configuration is resolved against the server's configuration file.
			deployConf = sbar.getRuntimeConf(server.getNode().getEnv().getConfFile());
		}
	
		ProgressMonitorWithWarnings monitor = ProgressMonitorWithWarnings.nullMonitor();
	    // Both branches meet here, and modules are located from the current working directory.
	    server.loadDeploy(deployConf, new FileModuleLocator(new File(".")), false, monitor);
	    if (verbose)
	    {
	        return constructReturnMessageList("Deploy added", monitor);
	    }
	    else
	    {
	        return Collections.emptyList();
	    }
	}
}
