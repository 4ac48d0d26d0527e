/*
 * Wraps a cursor chain so its remaining rows can be drained into a list of clones on demand.
 * next() streams from the child until materializeImpl() builds the list and sets
 * materializedIterator, after which rows come from that list; reset() puts it back into streaming
 * mode. When the child has transient results, the DoubleBufferingCursor found below it is notified
 * as each streamed row is handed out.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Lets clients force the entire cursor contents to get materialized into a list
 * of cloned rows.
 * 
 * Until materialization, next() delegates to the child cursor. Once materialized,
 * next() returns the materialized rows, and then rethrows any exception that
 * occurred while materializing.
 */
public class MaterializableCursor extends ChainingCursor {
	private boolean underlyingCompleted;
	private List<DataClassBase> materializedList;
	private Iterator<DataClassBase> materializedIterator;
	private EvalException materializedException;
	private DoubleBufferingCursor dbc;
	
	public MaterializableCursor(RuntimeCursor rc) {
		super(rc);
		// Walks down through ChainingCursor links to find the DoubleBufferingCursor; reaching any
		// other cursor type ends the walk with an exception.
		if (this.getChild().hasTransientResults()) {
			RuntimeCursor nextChild = this.getChild();
			while (true) {
				if (nextChild instanceof DoubleBufferingCursor) {
					//found
					break;
				}
				else if (nextChild instanceof ChainingCursor) {
					nextChild = ((ChainingCursor)nextChild).getChild();
				}
				else {
					throw new IllegalArgumentException("Cursor chain with transient results " +
							"doesn't contain a DoubleBufferingCursor");
				}
			}
			dbc = (DoubleBufferingCursor)nextChild;
		}
		else {
			dbc = null;
		}
	}

	@Override
	public boolean materializeImpl() {
		// Drains only once, and only when the parent did not already materialize.
		if (!super.materializeImpl() && materializedList == null) {
			try {
				materializedList = new ArrayList<DataClassBase>();
				try {
					DataClassBase n;
					// Calls super.next() so rows are read from the child, not from the list being
					// built.
					while ((n = super.next()) != null) {
						materializedList.add(n.clone_2());
					}
				}
				catch (EvalException e) {
					materializedException = e;
				}
				materializedIterator = materializedList.iterator();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
		}
		return true;
	}
	
	@Override
	public DataClassBase next() throws EvalException {
		// Once the child has returned null, later calls return null without asking it again.
		if (underlyingCompleted) {
			return null;
		}
		if (materializedIterator == null) {
			DataClassBase row = super.next();
			if (row == null) {
				underlyingCompleted = true;
			}
			else if (dbc != null) {
				dbc.notifyRowMadeVisible();
			}
			return row;
		}
		else {
			if (materializedIterator.hasNext()) {
				return materializedIterator.next();
			}
			else if (materializedException != null) {
				throw materializedException;
			}
			else {
				return null;
			}
		}
	}

	@Override
	public void reset() throws EvalException {
		underlyingCompleted = false;
		materializedIterator = null;
		materializedList = null;
		materializedException = null;
		super.reset();
	}
	
}
