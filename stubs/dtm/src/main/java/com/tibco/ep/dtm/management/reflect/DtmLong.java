// Stand-in for the host platform's administration parameter type Long.
package com.tibco.ep.dtm.management.reflect;

public final class DtmLong extends DtmType {
	public DtmLong() {
		super("Long");
	}

	@Override
	DtmLong copy() {
		return new DtmLong();
	}
}
