package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;

/**
 * BeanInfo file to define Bean properties and Adapter-specific properties.
 * 
 */
public class JMSProducerBaseBeanInfo extends JMSOperatorBaseBeanInfo
{
	/**
	 * This property is registered against JMSProducerBase.class, not the BeanInfo class.
	 */
	protected static final String EMIT_MSGSENT_TUPLES_PROPERTY_NAME = "emitMsgSentTuples";

	@Override
	protected boolean requiresPublishNullsProperty()
	{
		return true;
	}

	/**
	 * Return Property Descriptors for this class. The order of reported
	 * properties is the same as the order of the properties displayed on the
	 * property panel of the StreamBase IDE when the JMS Consumer/Producer
	 * operator is selected in the designer palette.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException
	{
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>();

		// The order from super is kept, which is the order shown on the property panel. The two
		// schema properties are dropped. emitMsgSentTuples is added only if an enableStatusPort
		// descriptor is present, and it goes right after it.
		for (SBPropertyDescriptor pd : p)
		{
			/*
			 * Make sure to exclude the massively redundant schema fields but
			 * insert the emitMsgSentTuples field just after the
			 * enableStatusPort field.
			 */
			if (pd.getName().equals("jmsPropertiesSchema")
					|| pd.getName().equals("jmsBodySchema"))
				continue;

			propList.add(pd);

			if (pd.getName().equals("enableStatusPort"))
				propList.add(new SBPropertyDescriptor(
						EMIT_MSGSENT_TUPLES_PROPERTY_NAME,
						JMSProducerBase.class)
						.displayName("Emit 'Message sent' Status Tuples")
						.description(
								"Emit a status tuple every time a JMS message"
								+ " is successfully sent").optional());
		}

		return propList.toArray(new SBPropertyDescriptor[0]);
	}
}
