/*
 * Declares the two properties FieldGatherOperator exposes to the property framework. The first is
 * an optional log level chosen from Operator.LogLevel. The second is an optional string property
 * that is marked hidden, so it is not offered as an ordinary labelled field.
 */
package com.melnodor.sb.adapter.dataprep.fieldgather;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

public class FieldGatherOperatorBeanInfo extends SBSimpleBeanInfo
{
	public static final String DATA_PREP_JSON_PROPERTY_NAME = "fieldGatherProperties";
	/**
	 * The display name is only a short label and the description passed below is empty, since the
	 * property is hidden.
	 */
	public static final String DATA_PREP_JSON_DISPLAY_NAME = "dprop";
	
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
	public static final String LOG_LEVEL_DESCRIPTION = "The log level used by the operator. Operates independently of the top-level StreamBase log level value.";
	

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		List<SBPropertyDescriptor> descriptors = new ArrayList<>();
	    
	    // Log level uses the enum-aware descriptor, so its values are limited to the
	    // Operator.LogLevel constants.
	    descriptors.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, FieldGatherOperator.class,
				Operator.LogLevel.class)
						.displayName(LOG_LEVEL_DISPLAY_NAME)
						.description(LOG_LEVEL_DESCRIPTION)
						.optional());
	    
	    // hidden property carrying the operator settings as JSON
	    SBPropertyDescriptor custom = new SBPropertyDescriptor(DATA_PREP_JSON_PROPERTY_NAME, FieldGatherOperator.class)
	    		.displayName(DATA_PREP_JSON_DISPLAY_NAME)
                .description("")
	            .optional();
        // setHidden is not part of the chained builder calls, so the descriptor is kept in a local
        // variable and flagged before it is added.
        custom.setHidden(true);
		descriptors.add(custom);

		return descriptors.toArray(new SBPropertyDescriptor[0]);
	}
}
