package com.melnodor.sb.adapter.wits;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adds the {@link Wits} configuration
 */
public class WitsBeanInfo extends WitsBaseBeanInfo {

    // RECORD TYPES CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG CONFIG
    public static final String RECORD_TYPES_DISPLAY_NAME = "Record Types";
    public static final String RECORD_TYPES_DESCRIPTION = "This is the list of Wits Record Types that this adapter instance will expose on its ports.";
    /**
     * Must match the recordTypes bean property on Wits. Typecheck errors also name this property.
     */
    public static final String RECORD_TYPES_PARAMETER_NAME = "recordTypes";

    /**
     * Convenience method supply the class to retrieve property descriptors for.
     * @return
     */
    @Override
    protected Class<?> getBeanInfoClass() {
        // Descriptors bind to Wits, so the base configElement property and recordTypes resolve on
        // that class.
        return Wits.class;
    }

    /**
     * Return an array containing a descriptor for every read-write property on the underlying Java Bean, plus any
     * additional ports-based properties.
     * @return
     * @throws IntrospectionException
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

        SBPropertyDescriptor[] descriptors = super.getPropertyDescriptorsChecked();

        List<SBPropertyDescriptor> props = Arrays.asList(descriptors);
        // Arrays.asList gives a fixed-size list, so it is copied before anything is added.
        ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);

        SBPropertyDescriptor recordTypesProperty = new SBPropertyDescriptor(RECORD_TYPES_PARAMETER_NAME, getBeanInfoClass())
            .displayName(RECORD_TYPES_DISPLAY_NAME)
            .description(RECORD_TYPES_DESCRIPTION);
        // Appended after the configuration chooser, so the record types property is listed second.
        propList.add(recordTypesProperty);

        return propList.toArray(new SBPropertyDescriptor[0]);
    }
}
