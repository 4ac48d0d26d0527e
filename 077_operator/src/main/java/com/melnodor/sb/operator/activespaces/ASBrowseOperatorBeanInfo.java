/*
 * Extends the base operator's property list for the browse operator by inserting three optional
 * properties, browserType, prefetch and queryLimit, directly after spaceName. The property names
 * must match the bean accessors on ASBrowseOperator, such as getPrefetch and setPrefetch.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ASBrowseOperatorBeanInfo extends ASOperatorBaseBeanInfo
{
    public static final String   PREFETCH_PROPERTY_NAME                = "prefetch";
    public static final String   BROWSERTYPE_PROPERTY_NAME             = "browserType";
    public static final String   QLIMIT_PROPERTY_NAME                  = "queryLimit";
    
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList to allow
        // insertion.
        List<SBPropertyDescriptor> props = Arrays.asList(p);
        ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);

        // Place the optional browse properties right after the spaceName property.

        // Find the spaceName property first
        int idx = propList.size();
        // If no descriptor is named spaceName, idx stays at the list size and the three properties
        // are appended at the end.
        for(SBPropertyDescriptor pd : propList)
            {
                if (pd.getName().equals("spaceName"))
                    {
                        idx = propList.indexOf(pd) + 1; // plus one so that it comes after spaceName
                        break;
                    }
            }

        // The enum descriptor offers the SupportedBrowserTypes constants as choices; when the
        // property is left unset, ASBrowseOperator keeps its OP_GET default.
        propList.add(idx, new JavaEnumPropertyDescriptor(ASBrowseOperatorBeanInfo.BROWSERTYPE_PROPERTY_NAME, 
                                                         ASBrowseOperator.class, 
                                                         ASBrowseOperator.SupportedBrowserTypes.class)
                     .displayName("Browsing Type")
                     .description("The type of operation to perform while browsing tuples in the space.")
                     .optional());

        // Each insertion moves idx one further to keep the order browserType, prefetch,
        // queryLimit; with spaceName at index 3, they land at 4, 5 and 6.
        idx = idx + 1;
        propList.add(idx, new SBPropertyDescriptor(ASBrowseOperatorBeanInfo.PREFETCH_PROPERTY_NAME, ASBrowseOperator.class)
                .displayName("# Of Tuples To Prefetch")
                .description("The number of ActiveSpaces tuples to prefetch when performing the browse() operation on the Space. Leave empty to use ActiveSpaces default.")
                .optional());

        idx = idx + 1;
	propList.add(idx, new SBPropertyDescriptor(ASBrowseOperatorBeanInfo.QLIMIT_PROPERTY_NAME, ASBrowseOperator.class)
                .displayName("Query Limit (requires ActiveSpaces 2.1.5 or above)")
                .description("The maximum number of ActiveSpaces tuples to return when performing the browse() operation on the Space. Leave empty to use ActiveSpaces default.")
                .optional());

        return propList.toArray(new SBPropertyDescriptor[0]);
    }
}
