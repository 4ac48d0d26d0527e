package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.client.packet.ClientType;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.ArrayList;
import java.util.List;

public class ENQUEUEHandler extends BaseXmlRpcHandler
{
    public ENQUEUEHandler(StreamBaseServer server)
    {
        super(server);
    }
    
    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.ENQUEUE;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
            throws StreamBaseException
    {
        // Parameter 0 is the stream path, and each later parameter is one tuple as a CSV line. With
        // no tuple the call only checks that the stream takes enqueues now (a client asks so before
        // it sends tuples over its tuple connection, which carries no answer).
        expectParameters(request, 1, Integer.MAX_VALUE);

        String rawPath = (String) request.getParameter(0);
        // A capture transform strategy may follow the path after "+". For example, "in+X" splits
        // into "in" and "X". Without "+", FLATTEN applies.
        String[] pathAndStrategy = rawPath.split("\\+");
        assert (pathAndStrategy.length == 1) || (pathAndStrategy.length == 2);
        Path streamPath = parseContainer(path, pathAndStrategy[0]);
        CaptureTransformStrategy strategy;
        if (pathAndStrategy.length == 2) {
            strategy = Util.extractEnum(CaptureTransformStrategy.class,
                    pathAndStrategy[1]);
        }
        else {
            strategy = CaptureTransformStrategy.FLATTEN;
        }
        disallowRaw(strategy);
        StreamInfo streamInfo = server.getNode().getStreamInfo(streamPath,
                strategy);
        if (request.getParameterCount() == 1) {
            // The check alone neither takes the module's lock nor waits for the module to run
            streamInfo.getEnqueuer().externalEnqueueOK(ClientType.CLIENT, new ByteString(connectionId));
            return new XmlRpcManager.XmlRpcResponseImpl();
        }

        List<Tuple> tuples =
            new ArrayList<Tuple>(request.getParameterCount());
        // Each CSV line fills a fresh tuple of the stream's schema, read in the default CSV
        // format. Parameter 0 is skipped because it is the path.
        for ( int i = 1; i < request.getParameterCount(); ++i )
        {
            Tuple tuple = streamInfo.getProps().getSchema().createTuple();
            CSV.readCSVLine((String) request.getParameter(i), CSV.DEFAULT_FORMAT, tuple);
            tuples.add(tuple);
        }
        // Tag the enqueued tuples with the connection id
        streamInfo.getEnqueuer().externalEnqueue(
            tuples, 0, new ByteString(connectionId));
        return new XmlRpcManager.XmlRpcResponseImpl();
    }
}
