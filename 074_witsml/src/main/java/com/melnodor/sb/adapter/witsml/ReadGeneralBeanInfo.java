/*
 * Describes the general read operator's properties by taking the inherited input descriptor list
 * and inserting Main Object and Child Object directly after the serviceURI entry. getPropertyClass
 * ties both new descriptors to ReadGeneral, whose mainObject and childObject properties they name.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReadGeneralBeanInfo extends WitsmlInputBaseBeanInfo {

    public static final String MAIN_OBJECT_DISPLAY_NAME = "Main Object";
    public static final String MAIN_OBJECT_PORT_DESCRIPTION = "The top level xml Object.";
    public static final String MAIN_OBJECT_PARAMETER_NAME = "mainObject";

    public static final String CHILD_OBJECT_DISPLAY_NAME = "Child Object";
    public static final String CHILD_OBJECT_PORT_DESCRIPTION = "The child xml Object.";
    public static final String CHILD_OBJECT_PARAMETER_NAME = "childObject";
    
    @Override
    protected Class<?> getPropertyClass() {
        return ReadGeneral.class;
    }
    
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        List<SBPropertyDescriptor> p = new ArrayList<SBPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptorsChecked()));
        
        //Determine the location of the serviceURI property as it is just above where I want to insert my custom properties
        SBPropertyDescriptor serviceURISBDescriptor = null;
        // Stops at the first entry named serviceURI. The descriptor itself is kept rather than its
        // index, so its position can be looked up again after the first insert.
        for (SBPropertyDescriptor pd : p) {
            if (pd.getName().equals("serviceURI")) {
                serviceURISBDescriptor = pd;
                break;
            }
        }

        // With serviceURI at index 3, Main Object goes to index 4 and later entries shift right by
        // one. If no entry is named serviceURI, the reference stays null and indexOf returns -1
        // for a list with no null entries, so the two properties land at indexes 0 and 1.
        p.add(p.indexOf(serviceURISBDescriptor) + 1, new SBPropertyDescriptor(MAIN_OBJECT_PARAMETER_NAME, getPropertyClass())
                .displayName(MAIN_OBJECT_DISPLAY_NAME)
                .description(MAIN_OBJECT_PORT_DESCRIPTION)
                .optional());

        // serviceURI sits before the first insert, so its index is unchanged and +2 places Child
        // Object right after Main Object, at index 5 in the example above.
        p.add(p.indexOf(serviceURISBDescriptor) + 2, new SBPropertyDescriptor(CHILD_OBJECT_PARAMETER_NAME, getPropertyClass())
                .displayName(CHILD_OBJECT_DISPLAY_NAME)
                .description(CHILD_OBJECT_PORT_DESCRIPTION)
                .optional());
        
        return p.toArray(new SBPropertyDescriptor[]{});
    }
    
}
