/*
 * Commits or rolls back the transaction on the shared data-grid session, as chosen by the command
 * field of each input tuple. init reads whether the grid section declares a transacted session;
 * processTuple checks that flag, then the connection, then the command, stopping at the first
 * failure. Every outcome is reported only on the owner's status port, with a success status after
 * a completed commit or rollback.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.tibco.datagrid.DataGridException;
import com.tibco.datagrid.DataGridRuntimeException;

public class TxHelper extends ASHelper {

    protected ASTxOperator adapter;

    protected boolean transacted = false;

    @Override
    public void init(ASBase owner) throws StreamBaseException {
        super.init(owner);
        adapter = (ASTxOperator) owner;
        // Read once here, so processTuple depends on init having run first.
        transacted = owner.gridSection.getValAsBool("transacted-session");
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // The transacted check comes before the connection check, so a non-transacted grid reports
        // that error even while disconnected.
        if (!transacted) {
            owner.statusPort.onStatus("Error", new String[] { "Message", "DataGrid " + owner.getDatagridID() + " is not configured as transacted" });
            return;
        }
        if (session == null) {
            owner.statusPort.onStatus("Error", new String[] { "Message", "Not connected" });
            return;
        }
        if (tuple.isNull(adapter.inFldCommand)) {
            owner.statusPort.onStatus("Error", new String[] { "Message", "Field command should be set to either 'commit' or 'rollback'" });
            return;
        }
        String cmd = tuple.getString(adapter.inFldCommand);
        // Matching ignores case, and the success status echoes the command as given, e.g.
        // "COMMIT".
        if (cmd.equalsIgnoreCase("commit")) {
            try {
                session.commit();
            } catch (DataGridException dge) {
                owner.statusPort.onStatus(Operator.LogLevel.ERROR, "Error", new String[] { "Message", "Could not commit transaction", "Reason",
                        dge.getLocalizedMessage() });
                return;
            } catch (DataGridRuntimeException dgre) {
                owner.statusPort.onStatus(Operator.LogLevel.ERROR, "Error", new String[] { "Message", "Could not commit transaction", "Reason",
                        dgre.getLocalizedMessage() });
                return;
            }
        } else if (cmd.equalsIgnoreCase("rollback")) {
            try {
                session.rollback();
            } catch (DataGridException dge) {
                owner.statusPort.onStatus(Operator.LogLevel.ERROR, "Error", new String[] { "Message", "Could not roll back transaction", "Reason",
                        dge.getLocalizedMessage() });
                return;
            } catch (DataGridRuntimeException dgre) {
                owner.statusPort.onStatus(Operator.LogLevel.ERROR, "Error", new String[] { "Message", "Could not roll back transaction", "Reason",
                        dgre.getLocalizedMessage() });
                return;
            }
        } else {
            // Any other command text gets the same message as a null command field.
            owner.statusPort.onStatus("Error", new String[] { "Message", "Field command should be set to either 'commit' or 'rollback'" });
            return;
        }
        // Reached only after a commit or rollback returned without an exception.
        owner.statusPort.onStatus("Success", new String[] { "Command", cmd, "InputTuple", tuple.toString() });
    }

}
