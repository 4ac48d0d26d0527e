package com.melnodor.sb.qt.memory.shadowing.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.Direction;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator that wraps another iterator and stops at the first element
 * that lies past the end bound in the given direction.
 */
public class TakeWhileIterator
		implements
			Iterator {

	/**
	 * Set to null once exhausted or past the bound, so the source is never read further.
	 */
	private Iterator iterator;

	private final DataClassBase end;

	private final Comparator<DataClassBase> compare;

	private final Direction dir;

	/**
	 * One read-ahead row. Null means none is buffered, so the source must not yield null rows.
	 */
	private DataClassBase current = null;

	public TakeWhileIterator(Iterator iterator, DataClassBase end,
			Comparator<DataClassBase> compare, Direction dir) {
		this.iterator = iterator;
		this.end = end;
		this.compare = compare;
		this.dir = dir;
	}

	/**
	 * Ascending stops at a row above end; descending stops at a row below it. Rows comparing equal
	 * to end are kept.
	 */
	private boolean isOutOfBounds() {
		return dir == Direction.DESCENDING
				? compare.compare(end, current) > 0
				: compare.compare(end, current) < 0;
	}

	@Override
	public boolean hasNext() {
		//we're done, have already finished the iterator
		if (iterator == null) {
			return false;
		}
		
		//we have an item in current, so we definitely have an item that we haven't seen yet
		if (current != null)
			return true;

		//wrapped iterator is our limiting factor 
		if (!iterator.hasNext())
			return false;

		//time to read the next item -- if it's still good, it's next, if not, we're done
		current = (DataClassBase) iterator.next();

		if (isOutOfBounds()) {
			iterator = null;
			return false;
		} else {
			return true;
		}
	}

	@Override
	public Object next() {
		// hasNext pulls the next row into current; next hands it out and clears it.
		if (hasNext()) {
			DataClassBase r = current;
			current = null;
			return r;
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
