// Stand-in for the CME MDP3 handler's repeating group entry.
package com.epam.cme.mdp3;

public interface MdpGroupEntry extends FieldSet {
}
