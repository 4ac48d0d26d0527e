/*
 * Bean info for the OsiPiSummaries operator, which also opts into adding the query result as a
 * single tuple field.
 */
package com.melnodor.sb.operator.osipi;

public class OsiPiSummariesBeanInfo extends OsiPiBaseServerBeanInfo {

	@Override protected Class<?> getBeanInfoClass() { return OsiPiSummaries.class; }
	@Override protected boolean shouldAddQueryResultAsSingleTupleField() { return true; } 
}
