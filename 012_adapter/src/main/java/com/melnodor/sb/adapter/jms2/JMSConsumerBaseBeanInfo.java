/*
 * Builds the property list for JMS consumer operators from the inherited descriptors, placing an
 * optional synchronous-emit property right after the status-port property and declaring that a
 * maximum-messages property is required.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

public class JMSConsumerBaseBeanInfo extends JMSOperatorBaseBeanInfo {
    /**
     * Matches the getSynchronousOperation/setSynchronousOperation pair on JMSConsumerBase.
     */
    public static final String SYNC_OPERATION_PROPERTY_NAME = "synchronousOperation";
    
    @Override
	protected boolean requiresMaxMsgsProperty() {
		return true;
	}

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		SBPropertyDescriptor[] props = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();

		for (SBPropertyDescriptor prop : props) {
			p.add(prop);
			// If the inherited list has no enableStatusPort entry, the synchronous property is
			// never offered.
			if( "enableStatusPort".equals(prop.getName())) {
				p.add( new SBPropertyDescriptor(SYNC_OPERATION_PROPERTY_NAME, JMSConsumerBase.class)
					.displayName("Emit Tuples Synchronously")
					.description("If set, tuples containing received JMS messages will be sent synchronously, preventing the JMS message callback from returning until the tuple is fully processed.")
					.optional());
			}
		}

		return p.toArray( new SBPropertyDescriptor[0] );
	}
}
