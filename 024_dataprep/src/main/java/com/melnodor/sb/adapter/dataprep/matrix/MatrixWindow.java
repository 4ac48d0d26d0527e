/*
 * Buffers incoming tuples in a bounded list, optionally kept sorted on one field, and decides from
 * the operator's settings when the matrix should be emitted. addTuple inserts, sorts and trims.
 * shouldEmit either checks the clock against emitTime or compares the last two tuples on the
 * selected fields, and in every case it requires emitCount to have been counted down to zero or
 * less through decrementEmitCount. resetEmitCount and setEmitTime restart those two conditions.
 * The time unit and the selected field names are read once at construction, so later property
 * changes are not seen.
 */
package com.melnodor.sb.adapter.dataprep.matrix;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.dataprep.ChronoUnitSubSet;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Window of tuples that decides when the matrix should be emitted.
 */
public class MatrixWindow {
	private ChronoUnit unit;
	private LocalDateTime emitTime;
	private int emitCount;
	private LinkedList<TupleSortContainer> windowTuples;
	private Schema.Field sortField;
	private MatrixProperties operatorProperties;
	/**
	 * Arrival counter stored with each tuple to break sort ties. It is never reset, so arrival
	 * order holds across clears.
	 */
	private long insertIndex = 0;
	private Set<String> selectedRowNames;
	
	public MatrixWindow(Schema.Field sortField, MatrixProperties operatorProperties) {
		this.sortField = sortField;
		this.operatorProperties = operatorProperties;
		this.unit = ChronoUnitSubSet.getChronoUnit(this.operatorProperties.getTimeUnit());
		this.setEmitTime();
		this.resetEmitCount();
		this.clearWindowTuples();
		selectedRowNames = new HashSet<String>(operatorProperties.getSelectedRowNames());
	}
	
	/**
	 * Interprets the timestamp's milliseconds since the epoch in the JVM's default time zone.
	 */
	public static LocalDateTime toLocalDateTime(Timestamp timestamp) {
		return Instant.ofEpochMilli(timestamp.toMsecs())
				.atZone(ZoneId.systemDefault()).toLocalDateTime();
	}

	public void addTuple(Tuple tuple) {
		windowTuples.add(new TupleSortContainer(tuple,insertIndex++));
		if(sortField != null) {
			// Nulls sort after values. Equal values, two nulls, other field types or a
			// TupleException all fall back to arrival order, which keeps the order stable.
			windowTuples.sort(new Comparator<TupleSortContainer>() {
				@Override
				public int compare(TupleSortContainer o1, TupleSortContainer o2) {
					try {
						switch(sortField.getDataType()) {
						case DOUBLE:
							Double d1 = (o1.getTuple().isNull(sortField)) ? null : o1.getTuple().getDouble(sortField);
							Double d2 = (o2.getTuple().isNull(sortField)) ? null : o2.getTuple().getDouble(sortField);
							if(d1 != null && d2 != null) {
	                            return d1.compareTo(d2);
	                        }
	                        else if(d1 != null && d2 == null) {
	                            return -1;
	                        }
	                        else if(d2 != null && d1 == null) {
	                            return 1;
	                        }
	                        break;
						case INT:
							Integer i1 = (o1.getTuple().isNull(sortField)) ? null : o1.getTuple().getInt(sortField);
							Integer i2 = (o2.getTuple().isNull(sortField)) ? null : o2.getTuple().getInt(sortField);
							if(i1 != null && i2 != null) {
	                            return i1.compareTo(i2);
	                        }
	                        else if(i1 != null && i2 == null) {
	                            return -1;
	                        }
	                        else if(i2 != null && i1 == null) {
	                            return 1;
	                        }
	                        break;
						case LONG:
							Long l1 = (o1.getTuple().isNull(sortField)) ? null : o1.getTuple().getLong(sortField);
							Long l2 = (o2.getTuple().isNull(sortField)) ? null : o2.getTuple().getLong(sortField);
							if(l1 != null && l2 != null) {
	                            return l1.compareTo(l2);
	                        }
	                        else if(l1 != null && l2 == null) {
	                            return -1;
	                        }
	                        else if(l2 != null && l1 == null) {
	                            return 1;
	                        }
	                        break;
						case TIMESTAMP:
							Timestamp t1 = (o1.getTuple().isNull(sortField)) ? null : o1.getTuple().getTimestamp(sortField);
							Timestamp t2 = (o2.getTuple().isNull(sortField)) ? null : o2.getTuple().getTimestamp(sortField);
							if(t1 != null && t2 != null) {
	                            return t1.compareTo(t2);
	                        }
	                        else if(t1 != null && t2 == null) {
	                            return -1;
	                        }
	                        else if(t2 != null && t1 == null) {
	                            return 1;
	                        }
	                        break;
						case BLOB:
						default:
							//No sorting needed for tuples, leave in insertion order
							break;
						}
					}
					catch(TupleException te) {
						
					}
					return Long.compare(o1.getInsertIndex(), o2.getInsertIndex());
				}
				
			});
		}
		
		// Trims to maxNumberOfRows by dropping the head, which is the lowest sort key when sorting
		// and not necessarily the oldest tuple. With the default maximum of 5, the sixth add
		// removes one entry.
		if(windowTuples.size() > operatorProperties.getMaxNumberOfRows()) {
			windowTuples.remove();
		}
	}

	public Queue<TupleSortContainer> getWindowTuples() {
		return windowTuples;
	}

	/**
	 * Replaces the list rather than emptying it, so a queue obtained earlier from getWindowTuples
	 * keeps its old contents.
	 */
	public void clearWindowTuples() {
		windowTuples = new LinkedList<TupleSortContainer>();
	}

	/**
	 * Only INTERVAL sets a time: it truncates now to the unit and then adds the interval, so with
	 * seconds and an interval of 1, 10:00:05.700 gives 10:00:06. Other types leave emitTime null.
	 */
	public void setEmitTime() {
		if (operatorProperties.getOutputType() == MatrixProperties.OutputType.INTERVAL)
			emitTime = LocalDateTime.now().truncatedTo(unit).plus(operatorProperties.getInterval(), unit);
	}

	public boolean shouldEmit() {
		// time based
		if (operatorProperties.getOutputType() == MatrixProperties.OutputType.INTERVAL) {
			LocalDateTime check = LocalDateTime.now();

			// if we are in the middle of emitting honor it
			return emitCount <= 0 && ((check.isAfter(emitTime) || check.isEqual(emitTime)));
		}
		// row based
		else if (emitCount <= 0) {
			// if we are not in the middle of emitting check if row based should emit
			if(operatorProperties.getOutputType() == MatrixProperties.OutputType.ALL_SELECTED_FIELDS) {
				//compare the last tuple to the next to last to see if they differ on all the selected field names 
				if(windowTuples.size() > 1) {
					// Last and next-to-last mean position in the window, which after sorting need
					// not match arrival order.
					TupleSortContainer lastTupleSortContainer = windowTuples.get(windowTuples.size() -1);
					TupleSortContainer nextToLastTupleSortContainer = windowTuples.get(windowTuples.size() -2);
					// With no selected fields the loop never runs, so any window of two or more
					// tuples emits.
					for(String fieldname : selectedRowNames) {
						if(!fieldChanged(lastTupleSortContainer,nextToLastTupleSortContainer,fieldname)) {
							return false;
						}
					}
					return true;
				}
				else {
					return false;
				}
			}
			else if(operatorProperties.getOutputType() == MatrixProperties.OutputType.ANY_SELECTED_FIELD) {
				//compare the last tuple to the next to last to see if they differ on any of the selected field names 
				if(windowTuples.size() > 1) {
					TupleSortContainer lastTupleSortContainer = windowTuples.get(windowTuples.size() -1);
					TupleSortContainer nextToLastTupleSortContainer = windowTuples.get(windowTuples.size() -2);
					// With no selected fields this never returns true; a window of fewer than two
					// tuples falls through to the final false.
					for(String fieldname : selectedRowNames) {
						if(fieldChanged(lastTupleSortContainer,nextToLastTupleSortContainer,fieldname)) {
							return true;
						}
					}
					return false;
				}
				
			}
			//new row added
			else if(operatorProperties.getOutputType() == MatrixProperties.OutputType.ROW_ADDED){
				// Emits on every call once the count has run down.
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Two nulls count as unchanged and a null against a value as changed; otherwise Object.equals
	 * decides. A TupleException while reading the field reports no change.
	 */
	private boolean fieldChanged(TupleSortContainer lastTupleSortContainer, TupleSortContainer nextToLastTupleSortContainer, String fieldname){
		try {
			Object value1 = (lastTupleSortContainer.getTuple().isNull(fieldname)) ? null : lastTupleSortContainer.getTuple().getField(fieldname);	
			Object value2 = (nextToLastTupleSortContainer.getTuple().isNull(fieldname)) ? null : nextToLastTupleSortContainer.getTuple().getField(fieldname);
			if(value1 == null && value2 == null) {
				return false;
			}
			else if(value1 == null && value2 != null) {
				return true;
			}
			else if(value1 != null && value2 == null) {
				return true;
			}
			else {
				return !value1.equals(value2);
			}
		} 
		catch (TupleException te) {
			return false;
		}
	}

	/**
	 * Restarts the countdown at minNumberOfRows. With the default of 1, a single
	 * decrementEmitCount brings it to 0 and allows an emit.
	 */
	public void resetEmitCount() {
		this.emitCount = operatorProperties.getMinNumberOfRows();
	}

	/**
	 * Pre-decrements and returns the new value, which can go below zero.
	 */
	public int decrementEmitCount() {
		return --emitCount;
	}

	@Override
	public String toString() {
		return "Emit Time: " + (emitTime == null ? "null" : emitTime) + " Emit Count: " + emitCount + " Tuples: "
				+ windowTuples.size();
	}

	/**
	 * Pairs a tuple with its arrival index so the comparator can fall back to arrival order.
	 */
	class TupleSortContainer {
		private Tuple tuple;
		private long insertIndex;
		
		public TupleSortContainer(Tuple tuple, long insertIndex) {
			this.tuple = tuple;
			this.insertIndex = insertIndex;
		}
		
		public Tuple getTuple() {
			return this.tuple;
		}

		public long getInsertIndex() {
			return insertIndex;
		}
	}

}
