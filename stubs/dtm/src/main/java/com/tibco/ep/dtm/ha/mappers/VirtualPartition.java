// Stand-in for the host platform's virtual partition: a point on the consistent hash ring, named
// after the partition it maps to.
package com.tibco.ep.dtm.ha.mappers;

public class VirtualPartition {
	public final String m_name;
	public final int m_hash;

	public VirtualPartition(String name, int hash) {
		m_name = name;
		m_hash = hash;
	}

	@Override
	public String toString() {
		return m_name + "@" + m_hash;
	}
}
