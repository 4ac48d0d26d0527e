package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionMapper;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.typedescriptor.KeyDescriptor;
import com.kabira.platform.typedescriptor.TypeDescriptor;
import com.tibco.ep.dtm.ha.AvailabilityZone;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the objects of a class, or of a dynamic type, to the partitions of an
 * availability zone by the consistent hash of the values of one of its keys.
 */
public final class DynamicPartitionMapper extends PartitionMapper {

    private final String m_keyName;
    private final AvailabilityZone m_availabilityZone;

    private DynamicPartitionMapper(String keyName, AvailabilityZone availabilityZone) {
        m_keyName = keyName;
        m_availabilityZone = availabilityZone;
    }

    /**
     * Checks that the class, or dynamic type, exists and has the key.
     *
     * @param className the mapped class or type name
     * @param keyName the key name
     * @throws ConfigurationException the class or key is not found
     */
    public static void auditMapper(String className, String keyName) throws ConfigurationException {
        final List<String> keyNames = new ArrayList<>();
        final TypeDescriptor td = TypeDescriptor.getType(className);
        if (td != null) {
            for (KeyDescriptor key : td.keys()) {
                keyNames.add(key.m_name);
            }
        } else {
            for (Class<?> c = load(className); c != null; c = c.getSuperclass()) {
                if (c.getAnnotation(Key.class) != null) {
                    keyNames.add(c.getAnnotation(Key.class).name());
                }
                if (c.getAnnotation(KeyList.class) != null) {
                    for (Key key : c.getAnnotation(KeyList.class).keys()) {
                        keyNames.add(key.name());
                    }
                }
            }
        }
        if (!keyNames.contains(keyName)) {
            throw new ConfigurationException("Class " + className + " has no key " + keyName);
        }
    }

    /**
     * Installs the mapper on the class or dynamic type, replacing the mapper it had.
     *
     * @param className the mapped class or type name
     * @param keyName the key name
     * @param availabilityZone the zone whose partitions the objects go to
     */
    public static void installSingleMapper(String className, String keyName, AvailabilityZone availabilityZone) {
        try {
            auditMapper(className, keyName);
        } catch (ConfigurationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        PartitionManager.setMapper(className, new DynamicPartitionMapper(keyName, availabilityZone),
                new PartitionMapper.Properties());
    }

    @Override
    public String getPartition(Object object) {
        final PartitionBalancer pb = PartitionBalancer.find(m_availabilityZone);
        if (pb == null) {
            throw new IllegalStateException("Availability zone " + m_availabilityZone.getName() + " has no partitions");
        }
        return pb.getPartitionByKey(object, m_keyName);
    }

    private static Class<?> load(String className) throws ConfigurationException {
        try {
            return Class.forName(className, false, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException("Class " + className + " not found");
        }
    }
}
