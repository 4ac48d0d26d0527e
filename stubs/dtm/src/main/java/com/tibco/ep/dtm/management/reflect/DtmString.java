// Stand-in for the host platform's administration parameter type String.
package com.tibco.ep.dtm.management.reflect;

public final class DtmString extends DtmType {
	public DtmString() {
		super("String");
	}

	@Override
	DtmString copy() {
		return new DtmString();
	}
}
