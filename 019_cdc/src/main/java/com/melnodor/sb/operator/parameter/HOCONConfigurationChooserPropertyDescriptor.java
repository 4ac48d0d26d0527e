package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

/**
 * A descriptor for Java Bean properties whose value names a HOCON configuration object of one
 * type, such as a JDBC data source of the node's JDBC data source configuration.
 */
public class HOCONConfigurationChooserPropertyDescriptor extends SBPropertyDescriptor
{
	/**
	 * Kinds of configuration a property can name; each carries the type (package) of its HOCON
	 * configuration.
	 */
	public enum ConfigurationType
	{
		JDBC("com.tibco.ep.streambase.configuration.jdbcdatasource");

		private final String configurationTypeName;

		ConfigurationType(String configurationTypeName)
		{
			this.configurationTypeName = configurationTypeName;
		}

		public String getConfigurationTypeName()
		{
			return this.configurationTypeName;
		}
	}

	private final ConfigurationType configurationType;

	public HOCONConfigurationChooserPropertyDescriptor(String propertyName, Class <?> beanClass, ConfigurationType configurationType) throws IntrospectionException
	{
		super(propertyName, beanClass);
		this.configurationType = configurationType;
	}

	public ConfigurationType getConfigurationType()
	{
		return this.configurationType;
	}
}
