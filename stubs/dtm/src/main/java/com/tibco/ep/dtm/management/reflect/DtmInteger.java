// Stand-in for the host platform's administration parameter type Integer.
package com.tibco.ep.dtm.management.reflect;

public final class DtmInteger extends DtmType {
	public DtmInteger() {
		super("Integer");
	}

	@Override
	DtmInteger copy() {
		return new DtmInteger();
	}
}
