/*
 * Describes the configurable properties of KafkaAdmin to the StreamBase property framework through
 * one method that returns a descriptor per property. Each descriptor binds a property name to
 * KafkaAdmin and gives it a display name and a description. Every descriptor except zookeepers and
 * logLevel is marked optional. The log level uses an enum descriptor over Operator.LogLevel.
 */
package com.melnodor.sb.adapter.kafka;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * The BeanInfo suffix on the class name follows the java.beans convention, which pairs this class
 * with KafkaAdmin during introspection.
 */
public class KafkaAdminBeanInfo  extends SBSimpleBeanInfo {
	
	/**
	 * Each property name must resolve to a KafkaAdmin getter and setter pair, for example
	 * zookeepers to getZookeepers and setZookeepers. SessionTimeout and ConnectionTimeout keep the
	 * capitalized spelling that typecheck passes to PropertyTypecheckException.
	 */
	@Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException  {
        // A new array is built on every call. The logLevel choices are the Operator.LogLevel
        // constants, and its default is the INFO value held in the KafkaAdmin field.
        return new SBPropertyDescriptor[] {
        		
        		new SBPropertyDescriptor("zookeepers", KafkaAdmin.class)
                        .displayName("Zookeepers")
                        .description("A comma separated list of address:port specifying the zookeeper to connect to for issuing commands."),
                        
                new SBPropertyDescriptor("enableTopicsPort" , KafkaAdmin.class).displayName("Enable Topics Port")
                		.description("When enabled the adapter will send out topic information when the adapter receives a topics "
                		+ "command.").optional(),
                		
                new SBPropertyDescriptor("enableBrokersPort" , KafkaAdmin.class).displayName("Enable Brokers Port")
                		.description("When enabled the adapter will send out broker information when the adapter receives a brokers "
                		+ "command.").optional(),
                		
                new SBPropertyDescriptor("enableReadValuePort" , KafkaAdmin.class).displayName("Enable Read Value Port")
                		.description("When enabled the adapter will output value information based on a readValue command.").optional(),
                		
                new SBPropertyDescriptor("EnableStatusPort" , KafkaAdmin.class).displayName("Enable Status Port")
                		.description("When enabled the adapter will send out informational data on the status port about various states"
                		+ " of the adapter.").optional(),
                		
                new SBPropertyDescriptor("SessionTimeout" , KafkaAdmin.class).displayName("Session Timeout (MS)")
                		.description("The zookeeper session timeout in milliseconds.").optional(),
                		
                new SBPropertyDescriptor("ConnectionTimeout" , KafkaAdmin.class).displayName("Connection Timeout (MS)")
                		.description("the zookeeper connection timeout in milliseconds.").optional(),
                		                
                new JavaEnumPropertyDescriptor("logLevel", KafkaAdmin.class, Operator.LogLevel.class)
	        			.displayName("Log Level")
	        			.description("The log level used by the operator. Operates independently of the top-level StreamBase log level value.")
        };
	
	}
}
