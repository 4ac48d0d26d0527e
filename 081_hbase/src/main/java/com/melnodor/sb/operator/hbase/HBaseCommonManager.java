package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;

import org.apache.hadoop.hbase.client.Connection;

/**
 * Abstract class for managing connections to an HBase instance.
 *
 */
public abstract class HBaseCommonManager {
    
    protected HBaseCommonOperator operator;

    protected HBaseCommonOperator getCommonOperator() {
        return operator;
    }

    /**
     * Run this method when an Operator starts up to enable communication to HBase.
     * Creates a new {@link HBaseSharedInstance} if one does not already exist.
     * @param operator the operator to assign to the {@link HBaseCommonManager}
     * @throws StreamBaseException if this method cannot create or register the
     * connection object.
     */
    public void init(HBaseCommonOperator operator) throws StreamBaseException {
        // Must be assigned first, since every later call reaches the runtime through
        // getCommonOperator().
        this.operator = operator;

        // One HBaseSharedInstance per shared object manager, stored under this fixed key. The
        // first operator to init registers it and later operators reuse it, so every lookup below
        // depends on this key staying identical.
        if (getCommonOperator().getRuntimeEnvironment().getSharedObjectManager()
                .getSharedObject("D9C18ABC-D729-40C6-B0E7-00AC6E2B94FE") == null) {
            getCommonOperator()
                    .getRuntimeEnvironment()
                    .getSharedObjectManager()
                    .registerSharedObject("D9C18ABC-D729-40C6-B0E7-00AC6E2B94FE",
                            new HBaseSharedInstance());
        }
    }

    /**
     * Get the configured HBase connection.
     * @return the configured connection
     * @see IHBaseConnectListener
     */
    public Connection getConnection() {
        // Connections are looked up by the operator's config element id, so operators naming the
        // same id get the same connection. The result may be null before a connect;
        // checkConnection handles that case.
        return ((HBaseSharedInstance) getCommonOperator()
                .getRuntimeEnvironment().getSharedObjectManager()
                .getSharedObject("D9C18ABC-D729-40C6-B0E7-00AC6E2B94FE"))
                .get(getCommonOperator().getHbaseConfigElement());
    }

    /**
     * Connect to HBase manually.  This is particularly useful to use when the
     * <code>connectAtStartup</code> is <code>false</code>.
     */
    public void connect() {
        ((HBaseSharedInstance) getCommonOperator().getRuntimeEnvironment().getSharedObjectManager()
                .getSharedObject("D9C18ABC-D729-40C6-B0E7-00AC6E2B94FE"))
                .connect(getCommonOperator().getHbaseConfigElement(), getCommonOperator()
                        .getHbaseConfigValues(), getCommonOperator());
    }

    /**
     * Register the operator as a connection listener.
     */
    public void addConnectionListener() {
        ((HBaseSharedInstance) getCommonOperator().getRuntimeEnvironment().getSharedObjectManager()
                .getSharedObject("D9C18ABC-D729-40C6-B0E7-00AC6E2B94FE"))
                .addConnectListener(getCommonOperator().getHbaseConfigElement(), getCommonOperator());
    }

    /**
     * Disconnect from HBase.
     */
    public void disconnect() {
        ((HBaseSharedInstance) getCommonOperator().getRuntimeEnvironment().getSharedObjectManager()
                .getSharedObject("D9C18ABC-D729-40C6-B0E7-00AC6E2B94FE"))
                .disconnect(getCommonOperator().getHbaseConfigElement());
    }

    /**
     * Determine whether the connection with HBase is healthy and up.
     * @param action what is being done
     * @return <code>true</code> if it is good, otherwise <code>false</code>
     */
    protected boolean checkConnection(String action) {
        // Checks run in a fixed order: missing, closed, aborted. Each failure logs with the
        // caller's action name and returns false without going further.
        Connection connection = getConnection();
        if (connection == null) {
            connection = ((HBaseSharedInstance) getCommonOperator()
                    .getRuntimeEnvironment().getSharedObjectManager()
                    .getSharedObject("D9C18ABC-D729-40C6-B0E7-00AC6E2B94FE"))
                    .get(getCommonOperator().getHbaseConfigElement());
        }

        if (connection == null) {
            getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(
                    Operator.LogLevel.ERROR, action, getCommonOperator().getHbaseConfigElement(),
                    "No connection available.");
            return false;
        }

        if (connection.isClosed()) {
            getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(
                    Operator.LogLevel.ERROR, action, getCommonOperator().getHbaseConfigElement(),
                    "The connection is closed.");
            return false;
        }
        if (connection.isAborted()) {
            getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(
                    Operator.LogLevel.ERROR, action, getCommonOperator().getHbaseConfigElement(),
                    "The connection is aborted.");
            return false;
        }

        return true;
    }

    /**
     * Create a copy of a tuple.
     * @param tuple the original tuple
     * @return the created copy.
     * @throws TupleException if any field cannot be added or copied to the new
     * {@link Tuple} instance.
     */
    protected Tuple copyTuple(Tuple tuple) throws TupleException {
        Tuple out = tuple.getSchema().createTuple();
        // The copy is built from the source tuple's own schema, so field indexes line up one to
        // one.
        for (int i = 0; i < out.getSchema().getFieldCount(); i++) {
            out.setField(i, tuple.getField(i));
        }
        return out;
    }

}
