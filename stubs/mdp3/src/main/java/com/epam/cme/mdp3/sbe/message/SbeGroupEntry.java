// Stand-in for the CME MDP3 handler's repeating group entry.
package com.epam.cme.mdp3.sbe.message;

import com.epam.cme.mdp3.MdpGroupEntry;

public class SbeGroupEntry extends SbeFieldSet implements MdpGroupEntry {
    public static SbeGroupEntry instance() {
        return new SbeGroupEntry();
    }
}
