// Stand-in for the host platform's administration parameter type Short.
package com.tibco.ep.dtm.management.reflect;

public final class DtmShort extends DtmType {
	public DtmShort() {
		super("Short");
	}

	@Override
	DtmShort copy() {
		return new DtmShort();
	}
}
