/*
 * Provides static setters that write a value into a Tuple only when there is something to write,
 * plus a name-to-field lookup used by the schema-specific subclasses. Each setter comes in two
 * forms: one takes a Schema.Field and does nothing when the field or the value is null, and the
 * other takes an index and checks only the value. Any TupleException, or for the timestamp setters
 * any exception at all, is printed and swallowed. One bad field therefore leaves only that field
 * unset and does not stop the rest of a tuple from being filled.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SchemaHelper {
	
	
	/**
	 * A null field means getField found no such name in the schema, so skipping it lets one helper
	 * serve schemas with fewer fields.
	 */
	protected static void safeSetString(Tuple tuple, Schema.Field field, String value) {
		try {
			if                (field == null || value == null) {
				// Continue on as normal
			} else {
				tuple.setString(field, value);
			}
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Index form: the caller must pass an index valid for the tuple's schema, and only a null
	 * value is skipped.
	 */
	protected static void safeSetString(Tuple tuple, int fieldIndex, String value) {
		try {
			if                (value == null) {
				// Continue on as normal
			} else {
				tuple.setString(fieldIndex, value);
			}
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}



	protected static void safeSetInt(Tuple tuple, Schema.Field field, Integer value) {
		try {
			if                (field == null || value == null) {
				// Continue on as normal
			} else {
				tuple.setInt(field, value);
			}
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}
	protected static void safeSetInt(Tuple tuple, int fieldIndex, Integer value) {
		try {
			if                (value == null) {
				// Continue on as normal
			} else {
				tuple.setInt(fieldIndex, value);
			}
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}


	protected static void safeSetLong(Tuple tuple, Schema.Field field, Long value) {
		try {
			if                (field == null || value == null) {
				// Continue on as normal
			} else {
				tuple.setLong(field, value);
			}
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}
	protected static void safeSetLong(Tuple tuple, int fieldIndex, Long value) {
		try {
			if                (value == null) {
				// Continue on as normal
			} else {
				tuple.setLong(fieldIndex, value);
			}
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}

	protected static void safeSetBoolean(Tuple tuple, Schema.Field field, Boolean value) {
		try {
			if                (field == null || value == null) {
				// Continue on as normal
			} else {
				tuple.setBoolean(field, value);
			}
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}
	protected static void safeSetBoolean(Tuple tuple, int fieldIndex, Boolean value) {
		try {
			if                (value == null) {
				// Continue on as normal
			} else {
				tuple.setBoolean(fieldIndex, value);
			}
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}

	
	private static SimpleDateFormat dateParser = new SimpleDateFormat ("yyyyMMdd");;
	/**
	 * Parses eight-digit year-month-day strings with no separators into a Date at the start of
	 * that day in the default time zone, then wraps it as a Timestamp.
	 */
	protected static void safeSetTimestampFromDateString(Tuple tuple, int fieldIndex, String value) {
		try {
			if                (value == null) {
				// Continue on as normal
			} else {
				Date date = dateParser.parse(value);
				Timestamp ts = new Timestamp(date);
				tuple.setTimestamp(fieldIndex, ts);
			}
		} catch (Exception e) {
			// A parse failure also lands here, so an unreadable date leaves the field unset.
			e.printStackTrace();
		}
	}

	private static SimpleDateFormat timeParser1 = new SimpleDateFormat ("HHmmss");;
	private static SimpleDateFormat timeParser2 = new SimpleDateFormat ("HH:mm:ss");;
	protected static void safeSetTimestampFromTimeString(Tuple tuple, int fieldIndex, String value) {
		try {
			if (value == null) {
				// Continue on as normal
			} else {
				// Chooses the format by length alone: "093015" has six characters and uses HHmmss,
				// while "09:30:15" has eight and uses HH:mm:ss. The parsed Date has no date part,
				// so it falls on the epoch day.
				SimpleDateFormat timeParser = ((value.length() == 6) ? timeParser1 : timeParser2);
				Date date = timeParser.parse(value);
				Timestamp ts = new Timestamp(date);
				tuple.setTimestamp(fieldIndex, ts);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	protected static void safeSetTuple(Tuple tuple, Schema.Field field, Tuple value) {
		try {
			if                (field == null || value == null) {
				// Continue on as normal
			} else {
				tuple.setTuple(field, value);
			}
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}
	protected static void safeSetTuple(Tuple tuple, int fieldIndex, Tuple value) {
		try {
			if                (value == null) {
				// Continue on as normal
			} else {
				tuple.setTuple(fieldIndex, value);
			}
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}

	protected static void safeSetList(Tuple tuple, Schema.Field field, List<?> value) {
		try {
			if                (field == null || value == null) {
				// Continue on as normal
			} else {
				tuple.setList(field, value);
			}
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}
	protected static void safeSetList(Tuple tuple, int fieldIndex, List<?> value) {
		try {
			if                (value == null) {
				// Continue on as normal
			} else {
				tuple.setList(fieldIndex, value);
			}
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null both when the name is absent and when the lookup throws, so callers treat null
	 * as "field not present" and the setters skip it.
	 */
	protected static Schema.Field getField(Schema schema, String fieldName) {
		try {
			return schema.hasField(fieldName) ? schema.getField(fieldName) : null;
		} catch (TupleException e) {
			return null;
		}
	}

	public SchemaHelper() {
		super();
	}

}
