// Stand-in for the host platform's KeyDescriptor: a named key over fields of a dynamic type.
package com.kabira.platform.typedescriptor;

import java.util.ArrayList;
import java.util.List;

public class KeyDescriptor {
	public String m_name;
	public boolean m_isUnique = true;
	public boolean m_isOrdered;
	public boolean m_isMutable;
	private final List<String> fields = new ArrayList<>();

	public KeyDescriptor(String name) {
		m_name = name;
	}

	/** Adds a field of {@code type} to the key; the field must have been added to the type. */
	public void addField(TypeDescriptor type, String fieldName) {
		type.slotOf(fieldName);
		fields.add(fieldName);
	}

	/** Names of the key's fields, in key order. */
	public String[] fieldNames() {
		return fields.toArray(new String[0]);
	}

	@Override
	public String toString() {
		return m_name + fields + (m_isUnique ? " unique" : "") + (m_isOrdered ? " ordered" : "");
	}
}
