/*
 * Turns each change notification from a table into at most one transfer tuple for a single
 * subscription. notifyTableDelta picks a control code from the operation. When a filter predicate
 * exists, it tests the old and new rows so that updates crossing the filter become inserts or
 * deletes. sendData fills the shared outTuple and hands it to
 * TableOutputQueue.sendToOneSubscription. shutDown deletes the predicate; the queue calls it after
 * unregistering the listener.
 */
package com.melnodor.sb.runtime.tablestream;

import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.DeltaStreamOperation;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.qt.runtime.TableDeltaListener;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.filtersub.FSPredicate;
import com.melnodor.sb.runtime.filtersub.FSPredicateImpl;
import com.melnodor.sb.sbd.OutputQueue;

public class TableStreamTableDeltaListener implements TableDeltaListener {
    private FSPredicate fsPredicate;
    /**
     * Compiled evaluator taken from fsPredicate; null means every change is forwarded unfiltered.
     */
    private FSPredicateImpl predicate;
    private TableOutputQueue outputQueue;
    private OutputQueue.Subscription subscription;
    private DataClassTupleBase outTuple;
    private int controlFieldIndex, dataFieldIndex;
    private CaptureManager captureManager = null;

    public TableStreamTableDeltaListener(TableOutputQueue outputQueue, OutputQueue.Subscription subscription,
            FSPredicate fsPredicate, DataClassTupleBase outTuple) {
        this.outputQueue = outputQueue;
        this.subscription = subscription;
        this.fsPredicate = fsPredicate;
        this.predicate = fsPredicate == null ? null : fsPredicate.getImpl();

        this.outTuple = outTuple;
        controlFieldIndex = outTuple.getSchema().getFieldIndex(
                TableOutputQueue.TRANSFER_CONTROL_FIELD);
        dataFieldIndex = outTuple.getSchema().getFieldIndex(TableOutputQueue.CONTAINED_DATA_FIELD);
    }

    @Override
    public void notifyTableDelta(RuntimeTable table, DeltaStreamOperation operation,
            DataClassBase oldValue, DataClassBase newValue) throws EvalException {

        // Without a filter, DELETE sends the old row as code 6, INSERT sends the new row as 4, and
        // UPDATE sends the new row as 5; other operations send nothing.
        if (predicate == null) {
            switch (operation) {
                case DELETE:
                    sendData(TableOutputQueue.TRANSFERCONTROL_DELETE, oldValue);
                    break;
                case INSERT:
                    sendData(TableOutputQueue.TRANSFERCONTROL_INSERT, newValue);
                    break;
                case UPDATE:
                    sendData(TableOutputQueue.TRANSFERCONTROL_UPDATE, newValue);
                    break;
                default:
                    break;
            }
        } else {
            switch (operation) {
                case DELETE:
                    if (predicate.process(oldValue)) {
                        sendData(TableOutputQueue.TRANSFERCONTROL_DELETE, oldValue);
                    }
                    break;
                case INSERT:
                    if (predicate.process(newValue)) {
                        sendData(TableOutputQueue.TRANSFERCONTROL_INSERT, newValue);
                    }
                    break;
                case UPDATE:
                    // Both rows are tested so the subscriber's filtered view follows the row in
                    // and out of the filter. Example, with filter qty > 10: an update from 12 to 8
                    // passes only the old row and is sent as a DELETE of the old row; 8 to 12 is
                    // sent as an INSERT of the new row; 5 to 7 sends nothing.
                    boolean oldPassed = predicate.process(oldValue);
                    boolean newPassed = predicate.process(newValue);
                    if (oldPassed) {
                        if (newPassed) {
                            sendData(TableOutputQueue.TRANSFERCONTROL_UPDATE, newValue);
                        } else {
                            sendData(TableOutputQueue.TRANSFERCONTROL_DELETE, oldValue);
                        }
                    } else {
                        if (newPassed) {
                            sendData(TableOutputQueue.TRANSFERCONTROL_INSERT, newValue);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }    
 
    public void sendData(int transferControlValue, DataClassBase containedDataValue) throws EvalException {
        try {
            outTuple.setInt(controlFieldIndex, transferControlValue);
            // A null row produces a record with a null data field rather than an error.
            if (containedDataValue == null) {
                outTuple.setNull(dataFieldIndex);
            } else {
                // The row is serialized whole: it holds the table's hidden fields after the
                // visible ones, and the contained data field takes the leading, visible fields.
                outTuple.setTuple(dataFieldIndex, containedDataValue.serializeToTuple(null, captureManager));
            }
            outputQueue.sendToOneSubscription(subscription, outTuple);
        } catch (TupleException e) {
            throw new EvalException("Error sending delta stream tuple ", e);
        }
    }

    public void shutDown() {
        // Only a filtered listener holds a predicate to delete.
        if (fsPredicate != null) {
            fsPredicate.delete();
        }
    }

}
