/*
 * Maps each role name to its configured privileges and adds implied ones. Any role with a stream
 * enqueue or dequeue privilege is also given the same right on the "system.control" stream plus an
 * unscoped stream status privilege. The added entries use a small private PrivilegeConfig with
 * value equality, so they compare equal to any PrivilegeConfig with the same privilege and
 * resource.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.security.realm.PrivilegeConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Role to privileges mappings.
 * <p>
 * Config classes represent HOCON configuration elements in a DTM server.
 * </p>
 */
public final class RoleToPrivilegeMappings
    extends
    Configuration
{
    /**
     * Stream resource for the implied enqueue and dequeue privileges.
     */
    private static final String QUALIFIED_CONTROL_STREAM = "system.control";

    @Mandatory
    Map<Privilege[]> privileges = new Map<>();

    /**
     * Map all roles to privileges.
     *
     * @return the role map
     */
    java.util.Map<String, PrivilegeConfig[]> getRoleMap()
    {
        java.util.Map<String, PrivilegeConfig[]> roleMap = new HashMap<>();
        for(java.util.Map.Entry<String, Object> ent : this.privileges.entrySet())
        {
            List<PrivilegeConfig> pcList = new ArrayList<>();
            boolean addControlEnqueue = false;
            boolean addControlDequeue = false;
            // Values arrive as Object arrays from the parser map and are cast element by element
            // to Privilege.
            for(Object o : (Object[])ent.getValue())
            {
                Privilege priv = (Privilege)o;
                pcList.add(priv);
                if(priv.privilege.equals(Privilege.PrivilegeType.STREAM_ENQUEUE))
                    addControlEnqueue = true;
                if(priv.privilege.equals(Privilege.PrivilegeType.STREAM_DEQUEUE))
                    addControlDequeue = true;
            }
            // Added once per role however many enqueue privileges appear; for [StreamEnqueue on
            // "s1", StreamEnqueue on "s2"] the role gains one StreamEnqueue on "system.control".
            if(addControlEnqueue)
                pcList.add(new InternalPrivilegeConfig(Privilege.PrivilegeType.STREAM_ENQUEUE.getValue(),
                    QUALIFIED_CONTROL_STREAM));
            if(addControlDequeue)
                pcList.add(new InternalPrivilegeConfig(Privilege.PrivilegeType.STREAM_DEQUEUE
                    .getValue(), QUALIFIED_CONTROL_STREAM));
            // Status carries a null resource, so it is not limited to one stream.
            if(addControlEnqueue || addControlDequeue)
                pcList.add(new InternalPrivilegeConfig(Privilege.PrivilegeType.STREAM_STATUS.getValue(),
                    null));
            // For a role with only StreamDequeue on "s1", the result is [StreamDequeue s1,
            // StreamDequeue system.control, StreamStatus null].
            roleMap.put(ent.getKey(), pcList.toArray(new PrivilegeConfig[pcList.size()]));
        }
        return roleMap;
    }
    
    /**
     * Immutable privilege/resource pair for privileges that are implied rather than configured.
     */
    private class InternalPrivilegeConfig implements PrivilegeConfig
    {
        private final String privilege;
        private final String resource;

        private InternalPrivilegeConfig(String privilege, String resource)
        {
            this.privilege = privilege;
            this.resource = resource;
        }

        @Override
        public String getPrivilege()
        {
            return this.privilege;
        }

        @Override
        public String getResource()
        {
            return this.resource;
        }

        @Override
        public int hashCode()
        {
            // XOR of the two hashes, with 0 standing in for a null resource, so objects that are
            // equal here get equal hash codes.
            return this.privilege.hashCode()
                ^ ((this.resource == null) ? 0 : this.resource.hashCode());
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o)
                return true;
            if(!(o instanceof PrivilegeConfig))
                return false;
            if(!this.privilege.equals(((PrivilegeConfig)o).getPrivilege()))
                return false;
            // A null resource matches only another null resource; after this check, two null
            // resources are equal.
            if((this.resource == null) != (((PrivilegeConfig)o).getResource() == null))
                return false;
            if(this.resource == null)
                return true;
            if(!this.resource.equals(((PrivilegeConfig)o).getResource()))
                return false;
            return true;
        }
    }
}
