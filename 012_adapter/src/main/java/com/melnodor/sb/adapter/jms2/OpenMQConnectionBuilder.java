/*
 * Creates the JMS connection factory, handing over to the parent's implementation when jndi is set
 * and otherwise building the factory by reflection. Without JNDI it instantiates the configured
 * class, sets the address list from the configured URL and then applies each custom setting whose
 * key starts with imq. All of these go through a setProperty(String, String) method that is found
 * at run time.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.StreamBaseException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.jms.ConnectionFactory;

public class OpenMQConnectionBuilder extends DefaultConnectionBuilder {

    @Override
    protected ConnectionFactory createConnectionFactory()
            throws StreamBaseException {
        if (jndi != null) {
            return super.createConnectionFactory();
        }
        try {
            Class<?> connectionFactoryClass = Class.forName(config.connectionFactoryClass);
            Constructor<?> ctor = connectionFactoryClass.getConstructor();
            Object connectionFactory = ctor.newInstance();
            Method setPropertyMethod = connectionFactoryClass.getMethod("setProperty", String.class, String.class);
            setPropertyMethod.invoke(connectionFactory, "imqAddressList", config.connectionFactoryURL);
            // Since other custom properties might exist set them as hint in custom setting
            String[] settings = config.customSettings.split("\\|");
            for (String setting : settings) {
                // The prefix test runs on the trimmed text, so leading spaces are tolerated.
                if (setting != null && ! setting.trim().isEmpty() && setting.trim().startsWith("imq")) {
                    // The split runs on the untrimmed text, so each part is trimmed afterwards.
                    String[] keyval = setting.split("=");
                    if (keyval.length == 2) {
                        String key = keyval[0].trim();
                        String val = keyval[1].trim();
                        if (key != null && ! key.trim().isEmpty()) {
                            setPropertyMethod.invoke(connectionFactory, key, val);
                        }
                    }
                }
            }
            return (ConnectionFactory) connectionFactory;
        } catch (ClassNotFoundException cnfe) {
            String instantiationError = "Could not find JMS ConnectionFactory class " + config.connectionFactoryClass;
            throw new StreamBaseException(instantiationError, cnfe);
        } catch (Exception exception) {
            String instantiationError = "Could not instantiate connection factory class " + config.connectionFactoryClass;
            throw new StreamBaseException(instantiationError, exception);
        }
    }
}
