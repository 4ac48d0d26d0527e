/*
 * Supplies the server, channel, exchange, queue and routing parameters for operators that connect
 * to a RabbitMQ server. Its addPropertyDescriptors fills the list that the base class then
 * finishes with the status port and log level. Entries from addExtraPropertyDescriptors go between
 * the routing keys and the control port toggle. The server chooser offers ids found by an XPath
 * over the adapter configuration. addConnectionDetailsPropertyDescriptors builds the same chooser
 * on its own for a class the caller chooses.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

/**
 * Base class used by all operators from this project.
 */
public abstract class RabbitMQOperatorConnectionBaseBeanInfo extends RabbitMQOperatorBaseBeanInfo {

	/**
	 * Adds only the server chooser, bound to useClass. Unlike addPropertyDescriptors, it lets
	 * XPathExpressionException reach the caller.
	 */
	public <T> void addConnectionDetailsPropertyDescriptors( List<SBPropertyDescriptor> descriptors, Class<T> useClass) throws IntrospectionException, XPathExpressionException {
		// The XPath selects the val attribute of the id setting in each RabbitMQServer section, so
		// every such section adds one selectable server.
		ConfigurationChooserPropertyDescriptor rabbitMQServerIdProp = new ConfigurationChooserPropertyDescriptor(
				"rabbitMQServerElement", 
				"adapter-configuration/section[@name='RabbitMQServer']/setting[@name='id']/@val",
				useClass);
		rabbitMQServerIdProp.displayName("RabbitMQ Server").description("The RabbitMQ Server to connect to for operations of this adapter");
		rabbitMQServerIdProp.setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.VERY_LONG));
		descriptors.add(rabbitMQServerIdProp);
	}
	
	protected boolean shouldAddQueueDeclareProperty() {
		return false;
	}
	protected void addPropertyDescriptors( List<SBPropertyDescriptor> descriptors) throws IntrospectionException {
		try {
		ConfigurationChooserPropertyDescriptor rabbitMQServerIdProp = new ConfigurationChooserPropertyDescriptor(
				"rabbitMQServerElement", 
				"adapter-configuration/section[@name='RabbitMQServer']/setting[@name='id']/@val",
				getBeanInfoClass());
		rabbitMQServerIdProp.displayName("RabbitMQ Server").description("The RabbitMQ Server to connect to for operations of this adapter");
		rabbitMQServerIdProp.setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.VERY_LONG));
		descriptors.add(rabbitMQServerIdProp);
		
		// Descriptors are listed in the order they are added, so the order of these add calls sets
		// the order of the parameters.
		descriptors.add(new SBPropertyDescriptor("createChannelOnConnect", getBeanInfoClass())
			.displayName("Create Channel On Connect").description("If enabled a channel with the properties giving at design time will be created.").optional()
			);

		// By the description, a positive value becomes the channel's QoS and 0 means unlimited.
		descriptors.add(new SBPropertyDescriptor("channelQos", getBeanInfoClass())
			.displayName("Qos").description("If a positive integer value is supplied it will be used as the channels quality of service value. " +
					"A value of 0 means unlimited.").optional()
			);

		descriptors.add(new SBPropertyDescriptor("channelQosGlobal", getBeanInfoClass())
			.displayName("Qos Global").description("If enabled the Qos setting will be applied to the entire channel rather than each consumer.").optional()
			);		
	
		// Every descriptor from here to exchangeArgs goes on the Exchange tab. The leading spaces
		// in later display names indent them under Declare Exchange.
		descriptors.add(new SBPropertyDescriptor("exchangeName", getBeanInfoClass())
		.displayName("Name").description("The name of the exchange to connect to or create.").setUIHints(UIHints.create().setTab("Exchange")).optional()
		);
		
		descriptors.add(new SBPropertyDescriptor("exchangeDeclare", getBeanInfoClass())
		.displayName("Declare Exchange").description("If enabled the system will try to declare this exchange on the server.").setUIHints(UIHints.create().setTab("Exchange"))
		.optional()
		);
		
		// The exchange types offered are the RabbitMQExchange.RabbitMQExchangeType enum constants.
		JavaEnumPropertyDescriptor exchangeTypeProp = new JavaEnumPropertyDescriptor("exchangeType", getBeanInfoClass(), RabbitMQExchange.RabbitMQExchangeType.class);
		exchangeTypeProp.displayName("   Type").description("The type of exchange to create.").setUIHints(UIHints.create().setTab("Exchange")).optional();
		descriptors.add(exchangeTypeProp);			

		descriptors.add(new SBPropertyDescriptor("exchangeDefaults", getBeanInfoClass())
		.displayName("   Use Defaults").description("If checked the exchange will be created as a non-autodelete, non-durable exchange with no extra arguments.").setUIHints(UIHints.create().setTab("Exchange")).optional()
		);
		
		descriptors.add(new SBPropertyDescriptor("exchangeDurable", getBeanInfoClass())
		.displayName("   Is Durable").description("If enabled the exchange will be set to durable when created.").setUIHints(UIHints.create().setTab("Exchange")).optional()
		);

		descriptors.add(new SBPropertyDescriptor("exchangeAutoDelete", getBeanInfoClass())
		.displayName("   Is Auto Delete").description("If enabled the exchange will be set to deleted when not used.").setUIHints(UIHints.create().setTab("Exchange")).optional()
		);
		
		// Edited as a two-column table of keys and values.
		descriptors.add(new SBPropertyDescriptor("exchangeArgs", getBeanInfoClass())
		.displayName("   Exchange Arguments").description("The arguments to use when creating an exchange").optional().
		setUIHints(UIHints.create().setTableColumnNames(new String[] {"Key", "Value"}).setTab("Exchange"))
		);		


		// By the description, an empty name combined with Declare Queue gives a server-named,
		// exclusive, auto-delete, non-durable queue.
		descriptors.add(new SBPropertyDescriptor("queueName", getBeanInfoClass())
		.displayName("Name").description("The name of the queue to create.  If empty and declare is specified then a server-named exclusive, autodelete, non-durable queue is created.").setUIHints(UIHints.create().setTab("Queue")).optional()
		);
		
		descriptors.add(new SBPropertyDescriptor("queueDeclare", getBeanInfoClass())
		.displayName("Declare Queue").description("If enabled the system will try to declare this queue on the server.  If the queue name is empty a temporary queue is created.").setUIHints(UIHints.create().setTab("Queue"))
		.optional()
		);

		descriptors.add(new SBPropertyDescriptor("queueDurable", getBeanInfoClass())
		.displayName("   Is Durable").description("If enabled the queue will be set to durable.").setUIHints(UIHints.create().setTab("Queue")).optional()
		);
		
		descriptors.add(new SBPropertyDescriptor("queueExclusive", getBeanInfoClass())
		.displayName("   Is Exclusive").description("If enabled the queue will be set to exclusive.").setUIHints(UIHints.create().setTab("Queue")).optional()
		);
		
		descriptors.add(new SBPropertyDescriptor("queueAutoDelete", getBeanInfoClass())
		.displayName("   Is Auto Delete").description("If enabled the queue will be deleted on disconnect.").setUIHints(UIHints.create().setTab("Queue")).optional()
		);

		// Edited as a Key/Value table on the Queue tab, the same way as the exchange arguments.
		descriptors.add(new SBPropertyDescriptor("queueArgs", getBeanInfoClass())
		.displayName("   Queue Arguments").description("The arguments to use when creating the queue.").optional().
		setUIHints(UIHints.create().setTableColumnNames(new String[] {"Key", "Value"}).setTab("Queue"))
		);
		
		descriptors.add(new SBPropertyDescriptor("routingKeys", getBeanInfoClass())
		.displayName("Routing Keys").description("The routing keys to use.").setUIHints(UIHints.create().setTab("Routing")).optional()
		);
				
		// Subclass-specific descriptors are added here, after the routing keys and before the
		// control port toggle.
		addExtraPropertyDescriptors(descriptors);
		
		descriptors.add(new SBPropertyDescriptor("enableControlPort", getBeanInfoClass())
			.displayName("Enable Control Port").description("If enabled a control port will allow commands to be sent to the operator to perform actions during runtime.").optional()
				);
		} catch (XPathExpressionException xpee) {
			// The signature only allows IntrospectionException, so the checked XPath error from
			// the chooser is rethrown as an unchecked exception.
			throw new RuntimeException(xpee);
		}
	}

	
	/**
	 * Empty by default, so subclasses only add entries when they override it.
	 */
	protected void addExtraPropertyDescriptors(List<SBPropertyDescriptor> descriptors) throws IntrospectionException {		
	}

}
