/*
 * Supplies an OpenMQ connection factory to the default builder. With JNDI settings present, the
 * parent's factory creation is used unchanged. Otherwise the configured factory class is
 * instantiated reflectively, its address list is set from the configured URL through
 * setProperty(String, String), and any "imq" entries in the custom settings string are applied as
 * further properties.
 */
package com.melnodor.sb.adapter.common.jms.common;

import com.melnodor.sb.StreamBaseException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.jms.ConnectionFactory;

/**
 * Relies on the inherited _jndi and _config fields.
 */
public class OpenMQConnectionBuilder extends DefaultConnectionBuilder {
    
    @Override
    protected ConnectionFactory createConnectionFactory() throws StreamBaseException {
        if (_jndi != null)
            return super.createConnectionFactory();
        try {
            Class<?> connectionFactoryClass = Class.forName(_config._connectionFactoryClass);
            Constructor<?> ctor = connectionFactoryClass.getConstructor();
            Object connectionFactory = ctor.newInstance();
            // Found by reflection, so this class has no compile-time dependency on the factory
            // class; the same Method object is reused for every property.
            Method setPropertyMethod = connectionFactoryClass.getMethod("setProperty", String.class, String.class);
            setPropertyMethod.invoke(connectionFactory, "imqAddressList", _config._connectionFactoryURL);
            // Custom settings are '|'-separated key=value pairs; only "imq" keys are applied.
            String[] settings = _config._customSettings.split("\\|");
            
            // Entries that are blank or do not begin with "imq" are skipped.
            for (String setting : settings) {
                // The prefix test is case-sensitive and runs on the trimmed entry, so leading
                // spaces are tolerated.
                if (setting != null && ! setting.trim().isEmpty() && setting.trim().startsWith("imq")) {
                    // The split has no limit, so a value containing '=' gives more than two parts
                    // and the entry is skipped. For example, "imqFoo = bar" sets imqFoo to "bar",
                    // while "imqFoo=a=b" is ignored.
                    String [] keyval = setting.split("=");
                    if (keyval.length == 2) {
                        String key = keyval[0].trim();
                        String val = keyval[1].trim();
                        if (key != null && ! key.trim().isEmpty())  {
                            setPropertyMethod.invoke(connectionFactory, key, val);
                        }
                    }
                }
            }
            // If the class is not a ConnectionFactory, the cast throws, and the generic catch
            // reports it as an instantiation failure.
            return (ConnectionFactory) connectionFactory;
        } catch (ClassNotFoundException cnfe) {
            String instantiationError = "Could not find JMS ConnectionFactory class " + _config._connectionFactoryClass;
            throw new StreamBaseException(instantiationError, cnfe);
        } catch (Exception exception) {
            String instantiationError = "Could not instantiate connection factory class " + _config._connectionFactoryClass;
            throw new StreamBaseException(instantiationError, exception);
        }
    }
}
