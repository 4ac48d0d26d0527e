/*
 * Describes the six configurable properties of XMLNormalizerOperator for a bean-based editor,
 * giving each property name a display name and a description. Each name matches a getter and
 * setter pair on the operator, such as "TupleParent" with getTupleParent and setTupleParent, so
 * renaming an accessor means renaming its descriptor too. PassInputFields and ErrorMessageField
 * are the only ones marked optional.
 */
package com.melnodor.sb.XMLNormalizer;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The BeanInfo for the XMLNormalizer.
 */

@Deprecated
public class XMLNormalizerOperatorBeanInfo extends SimpleBeanInfo {
    @Override
	public PropertyDescriptor[] getPropertyDescriptors() {
        try {		
        	// The descriptors are returned in this array order.
        	SBPropertyDescriptor p[] = new SBPropertyDescriptor[] {
				new SBPropertyDescriptor("XmlInputField", XMLNormalizerOperator.class).displayName("Input field").description(
                "Field from input tuple that contains XML string."),
                new SBPropertyDescriptor("TupleParent", XMLNormalizerOperator.class).displayName("XML element being parsed").description(
    			"XML element whose sub-elements are parsed and returned in output tuple."),
                new SBPropertyDescriptor("Elements", XMLNormalizerOperator.class).displayName("List of elements to be returned").description(
    			"XML elements may be either element names or attributes (in the form element@attribute)."),
                new SBPropertyDescriptor("FieldNames", XMLNormalizerOperator.class).displayName("List of output fields for parsed elements").description(
        		"Field names for output tuple, matched one-to-one with element list."),		
				new SBPropertyDescriptor("PassInputFields", XMLNormalizerOperator.class).optional().displayName("Pass input fields").description(
                "When selected, all input fields except the XML field are output with each tuple."),
				new SBPropertyDescriptor("ErrorMessageField", XMLNormalizerOperator.class).optional().displayName("Field for per-tuple error message (Optional)").description(
                "This optional field is loaded with an error message that applies only to the tuple in which it appears.") 
			};
			return p;
        } catch (Exception ex) {
            // Setup exceptions are reported and null is returned
            System.out.println("Exception: " + ex);
            ex.printStackTrace();
        }
        // This is reached only when building a descriptor throws. Under the java.beans convention,
        // a null result means no explicit descriptors are supplied.
        return null;
    }
}
