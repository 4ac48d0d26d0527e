/*
 * Subscribes to one server stream, reads results in a blocking loop on the main thread, and shows
 * each tuple in a Swing window. main passes each DequeueResult to OutputFrame.addDequeueResult.
 * That method appends it to a pending list under the frame's lock and schedules updateUI on the
 * event dispatch thread only when the list grows from empty to one entry. updateUI swaps the list
 * out under the same lock. It then writes each tuple's ITEM_NAME and SKU into a text field, an
 * append-only table and a table kept sorted by ITEM_NAME. A null dequeue exits with status 0, and
 * an exception caught in main exits with status 1.
 */
package com.melnodor.sb.clientgen;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class SampleClient {

    /**
     * Simple example GUI showing tuples as they are dequeued from the server
     */
    static class OutputFrame extends JFrame {
        /**
         * OutputFrame constructor
         */
        OutputFrame() {
            super("SampleClient");
            JPanel panel = new JPanel();
            panel.setBackground(BACKGROUND_COLOR);
            // addLabel adds to getContentPane(), so making this panel the content pane puts
            // labels, the field and the tables under one GridBagLayout.
            setContentPane(panel);
            GridBagLayout layout = new GridBagLayout();
            panel.setLayout(layout);
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.weightx = 1.0;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.insets = new Insets(10, 10, 10, 10);
            // Labels use RELATIVE width and the components use REMAINDER, so each label sits left
            // of the component added next, which ends the row.
            addLabel("ITEM_NAME:");
            itemsInputStream1ItemName = new JTextField(25);
            itemsInputStream1ItemName.setEditable(false);
            itemsInputStream1ItemName.setBackground(BACKGROUND_COLOR);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            // The text field stretches across but takes no extra height; the two tables get
            // weighty 1.0 and share the leftover height.
            constraints.weighty = 0;
            panel.add(itemsInputStream1ItemName, constraints);
            addLabel("ItemsInputStream1:");
            itemsInputStream1Model = new DefaultTableModel(ITEMS_INPUT_STREAM1_TABLE_FIELDS, 0);
            itemsInputStream1Table = new JTable(itemsInputStream1Model);
            itemsInputStream1Table.setBackground(BACKGROUND_COLOR);
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weighty = 1.0;
            itemsInputStream1Table.setPreferredScrollableViewportSize(new Dimension(300, 100));
            panel.add(new JScrollPane(itemsInputStream1Table), constraints);
            addLabel("ItemsInputStream1:");
            itemsInputStream2ByItemNameModel = new DefaultTableModel(ITEMS_INPUT_STREAM2_BY_ITEM_NAME_TABLE_FIELDS, 0);
            itemsInputStream2ByItemNameTable = new JTable(itemsInputStream2ByItemNameModel);
            itemsInputStream2ByItemNameTable.setBackground(BACKGROUND_COLOR);
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weighty = 1.0;
            itemsInputStream2ByItemNameTable.setPreferredScrollableViewportSize(new Dimension(100, 100));
            panel.add(new JScrollPane(itemsInputStream2ByItemNameTable), constraints);
        }

        /**
         * A null field becomes the string "null", so toString() in setText cannot fail and a null
         * ITEM_NAME can still be compared as a sort key.
         */
        private static Object checkNull(Object value) {
            if (value == null) {
                return "null";
            }
            return value;
        }

        private void addLabel(String text) {
            JLabel label = new JLabel(text);
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.weighty = 0.0;
            constraints.weightx = 0.0;
            constraints.gridwidth = GridBagConstraints.RELATIVE;
            constraints.insets = new Insets(10, 10, 10, 10);
            getContentPane().add(label, constraints);
        }

        /**
         * This method is called from a non-EDT thread to receive a dequeued
         * tuple to show.
         */
        synchronized void addDequeueResult(DequeueResult dequeueResult) {
            // Runs on the dequeue thread and shares the frame's lock with the swap in updateUI.
            pendingResults.add(dequeueResult);
            // Is this the first result queued? If so, we need to kick the EDT
            // off.
            if (pendingResults.size() == 1) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            }
        }

        /**
         * Keeps the model sorted by column keyIndex with at most one row per key, binary searching
         * the data vector whose rows are Lists. This holds only if every row reaches this model
         * through here and all keys are mutually comparable. Example: with keys [A, C], B gets -2,
         * which is insertion point 1, so B goes between them; C gets 1 and replaces that row.
         */
        private void insertIntoPinnedTable(DefaultTableModel model, final int keyIndex, Object[] row) {
            final List<Object> rowList = Arrays.asList(row);
            final Comparable key = (Comparable)row[keyIndex];
            int i = Collections.binarySearch(
                model.getDataVector(), rowList, new Comparator() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public int compare(Object arg0, Object arg1) {
                        List<Object> row0 = (List<Object>)arg0;
                        List<Object> row1 = (List<Object>)arg1;
                        Comparable key0 = (Comparable)row0.get(keyIndex);
                        Comparable key1 = (Comparable)row1.get(keyIndex);
                        return key0.compareTo(key1);
                    }
                }
                );
            if (i < 0) {
                // We didn't find it, so i is meaningful and equals
                // -(insertion point + 1)
                model.insertRow(-(i+1), row);
            }
            else {
                // This row replaces an existing one with the same key field
                model.removeRow(i);
                // The key is equal, so putting the new row at the same index keeps the order and
                // the row count.
                model.insertRow(i, row);
            }
        }

        /**
         * This method is only called from the EDT, and updates the UI for
         * all pending tuples.
         */
        final void updateUI() {
            // Grab the current set of pending dequeue results and reset the
            // field.
            final ArrayList<DequeueResult> toShow;
            synchronized(this) {
                // Swapping in a new list lets the loop below run without the lock, so the dequeue
                // thread is not held up by UI work.
                toShow = pendingResults;
                pendingResults = new ArrayList<DequeueResult>();
            }
            try {
                // Each result is read three times, once for each view it updates.
                for (int i = 0; i < toShow.size(); i++) {
                    DequeueResult dr = toShow.get(i);
                    if (dr.getStreamName().equals("ItemsInputStream1")) {
                        for (Tuple tuple : dr) {
                            // When a batch holds several tuples, the field ends up showing the
                            // last one's ITEM_NAME.
                            itemsInputStream1ItemName.setText(checkNull(tuple.getField("ITEM_NAME")).toString());
                        }
                    }
                    if (dr.getStreamName().equals("ItemsInputStream1")) {
                        for (Tuple tuple : dr) {
                            // One row is appended per tuple with no limit, so this table grows for
                            // as long as tuples arrive.
                            itemsInputStream1Model.addRow(new Object[]   {
                                                             checkNull(tuple.getField("ITEM_NAME")),
                                                             checkNull(tuple.getField("SKU"))
                                                             });
                        }
                    }
                    if (dr.getStreamName().equals("ItemsInputStream1")) {
                        for (Tuple tuple : dr) {
                            // The sort column is the schema position of ITEM_NAME, looked up for
                            // each tuple.
                            insertIntoPinnedTable(itemsInputStream2ByItemNameModel,
                                                  tuple.getSchema().getFieldIndex("ITEM_NAME"),
                                                  new Object[]   {
                                                  checkNull(tuple.getField("ITEM_NAME")),
                                                  checkNull(tuple.getField("SKU"))
                                                  });
                        }
                    }
                }
            }
            catch (TupleException e) {
                // The rest of the batch is dropped, since it was already taken out of
                // pendingResults.
                e.printStackTrace();
            }
        }
        
        private final static Color BACKGROUND_COLOR = Color.WHITE;
        /**
         * Guarded by the frame's lock and replaced, not cleared, by updateUI.
         */
        private ArrayList<DequeueResult> pendingResults = new ArrayList<DequeueResult>();
        private final JTextField itemsInputStream1ItemName;
        private final JTable itemsInputStream1Table;
        private final DefaultTableModel itemsInputStream1Model;
        /**
         * Column names of the append-only table, in the same order as the row arrays built in
         * updateUI.
         */
        private static final String[] ITEMS_INPUT_STREAM1_TABLE_FIELDS = new String[]  {
            "ITEM_NAME",
            "SKU"
        };
        private final JTable itemsInputStream2ByItemNameTable;
        private final DefaultTableModel itemsInputStream2ByItemNameModel;
        /**
         * Column names of the keyed table, in the same order as the rows passed to
         * insertIntoPinnedTable.
         */
        private static final String[] ITEMS_INPUT_STREAM2_BY_ITEM_NAME_TABLE_FIELDS = new String[]  {
            "ITEM_NAME",
            "SKU"
        };
    }
    
    /**
     * Simple app that shows streams
     */
    public static void main(String[] argv) {
        try {
            // Create the client and subscribe to the streams
            StreamBaseClient client = new StreamBaseClient(StreamBaseURI.fromEnvironment());
            // Subscribing before the loop means the client has the stream before the first
            // dequeue.
            client.subscribe("ItemsInputStream1");
            final OutputFrame frame = new OutputFrame();
            // Closing the window ends the JVM, which also stops the blocking dequeue loop.
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent evt) {
                    System.exit(0);
                }
            });
            frame.setSize(600, 400);
            frame.setLocation(20, 20);
            frame.setVisible(true);
            // The main thread stays here for the program's life, blocking in dequeue, while Swing
            // work runs on the event dispatch thread.
            for (;;) {
                DequeueResult toShow = client.dequeue();
                if (toShow == null) {
                    // end of stream
                    System.exit(0);
                }
                // Hands the result to the frame, which does its UI work on the event dispatch
                // thread.
                frame.addDequeueResult(toShow);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
            return;
        }
    }

}
