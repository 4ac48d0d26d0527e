// Stand-in for the host platform's routing request types: a synchronous request is processed
// before sendRequest returns, an asynchronous one after the sending transaction commits.
package com.tibco.ep.dtm.ha.routing;

public enum RequestType {
	SYNCHRONOUS, ASYNCHRONOUS
}
