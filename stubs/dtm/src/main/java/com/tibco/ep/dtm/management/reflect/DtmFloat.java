// Stand-in for the host platform's administration parameter type Float.
package com.tibco.ep.dtm.management.reflect;

public final class DtmFloat extends DtmType {
	public DtmFloat() {
		super("Float");
	}

	@Override
	DtmFloat copy() {
		return new DtmFloat();
	}
}
