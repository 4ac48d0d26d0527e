/*
 * Opens a StreamBase client from the environment's URI, subscribes to ItemsInputStream1 and feeds
 * each dequeued result into a Swing window until dequeue returns null. The main thread only hands
 * results to OutputFrame.addDequeueResult, which queues them in a list guarded by the frame's
 * monitor. It schedules one updateUI on the event dispatch thread when that list goes from empty
 * to one entry. updateUI takes the whole batch under the lock, then draws each ItemsInputStream1
 * result into a text field, an append-only table and a second table kept sorted by ITEM_NAME.
 * Closing the window, a null dequeue or any exception ends the process.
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

/**
 * SampleClient is a simple client that subscribes to the ItemsInputStream1 stream
 * and shows the tuples it receives in a window.
 * 
 */
public class SampleClient {
	
	/**
	 * Connects using the StreamBase URI from the environment, subscribes to
	 * ItemsInputStream1 and shows every dequeued result until the stream ends.
	 */
	public static void main(String[] args) {
		try (StreamBaseClient sbc = new StreamBaseClient(StreamBaseURI.fromEnvironment())) {
			sbc.subscribe("ItemsInputStream1");
			final OutputFrame output = new OutputFrame();
			// Closing the window exits the JVM, because the main thread stays in the dequeue loop
			// and would otherwise keep the process alive.
			output.addWindowListener(new WindowAdapter() {
				@Override public void windowClosing(WindowEvent e) {
					System.exit(0);
				}});
			output.setSize(600,400);
			output.setLocation(20,20);
			output.setVisible(true);
	
			while (true) {
				DequeueResult dr = sbc.dequeue();
				// A null result is taken as the end of the subscription and ends the process with
				// status 0.
				if (dr == null) System.exit(0);
				// Results are handed to the frame instead of updating Swing components here,
				// because this loop does not run on the event dispatch thread.
				output.addDequeueResult(dr);
			}

		} catch (Exception e) {
			// A failure in connect, subscribe or dequeue prints the trace and exits with status 1.
			e.printStackTrace();
			System.exit(1);
		}
	}

	static class OutputFrame extends JFrame {
		
		private static final Color BACKGROUND_COLOR = Color.WHITE;
		
		/**
		 * Substitutes the string "null" so that toString can be called on a missing field; a tuple
		 * with no ITEM_NAME shows "null" in the text field.
		 */
		private static Object checkNull(Object o)
		{
			if (o == null) return "null";
			return o;
		}
		
		/**
		 * Results not yet drawn. Only the frame's monitor guards it, and updateUI replaces the
		 * list rather than clearing it.
		 */
		private ArrayList<DequeueResult> pendingResults = new ArrayList<DequeueResult>();

		
		
		
		OutputFrame() {
			super("SampleClient");
			JPanel p = new JPanel();
			p.setBackground(BACKGROUND_COLOR);
			this.setContentPane(p);
			GridBagLayout gridbag = new GridBagLayout();
			p.setLayout(gridbag);
			GridBagConstraints gc = new GridBagConstraints();
			gc.anchor = GridBagConstraints.NORTHWEST;
			gc.weightx = 1.0;
			// REMAINDER ends the row after each component, so each label (placed with RELATIVE in
			// addLabel) and its component share one row.
			gc.gridwidth = GridBagConstraints.REMAINDER;
			gc.insets = new Insets(10,10,10,10);
			
						
			addLabel("ITEM_NAME:");
			this.itemsInputStream1ItemName = new JTextField(25);
			this.itemsInputStream1ItemName.setEditable(false);
			this.itemsInputStream1ItemName.setBackground(BACKGROUND_COLOR);
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.weighty = 0;
			p.add(this.itemsInputStream1ItemName, gc);
			
			addLabel("ItemsInputStream1:");
			this.itemsInputStream1Model = new DefaultTableModel(ITEMS_INPUT_STREAM1_TABLE_FIELDS, 0);
			this.itemsInputStream1Table = new JTable(this.itemsInputStream1Model);
			this.itemsInputStream1Table.setBackground(BACKGROUND_COLOR);
			gc.fill = GridBagConstraints.BOTH;
			// The tables get weighty 1.0 and the text field gets 0, so extra vertical space goes
			// to the tables.
			gc.weighty = 1.0;
			this.itemsInputStream1Table.setPreferredScrollableViewportSize(new Dimension(300, 100));
			p.add(new JScrollPane(this.itemsInputStream1Table), gc);
			
			addLabel("ItemsInputStream1:");
			this.itemsInputStream2ByItemNameModel = new DefaultTableModel(ITEMS_INPUT_STREAM2_BY_ITEM_NAME_TABLE_FIELDS, 0);
			this.itemsInputStream2ByItemNameTable = new JTable(this.itemsInputStream2ByItemNameModel);
			this.itemsInputStream2ByItemNameTable.setBackground(BACKGROUND_COLOR);
			gc.fill = GridBagConstraints.BOTH;
			gc.weighty = 1.0;
			this.itemsInputStream2ByItemNameTable.setPreferredScrollableViewportSize(new Dimension(100, 100));
			p.add(new JScrollPane(this.itemsInputStream2ByItemNameTable), gc);
		}
		
		private void addLabel(String labelText){
			JLabel label = new JLabel(labelText);
			GridBagConstraints gc = new GridBagConstraints();
			gc.anchor = GridBagConstraints.NORTHWEST;
			gc.fill = GridBagConstraints.NONE;
			gc.weighty = 0;
			gc.weightx = 0;
			gc.gridwidth = GridBagConstraints.RELATIVE;
			gc.insets = new Insets(10,10,10,10);
			getContentPane().add(label, gc);
		}
		
		/**
		 * Called from the reader thread. Only the add that makes the size 1 schedules updateUI, so
		 * three results that arrive before it runs are drawn in one pass. The next add after the
		 * swap schedules again.
		 */
		synchronized void addDequeueResult(DequeueResult dr) {
			this.pendingResults.add(dr);
			if (this.pendingResults.size() == 1) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						updateUI();
					}});
			}
		}
		
		// Field TextBox: "ItemsInputStream1".ITEM_NAME

		private final JTextField itemsInputStream1ItemName;

		// Table: "ItemsInputStream1"
		private final JTable itemsInputStream1Table;
		private final DefaultTableModel itemsInputStream1Model;
		private static final String ITEMS_INPUT_STREAM1_TABLE_FIELDS[] = new String[] {
		};

		// Table: "ItemsInputStream1"
		private final JTable itemsInputStream2ByItemNameTable;
		private final DefaultTableModel itemsInputStream2ByItemNameModel;
		private static final String ITEMS_INPUT_STREAM2_BY_ITEM_NAME_TABLE_FIELDS[] = new String[] {
			"ITEM_NAME", "SKU",
		};
		

		
		/**
		 * Keeps the model's rows sorted by column keyIndex by binary search. This relies on the
		 * rows already being in order and the key values being non-null and mutually Comparable.
		 * For keys [A, C], inserting B gives idx -2, so B goes in at 1, giving [A, B, C];
		 * inserting C again finds idx 1 and replaces that row.
		 */
		private void insertIntoPinnedTable(DefaultTableModel model, final int keyIndex, Object[] row) {
			// The table is pinned, so try to replace any existing row
			List<Object> find = Arrays.asList(row);
			List vec = model.getDataVector();
			int idx = Collections.binarySearch(vec, find, new Comparator<List<Object>>() {
				@SuppressWarnings("unchecked")
				@Override
				public int compare(List<Object> o1, List<Object> o2) {
					Comparable<Object> d1 = (Comparable<Object>) o1.get(keyIndex);
					Comparable<Object> d2 = (Comparable<Object>) o2.get(keyIndex);
					return d1.compareTo(d2);
				}
			});
			if (idx < 0) {
				// -(idx + 1) recovers the insertion point that binarySearch encodes in a negative
				// result.
				model.insertRow(-(idx + 1), row);
			} else {
				// Removing and reinserting at the same index swaps in the new row's other columns
				// and keeps the order, since the key is equal.
				model.removeRow(idx);
				model.insertRow(idx, row);
			}
		}
		
		private void updateUI() {
			ArrayList<DequeueResult> list;
			// The lock is held only for the swap, so the reader thread can fill a fresh list while
			// this batch is drawn.
			synchronized (this) {
				list = this.pendingResults;
				this.pendingResults = new ArrayList<DequeueResult>();
			}
				
			try {
				// Results are handled in arrival order, so after a batch the text field shows the
				// last tuple's ITEM_NAME.
				for (int i = 0; i < list.size(); i += 1) {
					DequeueResult dr = list.get(i);
					/**
					 * Update Field TextBox for "ItemsInputStream1".ITEM_NAME
					 * 
					 * Each tuple overwrites the text, so the last one that arrives is shown.
					 */
					if (dr.getStreamName().equals("ItemsInputStream1")) {
						for (Tuple t : dr) {
							this.itemsInputStream1ItemName.setText(checkNull(t.getField("ITEM_NAME")).toString());
						}
					}
					
					/**
					 * Add new rows to table for stream "ItemsInputStream1"
					 */
					if (dr.getStreamName().equals("ItemsInputStream1")) {
						for (Tuple t : dr) {
							Object[] row = new Object[] {
							};
							this.itemsInputStream1Model.addRow(row);
						}
					}	
						

					/**
					 * Insert or replace rows in the pinned table, keyed by ITEM_NAME
					 */
					if (dr.getStreamName().equals("ItemsInputStream1")) {
						for (Tuple t : dr) {
							Object[] row = new Object[] {
								t.getField("ITEM_NAME"), t.getField("SKU"),
							};
							// ITEM_NAME is the first column of the pinned table, so the key index is 0.
							insertIntoPinnedTable(this.itemsInputStream2ByItemNameModel, 0, row);
						}
					}		
				}
				
			} catch (TupleException e) {
				// An exception stops the rest of this batch, and because the list was already
				// swapped out, those later results are not drawn.
				e.printStackTrace();
			}
			
		}
	}

	
}
