/*
 * Gives the insert operator bean metadata by reusing the write-base bean info unchanged.
 */
package com.melnodor.sb.operator.kudu;

public class KuduInsertBeanInfo extends KuduWriteBaseBeanInfo {

	public KuduInsertBeanInfo() {
		super();
	}

}
