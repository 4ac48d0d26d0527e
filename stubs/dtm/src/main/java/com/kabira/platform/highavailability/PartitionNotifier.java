// Stand-in for the host platform's PartitionNotifier: a managed object told, in a transaction, when
// a partition it is set on changes state.
package com.kabira.platform.highavailability;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.SharedMemory;
import com.kabira.platform.annotation.Managed;

@Managed
public abstract class PartitionNotifier {
	static {
		// the node comes up before a subclass reads its facts
		SharedMemory.nodeName();
	}

	protected PartitionNotifier() {
		SharedMemory.register(this);
	}

	protected abstract void stateChange(Partition oldPartition, Partition newPartition);

	void notify(Partition oldPartition, Partition newPartition) {
		if (!ManagedObject.isEmpty(this)) {
			stateChange(oldPartition, newPartition);
		}
	}
}
