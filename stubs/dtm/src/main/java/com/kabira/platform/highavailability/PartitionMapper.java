// Stand-in for the host platform's PartitionMapper: names the partition a managed object of the
// class it is installed for belongs to.
package com.kabira.platform.highavailability;

import com.kabira.platform.SharedMemory;
import com.kabira.platform.annotation.Managed;

@Managed
public abstract class PartitionMapper {
	static {
		// the node comes up before a subclass reads its facts
		SharedMemory.nodeName();
	}

	/** How objects are checked against the mapper when it is installed. */
	public static class Properties {
		public enum Audit { VERIFY_PARTIONING, IGNORE_PARTITIONING }

		private Audit audit = Audit.VERIFY_PARTIONING;

		public Properties() {
		}

		public Audit getAudit() {
			return audit;
		}

		public void setAudit(Audit audit) {
			this.audit = audit;
		}
	}

	Properties properties;

	protected PartitionMapper() {
		SharedMemory.register(this);
	}

	public abstract String getPartition(Object object);
}
