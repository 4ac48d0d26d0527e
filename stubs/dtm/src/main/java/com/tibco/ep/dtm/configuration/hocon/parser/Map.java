// Stand-in for the host platform's configuration map: a HOCON object whose keys are names and whose
// values, in file order, are all of type T (the parser builds them as T; readers cast).
package com.tibco.ep.dtm.configuration.hocon.parser;

import java.util.LinkedHashMap;

public class Map<T> extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public Map() {
	}
}
