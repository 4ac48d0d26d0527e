// Stand-in for the host platform's administration parameter type Enum: one of a list of values.
package com.tibco.ep.dtm.management.reflect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DtmEnum extends DtmType {
	private final List<String> values;

	public DtmEnum(List<String> values) {
		super("Enum");
		this.values = Collections.unmodifiableList(new ArrayList<>(values));
	}

	public List<String> getValues() {
		return values;
	}

	@Override
	DtmEnum copy() {
		return new DtmEnum(values);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && ((DtmEnum) other).values.equals(values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return "Enum" + values;
	}
}
