package com.melnodor.sb.operator.activespaces3;

/**
 * This class extracts the properties from the ASAdapter Control Operator
 */
public class ASControlBeanInfo extends ASBaseBeanInfo {

	@Override
	protected boolean needsResultSetProperty() {
		// No results schema and an always-on status port, so both properties are hidden.
		return false;
	}

	@Override
	protected boolean needsStatusPortProperty() {
		return false;
	}

	@Override
	protected boolean needsConnectAtStartupProperty() {
		return true;
	}

}
