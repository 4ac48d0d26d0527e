/*
 * One named parameter with an optional value, each carrying a source location. The element's
 * location spans both name and value. With the name-only constructor the value stays null until
 * setValue is called.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.ir.ModuleParameterDefIr;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.TextLocation;

public class SSQLParameterPair extends SSQLElement {

    private LocatedString param;
    private LocatedString value;

    public SSQLParameterPair(String param, Location paramLoc, String value, Location valueLoc) {
        this.param = LocatedString.wrap(param, paramLoc);
        this.value = LocatedString.wrap(value, valueLoc);
        setLocation(Location.superSet(paramLoc, valueLoc));
    }

    /**
     * Leaves value null, so getValue returns null and getValueLocation throws until setValue runs.
     */
    public SSQLParameterPair(String param, Location paramLoc) {
        this.param = LocatedString.wrap(param, paramLoc);
        setLocation(paramLoc);
    }

    public void setValue(String value, Location valueLoc) {
        this.value = LocatedString.wrap(value, valueLoc);
        // Widens the element location from the name alone to cover the newly set value.
        setLocation(TextLocation.superSet(param.getLocation(), valueLoc));
    }

    public ModuleParameterDefIr getAsModuleParameter() {
        // Passes the value as is, including null if setValue was never called.
        return new ModuleParameterDefIr(param, value);
    }

    public LocatedString getName() {
        return param;
    }

    public Location getNameLocation() {
        return param.getLocation();
    }

    public LocatedString getValue() {
        return value;
    }

    public Location getValueLocation() {
        return value.getLocation();
    }
}
