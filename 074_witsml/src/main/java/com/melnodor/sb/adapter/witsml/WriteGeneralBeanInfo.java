/*
 * Describes WriteGeneral's configurable properties by taking the parent's descriptors and
 * inserting Main Object and Child Object right after serviceURI. The parameter name constants are
 * also used by WriteGeneral.typecheck to attach errors to these properties.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WriteGeneralBeanInfo extends WriteBaseBeanInfo
{
    public static final String MAIN_OBJECT_DISPLAY_NAME = "Main Object";
    public static final String MAIN_OBJECT_PORT_DESCRIPTION = "The top level xml Object.";
    public static final String MAIN_OBJECT_PARAMETER_NAME = "mainObject";

    public static final String CHILD_OBJECT_DISPLAY_NAME = "Child Object";
    public static final String CHILD_OBJECT_PORT_DESCRIPTION = "The child xml Object.";
    public static final String CHILD_OBJECT_PARAMETER_NAME = "childObject";

    @Override
    protected Class<?> getPropertyClass()
    {
        return WriteGeneral.class;
    }

    /**
     * Add the parameters: mainObject and childObject .
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        // Copied into an ArrayList because the list must grow by two entries.
        List<SBPropertyDescriptor> p = new ArrayList<>(Arrays.asList(super.getPropertyDescriptorsChecked()));
        SBPropertyDescriptor serviceURISBDescriptor = null;
        // Finds the serviceURI descriptor; it stays null if no descriptor has that name.
        for (SBPropertyDescriptor pd : p)
        {
            if (pd.getName().equals("serviceURI"))
            {
                serviceURISBDescriptor = pd;
                break;
            }
        }

        // Example: serviceURI at index 3 puts mainObject at 4 and childObject at 5, shifting later
        // entries. If serviceURI was not found, indexOf(null) returns -1, so the entries land at 0
        // and 1.
        p.add(p.indexOf(serviceURISBDescriptor) + 1,
            new SBPropertyDescriptor(MAIN_OBJECT_PARAMETER_NAME, getPropertyClass())
                .displayName(MAIN_OBJECT_DISPLAY_NAME).description(MAIN_OBJECT_PORT_DESCRIPTION).optional());
        // serviceURI's index is unchanged by the first insert, so +2 places childObject directly
        // after mainObject.
        p.add(p.indexOf(serviceURISBDescriptor) + 2,
            new SBPropertyDescriptor(CHILD_OBJECT_PARAMETER_NAME, getPropertyClass())
                .displayName(CHILD_OBJECT_DISPLAY_NAME).description(CHILD_OBJECT_PORT_DESCRIPTION)
                .optional());
        return p.toArray(new SBPropertyDescriptor[0]);
    }

}
