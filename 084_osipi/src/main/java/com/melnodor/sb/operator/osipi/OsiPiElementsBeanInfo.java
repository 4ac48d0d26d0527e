/*
 * Ties bean metadata to OsiPiElements and returns true for shouldAddQueryResultAsSingleTupleField.
 */
package com.melnodor.sb.operator.osipi;

public class OsiPiElementsBeanInfo extends OsiPiBaseBeanInfo {

	@Override
	protected Class<?> getBeanInfoClass() {
		return OsiPiElements.class;
	}
	
	@Override
	protected boolean shouldAddQueryResultAsSingleTupleField() {
		return true;
	}

}
