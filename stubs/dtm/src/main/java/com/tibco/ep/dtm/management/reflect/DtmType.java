// Stand-in for the host platform's administration parameter types: a type is known by its name.
package com.tibco.ep.dtm.management.reflect;

public abstract class DtmType {
	private final String typeName;

	protected DtmType(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}

	abstract DtmType copy();

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && ((DtmType) other).typeName.equals(typeName);
	}

	@Override
	public int hashCode() {
		return typeName.hashCode();
	}

	@Override
	public String toString() {
		return typeName;
	}
}
