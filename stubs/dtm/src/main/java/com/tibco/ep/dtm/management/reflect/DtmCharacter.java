// Stand-in for the host platform's administration parameter type Character.
package com.tibco.ep.dtm.management.reflect;

public final class DtmCharacter extends DtmType {
	public DtmCharacter() {
		super("Character");
	}

	@Override
	DtmCharacter copy() {
		return new DtmCharacter();
	}
}
