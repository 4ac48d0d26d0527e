/*
 * Describes what is being parsed, with an optional source location and an optional position index,
 * for use in messages.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public class ParseDescriptor implements Cloneable, LocatedItem {
    
    private final String what;
    /**
     * Zero-based when set; toString shows it one-based.
     */
    private int index = -1; // -1 to mean none
    private Location location;
    
    public ParseDescriptor(String what) {
        this.what = what;
        this.location = null;
    }
    
    public ParseDescriptor(Location loc) {
        // The description is the location's readable text, which isJustLocation later detects.
        this.what = loc.toHumanReadableString();
        this.location = loc;
    }

    public ParseDescriptor(String what, Location location) {
        this.what = what;
        this.location = location;
    }
    
    /**
     * True when the description was taken from the location, as the Location constructor does;
     * false with no location.
     */
    public boolean isJustLocation() {
        if (this.location == null)
            return false;
        return this.what.equals(this.location.toHumanReadableString());
    }
    
    public void setLocation(LocatedItem loc) {
        // A location may be set only while none or NOWHERE is held; a null or NOWHERE argument
        // leaves it unchanged.
        assert this.location == null || this.location == Location.NOWHERE;
        if (loc != null && loc.getLocation() != null && loc.getLocation() != Location.NOWHERE)
            this.location = loc.getLocation();
    }
    
    @Override
    public String toString() {
        // Index 2 with description argument prints argument #3; a negative index prints the
        // description alone.
        return index >= 0 ? Msg.format("{0} #{1}", what, index+1) : what;
    }
    
    public ParseDescriptor cloneDescriptor() {
        try {
            // Object.clone copies the fields, so the copy shares the Location and can take its own
            // index.
            return (ParseDescriptor) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
    
    public void setIndex(int index) {
        this.index = index;
    }
    
    public int getIndex() {
        return index;
    }

    public Location getLocation() {
        return this.location;
    }
    
}
