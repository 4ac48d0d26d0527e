/*
 * Gives the delete operator bean metadata by reusing the write-base bean info unchanged.
 */
package com.melnodor.sb.operator.kudu;

public class KuduDeleteBeanInfo extends KuduWriteBaseBeanInfo {

	public KuduDeleteBeanInfo() {
		super();
	}

}
