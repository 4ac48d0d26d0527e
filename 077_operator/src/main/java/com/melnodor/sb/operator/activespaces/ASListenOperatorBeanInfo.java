/*
 * Builds the property list for the listen operator's editor. It takes the descriptors from
 * ASOperatorBaseBeanInfo and inserts the listen-specific ones directly after the spaceName
 * property. Each constant is the property name given to a descriptor together with
 * ASListenOperator.class.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ASListenOperatorBeanInfo extends ASOperatorBaseBeanInfo {
	public static final String OPERATION_PROPERTY_NAME = "operation";
	public static final String TAKEEVTS_PROPERTY_NAME = "reportTakeEvents";
	public static final String PUTEVTS_PROPERTY_NAME = "reportPutEvents";
	public static final String EXPIREEVTS_PROPERTY_NAME = "reportExpireEvents";
	public static final String EVICTEVTS_PROPERTY_NAME = "reportEvictEvents";
	public static final String QLIMIT_PROPERTY_NAME = "queryLimit";

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(p);
		// Arrays.asList returns a fixed-size view, so the descriptors are copied into an ArrayList
		// that allows insertions.
		List<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
		// If no spaceName descriptor is found, the new descriptors are appended at the end
		// instead.
		int idx = propList.size();
		for (SBPropertyDescriptor pd : propList) {
			if (pd.getName().equals("spaceName")) {
				idx = propList.indexOf(pd) + 1;
				break;
			}
		}
		// Each add uses idx and then advances it, so operation and the four report flags stay in
		// this order right after spaceName.
		propList.add(idx++, new JavaEnumPropertyDescriptor(OPERATION_PROPERTY_NAME, ASListenOperator.class, ASListenOperator.SupportedOperations.class).displayName("Start or Stop Listening").description("Whether to start or stop listening to changes in this ActiveSpaces space.").optional());
		propList.add(idx++, new SBPropertyDescriptor(TAKEEVTS_PROPERTY_NAME, ASListenOperator.class).displayName("Report Take Events").description("Issue a StreamBase tuple when an ActiveSpaces tuple is taken from the Space.").optional());
		propList.add(idx++, new SBPropertyDescriptor(PUTEVTS_PROPERTY_NAME, ASListenOperator.class).displayName("Report Put Events").description("Issue a StreamBase tuple when an ActiveSpaces tuple is added or updated in the Space.").optional());
		propList.add(idx++, new SBPropertyDescriptor(EXPIREEVTS_PROPERTY_NAME, ASListenOperator.class).displayName("Report Expire Events").description("Issue a StreamBase tuple when an ActiveSpaces tuple is expired in the Space.").optional());
		propList.add(idx++, new SBPropertyDescriptor(EVICTEVTS_PROPERTY_NAME, ASListenOperator.class).displayName("Report Evict Events").description("Issue a StreamBase tuple when an ActiveSpaces tuple is evicted from the Space.").optional());
		// This extra step leaves the descriptor that followed spaceName between the report flags
		// and queryLimit. For example, with spaceName at 2 and X at 3, the flags fill slots 3 to
		// 7, X moves to 8, idx becomes 9, and queryLimit lands at 9.
		idx++;
		propList.add(idx, new SBPropertyDescriptor(QLIMIT_PROPERTY_NAME, ASListenOperator.class).displayName("Query Limit (requires ActiveSpaces 2.1.5 or above)").description("The maximum number of ActiveSpaces tuples to return when performing the listen() operation on the Space. Leave empty to use ActiveSpaces default.").optional());
		return propList.toArray(new SBPropertyDescriptor[0]);
	}

}
