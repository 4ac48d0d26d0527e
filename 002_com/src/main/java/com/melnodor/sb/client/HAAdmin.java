/*
 * Presents a primary and a secondary admin connection as one Admin. The constructor builds an
 * XmlRpcAdmin for each of the first two URIs and drops the primary slot if it cannot be reached,
 * so every loop walks only live connections, primary first. Most commands are wrapped in a Command
 * or VoidCommand and handed to runCommand, which stops at the first server that succeeds.
 * Shutdown, status, connection listing, internal commands and the kill methods instead call every
 * server and merge or keep their replies. Failures from the two servers are reconciled by
 * processException, which keeps the first one and throws on the second.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Implements the Admin interface for servers running in HA mode. 
 * 
 */
class HAAdmin implements Admin {
    /**
     * Index of the primary only while both slots are filled; once an unreachable primary is
     * dropped, index 0 holds the secondary.
     */
    private final static int PRIMARY = 0;
    private final static int SECONDARY = 1;
    /**
     * Tried in array order, and never left with a null slot after construction: two entries, or
     * only the secondary when the primary failed.
     */
    private Admin[] _admins = new Admin[2];
    
    HAAdmin(List<StreamBaseURI> uris, ClientProperties clientProperties, boolean oneServerAtATime) throws StreamBaseException {
        Msg.debug("HAAdmin uri: {0}", uris);
        // The same timeout from the client properties is applied to both admin connections.
        long timeout = clientProperties.TUPLE_CONNECTION_TIMEOUT;
        
        try {
            // Only the first two URIs are used; any later entries in the list are ignored.
            final XmlRpcAdmin xmlRpcAdmin = new XmlRpcAdmin(uris.get(HAAdmin.PRIMARY));
            xmlRpcAdmin.setTimeout(timeout);
            _admins[HAAdmin.PRIMARY] = xmlRpcAdmin;
        } catch (final StreamBaseException streamBaseException) {
            // a failure to reach the primary is ignored here
        }

        try {
            final XmlRpcAdmin xmlRpcAdmin = new XmlRpcAdmin(uris.get(HAAdmin.SECONDARY));
            xmlRpcAdmin.setTimeout(timeout);
            _admins[HAAdmin.SECONDARY] = xmlRpcAdmin;
        } catch (final StreamBaseException streamBaseException) {
            // Unlike the primary, a failure to reach the secondary aborts construction, with the
            // cause attached, whatever happened to the primary.
            throw new StreamBaseException("Unable to connect to primary & secondary", streamBaseException);
        }
        // Shrinking the array lets every loop below use _admins[i] without a null check; for
        // example, an unreachable primary leaves _admins = {secondary}, with length 1.
        if (_admins[HAAdmin.PRIMARY] == null) {
            _admins = new Admin[] { _admins[HAAdmin.SECONDARY] };
        }
        
    }

    public TupleConnections newTupleConnections(final StreamBaseClient client) throws StreamBaseException {
        // The byte order is fetched before the connections are built, so this throws if no server
        // answers.
        return new TupleConnections(client, true, getByteOrder());
    }

    public ByteOrder getByteOrder() throws StreamBaseException {
        StreamBaseException firstException = null;
        // Returns the first server's answer; a failure just moves on to the next server.
        for (int i = 0;i < _admins.length;i++) {
            try {
                return _admins[i].getByteOrder();
            } catch (final StreamBaseException streamBaseException) {
                firstException = processException(firstException, streamBaseException);
            }
        }
        // Trace: with two servers, a second failure already throws from processException, so this
        // line runs only when a single connection exists and it failed; that failure is not
        // attached as the cause.
        throw new StreamBaseException("Cannot determine byte order, no connections to server");
    }
    
    public boolean isHA() {
        return true;
    }
    

    /**
     * Wraps one Admin call so that runCommand can replay it against each server in turn and return
     * the value from the first success.
     */
    abstract class Command<R> {
        abstract R execute(Admin adm) throws StreamBaseException;
    }

    /**
     * Same role as Command, for calls that return nothing.
     */
    abstract class VoidCommand {
        abstract void execute(Admin adm) throws StreamBaseException;
    }
    
    /**
     * Runs a command on each server in turn and returns the result of the
     * first one that succeeds
     */
    private <R> R runCommand(String name, final Command<R> command) throws StreamBaseException {
        // Holds the first server's failure so that it can be weighed against a later one.
        StreamBaseException firstException = null;
        for (int i = 0;i < _admins.length;i++) {
            try {
                // Stops at the first server that succeeds, so a write such as setOperatorProperty
                // reaches only that server, not both.
                return command.execute(_admins[i]);
            } catch (final StreamBaseException streamBaseException) {
                firstException = processException(firstException, streamBaseException);
            }
        }

        // Reached only with a single connection, because with two a second failure is thrown from
        // processException; the failure itself is not attached here.
        throw new StreamBaseException("Unable to run command: " + name);
    }
    
    /**
     * Runs a void command on each server in turn until one succeeds
     */
    private void runCommand(String name, final VoidCommand command) throws StreamBaseException {
        StreamBaseException firstException = null;
        for (int i = 0;i < _admins.length;i++) {
            try {
                command.execute(_admins[i]);
                // Returning right after success keeps later servers from being called.
                return;
            } catch (final StreamBaseException streamBaseException) {
                firstException = processException(firstException, streamBaseException);
            }
        }
        throw new StreamBaseException("Unable to run command: " + name);
    }
    
    /**
     * With no earlier failure, returns the new one for the caller to store, so the loop goes on;
     * once a failure is held it always throws one of the two. An IOException cause on the new
     * failure throws the new one if the held one has code SB-HA-0001 or SB-CT-0000, else the held
     * one. Otherwise a new failure with either code loses to the held one, and any other new
     * failure is thrown.
     */
    private StreamBaseException processException(final StreamBaseException firstException, final StreamBaseException streamBaseException) throws StreamBaseException {

        if (null == firstException) {
            return streamBaseException;
        }

        if (streamBaseException.getCause() instanceof IOException) {
            // Example: the primary fails with SB-CT-0000 and the secondary then fails with an
            // IOException cause, so the secondary's exception is thrown; had the primary failed
            // with another code, the primary's would be.
            if ("SB-HA-0001".equals(firstException.getCode()) || "SB-CT-0000".equals(firstException.getCode())) {    
                throw streamBaseException;
            } else {
                throw firstException;
            }
        } else if ("SB-HA-0001".equals(streamBaseException.getCode()) ||  "SB-CT-0000".equals(streamBaseException.getCode())) {
            throw firstException;
        } else {
            throw streamBaseException;
        }
    }

    /****************************************************
     * The rest are command implementations. Most run on the first server
     * that succeeds; some run on both servers
     ****************************************************/

    public void modifyApplication(final byte[] application) throws StreamBaseException {
        // Runs on the first reachable server only, like every VoidCommand below.
        runCommand("modifyApplication", new VoidCommand() {
            @Override
            void execute(final Admin adm) throws StreamBaseException {
                adm.modifyApplication(application);
            }
        });
    }

    public StreamProperties[] typecheck(final String application, final boolean full) throws StreamBaseException {
        return runCommand("typecheck",new Command<StreamProperties[]>() {
            @Override
            StreamProperties[] execute(final Admin adm) throws StreamBaseException {
                return adm.typecheck(application, full);
            }
        });
    }

    // Note that HA interprets this shutdown command as a request to shut both
    // servers down
    //
    public String shutdown(final String containerName) throws StreamBaseException {
        StreamBaseException firstException = null;

        String result = null;

        // Every server is called, unlike runCommand. Trace: if the primary succeeds and the
        // secondary fails, the failure is only stored and the primary's reply is returned. If both
        // fail, the second failure throws, and a lone connection that fails yields null.
        for (int i = 0;i < _admins.length;i++) {
            try {
               // Each success overwrites result, so when both succeed the secondary's reply is
               // returned.
               result = _admins[i].shutdown(containerName);
            } catch (final StreamBaseException streamBaseException) {
                firstException = processException(firstException, streamBaseException);
            }
        }
        return result;
    }

    public void shutdownOperators(final List<String> operatorNames) throws StreamBaseException {
        runCommand("shutdownOperators", new VoidCommand() {
            @Override
            void execute(final Admin adm) throws StreamBaseException {
                adm.shutdownOperators(operatorNames);
            }
        });
    }

    public void restartOperators(final List<String> operatorNames) throws StreamBaseException {
        runCommand("restartOperators", new VoidCommand() {
            @Override
            void execute(final Admin adm) throws StreamBaseException {
                adm.restartOperators(operatorNames);
            }
        });   
    }

    public void suspendOperators(final List<String> operatorNames) throws StreamBaseException {
        runCommand("suspendOperators", new VoidCommand() {
            @Override
            void execute(final Admin adm) throws StreamBaseException {
                adm.suspendOperators(operatorNames);
            }
        });
    }

    public void suspend(final String containerName) throws StreamBaseException {
        runCommand("suspend", new VoidCommand() {
            @Override
            void execute(final Admin adm) throws StreamBaseException {
                adm.suspend(containerName);
            }
        });
    }

    public void resumeOperators(final List<String> operatorsNames) throws StreamBaseException {
        runCommand("resumeOperators", new VoidCommand() {
            @Override
            void execute(final Admin adm) throws StreamBaseException {
                adm.resumeOperators(operatorsNames);
            }
        });
    }

    public void resume(final String containerName) throws StreamBaseException {
        runCommand("resume", new VoidCommand() {
            @Override
            void execute(final Admin adm) throws StreamBaseException {
                adm.resume(containerName);
            }
        });
    }

    public String describe(final String entityName) throws StreamBaseException {
        return runCommand("describe", new Command<String>() {
            @Override
            String execute(final Admin adm) throws StreamBaseException {
                return adm.describe(entityName);
            }
        });
    }

    public StreamProperties getStreamProperties(final String streamName) throws StreamBaseException {
        return runCommand("getStreamProperties", new Command<StreamProperties>() {
            @Override
            StreamProperties execute(final Admin adm) throws StreamBaseException {
                return adm.getStreamProperties(streamName);
            }
        });
    }

    public StreamProperties getStreamPropertiesByHash(final byte[] hash) throws StreamBaseException {
        return runCommand("getStreamPropertiesByHash", new Command<StreamProperties>() {
            @Override
            StreamProperties execute(final Admin adm) throws StreamBaseException {
                return adm.getStreamPropertiesByHash(hash);
            }
        });
    }

    public List<String> listEntities(String entityType, final int flags) throws StreamBaseException {
        return runCommand("listEntities", new Command<List<String>>() {
            @Override
            List<String> execute(final Admin adm) throws StreamBaseException {
                return adm.listEntities(entityType, flags);
            }
        });
    }

    public List<String> listEntities(final String entityType, final int flags, final CaptureTransformStrategy strategy)
            throws StreamBaseException {
        return runCommand("listEntities", new Command<List<String>>() {
            @Override
            List<String> execute(final Admin adm) throws StreamBaseException {
                return adm.listEntities(entityType, flags, strategy);
            }
        });
    }

    public Schema getSchemaByHash(final byte[] hash) throws StreamBaseException {
        return runCommand("getSchemaByHash", new Command<Schema>() {
            @Override
            Schema execute(final Admin adm) throws StreamBaseException {
                return adm.getSchemaByHash(hash);
            }
        });
    }

    public Schema getSchemaByName(final String schemaName) throws StreamBaseException {
        return runCommand("getSchemaByName", new Command<Schema>() {
            @Override
            Schema execute(final Admin adm) throws StreamBaseException {
                return adm.getSchemaByName(schemaName);
            }
        });
    }

    public void drain(final String containerName) throws StreamBaseException {
        runCommand("drain", new VoidCommand() {
            @Override
            void execute(final Admin adm) throws StreamBaseException {
                adm.drain(containerName);
            }
        });
    }

    public String[] getOperatorProperties(final String operatorName) throws StreamBaseException {
        return runCommand("getOperatorProperties", new Command<String[]>() {
            @Override
            String[] execute(final Admin adm) throws StreamBaseException {
                return adm.getOperatorProperties(operatorName);
            }
        });
    }

    public String getOperatorProperty(final String operatorName, final String propertyName) throws StreamBaseException {
        return runCommand("getOperatorProperty", new Command<String>() {
            @Override
            String execute(final Admin adm) throws StreamBaseException {
                return adm.getOperatorProperty(operatorName, propertyName);
            }
        });
    }

    public void setOperatorProperty(final String operatorName, final String propertyName, final String value) throws StreamBaseException {
        runCommand("setOperatorProperty", new VoidCommand() {
            @Override
            void execute(final Admin adm) throws StreamBaseException {
                adm.setOperatorProperty(operatorName, propertyName, value);
            }
        });
    }

    public List<String> operatorStatus(final String containerName) throws StreamBaseException {
        return runCommand("operatorStatus", new Command<List<String>>() {
            @Override
            List<String> execute(final Admin adm) throws StreamBaseException {
                return adm.operatorStatus(containerName);
            }
        });
    }

    public List<String> status(final boolean verbose) throws StreamBaseException {
        StreamBaseException firstException = null;
        List<String> ret = null;
        
        // Calls every server and concatenates their lines, primary first; a single failure is
        // stored and skipped, and a second one throws.
        for (int i = 0;i < _admins.length;i++) {
            try {
                List<String> ret2 = _admins[i].status(verbose);
                if(ret==null) {
                    ret = ret2;
                } else {
                    // Appends into the list that the first successful server returned rather than
                    // into a new list.
                    ret.addAll(ret2);
                }
            } catch (final StreamBaseException streamBaseException) {
                firstException = processException(firstException, streamBaseException);
            }
        }
        // Null when the only connection fails.
        return ret;
    }

    public StreamProperties subscribe(final StreamProperties props, final String logicalstream, final String predicate, final List<TupleConnections.StreamTupleConnection> connections) throws StreamBaseException {
        StreamBaseException firstException = null;
        StreamProperties retProps = null;
        int count = 0;

        
        // Works on the supplied tuple connections, not on _admins: each connection whose stream
        // properties equal props is subscribed, in list order.
        for (final TupleConnections.StreamTupleConnection conn: connections) {
            if (conn._props.equals(props)) {
                // Two matching connections at most; a third match throws after the first two have
                // already been subscribed.
                if (count == 2) {
                    throw new StreamBaseException("Subscription to > 2 nodes in HA mode is not supported for stream: " + props.getQualifiedName());
                }
                try {
                    StreamProperties tcProps = conn.connection.subscribe(props, logicalstream, predicate);
                    // A null reply keeps the earlier value, so the last non-null properties are
                    // returned; the result is null if no connection matches or none replies with
                    // properties.
                    if(tcProps!=null) {
                        retProps = tcProps;
                    }
                } catch (final StreamBaseException streamBaseException) {
                    // Only failures on connections that are not connected go through
                    // processException, so one such failure is tolerated and a second one throws.
                    if(conn.connection.isConnected()) {
                        // A SB error on a tuple connection that is connected.  StreamBase error.
                        // Propogate it up to user
                        throw streamBaseException;
                    } 
                    firstException = processException(firstException, streamBaseException);
                }
                // Failed attempts are counted too, so the limit of two is on matches, not on
                // successes.
                count++;
            }
        }
        
        return retProps;
    }

    public void unsubscribe(final StreamProperties props, final String logicalstream, final List<TupleConnections.StreamTupleConnection> connections) throws StreamBaseException {
        StreamBaseException firstException = null;
        int count = 0;
        
        for (final TupleConnections.StreamTupleConnection conn: connections) {
            // Same matching and two-connection limit as subscribe, but every failure goes through
            // processException, whether or not the connection is connected.
            if (conn._props.equals(props)) {
                if (count == 2) {
                    throw new StreamBaseException("Unsubscribe to > 2 nodes in HA mode is not supported for stream: " + props.getQualifiedName());
                }
                try {
                    conn.connection.unsubscribe(props, logicalstream);
                } catch (final StreamBaseException streamBaseException) {
                    firstException =  processException(firstException,streamBaseException);
                }
                count++;
            }
        }
    }

    public List<String> listConnections() throws StreamBaseException {
        StreamBaseException firstException = null;
        
        List<String> ret = null;
        
        // Same merge as status: the first successful server's list gains the other's entries, and
        // the result is null if the only connection fails.
        for (int i = 0;i < _admins.length;i++) {
            try {
                List<String> ret2 = _admins[i].listConnections();
                if(ret==null) {
                    ret = ret2;
                } else {
                    ret.addAll(ret2);
                }
            } catch (final StreamBaseException streamBaseException) {
                firstException = processException(firstException,streamBaseException);
            }
        }
        
        return ret;
    }

    public String[] internalCommand(final String[] args) throws StreamBaseException {
        StreamBaseException firstException = null;
        ArrayList<String> result = new ArrayList<String>();
        
        // Collects every server's reply into one array, primary entries first; one failing server
        // is skipped and a second failure throws.
        for (int i = 0;i < _admins.length;i++) {
            try {
                String[] ret = _admins[i].internalCommand(args);
                for(int j=0;j<ret.length;j++)  result.add(ret[j]);
            } catch (final StreamBaseException streamBaseException) {
                firstException =  processException(firstException, streamBaseException);
            }
        }
        // An empty array, not null, when the only connection fails.
        return result.toArray(new String[result.size()]);
    }

    // Pass through to the inner implementations
    public void enqueue(final StreamProperties props, final Collection<String> tuples) throws StreamBaseException {
        // The tuples reach only the first server that accepts them.
        runCommand("enqueue", new VoidCommand() {
            @Override
            void execute(final Admin adm) throws StreamBaseException {
                adm.enqueue(props, tuples);
            }
        });
    }

    // Pass through to the inner implementations
    public void setRuntimeParam(final String paramName, final String paramValue, final String operator) throws StreamBaseException {
        runCommand("setRuntimeParam", new VoidCommand() {
            @Override
            void execute(final Admin adm) throws StreamBaseException {
                adm.setRuntimeParam(paramName, paramValue, operator);
            }
        });
    }

    /********** HA Separate ************/

    public void setConnectionID(final byte[] _connectionid) {
        // Sets the same ID on every connection; nothing is caught, so a runtime exception on the
        // primary leaves the secondary unchanged.
        for (int i = 0;i < _admins.length;i++) {
            final Admin admin = _admins[i];
            admin.setConnectionID(_connectionid);
        }
    }
    
    @Override
    public void addContainer(final String containerName, final byte[] application, final List<String> containerStreamMappings) throws StreamBaseException {
        // The container is added only on the first server that accepts it.
        runCommand("addContainer", new VoidCommand() {
            @Override
            void execute(final Admin adm) throws StreamBaseException {
                adm.addContainer(containerName,application,containerStreamMappings);
            }
        });
    }

    @Override
    public void removeContainer(final String containerName) throws StreamBaseException {
        runCommand("removeContainer", new VoidCommand() {
            @Override
            void execute(final Admin adm) throws StreamBaseException {
                adm.removeContainer(containerName);
            }
        });
    }

    @Override
    public String[] modifyContainer(final String containerName, final List<String> args) throws StreamBaseException {
        return runCommand("modifyContainer", new Command<String[]>() {
            @Override
            String[] execute(final Admin adm) throws StreamBaseException {
                return adm.modifyContainer(containerName, args);
            }
        });
    }

    @Override
    public byte[] saveContainer(final String containerName) throws StreamBaseException {
        // The saved bytes come from whichever server answers first.
        return runCommand("saveContainer", new Command<byte[]>() {
            @Override
            byte[] execute(final Admin adm) throws StreamBaseException {
                return adm.saveContainer(containerName);
            }
        });
    }

    @Override
    public String[] killConnection(final byte[] connectionId) throws StreamBaseException {
        StreamBaseException firstException = null;
        ArrayList<String> ret = new ArrayList<String>();
        for (int i = 0;i < _admins.length;i++) {
            try {
                // Kills on every server and merges the returned lines in server order;
                // Arrays.asList wraps each returned array so that addAll can take it.
                ret.addAll((Collection<? extends String>)Arrays.asList(_admins[i].killConnection(connectionId)));

            } catch (final StreamBaseException streamBaseException) {
                firstException = processException(firstException, streamBaseException); 
            }
        }
        return ret.toArray(new String[ret.size()]);
    }

    @Override
    public String[] killAllConnections() throws StreamBaseException {
        StreamBaseException firstException = null;
        ArrayList<String> ret = new ArrayList<String>();
        for (int i = 0;i < _admins.length;i++) {
            try {
                ret.addAll((Collection<? extends String>)Arrays.asList(_admins[i].killAllConnections()));
            } catch (final StreamBaseException streamBaseException) {
                firstException = processException(firstException,streamBaseException);
            }        
        }
        return ret.toArray(new String[ret.size()]);
    }

	@Override
	public void setLeadershipStatus(Constants.LeadershipStatus leadershipStatus) throws StreamBaseException {
		// Always throws without contacting any server; the getter below does the same.
		throw new StreamBaseException("Can't set leadership on a multi-server client handle");
	}

	@Override
	public Constants.LeadershipStatus getLeadershipStatus() throws StreamBaseException {
		throw new StreamBaseException("Can't get leadership on a multi-server client handle");
	}


}
