// Stand-in for the host platform's administration parameter type Byte.
package com.tibco.ep.dtm.management.reflect;

public final class DtmByte extends DtmType {
	public DtmByte() {
		super("Byte");
	}

	@Override
	DtmByte copy() {
		return new DtmByte();
	}
}
