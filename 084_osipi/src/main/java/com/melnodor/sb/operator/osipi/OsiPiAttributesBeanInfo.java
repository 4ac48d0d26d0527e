/*
 * Bean metadata for OsiPiAttributes, asking the base to add the query result as a single tuple
 * field.
 */
package com.melnodor.sb.operator.osipi;

public class OsiPiAttributesBeanInfo extends OsiPiBaseBeanInfo {
	@Override
	protected Class<?> getBeanInfoClass() {
		return OsiPiAttributes.class;
	}

	@Override
	protected boolean shouldAddQueryResultAsSingleTupleField() {
		return true;
	}
}
