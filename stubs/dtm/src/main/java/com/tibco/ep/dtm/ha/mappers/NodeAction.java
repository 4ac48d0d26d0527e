// Stand-in for the host platform's node actions that trigger a re-balance.
package com.tibco.ep.dtm.ha.mappers;

public enum NodeAction {
	ADD_NODE, REMOVE_NODE
}
