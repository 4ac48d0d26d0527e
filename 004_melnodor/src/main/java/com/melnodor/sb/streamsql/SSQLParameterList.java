/*
 * Holds a list of name/value parameter pairs. Optionally it restricts names to a given set of
 * valid ones and rejects any other name at construction. Pairs are kept twice: once in a list, in
 * input order, for iteration, and once in a name-keyed map for lookup. The element's location
 * grows to span every pair. An empty list takes the supplied default location instead.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * List of parameters to an application/module/whatever. List of SSQLParameterPairs.
 */
public class SSQLParameterList extends SSQLElement implements Iterable<SSQLParameterPair> {

    private final Map<String, SSQLParameterPair> parameters;
    private final List<SSQLParameterPair> paramList;
    /**
     * False until the first pair is added, so the first pair's location replaces, rather than
     * extends, the default.
     */
    private boolean hasLocation;

    public SSQLParameterList(List<SSQLParameterPair> lst, Location defaultLocation,
            String... validParamNames) throws SSQLException {
        // With no pairs, add never runs, so the default location is the only one set.
        if (lst.size() == 0) {
            setLocation(defaultLocation);
        }
        paramList = new ArrayList<SSQLParameterPair>(lst);
        parameters = new LinkedHashMap<String, SSQLParameterPair>();
        for (SSQLParameterPair p : lst) {
            add(p, validParamNames);
        }
    }

    public SSQLParameterList(List<SSQLParameterPair> lst, Location defaultLocation)
            throws SSQLException {
        // A null array of valid names turns off name checking in add, so any name is accepted.
        this(lst, defaultLocation, (String[]) null);
    }

    private void add(SSQLParameterPair p, String[] validParamNames) throws SSQLException {
        if (validParamNames != null) {
            if (!Util.contains(p.getName().toString(), validParamNames)) {
                throw new SSQLException(Msg.format("Invalid param \"{0}\", valid params {1}",
                        p.getName(), Arrays.asList(validParamNames)), p);
            }
        }
        // XXX: What if there's already one with the same name in the map?
        parameters.put(p.getName().getString(), p);
        if (hasLocation) {
            // Example: pairs at columns 5-9 and 12-20 give a location spanning 5-20.
            setLocation(Location.superSet(getLocation(), p.getLocation()));
        } else {
            setLocation(p.getLocation());
            hasLocation = true;
        }
    }

    public SSQLParameterPair get(String key) {
        return parameters.get(key);
    }

    public Map<LocatedString, LocatedString> getParametersAsMap() {
        Map<LocatedString, LocatedString> ret = new LinkedHashMap<LocatedString, LocatedString>();
        for (Map.Entry<String, SSQLParameterPair> e : parameters.entrySet()) {
            // Keys are wrapped without a location. Values keep their own locations. Order follows
            // first insertion of each name.
            ret.put(LocatedString.wrap(e.getKey()), e.getValue().getValue());
        }
        return ret;
    }

    @Override
    public Iterator<SSQLParameterPair> iterator() {
        // Iterates the original list, so duplicates and their order are kept, unlike the map.
        return paramList.iterator();
    }
}
