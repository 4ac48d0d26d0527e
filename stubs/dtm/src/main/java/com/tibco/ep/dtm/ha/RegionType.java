// Stand-in for the host platform's region types: whether a node holds primary or backup copies.
package com.tibco.ep.dtm.ha;

public enum RegionType {
	PRIMARY, BACKUP
}
