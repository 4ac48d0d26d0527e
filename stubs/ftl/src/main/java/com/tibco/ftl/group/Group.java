// Stand-in for com.tibco.ftl.group.Group of the FTL Java client: a realm connection's membership of a group.
package com.tibco.ftl.group;

import com.tibco.ftl.FTLException;

public interface Group {
    void leave() throws FTLException;
}
