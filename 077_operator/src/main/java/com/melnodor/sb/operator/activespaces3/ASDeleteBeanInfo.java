package com.melnodor.sb.operator.activespaces3;

/**
 * This class extracts the properties from the ASAdapter Operator
 */
public class ASDeleteBeanInfo extends ASCRUDBeanInfo {

	@Override
	protected boolean needsResultSetProperty() {
		// Delete builds its own fixed results schema, so no result set property is offered.
		return false;
	}

}
