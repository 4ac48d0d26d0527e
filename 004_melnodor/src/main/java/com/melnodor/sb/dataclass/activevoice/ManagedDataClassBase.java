/*
 * Base for data classes kept in transactional memory, mirroring DataClassBase's cached hash and
 * temporary object slot but giving each instance a unique path. Copies come from the superclass
 * clone, and equality first defers to the superclass before comparing with compareTo.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.ByReference;
import com.melnodor.sb.internal.CloneableData;
import com.melnodor.sb.runtime.dtm.TransactionalMemory;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ManagedDataClassBase 
extends TransactionalMemory 
implements IDataClassBase {

	private static final long serialVersionUID = 2872498476339829845L;

	/**
	 * Holder class, so the counter is set up on first construction, starting at the count
	 * ManagedObject.cardinality reports for this class.
	 */
	private static class UniqueIdGenerator {
		
		static {
			int cardinality = ManagedObject.cardinality(ManagedDataClassBase.class);
			m_counter = new AtomicInteger(cardinality);
		}
		
		private static String getUniquePath(String path) {
			// Appends the next counter value, e.g. path "orders" with the counter at 7 gives
			// "orders.7" and advances it to 8; getAndIncrement keeps concurrent constructors from
			// sharing a suffix.
			return path + "." + UniqueIdGenerator.m_counter.getAndIncrement();
		}
		
		private static AtomicInteger m_counter;
	}
	
	public ManagedDataClassBase(String path, String partition) {
		super(UniqueIdGenerator.getUniquePath(path), partition);
	}

	@Override
    public ManagedDataClassBase clone() throws CloneNotSupportedException {
		return clone_2();
	}

	public ManagedDataClassBase clone_2() throws CloneNotSupportedException {
		return (ManagedDataClassBase) super.clone();
	}

	@Override
	public CloneableData clone_3() throws CloneNotSupportedException {
		return clone_2();
	}
	
	@Override
	public boolean equals(final Object other) {
		if (super.equals(other)) {
			return true;
		}
		if (!(other instanceof ManagedDataClassBase)) {
			return false;
		}
		return 0 == this.compareTo(other);
	}
	
	@Override
	public final void changed() {
		m_hash = NEEDS_RESET;
	}
	
	@Override
	public final int hashCode() {
		if (m_hash == NEEDS_RESET) {
			m_hash = hashCodeImpl();
			// -1 is reserved for a stale cache, so a computed -1 is stored as -2.
			if (m_hash == NEEDS_RESET) {
				m_hash = RESET_HASH_COLLISION_VALUE;
			}
		}
		return m_hash;
	}

	@Override
	public final Object getTempObj() {
		return m_temporary;
	}

	@Override
	public final void clearTempObject() {
		m_temporary = null;
		
	}
	@Override
	public final void setTempObject(final Object o) {
		m_temporary = o;
	}
	
    @ByReference
    private Object m_temporary = null;

    private int m_hash = NEEDS_RESET;
}
