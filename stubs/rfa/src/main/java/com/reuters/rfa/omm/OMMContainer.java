// Stand-in for the RFA Java client: the common part of the OMM containers (entries, flags, summary data).
package com.reuters.rfa.omm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class OMMContainer extends OMMData implements OMMIterable {
    final List<OMMEntry> entries = new ArrayList<>();
    int flags;
    OMMData summaryData;

    OMMContainer(short type, int flags) {
        super(type);
        this.flags = flags;
    }

    @Override
    public Iterator<?> iterator() {
        return entries.iterator();
    }

    public int getCount() {
        return entries.size();
    }

    /** HAS_SUMMARY_DATA is 2 for maps and series; a field list's 1 is HAS_INFO. */
    public boolean has(int hint) {
        return hint == 2 && (this instanceof OMMMap || this instanceof OMMSeries) ? summaryData != null
            : (flags & hint) != 0;
    }

    public OMMData getSummaryData() {
        return summaryData;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(OMMTypes.toString(type)).append('{');
        String sep = "";
        for (OMMEntry e : entries) {
            sb.append(sep);
            if (e instanceof OMMFieldEntry) {
                sb.append(((OMMFieldEntry) e).getFieldId()).append('=');
            } else if (e instanceof OMMElementEntry) {
                sb.append(((OMMElementEntry) e).getName()).append('=');
            } else if (e instanceof OMMMapEntry) {
                sb.append(OMMMapEntry.Action.toString(((OMMMapEntry) e).getAction())).append(' ')
                    .append(((OMMMapEntry) e).getKey()).append('=');
            } else if (e instanceof OMMFilterEntry) {
                sb.append(((OMMFilterEntry) e).getFilterId()).append('=');
            }
            sb.append(e.getData());
            sep = ", ";
        }
        return sb.append('}').toString();
    }
}
