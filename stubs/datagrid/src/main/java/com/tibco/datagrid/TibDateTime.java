// Stand-in for the data grid's date-time column value, held as milliseconds since the epoch.
package com.tibco.datagrid;

public class TibDateTime {
    private long millis;

    public TibDateTime() {
    }

    public void setFromMillis(long millis) {
        this.millis = millis;
    }

    public long toMillis() {
        return millis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TibDateTime && ((TibDateTime) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }
}
