// Stand-in for the host platform's node dispatcher: the managed object, one per engine, that
// receives routed requests for this node.
package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

@Managed
@Key(name = "ByEngine", fields = { "engineName" }, unique = true)
public class NodeDispatcher {
	final String engineName;

	NodeDispatcher(@KeyField(fieldName = "engineName") String engineName) {
		this.engineName = engineName;
	}

	/** Makes sure this engine's dispatcher exists. */
	public static void initialize() {
		PartitionDispatcher.getOrCreate(NodeDispatcher.class, System.getProperty("com.kabira.platform.engine.name"));
	}
}
