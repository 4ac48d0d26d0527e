// Stand-in for the host platform's administration parameter type Boolean.
package com.tibco.ep.dtm.management.reflect;

public final class DtmBoolean extends DtmType {
	public DtmBoolean() {
		super("Boolean");
	}

	@Override
	DtmBoolean copy() {
		return new DtmBoolean();
	}
}
