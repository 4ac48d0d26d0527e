/*
 * Reports the server's status as text, over XML-RPC or JMX. getStatusString builds one
 * semicolon-separated line from the server's base message and node name. It adds an isd flag when
 * intermediate stream dequeue is on, and in verbose mode it adds Java home, memory, client count,
 * leadership status and uptime. XML-RPC returns a two-element list with the byte order first and
 * the status second, while JMX returns only the status string, always verbose.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class STATUSHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<String, String> {

    public STATUSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.STATUS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException {
        // With zero parameters the output is terse. A single parameter must arrive as a Boolean,
        // or the cast throws ClassCastException.
        boolean verbose = false;
        // Any count other than zero or one is passed to expectParameters with an expected count of
        // 1.
        if (request.getParameterCount() == 1) {
            verbose = (Boolean) request.getParameter(0);
        } else if (request.getParameterCount() != 0) {
            //Should error if an invalid number of params
            expectParameters(request, 1);
        }
        List<String> results = new ArrayList<String>();

        // The first list element names the runtime byte order, and any order other than BIG_ENDIAN
        // is reported as little-endian.
        results.add(RuntimeEnv.getByteOrder() == ByteOrder.BIG_ENDIAN ? "big-endian" : "little-endian");
        results.add(getStatusString(verbose));

        return new XmlRpcManager.XmlRpcResponseImpl(results);
    }

    @Override
    public String processJMX(String request) {
        return getStatusString(true); //Always verbose for JMX
    }

    private String getStatusString(boolean verbose) {
        String status = server.getBaseMessage() + " name=" + server.getNode().getEnv().getNodeName();
        if (server.getNode().getEnv().intermediateStreamDequeueEnabled()) {
            status += "; isd=on";
        }
        if (verbose) {
            status += "; javahome=" + System.getProperty("java.home");
            status += "; memory=" + server.getMemoryUsageKB() + "kb";
            status += "; clients=" + server.getNode().getNumClients();
            status += "; leadership_status=" + server.getLeadershipStatus();
            // Uptime is whole seconds by integer division. For example, a start 125,900 ms ago
            // gives 125900 / 1000 = 125, shown as "up_time=125S".
            status += "; up_time=" + (System.currentTimeMillis() - server.getStartTime()) / 1000 + "S";
        }
        return status;
    }
}
