/*
 * Builds the Control operator's property list from the base bean info, dropping columnsSchema and
 * enableStatusPort. Control has no result rows, and its status port is always on.
 */
package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;

public class CassandraControlBeanInfo extends CassandraBaseBeanInfo {

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
		
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>();
		
		// Names are compared exactly. Every other descriptor keeps its original order.
		for (int idx = 0; idx < p.length; idx++) {
			if (p[idx].getName().equals("columnsSchema")) {
				continue;
			}
			if (p[idx].getName().equals("enableStatusPort")) {
				continue;
			}
			
			propList.add(p[idx]);
		}
		// Need the array to be the data type this method returns
		return propList.toArray( new SBPropertyDescriptor[]{} );

	}

}
