// Stand-in for the host platform's query scopes. On a single node the cluster and the local node
// hold the same objects, so both scopes search this node.
package com.kabira.platform;

public enum QueryScope {
	QUERY_LOCAL, QUERY_CLUSTER
}
