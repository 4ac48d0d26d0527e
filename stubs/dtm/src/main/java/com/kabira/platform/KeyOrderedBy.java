// Stand-in for the host platform's result order of an ordered key query.
package com.kabira.platform;

public enum KeyOrderedBy {
	ASCENDING, DESCENDING
}
