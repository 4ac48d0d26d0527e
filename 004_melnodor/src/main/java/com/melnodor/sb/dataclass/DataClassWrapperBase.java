package com.melnodor.sb.dataclass;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;

/**
 * Base class of generated unmanaged data class wrappers, which forward to an
 * instance of the DataClassGen class. See {@link DataClassWrapperGen}
 * for how the wrapper class is generated. <br><br>
 *
 * Managed wrappers use {@link ManagedDataClassWrapperBase} instead.
 */
public abstract class DataClassWrapperBase implements IDataClassWrapperBase {

	private static final long serialVersionUID = -1194723122440778330L;

	/**
	 * Used by the generated subclasses; path and partition are ignored here.
	 */
	protected DataClassWrapperBase(String path, String partition) {
		// noop;
	}

	/**
	 * Serialize underlying {@link DataClassGen} instance to bytes.
	 * 
	 * @param buffer the output to serialize into
	 * @throws EvalException
	 */
	@Override
	public final int serializeToBytes(ByteOrderedDataOutput buffer, int tupleId) throws EvalException {
		return getDataClass().serializeToBytes(buffer, tupleId);
	}

	/**
	 * Populates the underlying data class from a copy of the given bytes.
	 */
	@Override
	public final void populate(ByteArrayView view) throws StreamBaseException {
		// The copy starts at offset 0, which is why 0 is passed. The static default runtime
		// environment is used because the wrapper holds none of its own.
		getDataClass().populateFromBytes(view.copyBytes(), RuntimeEnv.getByteArrayUtils(), 0, RuntimeEnv.DEFAULT_STATIC);
	}
	
	/**
	 * Two wrapped dataclasses are equal if comparing them yields 0
	 */
	@Override
	public boolean equals(Object other) {
		// Null and non-wrapper objects are never equal. Otherwise equality follows compareTo, so
		// the two must stay consistent.
		if (!(other instanceof DataClassWrapperBase))
			return false;
		return 0 == this.compareTo(other);
	}
	
	@Override
	public int compareTo(Object other) {
		return getDataClass().compareTo(other);
	}
	
	@Override
	public Schema getDataClassSchema() {
		return getDataClass().getSanitizedSchema();
	}

	@Override
	public String getPath() {
		// Unmanaged wrappers keep no path; the constructor ignores the value it was given.
		return "";
	}

	@Override
	public String getPartition() {
		// Unmanaged wrappers keep no partition either.
		return "";
	}

}
