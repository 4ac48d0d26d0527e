// Stand-in for the host platform's DeltaNotifier: told of changes to objects of a dynamic type that
// arrive from other nodes. A single node receives none; its own changes are not reported here.
package com.kabira.platform.highavailability;

import com.kabira.platform.CDRInputStream;
import com.kabira.platform.SharedMemory;
import com.kabira.platform.annotation.Managed;

@Managed
public abstract class DeltaNotifier {
	static {
		// the node comes up before a subclass reads its facts
		SharedMemory.nodeName();
	}

	protected final String m_typeName;

	protected DeltaNotifier(String typeName) {
		m_typeName = typeName;
		SharedMemory.register(this);
	}

	public abstract void onCreate(CDRInputStream newValue);

	public abstract void onUpdate(CDRInputStream oldValue, CDRInputStream newValue);

	public abstract void onDelete(CDRInputStream oldValue);

	@Override
	public String toString() {
		return "DeltaNotifier [" + m_typeName + "]";
	}
}
