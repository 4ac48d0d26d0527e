/*
 * Reshapes the inherited property list for the transaction operator. The descriptors are copied
 * into a mutable list, and an optional enum "operation" property is placed right after
 * "spaceName". When there is no "spaceName" it goes at the end. The "activeSpacesTupleSchema"
 * property is then removed.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ASTxOperatorBeanInfo extends ASOperatorBaseBeanInfo {

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {

     	SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
     	// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before the add
     	// and remove calls.
     	List<SBPropertyDescriptor> props = Arrays.asList(p); 
     	ArrayList<SBPropertyDescriptor> propList =
     			new ArrayList<SBPropertyDescriptor>( props );

     	// insert the operation property right after spaceName, or at the end
     	int idx = propList.size();
     	for (SBPropertyDescriptor pd : propList) {
     		if (pd.getName().equals("spaceName")) {
        		// The loop breaks before the list changes, and the insert happens after it, so
        		// iteration is never disturbed.
        		idx = propList.indexOf(pd) + 1;
        		break;
     		}
     	}
     	propList.add(idx, new JavaEnumPropertyDescriptor("operation", 
    			   ASTxOperator.class, 
    			   ASTxOperator.SupportedOperations.class)
    		    .displayName("Type Of Transaction Operation")
    		    .description("Whether to Begin, Commit or Rollback the transaction.")
    		    .optional());
     	 

    	// The base list must contain activeSpacesTupleSchema; otherwise idx stays at size() and
    	// remove(idx) throws IndexOutOfBoundsException.
    	idx = propList.size();
     	for (SBPropertyDescriptor pd : propList) {
     		if (pd.getName().equals("activeSpacesTupleSchema")) {
        		idx = propList.indexOf(pd);
        		break;
     		}
     	}
    	propList.remove(idx);
     	 
      	// A zero-length array makes toArray allocate one of the right size.
      	SBPropertyDescriptor[] res= new SBPropertyDescriptor[0];
    	return propList.toArray(res);
	}

}
