// Stand-in for an ActiveSpaces browser: hands out the tuples it selected one by one (taking or locking each as its type
// says), null when there are no more or it was stopped.
package com.tibco.as.space.browser;

import com.tibco.as.space.ASException;
import com.tibco.as.space.Tuple;

public interface Browser {
    Tuple next() throws ASException;

    void stop() throws ASException;
}
