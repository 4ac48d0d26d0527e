/*
 * Answers the target-time query over both XML-RPC and JMX, with both entry points going through
 * one helper that reads the server's target time and formats it as a timestamp string. The read
 * happens while holding the container manager's monitor, so it waits for any other code that
 * synchronizes on that object.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class GET_TARGET_TIMEHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<String, String>
{
    public GET_TARGET_TIMEHandler(final StreamBaseServer server)
    {
        super(server);
    }
    
    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.GET_TARGET_TIME;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(final String path,
                                  final String connectionId,
                                  final XmlRpcRequestProcessor.XmlRpcRequest request,
                                  final String[] basicAuth)
        throws StreamBaseException
    {
        // Both bounds are zero, so any request that carries a parameter is rejected before the
        // time is read.
        expectParameters(request, 0, 0);
        return new XmlRpcManager.XmlRpcResponseImpl(doGetTimeString());
    }
    
    @Override
    public String processJMX(final String request)
        throws StreamBaseException
    {
        return doGetTimeString();
    }

    /**
     * The "Command" function for getting the string version of the target time. 
     * @return the time.
     * @throws StreamBaseException
     */
    private String doGetTimeString() throws StreamBaseException
    {
        final long targetTime;
        // Only the fetch is inside the block, so the lock is released before the value is
        // converted and formatted.
        synchronized (server.getNode().getContainerManager()) {
            targetTime = server.getTimeService().getTargetTime(); 
        }
        
        return TimestampOps.Timestamp_create(TimestampOps.Timestamp_msecs(0, targetTime)).toString(true);
    }
    
}
