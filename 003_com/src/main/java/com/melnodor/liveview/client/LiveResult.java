package com.melnodor.liveview.client;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Live snapshot of an active query. This pre-built collection can be used to maintain the
 * results of the live query. A custom <code>QueryListener</code> can be specified to fire any user
 * code as each component dataset event is received.
 * 
 * <p>
 * Note that <code>getMap</code> returns an internal, live reference which keeps changing as
 * events are received.
 * </p>
 */
public class LiveResult implements QueryListener
{
  private final QueryListener listener;
	private int timeout = Integer.MAX_VALUE;

	private final AtomicBoolean snapshotComplete = new AtomicBoolean(false);
	/**
	 * Maps a row's key value to the Long row key assigned in getKeyFromEvent; rows themselves live
	 * in tuples under that Long.
	 */
	private final Map<KeyValue,Long> hTuplesToKeys = new ConcurrentHashMap<KeyValue,Long>(32, 0.75f, 1);

	private final Map<Long, Tuple> tuples = new ConcurrentHashMap<Long, Tuple>(32, 0.75f, 1);

	/**
	 * Keys start at 1 and only advance inside the synchronized getNextKey. They are never reset,
	 * even when snapshotBegin clears the maps, so a row key is not reused.
	 */
	private long nextKey = 1;

	/**
	 * Create this Collection. The provided <code>QueryListener</code> <code>listener</code>
	 * will be notified of events as they are received. The query result held here is first
	 * updated according to the sent events, and then the provided listener is passed the event.
	 * 
	 * @param listener
	 *          the QueryListener which will receive query results as they are provided.
	 */
	public LiveResult(QueryListener listener)
	{
		// Rejected here because every event handler dispatches to the listener without a null
		// check.
		if (listener == null) {
		  throw new NullPointerException("Listener must be specified");
		}
	  this.listener = listener;
	}

	/**
	 * Set the timeout value for this, which by default is <code>Integer.MAX_VALUE</code> (=
	 * 2,147,483,647; roughly 25 days). The value is measured in milliseconds (<code>ms</code>).
	 * 
	 * @param ms
	 *          the value
	 */
	public void setTimeout(int ms)
	{
		timeout = ms;
	}

	/**
	 * Create a result which simply passively updates a query result, without providing code for
	 * notifying user code.
	 */
	public LiveResult()
	{
		this(new QueryListener() {
			@Override
			public void aggMarkBegin(BeginAggMarkEvent aggMarkBegin) { }
			public void aggMarkEnd(EndAggMarkEvent aggMarkEnd) { }
			public void deleteBegin(BeginDeleteEvent deleteBegin) { }
			public void deleteEnd(EndDeleteEvent deleteEnd) { }
			public void exceptionRaised(QueryExceptionEvent queryException) { }
			public void queryClosed(QueryClosedEvent queryClosed) { }
			public void snapshotBegin(BeginSnapshotEvent snapshotBegin) { }
			public void snapshotEnd(EndSnapshotEvent snapshotEnd) { }
			public void tupleAdded(TupleAddedEvent tupleAdded) { }
			public void tupleRemoved(TupleRemovedEvent tupleRemoved) { }
			public void tupleUpdated(TupleUpdatedEvent tupleUpdated) { }
		});
	}

	/**
	 * Get whether the query result represented by this <code>LiveResult</code> has zero
	 * rows.
	 * 
	 * @return <code>true</code> if the result has zero rows and <code>false</code> otherwise.
	 */
	public final boolean isEmpty()
  {
		return tuples.isEmpty();
	}

	/**
	 * Get the current size of the result represented by this <code>LiveResult</code>.
	 * 
	 * @return the current row count
	 */
	public final int size()
	{
		return tuples.size();
	}

  /**
  * Gets the tuple for the given primary key value combination.  This is intended to fetch a single row at a time.
  * @param keyValue the KeyValue for this table's primary key.
  * @return the matching tuple, or <code>null</code> if there is none.
  */
	public Tuple getTuple(KeyValue keyValue)
	{
		Long longKey = hTuplesToKeys.get(keyValue);
		if (longKey == null)
		{
			return null;
		}
		return tuples.get(longKey);
	}

	/**
	 * Gets the received result set. This call is equivalent to <code>getTuples(false)</code>,
	 * without waiting for, nor verifying, the snapshot.
	 * 
	 * @return The current collection of <code>Tuple</code> rows.
	 * @see #getMap()
	 */
	public final Collection<Tuple> getTuples()
	{
		return getTuples(false);
	}

	/**
	 * Gets the received result set, optionally waiting for the snapshot first.
	 * 
	 * @param waitForSnapshot
	 *          if <code>true</code>, will wait for this snapshot to be received before returning
	 *          this collection of <code>Tuple</code> rows.
	 * @return The current collection of <code>Tuple</code> rows.
	 * @see #getMap()
	 */
	public final Collection<Tuple> getTuples(boolean waitForSnapshot)
	{
		return getMap(waitForSnapshot).values();
	}

	/**
	 * Polls until the snapshot is complete or the timeout has passed; raises an exception event
	 * if the snapshot end was not seen.
	 */
	public final void waitForSnapshot()
	{
		try
		{
			// With timeout 5000 the loop polls every 100 ms, about 50 checks. A zero or negative
			// timeout skips the loop and goes straight to the completeness check.
			long quit = System.currentTimeMillis() + timeout;
			while (!snapshotComplete.get() && System.currentTimeMillis() < quit)
			{
				Thread.sleep(100);
			}
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag and falls through, so an interrupted wait still reports
			// an incomplete snapshot.
			Thread.currentThread().interrupt();
		}

		if (!snapshotComplete.get())
		{
			// Reported as an event to the listener rather than thrown, so getMap(true) still
			// returns the map.
			exceptionRaised(new QueryExceptionEvent(this, LiveViewExceptionType.SNAPSHOT_END_NOT_SEEN.error(timeout)));
		}
	}

	/**
	 * Returns the live <code>Map</code> of rows. The key is an internally assigned
	 * <code>Long</code>, and the value is the <code>Tuple</code> itself. This call is equivalent to
	 * <code>getMap(false)</code>, without waiting for, nor verifying, the snapshot.
	 * 
	 * @return the live map of row keys to tuples.
	 * @see #getMap(boolean)
	 */
	public final Map<Long, Tuple> getMap()
	{
		return getMap(false);
	}

	/**
	 * Returns the live <code>Map</code> of rows. The key is an internally assigned
	 * <code>Long</code>, and the value is the <code>Tuple</code> itself.
	 * 
	 * @param waitForSnapshot
	 *          if <code>true</code>, will wait for this snapshot to be received before returning
	 *          this map.
	 * @return the live map of row keys to tuples.
	 */
	public final Map<Long, Tuple> getMap(boolean waitForSnapshot)
	{
		if (waitForSnapshot)
		{
			waitForSnapshot();
		}
		// Returns the live map, not a copy; later events keep changing it.
		return tuples;
	}

	/**
	 * Stores a writable copy of the added tuple under its key, then passes the event on to the
	 * listener.
	 * 
	 * @param tupleAdded
	 *          The TupleAddedEvent to be captured.
	 */
	@Override
	public void tupleAdded(TupleAddedEvent tupleAdded)
	{
		Long key = getKeyFromEvent(tupleAdded);
		// The event's own tuple goes to the listener unchanged; only the writable copy is stored.
		tuples.put(key, tupleAdded.getTuple().createWritableTuple());
		tupleAdded.dispatch(listener);
	}

	protected Long getKeyFromEvent(AbstractTupleEvent event)
	{
		// A new row key and key-value mapping are made only when the event has no key yet. An
		// event that arrives with a key leaves hTuplesToKeys untouched.
		Long key = event.getKey();
		if (key == null)
		{
			key = this.getNextKey();
			event.setKey(key);
			hTuplesToKeys.put(event.getKeyValue(), key);
		}
		return key;
	}

	private synchronized Long getNextKey()
	{
		return nextKey++;
	}

	protected Long getKeyForEvent(AbstractTupleEvent event, boolean remove)
	{
		Long result = event.getKey();
		// An unknown key value yields null, and null is then set on the event.
		if (result == null)
		{
			if (remove)
			{
				result = hTuplesToKeys.remove(event.getKeyValue());
			}
			else
			{
				result = hTuplesToKeys.get(event.getKeyValue());
			}
			event.setKey(result);
		}
		return result;
	}

	@Override
	public void tupleUpdated(TupleUpdatedEvent tupleUpdated)
	{
		try
		{
			Tuple partialTuple = tupleUpdated.getTuple();
			Long key = getKeyForEvent(tupleUpdated, false);

			// A null key means the key value was never added, or was cleared by a new snapshot.
			Tuple existing = key == null ? null : tuples.get(key);
			if (existing == null)
			{
				// The update is dropped and the listener receives only this exception event.
				exceptionRaised(new QueryExceptionEvent(this, LiveViewExceptionType.TUPLE_UPDATE_FOR_A_MISSING_RESULT.error(
						tupleUpdated.getKey(), partialTuple)));
				return;
			}
			// Work on a copy so the stored tuple, passed on as the previous value, stays unchanged.
			Tuple newCompleteTuple = existing.clone();
			for (Schema.Field f : tupleUpdated.getChangedFields())
			{
				// Only the changed fields are taken from the partial tuple; all others keep their
				// stored values.
				newCompleteTuple.setField(f, partialTuple.getField(f));
			}
			tuples.put(key, newCompleteTuple);

			// The listener gets the old stored tuple plus a separate clone, so edits it makes
			// cannot reach the stored row.
			TupleUpdatedEvent updateEvent = new TupleUpdatedEvent(tupleUpdated.getSource(), key, existing, newCompleteTuple
					.clone(), null, tupleUpdated.getChangedFields(), tupleUpdated.getComparators());
			updateEvent.dispatch(listener);
		}
		catch (CloneNotSupportedException e)
		{
			// Both checked exceptions are wrapped unchecked and propagate to whoever delivered the
			// event.
			throw new RuntimeException(e);
		}
		catch (TupleException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public void tupleRemoved(TupleRemovedEvent tupleRemoved)
	{
		Long key = getKeyForEvent(tupleRemoved, true);
		// An unknown row is still dispatched, with a null key and a null removed tuple.
		Tuple removed = key == null ? null : tuples.remove(key);
		TupleRemovedEvent removeEvent = new TupleRemovedEvent(tupleRemoved.getSource(), key, removed, null, tupleRemoved
				.getComparators());
		removeEvent.dispatch(listener);
	}

	@Override
	public void snapshotBegin(BeginSnapshotEvent beginSnapshot)
	{
		// A new snapshot discards all rows and key mappings before the listener is told. Rows from
		// the earlier snapshot are not kept.
		snapshotComplete.set(false);
		hTuplesToKeys.clear();
		tuples.clear();
		beginSnapshot.dispatch(listener);
	}

	@Override
	public void snapshotEnd(EndSnapshotEvent snapshotEnd)
	{
		// Set before dispatch so a thread in waitForSnapshot can return even while the listener
		// runs.
		snapshotComplete.set(true);
		snapshotEnd.dispatch(listener);
	}

	@Override
	public void exceptionRaised(QueryExceptionEvent queryException)
	{
		queryException.dispatch(listener);
	}

	@Override
	public void queryClosed(QueryClosedEvent queryClosed)
	{
		queryClosed.dispatch(listener);
	}

	@Override
	public void deleteBegin(BeginDeleteEvent beginDelete)
	{
		beginDelete.dispatch(listener);
	}

	@Override
	public void deleteEnd(EndDeleteEvent endDelete)
	{
		endDelete.dispatch(listener);
	}

	@Override
	public void aggMarkEnd(EndAggMarkEvent endAggMarkEvent)
	{
		endAggMarkEvent.dispatch(listener);
	}

	@Override
	public void aggMarkBegin(BeginAggMarkEvent beginAggMarkEvent)
	{
		beginAggMarkEvent.dispatch(listener);
	}

	/**
	 * Returns true if (and only if) the snapshot is complete.
	 * 
	 * @return true if (and only if) the snapshot is complete.
	 */
	public boolean isSnapshotComplete()
	{
		return snapshotComplete.get();
	}

}
