// Stand-in for the host platform's parameter of a directed target call: the value sent to a
// DirectedTarget and the value it returns.
package com.tibco.ep.dtm.dispatch;

import com.kabira.platform.invoke.Parameter;

public abstract class DirectedTargetParameter extends Parameter {
	private static final long serialVersionUID = 1L;
}
