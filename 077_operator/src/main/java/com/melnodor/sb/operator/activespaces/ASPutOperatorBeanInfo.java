package com.melnodor.sb.operator.activespaces;

/**
 * This adds no properties of its own. The put operator shows exactly the base property set.
 */
public class ASPutOperatorBeanInfo extends ASOperatorBaseBeanInfo {
	// this class exists only to provide the appropriate BeanInfo class name to StreamBase
}
