// Stand-in for the host platform's administration parameter type Double.
package com.tibco.ep.dtm.management.reflect;

public final class DtmDouble extends DtmType {
	public DtmDouble() {
		super("Double");
	}

	@Override
	DtmDouble copy() {
		return new DtmDouble();
	}
}
