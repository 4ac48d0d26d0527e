// Stand-in for the host platform's "partition" administration target: displays this node's
// partitions.
package com.tibco.ep.dtm.ha.admin;

import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.management.ColumnType;

import java.util.Arrays;

@ManagementTarget(name = "partition", description = "Manage partitions.")
public class PartitionTarget extends Target {
	public PartitionTarget() {
	}

	@Command(description = "Display partitions.")
	public void display(
			@Parameter(name = "name", description = "Partition name - if not set, all partitions are displayed.", required = false) String name) {
		setColumns(Arrays.asList("Partition", "State", "Active Node"),
				Arrays.asList(ColumnType.STRING, ColumnType.STRING, ColumnType.STRING));
		for (Partition p : PartitionManager.getPartitions()) {
			if (name == null || name.isEmpty() || name.equals(p.getName())) {
				addRow(p.getName(), p.getCurrentState().toString(), p.getActiveNode());
			}
		}
		commandComplete();
	}
}
