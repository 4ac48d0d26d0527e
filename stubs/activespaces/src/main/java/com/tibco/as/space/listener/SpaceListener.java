// Stand-in for the common type of the listeners a space takes in listen().
package com.tibco.as.space.listener;

public interface SpaceListener {
}
