// Stand-in for the CME MDP3 handler's reusable repeating-group cursor.
package com.epam.cme.mdp3.sbe.message;

import com.epam.cme.mdp3.MdpGroup;
import com.epam.cme.mdp3.MdpGroupEntry;

import java.util.Collections;
import java.util.List;

public class SbeGroup implements MdpGroup {
    private List<SbeGroupEntry> entries = Collections.emptyList();
    private int current = -1;

    public static SbeGroup instance() {
        return new SbeGroup();
    }

    void reset(List<SbeGroupEntry> entries) {
        this.entries = entries;
        this.current = -1;
    }

    @Override
    public boolean hashNext() {
        return current + 1 < entries.size();
    }

    @Override
    public void next() {
        current++;
    }

    @Override
    public void getEntry(MdpGroupEntry entry) {
        ((SbeGroupEntry) entry).copyFrom(entries.get(current));
    }

    public int getNumInGroup() {
        return entries.size();
    }
}
