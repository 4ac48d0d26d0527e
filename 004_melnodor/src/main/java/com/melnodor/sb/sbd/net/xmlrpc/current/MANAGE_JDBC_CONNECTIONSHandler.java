/*
 * Counts or closes the open JDBC connections of data sources known to the node's typecheck
 * environment, for one named data source or for all of them. XML-RPC and JMX callers both supply a
 * command word and an optional data-source name. Both routes pass through executeCommand, which
 * accepts only "close" and "count". The result is a one-element list holding, as a decimal string,
 * the number of connections counted or closed. Each data source is locked while its connections
 * are read or released.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MANAGE_JDBC_CONNECTIONSHandler extends BaseXmlRpcHandler
    implements XmlRpcManager.JMXHandler<List<String>, String[]>
{
    public MANAGE_JDBC_CONNECTIONSHandler(final StreamBaseServer server)
    {
        super(server);
    }
    
    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.MANAGE_JDBC_CONNECTIONS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(final String path,
                                  final String connectionId,
                                  final XmlRpcRequestProcessor.XmlRpcRequest request,
                                  final String[] basicAuth)
        throws StreamBaseException
    {
        expectParameters(request, 1, 2);
        int arg = 0;
        final String command = (String)request.getParameter(arg++);
        // After the command is read, arg is 1, so a second parameter, when present, is the
        // data-source name; otherwise null selects every data source.
        final String dataSourceName = arg < request.getParameterCount() ? (String)request.getParameter(arg) : null;
        return new XmlRpcManager.XmlRpcResponseImpl(executeCommand(command, dataSourceName));
    }

    @Override
    public List<String> processJMX(final String[] request)
            throws StreamBaseException
    {
        // The array must hold at least one element; elements after the second are ignored.
        if (request.length > 1)
            return executeCommand(request[0], request[1]);
        return executeCommand(request[0], null);
    }
    
    private List<String> executeCommand(final String command, final String dataSource) throws StreamBaseException
    {
        final RuntimeEnv runtimeEnv = server.getNode().getEnv();
        final List<String> ret;
        
        // Matching is exact and case-sensitive, so "Close" or "COUNT" reaches the exception below.
        if (command.equals("close"))
            ret = closeConnectionImpl(runtimeEnv, dataSource);
        else if (command.equals("count"))
            ret = countConnectionImpl(runtimeEnv, dataSource);
        else
            throw new StreamBaseException("Unrecognized command at manageJdbcConnections: " + command);

        return ret;
    }
    
    private List<String> closeConnectionImpl(final RuntimeEnv runtimeEnv, final String dataSourceName)
        throws StreamBaseException
    {
        final TypecheckEnv typecheckEnv = runtimeEnv.getTypecheckEnv();
        int count = 0;
        for (final DataSourceInfo dataSource: getDataSourceInfos(typecheckEnv, dataSourceName))
            synchronized (dataSource) {
                // The loop walks a copy, so actuallyReleaseConnection can change the data source's
                // own collection without disturbing this iteration.
                final List<Connection> openConnections = new ArrayList<Connection>(dataSource.getOpenConnections());
                for (final Connection openConnection: openConnections) {
                    dataSource.actuallyReleaseConnection(openConnection);
                    ++count;
                } // for
            } // for, synch
        
        // For example, data sources with 3 and 2 open connections give ["5"], and the same data
        // sources then report 0 to a later "count".
        return Arrays.asList(Integer.toString(count));
    }

    private List<String> countConnectionImpl(final RuntimeEnv runtimeEnv, final String dataSourceName)
        throws StreamBaseException
    {
        final TypecheckEnv typecheckEnv = runtimeEnv.getTypecheckEnv();
        int count = 0;
        for (final DataSourceInfo dataSource: getDataSourceInfos(typecheckEnv, dataSourceName))
            synchronized (dataSource) {
                // Locking the same object as closeConnectionImpl means a count never reads a data
                // source while a close is partway through it.
                count += dataSource.getOpenConnections().size();
            } // for, synch
        
        return Arrays.asList(Integer.toString(count));
    }

    private Collection<? extends DataSourceInfo> getDataSourceInfos(final TypecheckEnv typecheckEnv, final String dataSourceName) throws ApplicationValidationException
    {
        // An unknown name yields an empty collection rather than an error, so both commands report
        // "0"; a null name takes every data source from getAllDataSources.
        if (dataSourceName != null) {
            final DataSourceInfo dataSource = typecheckEnv.getDataSource(dataSourceName);
            if (dataSource != null)
                return Arrays.asList(dataSource);
            
            return Collections.emptyList();
        }
        
        return typecheckEnv.getAllDataSources();
    }
}
