/*
 * Base for non-managed data classes: equality goes through compareTo, the hash is cached until
 * changed() marks it stale, and each instance has one slot for a temporary object.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.internal.CloneableData;

public abstract class DataClassBase implements IDataClassBase {

	private static final long serialVersionUID = 2872498476339829845L;

    /**
     * Both arguments are ignored here.
     */
    public DataClassBase(String path, String partition) { }

    @Override
    public void delete() { }
    
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof DataClassBase)) {
			return false;
		}
		return 0 == this.compareTo(other);
	}
	
	/**
	 * Generated data classes override this to return {@link #clone_2()}; use clone_2() for a
	 * typed copy.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return clone_2();
	}

	/**
	 * A shallow field-by-field copy of this data class, with its own cached hash.
	 */
	public DataClassBase clone_2() throws CloneNotSupportedException {
		// Object.clone copies m_temporary by reference, so both copies share the same temporary
		// object until one of them sets or clears it.
		return (DataClassBase) super.clone();
	}

	@Override
	public CloneableData clone_3() throws CloneNotSupportedException {
		return clone_2();
	}

	@Override
	public final void changed() {
		m_hash = NEEDS_RESET;
	}
	
	@Override
	public final int hashCode() {
		// NEEDS_RESET marks a stale cache; if hashCodeImpl itself returns -1, -2 is stored instead
		// so the next call does not recompute, e.g. a computed -1 is returned as -2.
		if (m_hash == NEEDS_RESET) {
			m_hash = hashCodeImpl();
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
	
    private Object m_temporary = null;

    private int m_hash = NEEDS_RESET;
}
