// Stand-in for the host platform's dispatch target: a managed object, named per engine, that
// Dispatcher.dispatch hands parameters to.
package com.kabira.platform.invoke;

import com.kabira.platform.SharedMemory;
import com.kabira.platform.annotation.Managed;

@Managed
public abstract class Target {
	static {
		// the node comes up before a subclass reads its facts
		SharedMemory.nodeName();
	}

	protected final String name;
	protected final String engineName;

	protected Target(String name, String engineName) {
		this.name = name;
		this.engineName = engineName;
		SharedMemory.register(this);
	}

	protected abstract Parameter doDispatch(Parameter parameter) throws RuntimeException;

	Parameter dispatch(Parameter parameter) {
		return doDispatch(parameter);
	}
}
