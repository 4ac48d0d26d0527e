/*
 * Turns the platform's high-availability change callbacks for one type into TableDeltaListener
 * calls. Each create, update or delete passes in CDR streams that hold the object's memory image.
 * createFromStream rebuilds a DataClassBase from them by walking the table's field list, and the
 * result goes to the listener with the matching DeltaStreamOperation. An insert passes a null old
 * value and a delete passes a null new value. Decoding reads every mapped value in table field
 * order and then the null indicators. Any failure that becomes an EvalException is logged as a
 * warning and that notification is dropped.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.CDRInputStream;
import com.kabira.platform.DataError;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.highavailability.DeltaNotifier;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.DeltaStreamOperation;
import com.melnodor.sb.qt.runtime.TableDeltaListener;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This notifier will convert the memory image of the updated, inserted, or
 * deleted object to a {@link DataClassBase} and will invoke the
 * <code>TableDeltaListener</code> on it.
 */
class HADeltaNotifier extends DeltaNotifier {

	/**
	 * The table supplies the field list and the data class factory used for decoding; the listener
	 * receives every decoded delta.
	 */
	@ByReference
	private final DTMTable m_table;
    @ByReference
	private final TableDeltaListener m_listener;

	private static final Logger _LOGGER = LoggerFactory.getLogger(HADeltaNotifier.class);

	HADeltaNotifier(String typeName, DTMTable table, TableDeltaListener listener) {
		super(typeName);
		m_table = table;
		m_listener = listener;
	}

	public void onCreate(CDRInputStream newValue) {
		try {
			DataClassBase nValue = createFromStream(newValue);
			_LOGGER.debug("INSERT: {} {}", m_table.getTypeName(), nValue);
			m_listener.notifyTableDelta(m_table, DeltaStreamOperation.INSERT, null, nValue);
		} catch (EvalException ex) {
			_LOGGER.warn("Error delivering insert delta stream notification for table {}.  Reason {}.", m_table
					.getTypeName(), ex.getLocalizedMessage());
		}
	}

	public void onUpdate(CDRInputStream oldValue, CDRInputStream newValue) {
		try {
			// The old and new images are decoded from separate streams, old first, so a failure in
			// either one skips the whole update.
			DataClassBase oValue = createFromStream(oldValue);
			DataClassBase nValue = createFromStream(newValue);
			_LOGGER.debug("UPDATE: {} {} {}", new Object[] { m_table.getTypeName(), oValue, nValue });
			m_listener.notifyTableDelta(m_table, DeltaStreamOperation.UPDATE, oValue, nValue);
		} catch (EvalException ex) {
			_LOGGER.warn("Error delivering update delta stream notification for table {}.  Reason {}.", m_table
					.getTypeName(), ex.getLocalizedMessage());
		}
	}

	public void onDelete(CDRInputStream oldValue) {
		try {
			DataClassBase oValue = createFromStream(oldValue);
			_LOGGER.debug("DELETE: {} {}", m_table.getTypeName(), oValue);
			m_listener.notifyTableDelta(m_table, DeltaStreamOperation.DELETE, oValue, null);
		} catch (EvalException ex) {
			_LOGGER.warn("Error delivering delete delta stream notification for table {}.  Reason {}.", m_table
					.getTypeName(), ex.getLocalizedMessage());
		}
	}

	TableDeltaListener getTableDeltaListener() {
		return m_listener;
	}

	private DataClassBase createFromStream(CDRInputStream stream) throws EvalException {
		// Starts from a fresh instance from the table, whose fields are then filled in by
		// reflection.
		DataClassBase dcb = m_table.createDataClass();
		try {
			for (DtmField df : m_table.getFields()) {
				_LOGGER.trace("{}", df);
				// Fields without a data class field name read nothing from the stream. The
				// stream's values must therefore line up with the mapped fields in table order.
				if (df.getDcbFieldName().isPresent()) {
					// getDeclaredField looks only at the runtime class itself, not its
					// superclasses; a missing name raises NoSuchFieldException, which is wrapped
					// below.
					Field field = dcb.getClass().getDeclaredField(df.getDcbFieldName().get());
					Class<?> fieldType = field.getType();
					switch (df.getDcbDataType()) {
					case INT:
						// These type checks run only when assertions are enabled.
						assert fieldType.isAssignableFrom(Integer.TYPE);
						field.setInt(dcb, stream.getInt());
						break;
					case LONG:
						assert fieldType.isAssignableFrom(Long.TYPE);
						field.setLong(dcb, stream.getLong());
						break;
					case DOUBLE:
						assert fieldType.isAssignableFrom(Double.TYPE);
						field.setDouble(dcb, stream.getDouble());
						break;
					case STRING:
						assert fieldType.isAssignableFrom(String.class);
						field.set(dcb, stream.getString());
						break;
					// A timestamp is read as a single long value.
					case TIMESTAMP:
						assert fieldType.isAssignableFrom(Long.TYPE)
								: fieldType;
						field.set(dcb, stream.getLong());
						break;
					// A boolean is carried as one byte and stored into a byte field.
					case BOOL:
						assert fieldType.isAssignableFrom(Byte.TYPE) : fieldType;
						field.setByte(dcb, stream.getByte());
						break;
					case LIST:
						processListField(df, field, dcb, stream);
						break;
					case BLOB:
					case TUPLE:
					case CAPTURE:
					case FUNCTION:
						// stored as a Java serialized object
						byte[] byteArr = stream.getByteArray();
						ByteArrayInputStream bis = new ByteArrayInputStream(byteArr);
						field.set(dcb, new ObjectInputStream(bis).readObject());
						break;
					default:
						 // AssertionError is not in the catch list, so it escapes the on*
						 // callbacks.
						 throw new AssertionError("Invalid type in a list - " + df);
					}
				}
			}

			// null indicators are indexed by the position of the field in the table
			boolean[] nulls = stream.readNullIndicators();
			int nidx = 0;
			for (DtmField df : m_table.getFields()) {
				_LOGGER.trace("{}", df);
				if (df.getDcbNullFieldName().isPresent()) {
					Field nullField = dcb.getClass().getDeclaredField(df.getDcbNullFieldName().get());
					nullField.setBoolean(dcb, nulls[nidx]);
				}
				// nidx advances for every table field, including those with no null field. If
				// field a has no null field and b has one, b reads nulls[1].
				++nidx;
			}
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException | DataError
				| ClassNotFoundException | IOException e) {
			// Reflection, stream and deserialization failures all surface as one EvalException,
			// which the callers log.
			throw new EvalException(e);
		}
		return dcb;
	}

	private void processListField(DtmField listField, Field field, DataClassBase dcb, CDRInputStream stream)
			throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, IOException {
		assert listField.getDcbDataType() == DataType.LIST : listField;
		// Nested lists are rejected; the IllegalArgumentException is wrapped into EvalException by
		// createFromStream.
		if (listField.getDcbCompleteDataType().getElementType().getDataType() == DataType.LIST) {
			throw new IllegalArgumentException("Field " + listField.getDtmFieldName() + " contains unsupported nested list");
		}

		// Each case reads the whole list with a single array call on the stream.
		CompleteDataType elementType = DTMTable.getBaseElementInList(listField.getDcbCompleteDataType());

		Class<?> fieldType = field.getType();
		_LOGGER.trace("Processing list with element type {}", elementType);
		switch (elementType.getDataType()) {
		case INT:
			assert fieldType.isAssignableFrom(new int[0].getClass()) : fieldType;
			field.set(dcb, stream.getIntArray());
			break;
		case LONG:
			assert fieldType.isAssignableFrom(new long[0].getClass()) : fieldType;
			field.set(dcb, stream.getLongArray());
			break;
		case DOUBLE:
			assert fieldType.isAssignableFrom(new double[0].getClass()) : fieldType;
			field.set(dcb, stream.getDoubleArray());
			break;
		case STRING:
			assert fieldType.isAssignableFrom(new String[0].getClass()) : fieldType;
			field.set(dcb, stream.getStringArray());
			break;
		case TIMESTAMP:
			assert fieldType.isAssignableFrom(new long[0].getClass()) : fieldType;
			field.set(dcb, stream.getLongArray());
			break;
		case BOOL:
			// the field may be either a byte[] or a boolean[]
			assert fieldType.isAssignableFrom(new byte[0].getClass()) || fieldType.isAssignableFrom(new boolean[0].getClass()) : fieldType;
			byte[] ba = stream.getByteArray();
			// Only a byte equal to 1 becomes true: bytes {1, 0, 2} give {true, false, false}.
			if (fieldType.isAssignableFrom(new boolean[0].getClass())) {
				boolean[] va = new boolean[ba.length];
				for (int i = 0; i < ba.length; i++) {
					va[i] = ba[i] == 1 ? true : false;
				}
				field.set(dcb, va);
			} else {
				field.set(dcb, ba);
			}
			break;
		// The whole list is one serialized object, not one object per element.
		case BLOB:
		case TUPLE:
		case CAPTURE:
		case FUNCTION:
			// stored as a Java serialized object
			byte[] byteArr = stream.getByteArray();
			ByteArrayInputStream bis = new ByteArrayInputStream(byteArr);

			field.set(dcb, new ObjectInputStream(bis).readObject());
			break;
		default:
			throw new AssertionError("Invalid base element type in a list - " + elementType);
		}
	}

	@Override
	public String toString() {
		return "HADeltaNotifier [m_typeName=" + m_typeName + "m_table=" + m_table + ", m_listener=" + m_listener + "] ->"
				+ super.toString();
	}

}
