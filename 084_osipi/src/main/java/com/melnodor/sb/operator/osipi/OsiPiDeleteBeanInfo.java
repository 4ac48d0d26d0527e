package com.melnodor.sb.operator.osipi;

/**
 * BeanInfo for the OSIPI Delete Operator
 *
 * @see com.melnodor.sb.operator.osipi.OsiPiBaseServerBeanInfo
 */
public class OsiPiDeleteBeanInfo extends OsiPiBaseServerBeanInfo {
	/**
	 * Adds no properties of its own and only binds the inherited descriptors to OsiPiDelete.
	 */
	@Override
	protected Class<?> getBeanInfoClass() {
		return OsiPiDelete.class;
	}
}
