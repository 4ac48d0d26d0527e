// Stand-in for the host platform's "router" administration target: displays the routers of this
// node.
package com.tibco.ep.dtm.ha.admin;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.ha.routing.Router;
import com.tibco.ep.dtm.management.ColumnType;

import java.util.Arrays;

@ManagementTarget(name = "router", description = "Manage routers.")
public class RouterTarget extends Target {
	public RouterTarget() {
	}

	@Command(description = "Display routers.")
	public void display() {
		setColumns(Arrays.asList("Router", "Statistics"), Arrays.asList(ColumnType.STRING, ColumnType.STRING));
		for (Router r : ManagedObject.extent(Router.class)) {
			addRow(r.toString(), r.getStats().toString());
		}
		commandComplete();
	}
}
