// Stand-in for the host platform's running administration command.
package com.tibco.ep.dtm.management;

public interface IDtmExecute {
	/** Stops the command. */
	void cancel();
}
