// Stand-in for com.tibco.ftl.group.GroupFactory of the FTL Java client: joins a realm connection to a group of its
// realm server; ordinals come as ORDINAL_UPDATE advisories on the connection's advisory endpoint.
package com.tibco.ftl.group;

import com.tibco.ftl.FTLException;
import com.tibco.ftl.Realm;
import com.tibco.ftl.RealmServer;
import com.tibco.ftl.TibProperties;

public final class GroupFactory {
    private GroupFactory() {
    }

    /**
     * @param properties com.tibco.ftl.group.observer (true: a member without an ordinal),
     *        com.tibco.ftl.group.activationinterval, com.tibco.ftl.group.memberdescriptor
     */
    public static Group join(Realm realm, String groupName, TibProperties properties) throws FTLException {
        return RealmServer.join(realm, groupName, properties);
    }
}
