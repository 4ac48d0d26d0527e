/*
 * Runs the control operator's commands: processTuple parses each tuple's command field, ignoring
 * case, and dispatches it to connect, disconnect or one of two metadata reports. connect starts a
 * background thread that retries every two seconds until a session starts or shouldConnect() turns
 * false. disconnect clears the flag, waits for that thread, then stops the session through the
 * manager. The metadata commands read from the manager's session for the data grid and send
 * label/value pairs to the status port. init must run before any tuple, so that adapter and
 * inputSch are set.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.org.apache.commons.lang3.exception.ExceptionUtils;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.tibco.datagrid.ColumnType;
import com.tibco.datagrid.GridMetadata;
import com.tibco.datagrid.Session;
import com.tibco.datagrid.Table;
import com.tibco.datagrid.TableMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Helper for the Control operator
 * Supports the following commands:
 *   - connect:          Connects to the ActiveSpaces data grid
 *   - disconnect:       Disconnects from the ActiveSpaces data grid
 *   - getgridmetadata:  Retrieves the ActiveSpaces Grid metadata and writes it to the status port
 *   - gettablemetadata: Retrieves the ActiveSpaces Table metadata (given by field param1) and writes it to the status port
 */
public class ControlHelper extends ASHelper {
    protected Schema inputSch;
    protected ASControl adapter;

    /**  All possible commands */
    public enum Command {
        connect,
        disconnect,
        getgridmetadata,
        gettablemetadata;
        /**
         * Joins the names in declaration order with a comma and a space, giving "connect,
         * disconnect, getgridmetadata, getgridmetadata" style text for the error message in
         * processTuple.
         */
        public static String gimmeStrings() {
            return Stream.of(Command.values())
                .map(Command::name)
                .collect(Collectors.joining(", "));
        }
    }

    @Override
    public void init(ASBase owner) throws StreamBaseException {
        super.init(owner);

        this.adapter = (ASControl)owner;
        // Caches the schema of the owner's command port once super.init has stored the owner.
        this.inputSch = owner.getInputSchema(owner.getCommandPort());
    }

    @Override
    public void connect() throws StreamBaseException {
        // An existing session means the helper is already connected: it reports Connected again
        // and starts no thread.
        if (session != null) {
            owner.statusPort.onStatus("Connected", "DataGrid", owner.getDatagridID());
            return;
        }

        // While a connection thread is still recorded, a repeated connect does nothing, so only
        // one retry thread is started until disconnect clears the field.
        if (connectionThread == null) {
            shouldConnect = true;
            connectionThread = new Thread("Connection thread for " + owner.getDisplayName()) {
                @Override
                public void run() {
                    Throwable lastEx;
                    // Each pass tries to start a session, caches fields and reports Connected;
                    // after a success the thread ends at once.
                    while (shouldConnect()) {
                        try {
                            session = mgr.startSession(owner.getDatagridID());
                            cacheFields();
                            owner.statusPort.onStatus("Connected", "DataGrid", owner.getDatagridID());
                            return;
                        } catch (Throwable e) {
                            lastEx = e;
                        }
                        // A failed attempt reports only the root cause message, so a chain of
                        // wrapped exceptions shows its innermost message.
                        owner.statusPort.onStatus(Operator.LogLevel.ERROR, "Error", "Message", ExceptionUtils.getRootCauseMessage(lastEx));
                        try {
                            // The loop waits two seconds between attempts; an interrupt during the
                            // sleep ends the loop and the thread.
                            Thread.sleep(2000);
                        } catch (Exception thrEx) {
                            break;
                        }
                    }
                    if (! shouldConnect()) {
                        return;
                    }
                }
            };
            connectionThread.start();
        }
    }

    @Override
    public void disconnect() throws StreamBaseException {
        // The flag is cleared before the join, and the join waits at most 5000 ms. If the join is
        // interrupted, the thread reference is kept and the interrupt is swallowed.
        this.shouldConnect = false;
        if (connectionThread != null) {
            try {
                connectionThread.join(5000);
                connectionThread = null;
            } catch (InterruptedException e) {}
        }

        // The session is stopped through the manager by grid ID and then dropped, so a later
        // connect starts a new one.
        if (session != null) {
            mgr.stopSession(owner.getDatagridID());
            session = null;
        }

        // Disconnected is reported even when no session existed.
        owner.statusPort.onStatus("Disconnected", "DataGrid", owner.getDatagridID());
    }

    // Processes the getgridmetadata command
    private void processGetGridMD(Tuple t) throws StreamBaseException {
        try {
            // Without a session for the grid, the command reports an error instead of throwing.
            Session sess = mgr.getSession(adapter.getDatagridID());
            if ( sess == null ) {
                owner.statusPort.onStatus("Error", "Message", "Could not get session for data grid "+adapter.getDatagridID());
                return;
            }

            GridMetadata gmd = sess.getConnection().getGridMetadata();
            List<String> infos = new ArrayList<String>();
            // The status payload alternates label and value. For example, a grid with two tables
            // yields the Grid ID, Grid Name and Grid Version pairs plus two Table Name pairs, ten
            // strings in all.
            infos.add("Grid ID");      infos.add(adapter.getDatagridID());
            infos.add("Grid Name");    infos.add(gmd.getGridName());
            infos.add("Grid Version"); infos.add(gmd.getVersion());
            String[] tableNames = gmd.getTableNames();
            for ( String tableName : tableNames ) {
                infos.add("Table Name"); infos.add(tableName);
            }

            owner.statusPort.onStatus("Success", infos.toArray(new String[0]));

        } catch ( Throwable th ) {
            // Any failure, including one from the metadata calls, becomes an Error status with its
            // localized message.
            owner.statusPort.onStatus("Error",
                        "Message", "Could not get grid metadata",
                        "Reason", th.getLocalizedMessage());
        }
    }

    // Processes the gettablemetadata command
    private void processGetTableMD(Tuple t) throws StreamBaseException {
        // param1 must both exist in the schema and be non-null; hasField is checked first, so
        // isNull is never asked about a missing field.
        if ( ! t.getSchema().hasField("param1") || t.isNull("param1") ) {
            String msg = String.format("Field %s must be set to use the %s command",
                    "param1", Command.gettablemetadata.name());
            owner.statusPort.onStatus("Error", "Message", msg);
            return;
        }

        String tableName = t.getString("param1");
        // The table is looked up first by the requested name; a null result ends the command with
        // no further status from here.
        Table table = mgr.getTable(owner, adapter.getDatagridID(), tableName);
        if (table == null) {
            return;
        }

        try {
            // The metadata is then read through the session's grid metadata, using the same table
            // name.
            TableMetadata tmd =
            mgr.getSession(adapter.getDatagridID()).getConnection().getGridMetadata().getTableMetadata(tableName);
            List<String> infos = new ArrayList<String>();
            infos.add("Table Name");           infos.add(tmd.getName());
            infos.add("Primary Index Name");   infos.add(tmd.getPrimaryIndexName());
            // The default TTL is turned to text, since the status payload holds only strings.
            infos.add("Default TTL");          infos.add(String.valueOf(tmd.getDefaultTTL()));
            String[] indexNames = tmd.getIndexNames();
            for ( String indexName : indexNames ) {
                infos.add("Index Name"); infos.add(indexName);
            }
            String[] colNames = tmd.getColumnNames();
            // Each column adds two pairs, name then type, so a table with three columns adds
            // twelve strings after the index names.
            for ( String colName : colNames ) {
                infos.add("Column Name"); infos.add(colName);
                ColumnType ct = tmd.getColumnType(colName);
                infos.add("Column Type"); infos.add(ct.toString());
            }

            owner.statusPort.onStatus("Success", infos.toArray(new String[0]));
        } catch ( Throwable th ) {
            owner.statusPort.onStatus("Error",
                        "Message", "Could not get table metadata",
                        "Reason", th.getLocalizedMessage());
        }
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // A null command is rejected before any parsing.
        if ( tuple.isNull("command") ) {
            owner.statusPort.onStatus("Error",
                    "Message", "Field command must not be null (expecting either 'connect' or 'disconnect'");
            return;
        }

        String cmdStr = tuple.getString("command");

        // This default is only a placeholder: parsing either replaces it or the method returns.
        Command cmd = Command.connect;
        try {
            // Surrounding spaces and case are ignored, so " Connect " selects connect; an unknown
            // name makes valueOf throw, and the valid commands are reported instead.
            cmd = Command.valueOf(cmdStr.trim().toLowerCase());
        } catch ( Exception e ) {
            owner.statusPort.onStatus("Error",
                    "Message", "Field command must be set to one of "+Command.gimmeStrings());
            return;
        }

        switch ( cmd ) {
        case connect:
            connect();
            break;

        case disconnect:
            disconnect();
            break;

        case getgridmetadata:
            processGetGridMD(tuple);
            break;

        case gettablemetadata:
            processGetTableMD(tuple);
            break;
        }
    }
}
