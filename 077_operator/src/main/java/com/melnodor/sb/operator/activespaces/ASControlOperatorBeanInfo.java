/*
 * Hides two inherited properties, enableStatusPort and activeSpacesTupleSchema, from the control
 * operator's property list and leaves the rest in their inherited order.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ASControlOperatorBeanInfo extends ASOperatorBaseBeanInfo
{
    /** Get property descriptors. */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
        List<SBPropertyDescriptor> props = Arrays.asList(p);
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list that does not
        // support removal.
        ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);

        int asTupleSchemaIdx = -1;
        int statusPortIdx = -1;
        // The scan records the index of each of the two properties by name.
        for(int idx = 0; idx < propList.size(); idx++) 
            {
                SBPropertyDescriptor pd = propList.get(idx);
        
                if (pd.getName().equals("enableStatusPort"))
                    {
                        statusPortIdx = idx;
                    }
                if (pd.getName().equals("activeSpacesTupleSchema"))
                    {
                        asTupleSchemaIdx = idx;
                    }
            }
        
        // Get rid of statusPort and ActiveSpacesTupleSchema
        if (asTupleSchemaIdx > statusPortIdx)
            {
                // Removing the higher index first keeps the lower one valid; with enableStatusPort
                // at 2 and activeSpacesTupleSchema at 5, index 5 is removed before index 2.
                propList.remove(asTupleSchemaIdx);
                propList.remove(statusPortIdx);
            }
        else
            {
                propList.remove(statusPortIdx);
                propList.remove(asTupleSchemaIdx);
            }
        
        return propList.toArray(new SBPropertyDescriptor[0]);
    }

}
