/*
 * Binds the server-level PI property list to OsiPi and turns on the single-tuple result option.
 */
package com.melnodor.sb.operator.osipi;

public class OsiPiBeanInfo extends OsiPiBaseServerBeanInfo {

    @Override
    protected Class<?> getBeanInfoClass() {
        return OsiPi.class;
    }
	@Override
	protected boolean shouldAddQueryResultAsSingleTupleField() {
		return true;
	}
}
