// Stand-in for the CME MDP3 handler's repeating group cursor.
package com.epam.cme.mdp3;

public interface MdpGroup {
    boolean hashNext();

    void next();

    void getEntry(MdpGroupEntry entry);
}
